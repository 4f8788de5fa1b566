package mathematics.primitives.pointsTiTi;

import displays.Color;

import images.ImageDrawer;

import java.awt.image.BufferedImage;

 /**
	 * Points de nombres reels.
	 */
public class Point3DF implements Point
{
  /**
   * Every coordinate is a double, but Draw truncates x and y toward zero: 2.9 is drawn at pixel 2
   * and -0.5 at pixel 0.
   */
  protected double x;
  protected double y;
  protected double z;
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
  public Point3DF ()
  {}


 /**
  * Constructeur a partir d'un point de nombres reels.
  * @param p Point de dimension 3.
  */
  public Point3DF (Point p)
  {
    // Only points with exactly three coordinates are accepted; the display fields keep their
    // defaults and are not copied.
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
  public Point3DF (double x, double y)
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
  public Point3DF (double x, double y, double z)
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
  	ImageDrawer imdraw = new ImageDrawer();
    // The cast to int truncates and does not round; z is ignored when drawing.
    imdraw.Point (image, (int) x, (int) y, order, color);
    imdraw = null;
  }  // Draw (BufferedImage, color, size)


 /**
  * Renvoie la coordonnee en x du point.
  * @return La coordonne en x du point.
  */
  @Override
  public double getX ()
  { return x; }


 /**
  * Renvoie la coordonnee en y du point.
  * @return La coordonnee en y du point.
  */
  @Override
  public double getY ()
  { return y; }


 /**
  * Renvoie la coordonnee en z du point.
  * @return La coordonnee en z du point.
  */
  @Override
  public double getZ()
  { return z; }


 /**
  * Renvoie les coordonnees sous forme dun tableau de double.
  * @return Les coordonnees sous forme d'un tableau de double.
  */
  @Override
  public double[] get ()
  { return new double [] {x, y, z}; }


 /**
  * Renvoie la coordonnee voulue du point.
  * @param i Numero de la coordonnee, doit etre entre 0 et 2.
  * @return La coordonnee correspondante.
  */
  @Override
  public double get (int i)
  {
    // Only 0, 1 and 2 are valid; any other index throws an Error and not an
    // IndexOutOfBoundsException.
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
  }  // get (i)


 /**
  * Donne la coordonnee en x du point.
  * @param x Coordonnee en X.
  */
  @Override
  public void setX (double x)
  { this.x = x; }


 /**
  * Donne la coordonnee en y du point.
  * @param y Coordonnee en Y.
  */
  @Override
  public void setY (double y)
  { this.y = y; }


 /**
  * Donne la coordonnee en z du point.
  * @param z Coordonnee en Z.
  */
  public void setZ (double z)
  { this.z = z; }


 /**
  * Donne les coordonnees en x et y du point.
  * @param x Coordonnee en X.
  * @param y Coordonnee en Y.
  */
  @Override
  public void setXY (double x, double y)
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
  public void setXYZ (double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }


  /**
	 * Donne les coordonnees sous forme d'un tableau de double.
	 * @param composantes Tableau de double. Longueur 3 attendue.
	 */
  @Override
  public void set (double[] composantes)
  {
    // Length is checked before any write, so a wrong array leaves the point unchanged.
    if (composantes.length != 3)
      throw (new Error("Dimension du tableau incorrecte, 3 attendue."));
    x = composantes[0];
    y = composantes[1];
    z = composantes[2];
  }


  /**
	 * Donne la coordonnee voulue du point.
	 * @param x Numero de coordonnee, doit etre 0, 1 ou 2.
	 * @param composantes Valeur de la composante.
	 */
  @Override
  public void set (int x, double composantes)
  {
    // The parameter x hides the field x, which is why the fields are reached through this.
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
  public void Add (double x)
  { this.x += x; y += x; z += x; }


 /**
  * Addition membre a membre avec le point passe en parametre.
  * @param x Le point a ajouter.
  */
  @Override
  public void Add (double[]  x)
  {
    // The check comes first, so a wrong length throws before any coordinate changes.
    if (x.length != 3)
      throw (new IllegalArgumentException ("Length of X must be 3."));
    this.x += x[0];
    this.y += x[1];
    this.z += x[2];
  }  // Add (double[])


 /**
  * Multiplication membre a membre par la valeur passee en parametre.
  * @param x Valeur multipliant chaque coordonnee.
  */
  public void Times (double x)
  { this.x *= x; y *= x; z *= x; }


 /**
  * Verifie si les deux points sont situes au meme endroit.
  * @param p Le point de comparaison.
  * @param Epsilon Zone autorisee pour l'egalite.
  * @return Vrai si egaux, faux sinon.
  */
  public boolean Equal (Point p, double Epsilon)
  {
    // A point of another dimension is never equal. Each axis is compared on its own, so the
    // tolerance zone is a cube of side 2*Epsilon and not a sphere.
    if (p.Size() != 3)
      return false;
    // A strict greater-than test: a gap exactly equal to Epsilon still counts as equal.
    if (Math.abs (x - p.getX()) > Epsilon)
      return false;
    if (Math.abs (y - p.getY()) > Epsilon)
      return false;
    if (Math.abs (z - p.getZ()) > Epsilon)
      return false;

    return true;
  }  // Equal (Point, Epsilon)


 /**
  * Clonage.
  * @return Clone du point.
  */
  @Override
  public Point Clone ()
  { return new Point3DF (x, y, z); }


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
  * @param Displayable les valeurs suivantes :<br>
	 *		 	<i>true</i> Le point peut etre affiche (force le reaffichage
	 *					via <i>ForceReDisplay()</i>).<br>
	 *				<i>false</i> Le point ne doit pas etre affiche.
  */
  public void setDisplayable (boolean Displayable)
  {
    // Hiding the point leaves ListeGL alone; only enabling it forces a rebuild.
    affichable = Displayable;
    if (Displayable)
      ForceReDisplay();
  }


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
  public void setName(String Name)
  { Nom = Name; }


 /**
  * Definit la taille de l'affichage.
  */
  public void setDisplaySize (float Taille)
  { this.Taille = Taille; }


 /**
  * Definit la transparence du trace.
  */
  public void setTransparence (float Transparence)
  {
    // couleur must be set before this call or the next line throws NullPointerException; a new
    // Color replaces the old one, so any holder of the previous Color keeps the old alpha.
    this.Transparence = Transparence;
    couleur = new Color (couleur.getRedF(), couleur.getGreenF(), couleur.getBlueF(), Transparence);
  }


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

}  // Point3DF
