package mathematics.primitives.pointsTiTi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Gestion de points a trois coordonnees en nombres entiers.
 * Autorise la definition d'une zone de capture, ce qui permet il la fois
 * la creation d'epaisseur sans avoir il augmenter la tolerance d'amplitudes
 * de grandeurs susceptibles d'etre tres faibles et de ne placer les deux ou plusieurs
 * coordonnees bien trop pres l'une des autres.
 */
public class CoordinatesManager
{
  /** ok. */
  public static final int SUCCESS = -2;

  /** nok. */
  public static final int FAILURE = -1; 
  
  /** Indice du point preleve. */
  private int TakenPoint = -1;

  /** Zone de capture. */
  private int CatchingArea = 0;
  
  /**
  * Liste des coordonnees.
  */
  private List<Coordinates> list = null;
  
  /** Nom. */
  private String Nom = null;


 /**
  * Constructeur de la classe.
  * @param l Type de liste a utiliser (ArrayList).
  */
  public CoordinatesManager (ArrayList<?> l)
  {
    // The argument only picks the constructor and its content is never read; the list always
    // starts empty, and this constructor and the LinkedList one leave the name null, so getName
    // and toString return null.
    list = new ArrayList<>(1111); 
  }  // constructeur ArrayList

 /**
  * Constructeur de la classe.
  * @param l Type de liste a utiliser (LinkedList).
  */
  public CoordinatesManager (LinkedList<?> l)
  {
    // Same as the ArrayList constructor: the argument only chooses the list type, so Find's
    // iterator walk costs O(n) here too, while get by index is O(n) on a LinkedList instead of
    // O(1).
    list = new LinkedList<>(); 
  } // constructeur LinkedList

 /**
  * Vide la liste puis la libere.
  */
  public void Kill ()
  {
    // After this, every method that touches the list throws NullPointerException, so the manager
    // cannot be reused once killed.
    list.clear();
    list = null;
  }  // Kill()
  
 /**
  * Cherche un point dans la liste a partir d'une coordonnee. 
  * On cherche juste en partant du debut de la liste le premier
  * point remplissant les conditions.
  * L'ordre dans lequel sont parcourus les points influe donc sur le resultat.
  * <br>O(n).
  * @param point a chercher.
  * @return Position du point, ou -1.
  */
  public int Find (Coordinates point)
  { return Find (point.X, point.Y, point.Z); }

 /**
  * Cherche un point dans la liste a partir d'une coordonnee. 
  * On cherche juste en partant du debut de la liste le premier
  * point remplissant les conditions.
  * L'ordre dans lequel sont parcourus les points influe donc sur le resultat.
  * <br>O(n).
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @param z Coordonnee en Z.
  * @return Position du point, ou -1.
  */
  public int Find (int x, int y, int z)
  {
    Coordinates point = null;
    // The box has side 2*CatchingArea+1 on each axis: with CatchingArea 1 and x 10, any X from 9
    // to 11 matches. With CatchingArea 0 only the exact point matches. Values near
    // Integer.MIN_VALUE or MAX_VALUE wrap around and empty the box.
    int xmin = x - CatchingArea;
    int xmax = x + CatchingArea;
    int ymin = y - CatchingArea;
    int ymax = y + CatchingArea;
    int zmin = z - CatchingArea;
    int zmax = z + CatchingArea;
    int pos = 0;

    // Walks from the start, so when several points fall inside the box the one with the lowest
    // index wins.
    Iterator<Coordinates> iter = list.iterator();

    while (iter.hasNext())
    {
      point = iter.next();
      if (point.X >= xmin && point.X <= xmax  &&  point.Y >= ymin && point.Y <= ymax  &&  point.Z >= zmin && point.Z <= zmax)
        return pos;

      pos ++;
      point = null;
    }

    iter = null;

    return -1;
  }  // Find (x, y, z)


 /**
  * Cherche un point et, s'il n'est pas present, creation et insertion a la suite.
  * <br>O(n).
  * @param point de coordonnees x, y, z
  * @return SUCCESS si le point a ete insere, FAILURE sinon.
  */
  public int NewPoint (Coordinates point)
  { 
    // Any point inside the capture box counts as already present, so two points closer than
    // CatchingArea on every axis are never both stored through NewPoint.
    if (Find (point.X, point.Y, point.Z) != -1) 
      return FAILURE; 
    
    // ajout en fin de liste
    return Add (point); 
  }  // NewPoint (Coordinates)


 /**
  * Cherche un point et, s'il n'est pas present, creation et insertion a la suite.
  * <br>O(n).
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @param z Coordonnee en Z.
  * @return SUCCESS si le point a ete insere, FAILURE sinon.
  */
  public int NewPoint (int x, int y, int z)
  { 
    // Comparing with FAILURE works only because FAILURE and Find's not-found value are both -1;
    // SUCCESS is -2 here, so neither result can be mistaken for a valid index.
    if (Find (x, y, z) != FAILURE) 
    	return FAILURE; 

    // ajout en fin de liste
    return Add (x, y, z); 
  }  // NewPoint (x, y, z)


 /**
  * Insertion d'un point a une position precise.
  * @param index Position d'insertion dans la liste.
  * @param point de coordonnees (x, y, z).
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int InsertPointAt (int index, Coordinates point)
  {
    // index equal to size is accepted and appends at the end; only index above size or below 0 is
    // refused.
    if (index > list.size()  ||  index < 0)
      return FAILURE;

    // The stored point is a new Coordinates built from the argument, so later changes to the
    // caller's object are not meant to show up in the list.
    list.add (index, new Coordinates (point));
    return SUCCESS;
  }  // InsertPointAt (Coordinates)


 /**
  * Insertion d'un point a une position precise.
	 *	<br><b>ATTENTION</b> la position dans la liste n'est pas la meme que dans l'image.
  * @param index Position d'insertion dans la liste.
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @param z Coordonnee en Z du nouveau point.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int InsertPointAt (int index, int x, int y, int z)
  { return InsertPointAt (index, x, y, z, -1); }


 /**
  * Insertion d'un point a une position precise.
	 *	<br><b>ATTENTION</b> la position dans la liste n'est pas la meme que dans l'image.
  * @param index Position d'insertion dans la liste.
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @param z Coordonnee en Z du nouveau point.
  * @param pos Position du point dans l'image.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int InsertPointAt (int index, int x, int y, int z, int pos)
  {
    // Same bounds as the other InsertPointAt: from 0 to size inclusive.
    if (index > list.size()  ||  index < 0)
      return FAILURE;

    list.add (index, new Coordinates (x, y, z, pos));
    return SUCCESS;
  }  // InsertPointAt (x, y, z, pos)


 /**
  * Ajout d'un point a la suite. 
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @param z Coordonnee en Z du nouveau point.
  * @return SUCCESS ou FAILURE.
  */
  public int Add (int x, int y, int z)
  { 
    // Pos -1 marks a point with no position in the image. add on these lists always returns true,
    // so FAILURE is never reached through this branch.
    if (list.add (new Coordinates (x, y, z, -1)))
      return SUCCESS; 
    else 
      return FAILURE; 
  }  // Add (x, y, z)


 /**
  * Ajout d'un point a la suite. 
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @param z Coordonnee en Z du nouveau point.
  * @param pos Position du point dans l'image.
  * @return SUCCESS ou FAILURE.
  */
  public int Add (int x, int y, int z, int pos)
  { 
    if (list.add (new Coordinates (x, y, z, pos)))
      return SUCCESS; 
    else 
      return FAILURE; 
  }  // Add (x, y, z, pos)


 /**
  * Ajout d'un point a la suite.
  * @param point de coordonnees (x, y, z).
  * @return SUCCESS ou FAILURE.
  */
  public int Add (Coordinates point)
  { 
    // A new Coordinates is stored rather than the caller's object, unlike the PointI managers that
    // insert references.
    if (list.add (new Coordinates (point)))
      return SUCCESS;
    else
      return FAILURE;
  }  // Add (Coordinates)


 /**
  * Modifie les coordonnees d'un point de la liste. 
  * @param index Position du point dans la liste.
  * @param x Nouvelle coordonnee en X.
  * @param y Nouvelle coordonnee en Y.
  * @param z Nouvelle coordonnee en Z.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int setPoint (int index, int x, int y, int z)
  {
    // Unlike insertion, index equal to size is refused here because a point must already exist at
    // that index.
    if (index >= list.size()  ||  index < 0)
      return FAILURE;

    // The stored object is changed in place, so any reference taken earlier through Point or
    // Points sees the new values.
    Coordinates p = list.get (index);
    p.X = x;
    p.Y = y;
    p.Z = z;

    return SUCCESS;
  }  // setPoint (x, y, z)


 /**
	 * Modifie les coordonnees d'un point de la liste. 
	 * @param index Position du point dans la liste.
	 * @param x Nouvelle coordonnee en X.
	 * @param y Nouvelle coordonnee en Y.
	 * @param z Nouvelle coordonnee en Z.
	 * @param pos Position du point dans l'image.
	 * @return SUCCESS, ou FAILURE si l'index est incorrect.
	 */
  public int setPoint (int index, int x, int y, int z, int pos)
  {
    if (index >= list.size()  ||  index < 0)
      return FAILURE;

    // Same in-place change as setPoint(x, y, z), but Pos is also overwritten.
    Coordinates p = list.get (index);
    p.X = x;
    p.Y = y;
    p.Z = z;
    p.Pos = pos;

    return SUCCESS;
  }  // setPoint (x, y, z, pos)


 /**
	 * Efface un element de la liste.
	 * @param index Position du point a effacer.
	 * @return -1 si parametres incorrects.
	 */
  public int Remove (int index)
  {
    // Bounds are checked first because List.remove would otherwise throw
    // IndexOutOfBoundsException.
    if (index >= list.size()  ||  index < 0)
      return FAILURE;

    // Returns FAILURE only if a null element was stored at this index.
    return (list.remove (index) != null ? SUCCESS : FAILURE);
  }  // Remove (index)


 /**
  * Efface tous les points de la liste.
  */
  public void RemoveAll ()
  { list.clear(); }


 /**
	 * Affichage des points contenus dans la liste.
	 * @param separator Separateur affiche apres chaque point.
	 */
  public void Display (String separator)
  {
    System.out.print ("list des points : ");

    Iterator<Coordinates> iter = list.iterator();
    while (iter.hasNext())
    {
      Coordinates c = iter.next();
      // Pos is not printed; the separator follows every point, including the last one.
      System.out.print ("("+c.X+","+c.Y+","+c.Z+")"+separator);
      c = null;
    }

    System.out.println();
  }  // Display (separator)


 /**
  * <b>Attention il n'y a aucune copie donc toute modification directe ou
  * indirecte de la liste va avoir des repercutions.</b>
  * @return L'iterateur de la liste de points.
  */
  public Iterator<Coordinates> Iterator ()
  { return list.iterator(); }


 /**
  * @return Nombre de points dans la liste.
  */
  public int NbPoints ()
  { return list.size(); }


 /**
  * @return Nombre de points dans la liste.
  */
  public int Size ()
  { return list.size(); }


 /**
  * @return Zone de capture.
  */
  public int CatchingArea ()
  { return CatchingArea; }


 /**
	 * @param CatchingArea Definit la zone de capture. 
	 *		Attention zone de 1 pixel = zone de 3 pixels en resolution.
	 */
  public void CatchingArea (int CatchingArea)
  {
    // A negative area is rejected with an exception, whereas PointIManager silently ignores it.
    if (CatchingArea < 0)
      throw (new IllegalArgumentException ("CatchingArea < 0"));
    this.CatchingArea = CatchingArea;
  }  // CatchingArea (int)


 /**
  * @param index Indice du point a renvoyer.
  * @return Le point.
  */
  public Coordinates Point (int index)
  { return list.get (index); }


 /**
  * @return Position du point preleve.
  */
  public int TakenPoint ()
  { return TakenPoint; }


 /**
  * @param TakenPoint Definit le point preleve.
  */
  public void TakenPoint (int TakenPoint)
  { this.TakenPoint = TakenPoint; }


 /**
  * @return La liste des points. 
	 *		<br><b>Attention il n'y a aucune copie donc toute modification directe ou
	 *		indirecte de la liste va avoir des repercutions.</b>
  */
  public List<Coordinates> Points()
  { return list; }


 /**
  * @return the name.
  */
  public String getName ()
  { return Nom; }


 /**
  * @return the name.
  */
  @Override
  public String toString ()
  { return Nom; }

}  // CoordinatesManager
