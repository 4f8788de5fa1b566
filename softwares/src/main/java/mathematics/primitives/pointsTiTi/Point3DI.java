package mathematics.primitives.pointsTiTi;

import displays.Color;

import images.ImageDrawer;

import java.awt.image.BufferedImage;

 /**
	 * Points de nombres entiers.
	 */
public class Point3DI implements PointI
{
  /**
   * x, y and z are private here while Point3DF's are protected, so subclasses must go through the
   * setters.
   */
  private int x;
  private int y;
  private int z;
  protected int HauteurCadre;

  // donnees d'affichage 3D
  /** Type de forme d'affichage : 'x', '+', 'o', '.', '\''. */
  protected int Type;

  /** Pointeur sur liste OpenGL. */
  protected int ListeGL = -1;

  /** Transparence du trace. */
  protected float Transparence;

  /** Taille d'affichage du point. */
  protected float Taille;

  /** Affichage un point visible ? */
  protected boolean Visible = true;

  /** Affichage du point autorise ? */
  protected boolean affichable = true;

  /** Couleur du point. */
  protected Color couleur = null;

  /** Nom donne au point. */
  protected String Nom = null;


 /**
  * Constructeur par defaut.
  */
  public Point3DI ()
  {}


 /**
  * Constructeur a partir d'un point de nombres entiers.
  * @param p Point de dimension 3.
  */
  public Point3DI (PointI p)
  {
    // Only three-coordinate points are accepted; display fields are not copied from p.
    if (p.Dimension() != 3)
      throw (new Error("Le point passe en argument est de dimension differente."));
    x = p.getX();
    y = p.getY();
    z = p.getZ();
  }


 /**
  * Constructeur a partir des coordonnees.
  * La coordonnee en Z est mise a Zero.
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  */
  public Point3DI (int x, int y)
  {
    this.x = x;
    this.y = y;
    z = 0;
  }


 /**
  * Constructeur a partir des coordonnees.
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @param z Coordonnee en Z.
  */
  public Point3DI (int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }


 /**
  * Affichage du point.
  * @param image Image d'affichage de taille equivalente au pixmap.
  * @param color Couleur du point d'affichage. 
  * @param order Taille d'affichage du point. 
  */
  public void Draw (BufferedImage image, float[] color, int order)
		{ 
			// A new ImageDrawer is created on every call; z plays no part in the drawing.
			ImageDrawer imdraw = new ImageDrawer();
			imdraw.Point (image, x, y, order, color); 
			imdraw = null; 
		}


 /**
  * Renvoie la coordonnee en x du point.
  * @return La coordonne en x du point.
  */
  @Override
  public int getX ()
  { return x; }


 /**
  * Renvoie la coordonnee en y du point.
  * @return La coordonnee en y du point.
  */
  @Override
  public int getY ()
  { return y; }


 /**
  * Renvoie la coordonnee en z du point.
  * @return La coordonnee en z du point.
  */
  @Override
  public int getZ ()
  { return z; }


 /**
  * Renvoie les coordonnees sous forme d'un tableau d'entiers.
  * @return Les coordonnees sous forme d'un tableau d'entiers.
  */
  public int[] get ()
  { return new int [] {x, y, z}; }


 /**
  * Renvoie la coordonnee voulue du point.
  * @param i Numero de la coordonnee, doit etre entre 0 et 2.
  * @return La coordonnee correspondante.
  */
  @Override
  public int get (int i)
  {
    // Any index outside 0 to 2 throws an Error.
    switch (i)
    {
      case 0 :
        return x;
      case 1 :
        return y;
      case 2 :
        return z;
			default : 
				throw (new Error("Coordonnee incorrecte. Point de dimension 3, (0, 1, 2) attendu."));
    }  
  } 


 /**
  * Donne la coordonnee en x du point.
  * @param x Coordonnee en X.
  */
  @Override
  public void setX (int x)
  { this.x = x; }


 /**
  * Donne la coordonnee en y du point.
  * @param y Coordonnee en Y.
  */
  @Override
  public void setY (int y)
  { this.y = y; }


 /**
  * Donne la coordonnee en z du point.
  * @param z Coordonnee en Z.
  */
  @Override
  public void setZ (int z)
  { this.z = z; }


 /**
  * Donne les coordonnees en x et y du point.
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  */
  @Override
  public void setXY (int x, int y)
  {
    this.x = x;
    this.y = y;
  }  // setXY (x, y)


 /**
  * Donne les coordonnees en x, y et z du point.
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  * @param z Coordonnee en Z.
  */
  @Override
  public void setXYZ (int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }


  /**
	 * Donne les coordonnees sous forme d'un tableau d'entiers.
	 * @param composantes Tableau d'entiers. Longueur 3 attendue.
	 */
  public void set (int[] composantes)
  {
    // Length is checked before writing, so a bad array leaves the point untouched.
    if (composantes.length != 3)
      throw (new Error("Dimension du tableau incorrecte, 3 attendue."));
    x = composantes[0];
    y = composantes[1];
    z = composantes[2];
  }


  /**
	 * Donne la coordonnee voulue du point.
	 * @param x Numero de coordonnee, doit etre 0, 1 ou 2.
	 * @param composantes Composante.
	 */
  public void set (int x, int composantes)
  {
    // The index parameter x hides the field x, so this.x is needed to write the coordinate.
    switch (x)
    {
      case 0 :
        this.x = composantes;
        break;
      case 1 :
        this.y = composantes;
        break;
      case 2 :
        this.z = composantes;
        break;
      default :
        throw (new Error("Numero de coordonnee incorrecte."));
    }
  }  // set (coord, composantes)


 /**
  * @return La dimension du point : 3.
  */
  @Override
  public int Dimension ()
  { return 3; }


 /**
  * @return La dimension du point : 3.
  */
  @Override
  public int Size ()
  { return 3; }


 /**
  * Addition membre a membre avec la valeur passee en parametre.
  * @param x Valeur a ajouter a chaque coordonnee.
  */
  public void Add (int x)
  { this.x += x; y += x; z += x; }  // Add (int)


 /**
  * Addition membre a membre avec le point passe en parametre.
  * @param x Le point a ajouter.
  */
  public void Add (int[]  x)
  {
    // The check comes first, so the point is only updated when all three values can be added.
    if (x.length != 3)
      throw (new IllegalArgumentException ("Length of X must be 3."));
    // Integer addition can overflow silently and wrap.
    this.x += x[0];
    this.y += x[1];
    this.z += x[2];
  }  // Add (int[])


 /**
  * Multiplication membre a membre par la valeur passee en parametre.
  * @param x Valeur multipliant chaque coordonnee.
  */
  public void Times (int x)
  { this.x *= x; y *= x; z *= x; }  // Times (int)


 /**
  * Verifie si les deux points sont situes au meme endroit.
  * @param p Le point de comparaison.
  * @return Vrai si egaux, faux sinon.
  */
  public boolean Equal (PointI p)
  {
    // An exact match on all three coordinates; no capture zone applies here.
    if (p.Size() != 3)
      return false;
    if (p.getX() != x)
      return false;
    if (p.getY() != y)
      return false;

    return p.getZ() == z;
  }  // Equal (PointI)


 /**
  * Clonage.
  * @return Clone du point.
  */
  @Override
  public PointI Clone ()
  { return new Point3DI (x, y, z); }


 /**
  * @return Indice de la liste d'affichage OpenGL.
  */
  public int getListeGL ()
		{ return ListeGL; }


 /**
  * @return Indice de la liste d'affichage Mouvement OpenGL.
  */
  public int getListeGLMouvement ()
		{ return ListeGL; }


 /**
	 * Donne a ListeGL une valeur lui indiquant qu'elle n'a pas ete creee.
	 */
  public void ForceReDisplay ()
		{ ListeGL = -1; }


 /**
  * @return Couleur du points.
  */
  public Color getColor ()
		{ return couleur; }


 /**
  * @return Etat d'affichage.
  */
  public boolean isDisplayable ()
		{ return affichable; }


 /**
  * @param Affichable les valeurs suivantes :<br>
	 *		 	<i>true</i> Le point peut etre affiche (force le reaffichage
	 *					via <i>ForceReDisplay()</i>).<br>
	 *				<i>false</i> Le point ne doit pas etre affiche.
  */
  public void setDisplayable (boolean Affichable)
  {
    // Only enabling forces a rebuild of the display list through ForceReDisplay.
    affichable = Affichable;
    if (Affichable)
      ForceReDisplay();
  }  // setDisplayable (Affichable)


 /**
  * @return Nom donne au point.
  */
  public String getName ()
		{ return Nom; }


 /**
  * @return Taille d'affichage du dessin.
  */
  public float getDisplaySize ()
		{ return Taille; }


 /**
  * @return Valeur de transparence du dessin.
  */
  public float getTransparence ()
		{ return Transparence; }


 /**
  * @return Type de forme d'affichage : 'x', '+', 'o', '.', '\''.
  */
  public int getDisplayType ()
		{ return Type; }


 /**
  * @return Etat de la liste : creee ou non.
  */
  public boolean isListeCreee ()
		{ return ListeGL != -1; }


 /**
  * @return Etat du trace : visible ou non.
  */
  public boolean isVisible ()
		{ return Visible; }


 /**
  * Definit la couleur du dessin.
  */
  public void setColor (Color couleur)
		{ this.couleur = couleur; }


 /**
	 * @return Hauteur du cadre d'inspection.
	 */
  public int getHeightFramework ()
		{ return HauteurCadre; }


 /**
	 * @param HeightFramework Hauteur du cadre d'inspection.
	 */
  public void setHeightFramework (int HeightFramework)
		{ HauteurCadre = HeightFramework; }


 /**
  * Definit le nom du dessin.
  */
  public void setName (String Nom)
		{ this.Nom = Nom; }


 /**
  * Definit la taille de l'affichage.
  */
  public void setDisplaySize (float Taille)
		{ this.Taille = Taille; }


 /**
	 * Definit la transparence du trace.
	 * <br>Change la couleur du point et non juste la valeur de transparence.
	 */
  public void setTransparence (float Transparence)
  {
    // couleur must not be null; a new Color object replaces the old one.
    this.Transparence = Transparence;
    couleur = new Color (couleur.getRedF(), couleur.getGreenF(), couleur.getBlueF(), Transparence);
  }  // setTransparence (Transparence)


 /**
  * Definit le type de forme de l'affichage.
  */
  public void setDisplayType (int Type)
		{ this.Type = Type; }


 /**
  * Definit la visibilite du dessin.
  */
  public void setVisible (boolean Visible)
		{ this.Visible = Visible; }

}  // Point3DI
