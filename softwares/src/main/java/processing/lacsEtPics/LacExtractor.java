/*
 * Finds numbered regions in a volume and can arrange them in a tree of LacEtPicHierarchie nodes.
 * Regions get negative numbers starting at -1, and the node numbered n is stored at index -n-1 of
 * Lacs. TrouverFils and TrouverNiveau use that mapping to go from a number to its node.
 * ConstruireNiveau then stores each node's height at index -n of an array, which getNiveau reads
 * back.
 */
package processing.lacsEtPics;

import displays.Color;

import dv.DV;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.PointI;

import utils.times.Chronometer;

public class LacExtractor
{
 private int Marge = 0;
 private int[] Histogramme = null;
 private int[] Niveau = null;
 private DV vsn = null;

 /**
  * Seed points iterated in order by ExtraireLacs; each one for which RemplirSources returns true
  * yields a new node.
  */
 private Vector<PointI> Minimum = new Vector<PointI>(113);
 private Vector<LacEtPicHierarchie> Lacs = new Vector<LacEtPicHierarchie>(113);

 // Parametres d'affichage
 private int         Type;
 private int         ListeGL          = -1;
 private float       Transparence;
 private float       Taille;
 private boolean     Visible          = true;
 private Color       couleur          = null;
 private String      Nom              = null;

 public LacExtractor(DV dv, boolean UtiliserPalissade, boolean ConstruireHierarchie, Chronometer Chrono)
 {
	throw(new Error("Must be upgraded."));
 }
 
 private void ExtraireLacs(DV dv, boolean UtiliserPalissade, boolean ConstruireHierarchie)
 {
  TrouverMarge(dv);
  InterdireExterieur(dv);
  if( UtiliserPalissade==true )
  {
   AjouterPalissade(dv);
  }
  TrouverMinimum(dv);
  SupprimerValeur(dv, -1, Marge); SupprimerValeur(dv, -1);
  // Next free number, lowered only when a region is actually created. The first three accepted
  // seeds get -1, -2 and -3, which keeps number n at index -n-1.
  short nb = -1;
  Iterator<PointI> iter = Minimum.iterator();
  while( iter.hasNext() )
  {
   PointI p = iter.next();
   if( RemplirSources(dv, p, nb)==true )
   {
    Lacs.addElement(new LacEtPicHierarchie((int) nb, p));
    nb--;
   }
  }
  // When no hierarchy is requested, the method stops once the seed regions have been numbered.
  if( ConstruireHierarchie==false ) return;
  
  int Old;
  // Runs merge passes until a full pass leaves the node count unchanged. Each successful
  // FusionnerLacs uses up one number, so merges continue the same descending sequence.
  do
  {
   Old = Lacs.size();
   for(int i=0; i<Lacs.size(); i++)
   {
    if( FusionnerLacs(dv, Lacs.elementAt(i), nb)==true ) nb--;
   }
  }
  while( Old != Lacs.size() );
 }
 private void TrouverMarge(DV dv)
 {
	throw(new Error("Must be upgraded."));
 }
 private void InterdireExterieur(DV dv)
 {
	throw(new Error("Must be upgraded."));
 }
 private void InterdireExterieurGerme(DV dv, int x, int y, int z)
 {
	throw(new Error("Must be upgraded."));
 }
 private void AjouterPalissade(DV dv)
 {
	throw(new Error("Must be upgraded."));
 }
 private void TrouverMinimum(DV dv)
 {
	throw(new Error("Must be upgraded."));
 }
 private void SupprimerValeur(DV dv, int valeur)
 {
	throw(new Error("Must be upgraded."));
 }
 private void SupprimerValeur(DV dv, int valeur, int z)
 {
	throw(new Error("Must be upgraded."));
 }
 private boolean RemplirSources(DV dv, PointI p, short num)
 {
	throw(new Error("Must be upgraded."));
 }

 private boolean JaillirSources(DV dv, int x, int y, int z, short num)
 {
	 throw(new Error("Must be upgraded."));
 }
 private boolean FusionnerLacs(DV dv, LacEtPicHierarchie lac, short num)
 {
	throw(new Error("Must be upgraded."));
 }
 private boolean AjouterUneCouche(DV dv, int x, int y, int z, short num)
 {
   throw(new Error("Must be upgraded."));
 }
 private void AjouterFils(DV dv, LacEtPicHierarchie lac)
 {
	throw(new Error("Must be upgraded."));
 }
 /**
  * Appends the numbers of every descendant of node num in depth-first pre-order. For example, a
  * node with children -2 and -3, where -2 has child -4, yields -2, -4, -3.
  */
 private void TrouverFils(List<Integer> liste, int num)
 {
  LacEtPicHierarchie fils = null;
  Iterator<LacEtPicHierarchie> filsIter = Lacs.get(-num - 1).getFilsIterator();
  while( filsIter.hasNext() )
  {
   fils = filsIter.next();
   liste.add(Integer.valueOf(fils.getNumero()));
   if( fils.getNbFils() > 0 ) TrouverFils(liste, fils.getNumero());
  }
 }
 /**
  * Returns the height of node num and caches it in each node: a leaf gets 0, any other node one
  * more than its largest child height. Children at heights 0 and 2 give 3. A child whose level is
  * still -1 is computed recursively first.
  */
 private int TrouverNiveau(int num)
 {
  LacEtPicHierarchie fils = null;
  Iterator<LacEtPicHierarchie> filsIter = Lacs.get(-num - 1).getFilsIterator();
  int niveaufils;
  int max = 0;

  if( filsIter.hasNext()==false )
  {
   Lacs.get(-num - 1).setNiveau(0); return(0);
  }

  while( filsIter.hasNext() )
  {
   fils = filsIter.next();
   niveaufils = fils.getNiveau();
   if( niveaufils != -1 )
   {
    if( niveaufils > max ) max = niveaufils;
   }
   else
   {
    niveaufils = TrouverNiveau(fils.getNumero());
    if( niveaufils > max ) max = niveaufils;
   } 
  }
  filsIter = null;
  Lacs.get(-num - 1).setNiveau(max + 1);
  return(max + 1);
 }
 /**
  * Linear membership test over the list; duplicates in the list do not change the answer.
  */
 private boolean isInside(List<Integer> liste, int num)
 {
  Iterator<Integer> iter = liste.iterator();
  while( iter.hasNext() )
  {
   if( num == (iter.next()).intValue() ) return(true);
  }
  return(false);
 }

 private DV ConstruireVolumeLacs(int num)
 {
   throw(new Error("Must be upgraded."));
 }
 
 public void ConstruireHistogramme()
 {
	 throw(new Error("Must be upgraded."));
 }
 public void ConstruireNiveau()
 {
  // One slot more than the node count because entries are indexed by -num from 1 to size, and slot
  // 0 stays 0. With 3 nodes the array has length 4 and Niveau[1..3] are filled.
  Niveau = new int[Lacs.size() + 1];
  for(int i=-1; i >= -Lacs.size(); i--) Niveau[-i] = TrouverNiveau(i);
 }

 public int          getListeGL()                                         { return(ListeGL); }
 /**
  * Returns the same list identifier as getListeGL.
  */
 public int          getListeGLMouvement()                                { return(ListeGL); }

 public int[]        getHistogramme()                                     { return(Histogramme); }
 public int          getHistogramme(int num)                              { return(Histogramme[-num]); }

 public int[]        getNiveau()                                          { return(Niveau); }
 public int          getNiveau(int num)                                   { return(Niveau[-num]); }

 /**
  * Only numbers from -size to -1 are valid. With 5 nodes, -5 through -1 are accepted, while 0 or
  * -6 raise an Error naming the number.
  */
 public DV           getLac(int numero)
 {
  if( (numero >= -Lacs.size())&&(numero < 0) ) return(ConstruireVolumeLacs(numero));
  else throw( new Error("Numero de lac errone : " + numero) );
 }
 public Vector<LacEtPicHierarchie> getLacs()                              { return(Lacs); }
 public DV           getLacsDV()
 {
	 throw(new Error("Must be upgraded."));
 }
 public Iterator<LacEtPicHierarchie> getLacsIterator()                    { return(Lacs.iterator()); }

 public Vector<PointI> getMinimum()                                       { return(Minimum); }
 public Iterator<PointI> getMinimumIterator()                             { return(Minimum.iterator()); } 

 public DV           getVsn()                                             { return(vsn); }

 @Override
 public String       toString()                                           { return(Nom); }
}
