package mathematics.primitives.pointsTiTi;

import displays.Color;

import images.ImageDrawer;

import java.awt.image.BufferedImage;

/**
*Points de dimension N.
*L'extension direct de la classe Point.
*/
public class PointND implements Point
    {
    /****************************************************************************************************
     * PROPRIETES
    ****************************************************************************************************/

    /**
     * Tableau de taille Dimension contenant les coordonnees du point.
    */
    protected double Coordonnees[] = null;
    /**
     * Taille du tableau Coordonnees.
    */
    protected int Dimension = 0;
    /**
     * Hauteur du cadre dans lequel il est dessin.
    */
    protected int HauteurCadre;
    /**
     * Differents types : STAR ( etoile, valeur 0), CROSS ( croix, valeur 1);
    */
    protected int Type;
    /**
     * Indexe la liste gl quand il est dessin sous gl.
    */
    protected int ListeGL = -1;
    /**
     * Entre 0 et 1;
    */
    protected float Transparence;
    /**
     * Taille des pixels affichs.
    */
    protected float Taille;
    /**
     * Variable indiquant si le point est visible, et a afficher.
    */
    protected boolean Visible = true;
    /**
     * Variable indiquant si l'affichage du point est autorise.
    */
    protected boolean affichable = true;

    /**
     * Couleur du point si lors de l'affichage, elle n'est pas initialisee.
    */
    protected Color  couleur = null;
    
    /**
     * Nom du point.
    */
    protected String Nom = null;

    /****************************************************************************************************
     * CONSTRUCTEURS
    ****************************************************************************************************/


    public PointND()
        {
        }

    /**
     * Constructeur de la dimension.
    */
    public PointND(int Dimension)
        {
        // setDimension refuses a dimension below 1 and leaves every coordinate at 0.0.
        this.setDimension(Dimension);
        }


    /**
     * Constructeur de la dimension 2.
     * @param x double : abcisse du point.
     * @param y double : ordonnee du point.
    */
    public PointND(double x,double y)
        {
        // setDimension has to run first, because Coordonnees is null until it allocates the array
        // that the next two lines write into.
        this.setDimension(2);
        this.Coordonnees[0]=x;
        this.Coordonnees[1]=y;
        }

    /**
     * Constructeur de la dimension 3.
     * @param x double : abcisse du point.
     * @param y double : ordonnee du point.
     * @param z double : Profondeur du point.
    */
    public PointND(double x,double y, double z)
        {
        this.setDimension(3);
        this.Coordonnees[0]=x;
        this.Coordonnees[1]=y;
        this.Coordonnees[2]=z;
        }

    /**
     * Constructeur avec des coordonnees exprimees dans un tableau de float.
    */
    public PointND(float[] Coordonnees)
        {
        // The dimension is taken from the array length with no check, so an empty array gives a
        // point of dimension 0, which setDimension would refuse.
        this.Dimension = Coordonnees.length;
        this.Coordonnees = new double[Dimension];
        // Each float is widened to double, which loses nothing.
        for (int i=0;i<Dimension;i++) this.Coordonnees[i] = Coordonnees[i];
        }

    /**
     * Constructeur avec des coordonnees exprimees dans un tableau de double.
    */
    public PointND(double[] Coordonnees)
        {
        this.Dimension = Coordonnees.length;
        this.Coordonnees = new double[Dimension];
        // The values are copied, so later changes to the caller's array do not reach this point.
        System.arraycopy(Coordonnees,0,this.Coordonnees,0,Dimension);
        }

    /**
     * Constructeur de copie.
    */
    public PointND(Point p)
        {
        this.Dimension = p.Size();
        // The array returned by p.get() is cloned, so this point does not share coordinate storage
        // with p.
        this.Coordonnees =   p.get().clone();
        }
        
    /**
     * Constructeur a partir d'un PointI.
    */
    public PointND(PointI p)
        {
        this.setDimension(p.Size());
        // setDimension allocates the array before the loop fills it with each coordinate of p
        // converted to double.
        for (int i=0;i<Dimension;i++) Coordonnees[i] = (double)p.get(i);
        }

    /****************************************************************************************************
     * METHODES OBLIGATOIRES
    ****************************************************************************************************/

    /**
     * Specifie la dimension du point.
     * @param Dimension int : Dimension voulue ( > 0).
    */
    public void setDimension(int Dimension)
        {
        // Any previous coordinates are dropped, and the new array starts at all zeros.
        if (Dimension<1) throw new IllegalArgumentException("Bad value of dimension: "+Dimension+" (wished > 0).");
        this.Dimension = Dimension;
        this.Coordonnees = null;
        this.Coordonnees = new double[Dimension];
        }

    /**
     * Dessine le point dans une image.
     * @param img BufferedImage : image dans laquelle le point est dessine. (dimension 2 uniquement).
     * @param color float[] : couleur du point.
     * @param order int : ordre du point.
    */
    public void Draw(BufferedImage img, float[] color, int order)
        {
        // Only 2D points can be drawn. Error is not a subclass of Exception, so a catch
        // (Exception) block will not stop it.
        if (this.Dimension!=2) throw new Error("Point dimension different of 2.");
        ImageDrawer imdraw = new ImageDrawer();
        // The int cast truncates toward zero, so 3.7 draws at 3 and -0.5 draws at 0.
        imdraw.Point(img,(int)Coordonnees[0],(int)Coordonnees[1],order,color);
        imdraw = null;
        }

    /**
     * @return double : largeur du point.
    */
    public double getX()
        {
        // getX needs a dimension of at least 1, getY at least 2 and getZ at least 3; otherwise the
        // array index fails.
        return this.Coordonnees[0];
        }
    /**
     * @return double : hauteur du point.
    */
    public double getY()
        {
        return this.Coordonnees[1];
        }
    /**
     * @return double : profondeur du point.
    */
    public double getZ()
        {
        return this.Coordonnees[2];
        }
    /**
     * @return double[] : les coordonnees exprime dans un tableau de double.
    */
    public double[] get()
        {
        // This is the internal array, not a copy, so a caller writing into it changes the point.
        return this.Coordonnees;
        }
    /**
     * @param x int : indice de la coordonnee.
     * @return double : la coordonnee d'indice x.
    */
    public double get(int x)
        {
        // The only bound check is the array's own; an index of Dimension or more throws
        // ArrayIndexOutOfBoundsException.
        return this.Coordonnees[x];
        }
    public void set(int index, double value)
        {
        Coordonnees[index] = value;
        }
    public void set(double[] values)
        {
        // The length has to match, so set can never change the point's dimension.
        if (values.length!=this.Dimension) throw new IllegalArgumentException("Array length and dimension of this point are different.");
        // The caller's array is cloned, so the caller can keep modifying it afterwards.
        this.Coordonnees = values.clone();
        }
    /**
     * Specifie la largeur du point.
     * @param X double : a donner a la largeur du point.
    */
    public void setX(double X)
        {
        this.Coordonnees[0] = X;
        }

    /**
     * Specifie la hauteur du point.
     * @param Y double : a donner a la hauteur du point.
    */
    public void setY(double Y)
        {
        this.Coordonnees[1] = Y;
        }

    /**
     * Specifie la profondeur du point.
     * @param Z double : a donner a la profondeur du point.
    */
    public void setZ(double Z)
        {
        this.Coordonnees[2] = Z;
        }
    /**
     * Specifie les coordonnees du point.
     * @param X double : a donner a la largeur du point.
     * @param Y double : a donner a la hauteur du point.
    */
    public void setXY(double X,double Y)
        {
        this.Coordonnees[0] = X;
        this.Coordonnees[1] = Y;
        }
    /**
     * Specifie les coordonnees du point.
     * @param X double : a donner a la largeur du point.
     * @param Y double : a donner a la hauteur du point.
     * @param Z double : a donner a la profondeur du point.
    */
    public void setXYZ(double X,double Y,double Z)
        {
        this.Coordonnees[0] = X;
        this.Coordonnees[1] = Y;
        this.Coordonnees[2] = Z;
        }
    /**
     * @return int : the point's dimension.
    */
    public int Dimension()
        {
        return this.Dimension;
        }

    /**
     * @return int : the point's dimension.
    */
    public int Size()
        {
        return this.Dimension;
        }
    /**
     * Ajoute la constante "x" a chacune de ses coordonnees.
     * @param x double : a ajoute a chacune de ses coordonnees.
    */
    public void Add(double x )
        {
        for (int i=0;i<Dimension;i++) Coordonnees[i]+=x;
        }
    /**
     * Ajoute a chacune des coordonnees les valeurs du tableau.
     * @param x double[] : a ajoute a chaque coordonnees.
    */
    public void Add(double[] x)
        {
        // The check runs before any coordinate changes, so a length mismatch leaves the point
        // untouched.
        if (x.length!=this.Dimension) throw new IllegalArgumentException("Array length and dimension of this point are different.");
        for (int i=0;i<Dimension;i++) Coordonnees[i]+=x[i];
        }
    /**
     * Multiplie toutes ses coordonnees par la constante "x".
     * @param x double : a multiplier a ses coordonnees.
    */
    public void Times(double x )
        {
        for (int i=0;i<Dimension;i++) Coordonnees[i]*=x;
        }

    /**
     * Le point p est-il aux mm coordonnees que ce point a Epsilon pres.
     * @param p Point : point a tester.
     * @param Epsilon double : seuil d'egalite.
     * @return boolean : true si les points sont au mm endroit .
    */
    public boolean Equal(Point p,double Epsilon)
        {
        // Points of different dimensions are never equal, whatever Epsilon is.
        if (p.Size()!=this.Dimension) return false;
        // The test is inclusive: a difference of exactly Epsilon still counts as equal, and
        // Epsilon 0 means exact equality.
        for (int i=0;i<Dimension;i++) if (Math.abs(p.get(i)-this.Coordonnees[i])>Epsilon) return false;
        return true;
        }

    public Point Clone()
        {
        // Only the coordinates are copied; Type, Nom, couleur, Visible and the other fields take
        // their defaults in the copy.
        return new PointND(this.Coordonnees);
        }
    }
