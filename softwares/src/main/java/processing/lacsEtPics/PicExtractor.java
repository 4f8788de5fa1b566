/*
 * Mirrors LacExtractor for seed points held in Maximum, with no option to skip the tree. Each seed
 * accepted by RemplirSources becomes a numbered LacEtPicHierarchie node, and merge passes then
 * build a tree over them. Numbers run -1, -2 and so on, and node n sits at index -n-1 of Pics.
 * TrouverFils, TrouverNiveau and getPic depend on that mapping. ConstruireNiveau stores each
 * node's height at index -n.
 */
package processing.lacsEtPics;

import displays.Color;

import dv.DV;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.PointI;

import utils.times.Chronometer;

public class PicExtractor
{
	  private int Marge=0;
	  private int[] Histogramme=null;
	  private int[] Niveau=null;
	  private DV cvsn=null;
	  
	  private Vector<PointI> Maximum=new Vector<PointI>(113);
	  private Vector<LacEtPicHierarchie> Pics=new Vector<LacEtPicHierarchie>(113);

	  // Parametres d'affichage
	  private int Type;
	  private int ListeGL=-1;
	  private float Transparence;
	  private float Taille;
	  private boolean Visible=true;
	  private Color couleur=null;
	  private String Nom=null;

	 public PicExtractor(DV dv, Chronometer Chrono)
	 {
		 throw(new Error("Must be upgraded."));
	 }
	 
	 private void ConstruireComplementaire(DV dv)
	 {
		 throw(new Error("Must be upgraded."));
	 }
	 
 private void ExtrairePics(DV dv)
 {
  TrouverMaximum(dv);
  // Starts at -1 and is lowered only on success, so accepted seeds get consecutive numbers and a
  // rejected seed uses none.
  short nb=-1;
  Iterator<PointI> iter=Maximum.iterator();
  while( iter.hasNext() )
  {
   PointI p=iter.next();
   if( RemplirSources(dv, p, nb)==true )
   {
    Pics.addElement(new LacEtPicHierarchie(nb, p));
    nb--;
   }
  }

  int Old;
  // Passes repeat until one leaves Pics the same size. The bound Pics.size() is read on every
  // iteration, so a node appended during a pass is visited in that same pass.
  do
  {
   Old=Pics.size();
   for(int i=0;i<Pics.size();i++)
   {
    if( FusionnerPics(dv, Pics.elementAt(i), nb)==true ) nb--;
   }
  }
  while( Old!=Pics.size() );
 }
 
 private void TrouverMarge(DV dv)
 {
	throw(new Error("Must be upgraded."));
 }
 
 private void InterdireExterieurGerme(DV dv, int x, int y, int z)
 {
  throw(new Error("Must be upgraded."));
 }
 
 private void TrouverMaximum(DV dv)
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

 private boolean FusionnerPics(DV dv, LacEtPicHierarchie pic, short num)
 {
  throw(new Error("Must be upgraded."));
 }
 
 private boolean AjouterUneCouche(DV dv, int x, int y, int z, short num)
 {
   throw(new Error("Must be upgraded."));
 }
 private void AjouterFils(DV dv, LacEtPicHierarchie pic)
 {
	throw(new Error("Must be upgraded."));
 }
 /**
  * Collects the numbers of all descendants of num depth-first, each parent before its children;
  * recursion is skipped for childless nodes.
  */
 private void TrouverFils(List<Integer> liste, int num)
 {
  LacEtPicHierarchie fils=null;
  Iterator<LacEtPicHierarchie> filsIter=Pics.get(-num-1).getFilsIterator();
  while( filsIter.hasNext() )
  {
   fils=filsIter.next();
   liste.add(Integer.valueOf(fils.getNumero()));
   if( fils.getNbFils()>0 ) TrouverFils(liste, fils.getNumero());
  }
 }
 /**
  * Height of node num, memoised in the nodes: a leaf stores 0, and any other node stores 1 plus
  * its highest child. One leaf child gives 1, and children at heights 1 and 0 give 2.
  */
 private int TrouverNiveau(int num)
 {
  LacEtPicHierarchie fils=null;
  Iterator<LacEtPicHierarchie> filsIter = Pics.get(-num-1).getFilsIterator();
  int niveaufils;
  int max = 0;

  if( filsIter.hasNext()==false )
  {
   Pics.get(-num-1).setNiveau(0); return(0);
  }

  while( filsIter.hasNext() )
  {
   fils=filsIter.next();
   niveaufils=fils.getNiveau();
   if( niveaufils != -1 )
   {
    if( niveaufils > max ) max=niveaufils;
   }
   else
   {
    niveaufils=TrouverNiveau(fils.getNumero());
    if( niveaufils > max ) max=niveaufils;
   } 
  }
  filsIter=null;
  Pics.get(-num-1).setNiveau(max+1);
  return(max+1);
 }
 /**
  * True when num occurs anywhere in the list, found by a linear scan.
  */
 private boolean isInside(List<Integer> liste, int num)
 {
  Iterator<Integer> iter=liste.iterator();
  while( iter.hasNext() )
  {
   if( num==(iter.next()).intValue() ) return(true);
  }
  return(false);
 }
 
 private DV ConstruireVolumePics(int num)
 {
	 throw(new Error("Must be upgraded."));
 }
 
 public void ConstruireHistogramme()
 {
	 throw(new Error("Must be upgraded."));
 }
 
 // ########################
 // Accesseurs et Mutateurs
 // ########################
  
 public void ConstruireNiveau()
 {
  // Sized size+1 so that Niveau[-num] works for num from -1 to -size; index 0 is unused.
  Niveau=new int[Pics.size()+1];
  for(int i=-1;i>=-Pics.size();i--) Niveau[-i]=TrouverNiveau(i);
 }

 public int getListeGL()                                                 {return(ListeGL);}
 public int getListeGLMouvement()                                        {return(ListeGL);}

 public int[] getHistogramme()                                           {return(Histogramme);}
 /**
  * Indexed by -num like Niveau, so pic -1 reads slot 1.
  */
 public int getHistogramme(int num)                                      {return(Histogramme[-num]);}

 public int[] getNiveau()                                                {return(Niveau);}
 public int getNiveau(int num)                                           {return(Niveau[-num]);}

 /**
  * Accepts only -size to -1. With 4 nodes, -4 is valid, while -5 or 0 throws an Error carrying the
  * rejected number.
  */
 public DV getPic(int numero)
 {
  if( (numero>=-Pics.size())&&(numero<0) ) return(ConstruireVolumePics(numero));
  else throw(new Error("Numero de pic errone : "+numero));
 }
 public Vector<LacEtPicHierarchie> getPics()                                          {return(Pics);}
 public DV getPicsDV()
 {
	 throw(new Error("Must be upgraded."));
 }
 public Iterator<LacEtPicHierarchie> getPicsIterator()                                {return(Pics.iterator());}

 public Vector<PointI> getMaximum()                                      {return(Maximum);}
 public Iterator<PointI> getMaximumIterator()                            {return(Maximum.iterator());} 

 public DV getCvsn()                                                            {return(cvsn);}

 @Override
 public String toString()                                                {return(Nom);}
}
