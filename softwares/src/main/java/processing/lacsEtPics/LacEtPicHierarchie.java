/*
 * Holds one node of a tree of numbered regions. Each node has a seed point, a parent link, a list
 * of children and a level. The extractors create the nodes and link them with AjouterFils and
 * AjouterPere. They then fill in levels bottom-up, using -1 to mark a level not yet computed.
 */
package processing.lacsEtPics;

import java.util.Iterator;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;

public class LacEtPicHierarchie
{
 /**
  * -1 means not yet computed; TrouverNiveau in the extractors recurses only when it sees exactly
  * this value.
  */
 private int Niveau = -1;
 private int Numero;
 private Vector<LacEtPicHierarchie> Fils = new Vector<LacEtPicHierarchie>(113);
 private LacEtPicHierarchie Pere = null;

 private PointI Source = new Point3DI();

 public LacEtPicHierarchie(int Numero, PointI Source)
 {
  this.Numero = Numero;
  // Copies the coordinates into this node's own point, so later changes to the caller's point
  // leave the seed unchanged.
  this.Source.setXYZ(Source.getX(), Source.getY(), Source.getZ());
 }
 public LacEtPicHierarchie(int Numero, int x, int y, int z)
 {
  this.Numero = Numero;
  this.Source.setXYZ(x, y, z);
 }

 public void         AjouterFils(LacEtPicHierarchie lh)                   { Fils.add(lh); }
 public Vector<LacEtPicHierarchie> getFils()                              { return(Fils); }
 public Iterator<LacEtPicHierarchie> getFilsIterator()                    { return(Fils.iterator()); }
 public int          getNbFils()                                          { return(Fils.size()); }
 
 /**
  * Sets only the parent reference and leaves the parent's child list untouched, so AjouterFils
  * must be called on the parent separately.
  */
 public void         AjouterPere(LacEtPicHierarchie lh)                   { Pere = lh; }
 public LacEtPicHierarchie getPere()                                      { return(Pere); }

 public boolean      isFils(int num)
 {
  Iterator<LacEtPicHierarchie> iter = Fils.iterator();
  while( iter.hasNext() )
  {
   if( (iter.next()).getNumero() == num ) return(true);
  }
  return(false);
 }
 /**
  * Depth-first search that checks direct children first, then recurses into each child's subtree
  * and stops at the first match.
  */
 public boolean      isDescendant(int num)
 {
  if( isFils(num)==true ) return(true);
  Iterator<LacEtPicHierarchie> iter = Fils.iterator();
  while( iter.hasNext() )
  {
   if( (iter.next()).isDescendant(num)==true ) return(true);
  }
  return(false);
 }

 public int          getNiveau()                                          { return(Niveau); }
 public void         setNiveau(int Niveau)                                { this.Niveau=Niveau; }

 public int          getNumero()                                          { return(Numero); }
 public PointI       getSource()                                          { return(Source); }
}
