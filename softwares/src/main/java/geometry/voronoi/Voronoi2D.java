package geometry.voronoi;

import geometry.delauney.Delauney2D;

import displays.Color;

import java.util.List;
import java.util.Vector;

import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;

import utils.times.Chronometer;

// Calcul le diagramme de Voronoi par la méthode dite des boules vides
// en utilisant la triangulation de Delauney

public class Voronoi2D
{
  /**
   * Capacity of the initial triangle and centre arrays; CentreBoule is enlarged in
   * ComputeVoronoi when there are more triangles than this.
   */
  private final int TailleListe = 10000;
  private int IndiceCourant = 0, NombreErreur = 0;
  private int nbTriangle = 0;
  /**
   * Replaced by the Delauney2D array on every ComputeVoronoi call, so only the initial allocation
   * uses TailleListe.
   */
  private int[][] Triangle = new int[TailleListe][3];
  private java.util.List<PointI> Liste = null;
  private java.util.List<PointI> Aretes = null;

  /**
   * One circumcentre per triangle, at the same index as its row in Triangle.
   */
  private PointI [] CentreBoule = new Point3DI[TailleListe];

  private Delauney2D delauney = null;
  private int HauteurCadre;
  private int ListeGL = -1;
  private float Taille;
  private boolean Visible = true, affichable = true;
  private Color couleur = null;
  private String Nom = null;

  //***********************************************************************************

  public Voronoi2D (Delauney2D delauney)
  {
    this.delauney = delauney;
    // The point list is shared with the triangulation, so later changes to it are seen here.
    Liste = delauney.getListe ();
  }


  //***********************************************************************************
  // Cette fonction calcule le diagramme de Voronoi, c-a-d les frontieres de
  // domaine de recouvrement des points.
  //***********************************************************************************

  public void ComputeVoronoi (Chronometer Chrono)
  {
    int marker = 0;

    // Edges are stored as consecutive pairs of points; each call starts a fresh list.
    Aretes = null;
    Aretes = new Vector<> (113);

    // IndiceCourant is the point count and bounds the vertex scan in RelierLesVoisins.
    IndiceCourant = Liste.size ();
    nbTriangle = delauney.getNbTriangle ();
    Triangle = null;
    Triangle = delauney.getTriangle ();

    // With fewer than 3 points there is no triangle; Aretes stays empty and the previous centres
    // are kept.
    if (IndiceCourant < 3) // moins de 3 points
      return;

    if (Chrono != null)
    {
      System.out.print ("Calcul du diagramme de Voronoi 2D : ");
      marker = Chrono.NewMarker ();
    }

    // calculer les centres de boules vides de chaque triangle
    if (CentreBoule.length < nbTriangle)
      CentreBoule = new Point3DI[nbTriangle];
    for (int i = 0; i < nbTriangle; i++)
    {
      CentreBoule[i] = CalculerCentre (i);
    }
    RelierLesVoisins ();

    if (Chrono != null)
    {
      System.out.println (Chrono.getTimeSinceMarker (marker));
      Chrono.FreeMarker (marker);
    }
  }

  //***********************************************************************************

  int FindTriangle (int mx, int my)
  {
    // Linear scan returning the first triangle that strictly contains (mx, my); points on an edge
    // or vertex give -1.
    int i;
    int x0, y0, x1, y1, x2, y2;

    for (i = 0; i < nbTriangle; i++)
    {
      x0 = Liste.get (Triangle[i][0]) .getX ();
      y0 = Liste.get (Triangle[i][0]) .getY ();
      x1 = Liste.get (Triangle[i][1]) .getX ();
      y1 = Liste.get (Triangle[i][1]) .getY ();
      x2 = Liste.get (Triangle[i][2]) .getX ();
      y2 = Liste.get (Triangle[i][2]) .getY ();

      if (EstDansTriangle (x0, y0, x1, y1, x2, y2, mx, my) == 1)
        return i;
    }
    return -1;
  }

  //**********************************************************************************
  // Cette fonction est appelee avec un triangle et deux de ses sommets;
  // la fonction trouve une droite passant par le centre de la boule vide
  // et identifie l'arete de la cellule de Voronoi.
  //**********************************************************************************

  private void Cellules (int NumTriangle, int Sommet1, int Sommet2)
  {
    // B is the circumcentre, so the two bisectors run through A-centre and centre-C rather than
    // through triangle sides.
    int xA, yA, xB, yB, xC, yC;
    double xM0, yM0, xM1, yM1, a0, a1;
    double x, y;

    xA = (Liste.get (Sommet1)) .getX ();
    yA = (Liste.get (Sommet1)) .getY ();
    xB = CentreBoule[NumTriangle] .getX ();
    yB = CentreBoule[NumTriangle] .getY ();
    xC = (Liste.get (Sommet2)) .getX ();
    yC = (Liste.get (Sommet2)) .getY ();

    // calcul des milieux des deux segments
    xM0 = ((double) xA + xB) / 2.;
    yM0 = ((double) yA + yB) / 2.;
    xM1 = ((double) xB + xC) / 2.;
    yM1 = ((double) yB + yC) / 2.;
    // calcul des pentes
    a0 = ((double) yB - yA) / ((double) xB - xA);
    a1 = ((double) yC - yB) / ((double) xC - xB);
    // intersection des mediatrices :
    // y=(xM0-x)/a0+yM0 et y=(xM1-x)/a1+yM1
    double[] M = IntersectionMediatrices (xM0, yM0, a0, xM1, yM1, a1);
    x = M[0];
    y = M[1];

    // le centre de la boule vide est-il dans le triangle ?
    if (
          EstDansTriangle
          (
            (Liste.get (Triangle[NumTriangle][0])) .getX (),
            (Liste.get (Triangle[NumTriangle][0])) .getY (),
            (Liste.get (Triangle[NumTriangle][1])) .getX (),
            (Liste.get (Triangle[NumTriangle][1])) .getY (),
            (Liste.get (Triangle[NumTriangle][2])) .getX (),
            (Liste.get (Triangle[NumTriangle][2])) .getY (),
            CentreBoule[NumTriangle] .getX (), CentreBoule[NumTriangle] .getY ()
          )
          == 1
        )
          {
             // Centre inside its own triangle: the edge runs from the centre to the computed
             // point.
             Aretes.add (new Point3DI (CentreBoule[NumTriangle] .getX (), CentreBoule[NumTriangle] .getY ()));
             Aretes.add (new Point3DI ((int) x, (int) y));
          }
        else
        {
          // Centre outside every triangle: the edge is mirrored through the centre, e.g. centre
          // (10,10) and point (14,12) give (6,8).
          if (FindTriangle (CentreBoule[NumTriangle] .getX (), CentreBoule[NumTriangle] .getY ()) == -1)
          { // le centre de la boule vide n'est dans aucun des triangles :
            // l'arete est prolongee dans la direction opposee
            Aretes.add (new Point3DI (2 * CentreBoule[NumTriangle] .getX () - (int) x,
                                    2 * CentreBoule[NumTriangle] .getY () - (int) y));
            Aretes.add (new Point3DI (CentreBoule[NumTriangle] .getX (), CentreBoule[NumTriangle] .getY ()));
          }
          else
          {
            Aretes.add (new Point3DI (CentreBoule[NumTriangle] .getX (), CentreBoule[NumTriangle] .getY ()));
            Aretes.add (new Point3DI ((int) x, (int) y));
          }
        }
  }

  //***********************************************************************************
  // Dans cette fonction on parcours les triangles, pour chacun on
  // recherche ses voisins et trace l'arete
  // de la cellule de Voronoi. Les trois tests suivants concernent
  // le cas ou des cotes d'un triangle ne sont pas communs avec les
  // triangles voisins.
  // le dernier test caracterise les triangles isoles de la
  // tesselation.
  //***********************************************************************************

  private void RelierLesVoisins ()
  {
    // Sommet[k] counts how many neighbouring triangles contain vertex k of triangle i; 0, 1 or 2
    // tell which sides are shared.
    int NumTriangle;
    int j, k;
    int[] Sommet = new int[3];

    for (int i = 0; i < nbTriangle; i++)
    {
      Sommet[2] = Sommet[1] = Sommet[0] = 0;

      // Each vertex j not in triangle i finds at most one neighbour, the first one sharing a side
      // with i.
      for (j = 0; j < IndiceCourant; j++)
      {
        if (SommetDuTriangle (j, i) == 0)
        {
          // si Num different des sommets du triangle [i]
          if ( (NumTriangle = TriangleVoisin (j, i)) >= 0)
          {
            // Shared sides produce the segment joining the two circumcentres; each pair is added
            // once from each triangle.
            Aretes.add (new Point3DI (CentreBoule[i] .getX (), CentreBoule[i] .getY ()));
            Aretes.add (new Point3DI (CentreBoule[NumTriangle] .getX (), CentreBoule[NumTriangle] .getY ()));

            for (k = 0; k < 3; k++)
            {
              if (SommetDuTriangle (Triangle[i][k], NumTriangle) == 1)
                Sommet[k]++;
            }
          }
        }
      } // for (j=0;j<IndiceCourant;j++)

      // creer les cellules de voronoi 2D sur les aretes non partagees
      for (k = 0; k < 3; k++)
      {
        // Counts (1,1,2) mean side k,k+1 is the one with no neighbour.
        if ( (Sommet[k] == 1) && (Sommet[ (k + 1) % 3] == 1) &&
       (Sommet[ (k + 2) % 3] == 2))
        {
          Cellules (i, Triangle[i][k], Triangle[i][ (k + 1) % 3]);
        }
        // A vertex with no neighbour marks both its sides as open.
        if ( (Sommet[k] == 1) && (Sommet[ (k + 1) % 3] == 0))
        {
          Cellules (i, Triangle[i][k], Triangle[i][ (k + 1) % 3]);
        }
        if ( (Sommet[k] == 0) && (Sommet[ (k + 1) % 3] == 1))
        {
          Cellules (i, Triangle[i][k], Triangle[i][ (k + 1) % 3]);
        }
      } // for (k=0;k<3;k++)
      // A triangle with no neighbours gets an edge on each of its three sides.
      if (Sommet[0] == 0 && Sommet[1] == 0 && Sommet[2] == 0)
      {
        Cellules (i, Triangle[i][0], Triangle[i][1]);
        Cellules (i, Triangle[i][1], Triangle[i][2]);
        Cellules (i, Triangle[i][2], Triangle[i][0]);
      }
    } // for (int i=0;i<nbTriangle;i++)
  }

  //**********************************************************************************
  // Cette fonction retourne le centre de la boule vide (cercle circonscrit)
  // du triangle.
  //**********************************************************************************

  private Point3DI CalculerCentre (int NumTriangle)
  {
    // Uses the perpendicular bisectors of AB and BC; the result is rounded to the nearest integer.
    Point3DI Centre = new Point3DI ();
    int xA, yA, xB, yB, xC, yC;
    double xM0, yM0, xM1, yM1, a0, a1;
    double x, y;

    xA = (Liste.get (Triangle[NumTriangle][0])) .getX ();
    yA = (Liste.get (Triangle[NumTriangle][0])) .getY ();
    xB = (Liste.get (Triangle[NumTriangle][1])) .getX ();
    yB = (Liste.get (Triangle[NumTriangle][1])) .getY ();
    xC = (Liste.get (Triangle[NumTriangle][2])) .getX ();
    yC = (Liste.get (Triangle[NumTriangle][2])) .getY ();

    // calcul des milieux des deux segments
    xM0 = ((double) xA + xB) / 2.;
    yM0 = ((double) yA + yB) / 2.;
    xM1 = ((double) xB + xC) / 2.;
    yM1 = ((double) yB + yC) / 2.;
    // calcul des pentes
    a0 = ((double) yB - yA) / ((double) xB - xA);
    a1 = ((double) yC - yB) / ((double) xC - xB);
    // intersection des mediatrices :
    // y=(xM0-x)/a0+yM0 et y=(xM1-x)/a1+yM1
    double[] M = IntersectionMediatrices (xM0, yM0, a0, xM1, yM1, a1);
    x = M[0];
    y = M[1];

    // Only reports the vertical side; the centre is still returned and stored.
    if (xA == xB || xB == xC)
    {
      System.err.println ("Voronoi2D Erreur " + NombreErreur++ + " : Pente infinie");
    }

    Centre.setXY ( (int) (x + 0.5), (int) (y + 0.5));
    return Centre;
  }

  //***********************************************************************************
  // Intersection des mediatrices y=(xM0-x)/a0+yM0 et y=(xM1-x)/a1+yM1 ; une pente nulle
  // donne une mediatrice verticale, x=xM0 ou x=xM1.
  //***********************************************************************************

  private double[] IntersectionMediatrices (double xM0, double yM0, double a0, double xM1, double yM1, double a1)
  {
    double x;
    if (a0 == 0)
    {
      x = xM0;
      return new double[] {x, (xM1 - x) / a1 + yM1};
    }
    if (a1 == 0)
      x = xM1;
    else
      x = (1 / (1 / a0 - 1 / a1) ) * (xM0 / a0 - xM1 / a1 + yM0 - yM1);
    return new double[] {x, (xM0 - x) / a0 + yM0};
  }

  //***********************************************************************************
  // Determine le signe d'un angle, x correspond au sinus ou au cosinus
  // determine en fonction du sens du vecteur
  //***********************************************************************************

  private int Signe (int x)
  {
    if (x < 0)
      return -1;
    if (x > 0)
      return 1;

    return 0;
  }

  //***********************************************************************************

  private int Angle (int x1, int y1, int x2, int y2)
  {
    // Sign of the 2D cross product: +1 counterclockwise, -1 clockwise, 0 collinear; large
    // coordinates can overflow int.
    return Signe (x1*y2-y1*x2);
  }

  //***********************************************************************************
  // Cette fonction calcule les trois angles entre le point M et les triangles
  // si les trois angles (signe) font 360 degres alors M est dans le triangle.
  //***********************************************************************************

  private int EstDansTriangle (int x0, int y0,int x1, int y1,int x2, int y2, int mx,int my)
  {
    int Signe0 = Angle (x0 - mx, y0 - my, x1 - mx, y1 - my);
    int Signe1 = Angle (x1 - mx, y1 - my, x2 - mx, y2 - my);
    int Signe2 = Angle (x2 - mx, y2 - my, x0 - mx, y0 - my);

    // Strictly inside only when all three turns share a sign, for either winding order; any zero
    // gives 0.
    if (Signe0 + Signe1 + Signe2 == 3 || Signe0 + Signe1 + Signe2 == -3)
      return 1;
    else
      return 0;
  }

  //***********************************************************************************
  // Controle si le point Num est un des trois sommets du triangle NumTriangle.
  //***********************************************************************************

  private int SommetDuTriangle (int Num, int NumTriangle)
  {
    for (int i = 0; i < 3; i++)
    {
      if (Triangle[NumTriangle][i] == Num)
        return 1;
    }
    return 0;
  }

  //***********************************************************************************
  // Renvoie l'indice du triangle qui contient le point Num et qui partage
  // une arete avec le triangle NumeroTriangle.
  // Retourne -1 si aucun triangle n'est trouve.
  //***********************************************************************************

  private int TriangleVoisin (int Num, int NumeroTriangle)
  {
    // A neighbour contains Num and exactly two vertices of NumeroTriangle, i.e. shares one side.
    for (int i = 0; i < nbTriangle; i++)
      if (i != NumeroTriangle)
      {
        if (SommetDuTriangle (Num, i) == 1)
        {
          int Somme = 0;
          Somme = Somme + SommetDuTriangle (Triangle[i][0], NumeroTriangle);
          Somme = Somme + SommetDuTriangle (Triangle[i][1], NumeroTriangle);
          Somme = Somme + SommetDuTriangle (Triangle[i][2], NumeroTriangle);
          if (Somme == 2)
            return i;
        }
      }
    return -1;
  }

  //***********************************************************************************

  public java.util.List<PointI> getListe () { return Liste; }
  public int getNbTriangle() { return nbTriangle; }
  public int [][] getTriangle () { return Triangle; }
  public int getListeGL() { return ListeGL; }
  public int getListeGLMouvement ()  { return ListeGL; }
  public void ForceReDisplay () { ListeGL = -1;}
  public Color getColor () { return couleur; }
  public String getName () { return Nom; }
  public float getDisplaySize () { return Taille; }
  public float getTransparence ()  { return -1.f; }
  public int getDisplayType () { return -1; }
  /**
   * -1 means no display list yet; ForceReDisplay resets to it.
   */
  public boolean isListeCreee ()   { return ListeGL != -1; }
  public boolean isVisible ()  { return Visible; }

  public void setColor (Color couleur)  { this.couleur = couleur; }
  public int getHeightFramework ()    { return HauteurCadre; }
  public void setHeightFramework (int HeightFramework) { HauteurCadre = HeightFramework; }
  public void setName (String Nom) { this.Nom = Nom; }
  public void setDisplaySize (float Taille) { this.Taille = Taille; }
  public void setTransparence (float Transparence) {}
  public void setDisplayType (int Type) {}
  public void setVisible (boolean Visible)  { this.Visible = Visible; }
  public boolean isDisplayable ()  { return affichable; }
  public void setDisplayable (boolean Affichable)
  {
    affichable = Affichable;
    if (Affichable) ForceReDisplay ();
  }

  public String toString () { return Nom; }

}
