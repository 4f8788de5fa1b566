package mathematics.primitives.pointsTiTi;

import images.ImageDrawer;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Gestion de points a trois coordonnees en nombre entiers.
 * Autorise la definition d'une zone de capture, ce qui permet il la fois
 * la creation d'epaisseur sans avoir il augmenter la tolerance d'amplitudes
 * de grandeurs susceptibles d'etre tres faibles et de ne placer les deux ou plusieurs
 * coordonnees bien trop pres l'une des autres.
 */
public class PointIManager
{
  /** ok. */
  public static final int SUCCESS = 1;

  /** nok. */
  public static final int FAILURE = -1;

  /** Indice du point preleve. */
  protected int TakenPoint = -1;

  /** Zone de capture. */
  protected int CaptureZone = 0;

  /** Liste des coordonnees de type PointI. */
  protected List<PointI> Liste = new Vector<>(113);

  /**
   * The name is also what toString returns.
   */
  private String Nom = null;


 /**
  * Constructeur.
  * @param Nom Nom de la liste de points.
  */
  public PointIManager (String Nom)
		{ this.Nom = Nom.substring (0); }

 /**
  * Constructeur.
  * @param Taille Taille de la liste. 
	 *		<br>Taille points de la dimension donnee sont ajoutes a la liste.
  * @param Dimension Nombre de coordonnees decrivant un point.
  * @param Nom Nom de la liste de points.
  */
  public PointIManager (int Taille, int Dimension, String Nom)
  {
    // Each generated point has the given Dimension, so later calls to getZ or setXYZ rely on what
    // that PointIntND does for dimensions below 3.
    for (int i = 0; i < Taille; i ++)
      Liste.add (new PointIntND(Dimension));
    // substring(0) throws NullPointerException on a null name, so a name is required.
    this.Nom = Nom.substring (0);
  } // PointIManager (int, int, String)


 /**
  * Cherche un point dans la liste a partir d'une coordonnee. 
  * On cherche juste en partant de la fin de la liste le premier
  * point remplissant les conditions.
  * L'ordre dans lequel sont parcourus les points influe donc sur le resultat.
  * <br>O(n).
  * @param point Point a chercher.
  * @return Positions du point trouve, ou -1.
  */
  public int Find (PointI point)
  { return Find (point.getX(), point.getY(), point.getZ()); }


 /**
  * Cherche un point dans la liste a partir d'une coordonnee. 
  * On cherche juste en partant de la fin de la liste le premier
  * point remplissant les conditions.
  * L'ordre dans lequel sont parcourus les points influe donc sur le resultat.
  * <br>O(n).
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @return Positions du point trouve, ou -1.
  */
  public int Find (int x, int y)
  { return Find (x, y, 0); }


 /**
  * Cherche un point dans la liste a partir d'une coordonnee. 
  * On cherche juste en partant de la fin de la liste le premier
  * point remplissant les conditions.
  * L'ordre dans lequel sont parcourus les points influe donc sur le resultat.
  * <br>O(n).
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @param z Coordonnee en z.
  * @return Positions du point trouve, ou -1.
  */
  public int Find (int x, int y, int z)
  {
    PointI point = null;

    // Walks from the end, so the most recently added matching point wins, the opposite of
    // CoordinatesManager.Find.
    for (int i = Liste.size() - 1; i >= 0; i--)
    {
      point = Liste.get (i);
      // The box spans x-CaptureZone to x+CaptureZone on each axis: with zone 2 and x 5, X from 3
      // to 7 matches. Sums near the int limits can wrap.
      if (point.getX() >= x - CaptureZone && point.getX() <= x + CaptureZone
						&& point.getY() >= y - CaptureZone && point.getY() <= y + CaptureZone
							&& point.getZ() >= z - CaptureZone && point.getZ() <= z + CaptureZone)
        return i;

      point = null;
    }

    return -1;
  }  // Find (x, y, z)


 /**
  * Cherche un point et, s'il n'est pas present, creation et insertion a la suite.
  * <br>O(n).
  * @param point PointI de coordonnees x, y et z.
  * @return SUCCESS si le point a ete insere, FAILURE sinon.
  */
  public int NewPoint (PointI point)
  { 
    // The not-found check against FAILURE works only because FAILURE equals Find's -1; SUCCESS is
    // 1 here, unlike CoordinatesManager.
    if (Find (point.getX(), point.getY(), point.getZ()) != FAILURE) 
    	return FAILURE; 
    
    // ajout en fin de List
    return InsertPointAt (Liste.size(), point.getX(), point.getY(), point.getZ());
  }  // NewPoint (PointI)


 /**
  * Cherche un point et, s'il n'est pas present, creation et insertion a la suite.
  * <br>O(n).
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @return SUCCESS si le point a ete insere, FAILURE sinon.
  */
  public int NewPoint (int x, int y)
  { return NewPoint (x, y, 0); }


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
    // Same duplicate rule: any point inside the capture box blocks insertion.
    if (Find (x, y, z) != FAILURE) 
      return FAILURE; 

    // ajout en fin de List
    return InsertPointAt (Liste.size(), x, y, z); 
  }  // NewPoint (x, y, z)


 /**
  * Insertion d'un point a une position precise.
  * @param index Position d'insertion dans la List.
  * @param point PointI a inserer.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int InsertPointAt (int index, PointI point)
  {
    if (index > Liste.size()  ||  index < 0)
      return FAILURE;

    // The caller's object itself is stored and not a copy, so later changes made by the caller
    // show up in the list.
    Liste.add (index, point);
    return SUCCESS;
  }  // InsertPointAt (index, PointI)


 /**
  * Insertion d'un point a une position precise.
  * @param index Position d'insertion dans la List.
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int InsertPointAt (int index, int x, int y)
  { return InsertPointAt (index, x, y, 0); }


 /**
  * Insertion d'un point a une position precise.
  * @param index Position d'insertion dans la List.
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @param z Coordonnee en Z du nouveau point.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int InsertPointAt (int index, int x, int y, int z)
  {
    if (index > Liste.size()  ||  index < 0)
      return FAILURE;

    Liste.add (index, new PointIntND(x, y, z));

    return SUCCESS;
  }  // InsertPointAt (index, x, y, z)


 /**
  * Ajout d'un point a la suite. 
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @return SUCCESS.
  */
  public int Add (int x, int y)
  { 
    // Built with two arguments; what this gives for Z depends on PointIntND.
    Liste.add (new PointIntND(x, y));

    return SUCCESS;
  }  // Add (x, y)


 /**
  * Ajout d'un point a la suite. 
  * @param x Coordonnee en X du nouveau point.
  * @param y Coordonnee en Y du nouveau point.
  * @param z Coordonnee en Z du nouveau point.
  * @return SUCCESS.
  */
  public int Add (int x, int y, int z)
  { 
    Liste.add (new PointIntND(x, y, z));

    return SUCCESS;
  }  // Add (x, y, z)


 /**
  * Ajout d'un clone du point a la suite.
  * @param point PointI a ajouter.
  * @return SUCCESS.
  * @throws CloneNotSupportedException si le clonage echoue.
  */
  public int Add (PointI point) throws CloneNotSupportedException
  {
    // Stores a clone, unlike InsertPointAt(int, PointI), which keeps the caller's reference.
    Liste.add (point.Clone());

    return SUCCESS;
  }  // Add (PointI)


 /**
  * Modifie les coordonnees d'un point de la liste. 
  * @param index Position du point dans la List.
  * @param x Nouvelle coordonnee en X.
  * @param y Nouvelle coordonnee en Y.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int setPoint (int index, int x, int y)
  { return setPoint (index, x, y, 0); }


 /**
  * Modifie les coordonnees d'un point de la liste. 
  * @param index Position du point dans la List.
  * @param x Nouvelle coordonnee en X.
  * @param y Nouvelle coordonnee en Y.
  * @param z Nouvelle coordonnee en Z.
  * @return SUCCESS, ou FAILURE si l'index est incorrect.
  */
  public int setPoint (int index, int x, int y, int z)
  {
    // Index equal to size is refused, since a point must already be there to be changed.
    if (index >= Liste.size ()  ||  index < 0)
      return FAILURE;

    PointI p = Liste.get (index);
    p.setXYZ (x, y, z);

    return SUCCESS;
  }  // setPoint (x, y, z)


 /**
	 * Efface un element de la liste.
	 * @param index Position du point a effacer.
	 * @return -1 si parametres incorrects.
	 */
  public int Remove (int index)
  {
    if (index >= Liste.size()  ||  index < 0)
      return FAILURE;

    // The bounds check above keeps Vector.remove from throwing.
    Liste.remove (index);

    return SUCCESS;
  }  // Remove (index)


 /**
	 * Efface tous les points de la List.
	 */
  public void RemoveAll ()
  { Liste.clear(); }


 /**
	 * Affichage de la liste des points sur une image.
	 * @param image Image a tracer en dur (pas en superposition OpenGL).
	 * @param color Couleur des points.
	 * @param order Taille du point a tracer.
	 */
  public void Draw (BufferedImage image, float[] color, int order)
  {
  	// One drawer serves for every point; only x and y are drawn, so z has no effect.
  	ImageDrawer imdraw = new ImageDrawer();
    ImageDrawer drawer = null;
    for (int i = 0; i < Liste.size(); i ++)
    {
      drawer = imdraw;
      drawer.Point (image, (Liste.get(i)).getX(), (Liste.get(i)).getY(), order, color);
    }
    imdraw = null;
    drawer = null;
  }  // Draw (image, color, order)


 /**
	 * Affichage de la liste des points.
	 */
  public void Display ()
  {
    System.out.print ("Liste des points : ");
    // Indexed get is constant time on a Vector, so this loop stays O(n).
    for (int i = 0; i < Liste.size(); i ++)
      System.out.print ("("+(Liste.get(i)).getX()+","+(Liste.get(i)).getY()+","+(Liste.get(i)).getZ()+") ");
    System.out.println();
  }


 /**
  * <b>Attention il n'y a aucune copie donc toute modification directe ou
  * indirecte de la List va avoir des repercutions.</b>
  * @return L'iterateur de la List de points.
  */
  public Iterator<PointI> Iterator ()
  { return Liste.iterator(); }


 /**
  * @return Nombre de points dans la List.
  */
  public int NbPoints ()
		{ return Liste.size(); }


 /**
  * @return Nombre de points dans la List.
	 */
  public int Size ()
  { return Liste.size(); }


 /**
  * @return Zone de capture.
  */
  public int CaptureZone ()
		{ return CaptureZone; }


 /**
	 * @param CaptureZone Definit la zone de capture (ignoree si negative). 
	 *		Attention zone de 1 pixel = zone de 3 pixels en resolution.
	 */
  public void CaptureZone (int CaptureZone)
  { if (CaptureZone >= 0) this.CaptureZone = CaptureZone; }


 /**
  * @param index Indice du point a renvoyer.
  * @return Le PointI.
  */
  public PointI Point (int index)
		{ return Liste.get (index); }


 /**
  * @param index Indice du point dont il faut retourner la coordonnee en X.
  * @return Coordonnee en X du point renvoye.
  */
  public int getX (int index)
		{ return (Liste.get(index)).getX(); }


 /**
  * Definit la coordonnee en X du point souhaite.
  * @param index Indice du point a modifier.
  * @param x Coordonnee en X souhaitee. 
	 *		<br>Il n'y a aucune verification sur la profondeur de celle ci.
  */
  public void setX (int index, int x)
		{ (Liste.get(index)).setX (x); }


 /**
  * @param index Indice du point dont il faut retourner la coordonnee en Y.
  * @return Coordonnee en Y du point renvoyee.
  */
  public int getY (int index)
		{ return (Liste.get(index)).getY(); }


 /**
  * Definit la coordonnee en Y du point souhaite.
  * @param index Indice du point a modifier.
  * @param y Coordonnee en Y souhaitee. 
	 *		<br>Il n'y a aucune verification sur la profondeur de celle ci.
  */
  public void setY (int index, int y)
		{ (Liste.get(index)).setY (y); }


 /**
  * @param index Indice du point dont il faut retourner la coordonnee en Z.
  * @return Coordonnee en Z du point renvoyee.
  */
  public int getZ (int index)
		{ return (Liste.get(index)).getZ(); }


 /**
  * Definit la coordonnee en Z du point souhaite.
  * @param index Indice du point a modifier.
  * @param z Coordonnee en Z souhaitee. 
	 *		<br>Il n'y a aucune verification sur la profondeur de celle ci.
  */
  public void setZ (int index, int z)
		{ (Liste.get(index)).setZ (z); }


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
  * @return Liste des points. 
	 *		<br><b>Attention il n'y a aucune copie donc toute modification directe ou indirecte de
	 *			la List va avoir des repercutions.</b>
  */
  public List<PointI> Points ()
		{ return Liste; }


 /**
  * @return Le nom de la liste.
  */
  public String getName ()
		{ return Nom; }


 /**
  * @param Nom Nom de la liste de points.
  */
  public void setName (String Nom)
		{ this.Nom = Nom; }


 /**
  * @return Le nom de la liste.
  */
  @Override
  public String toString()
		{ return Nom; }

}  // PointIManager
