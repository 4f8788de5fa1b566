/*
 * Builds a 2D Delaunay triangulation of integer points by inserting them one at a time. Compute
 * appends four far enclosing points to the caller's list and seeds two triangles over them. It
 * then inserts each original point by splitting the triangle that contains it into three, and
 * flips edges until no recorded empty-circle violation remains. Last, it removes the enclosing
 * points and drops every triangle that uses them, leaving rows of three list indices in Triangle,
 * counted by nbTriangle. The other fields hold display settings behind plain accessors.
 */
package geometry.delauney;

import displays.Color;

import java.util.List;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;

import utils.times.Chronometer;

public class Delauney2D
{   
   /**
    * Fixed capacity of both the triangle table and the error table, so a triangulation can hold at
    * most this many rows at any time.
    */
   private final int TailleListe = 10000;
   /**
    * Number of live rows at the front of Triangle; rows past it are not part of the result.
    */
   private int nbTriangle = 0;
   /**
    * Number of points in Liste that the algorithm uses; during computation the four enclosing
    * points sit at the four highest indices below it.
    */
   private int IndiceCourant = 0;
   /**
    * Each row holds three indices into Liste; -1 marks a slot cleared by InitialiserTriangle.
    */
   private int Triangle[][] = new int[TailleListe][3];
   private List<PointI> Liste = null;
   /**
    * Filled by VerifierBoule with pairs of triangle row and point index; only entry 0 is read
    * afterwards.
    */
   private ERROR[] Erreur = new ERROR[TailleListe];   
   /**
    * Running count of exact co-circular hits over every computation; nothing in the class resets
    * it.
    */
   private int NombreErreur = 0;
   
   private int HauteurCadre;
    
   private int ListeGL = -1; //indice de la liste opengl de dessin
   private float Taille;
   private boolean Visible = true;
   private boolean affichable = true;
   private Color couleur = null;
   private String Nom = null;
   
   public class ERROR 
   { 
	  public ERROR() { NumTriangle = 0; NumPoint = 0;}
      public int NumTriangle;
      public int NumPoint;
   }
   
   public Delauney2D() {}
   
   /**
    * The given list is kept as Liste, gets four points appended and later removed, so it must
    * accept add and remove.
    */
   public void Compute(final List<PointI> Liste, final Chronometer Chrono)
   {
	  this.Liste = Liste;
	  Compute(Chrono);
   }
   
   private void Compute(final Chronometer Chrono)
   {
	  int marker = 0;
	  // With fewer than three points nothing is computed and the previous triangles stay as they
	  // were.
	  if (this.Liste == null || this.Liste.size() < 3) return;
	  
	  if (Chrono != null)
	  {
		  System.out.print("Calcul de la triangulation de Delauney 2D : ");
		  marker = Chrono.NewMarker();
	  }
	  
      IndiceCourant = this.Liste.size();
      // The enclosing points must be appended before the triangles are seeded, since
      // InitialiserTriangle takes their indices from IndiceCourant, which is n+4 at that point.
      Rajouter4Points(); //ajoute 4 points englobants
      InitialiserTriangle();  //2 triangles initiaux sur les 4 points englobants
      // Only indices 0 to n-1, the original points, are inserted; the enclosing ones already form
      // the seed triangles.
      for(int i=0;i<IndiceCourant-4;i++)   //pour les NSommet normaux
      {
         Trianguler(i);
      }
      // Runs after every insertion, because the flips still need the enclosing points in the mesh.
      Supprimer4Points();
      
	  if (Chrono != null)
	  {
		  System.out.println(Chrono.getTimeSinceMarker(marker));
		  Chrono.FreeMarker(marker);
	  }

   }
   /**
    * Clears every row to -1 and splits the enclosing quad along its diagonal from the first to the
    * third enclosing point, giving rows (n, n+1, n+2) and (n, n+2, n+3) for n original points.
    */
   private void InitialiserTriangle() 
   {
      Erreur = null;
      Erreur = new ERROR[TailleListe];
      int i;
      for (i=0;i<TailleListe;i++) { Erreur[i] = new ERROR(); }
      for (i=0;i<TailleListe;i++) { for(int j=0;j<3;j++) { Triangle[i][j]= -1;}} //-1 = aucun
      nbTriangle = 0;
      Triangle[nbTriangle][0] = IndiceCourant-4;
      Triangle[nbTriangle][1] = IndiceCourant-3;
      Triangle[nbTriangle++][2] = IndiceCourant-2;
      Triangle[nbTriangle][0] = IndiceCourant-4;
      Triangle[nbTriangle][1] = IndiceCourant-2;
      Triangle[nbTriangle++][2] = IndiceCourant-1;
   }

   private void Rajouter4Points() 
   {
      int xMin = Liste.get(0).getX();
      int xMax = xMin;
      int yMin = Liste.get(0).getY();
      int yMax = yMin;
      // Worked example: x in 0..10 and y in 0..4 give Marge 100000, so the corners become
      // (-100005,-100005), (-100000,100004), (100012,100006) and (100010,-100000).
      for (int i=1;i<IndiceCourant;i++)
      {
         if (xMin > Liste.get(i).getX()) xMin = Liste.get(i).getX();
         if (xMax < Liste.get(i).getX()) xMax = Liste.get(i).getX();
         if (yMin > Liste.get(i).getY()) yMin = Liste.get(i).getY();
         if (yMax < Liste.get(i).getY()) yMax = Liste.get(i).getY();
      }
      // The margin, 10000 times the points' extent, puts the enclosing quad far enough out that it
      // does not cut off the hull's triangles. Extents must stay below about 10^5 so int does not
      // overflow.
      int Marge = 10000*Math.max(Math.max(xMax-xMin, yMax-yMin), 1);
      xMin -= Marge;
      xMax += Marge;
      yMin -= Marge;
      yMax += Marge;

      Liste.add(new Point3DI());
      // IndiceCourant rises with each appended point, ending at n+4.
      IndiceCourant++;

      // The -5 and +2 offsets make the quad slightly irregular.
      Liste.get(Liste.size()-1).setXY(xMin-5,yMin-5);
      Liste.add(new Point3DI());
      IndiceCourant++;

      Liste.get(Liste.size()-1).setXY(xMin,yMax);
      Liste.add(new Point3DI());
      IndiceCourant++;

      Liste.get(Liste.size()-1).setXY(xMax+2,yMax+2);
      Liste.add(new Point3DI());
      IndiceCourant++;

      Liste.get(Liste.size()-1).setXY(xMax,yMin);
   }
   private void Supprimer4Points()
   {
      int i;
      for(i=0;i<4;i++)
      {
         // Each pass removes the current last element, so the four enclosing points go in reverse
         // order.
         Liste.remove(--IndiceCourant);
      }
      for(i=0;i<nbTriangle;i++)
      {
         for(int j=0;j<3;j++)
         {
            if (Triangle[i][j] >= IndiceCourant)
            {
               // After the delete, the next row has moved into slot i, so i-- re-examines it and
               // j=3 ends the scan of the deleted row.
               SupprimerTriangle(i);
               j=3;
               i--;
            }
         }
      }
   }
   /**
    * Closes the gap by shifting later rows down one place, which keeps their order but lowers
    * every row index above Num by one. The old last row stays in the array as a stale copy past
    * nbTriangle.
    */
   void SupprimerTriangle(final int Num)  
   {
      for(int i=Num ;i < nbTriangle-1 ;i++)
      {
         Triangle[i][0] = Triangle[i+1][0];
         Triangle[i][1] = Triangle[i+1][1];
         Triangle[i][2] = Triangle[i+1][2];
      }
      nbTriangle--;
   }
   private int Signe(final long x) 
   {
      if(x<0) return -1;
      if(x>0) return 1;
      return 0;
   }

   /**
    * Example: (3,-1) then (-1,3) gives 3*3 - (-1)*(-1) = 8, so the sign is 1.
    */
   private int Angle(final int x1, final int y1, final int x2, final int y2)
   {
      // This is the sign of the z component of the 2D cross product, in long so that the far
      // enclosing points do not overflow it.
      return Signe((long) x1*y2 - (long) y1*x2);
   }

   private int EstDansTriangle(final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, 
                               final int mx, final int my)
   {
      // Each sign is the turn from one vertex to the next, seen from the point. Agreement is
      // tested rather than a fixed sign, so both vertex orders work. Example: triangle
      // (0,0),(4,0),(0,4) with point (1,1) gives signs 1, 1, 1, so it counts as inside.
      int Signe0 = Angle(x0-mx, y0-my, x1-mx, y1-my);
      int Signe1 = Angle(x1-mx, y1-my, x2-mx, y2-my);
      int Signe2 = Angle(x2-mx, y2-my, x0-mx, y0-my);
      // The point counts as inside unless two signs disagree, so a point lying exactly on an edge
      // is inside; the flat triangle its insertion makes is then flipped away.
      if(Signe0*Signe1 >= 0 && Signe1*Signe2 >= 0 && Signe2*Signe0 >= 0) return 1;
      return 0;
   }

   /**
    * Returns 1 when Num is one of the three vertices of row NumTriangle, else 0.
    */
   private int SommetDuTriangle(final int Num, final int NumTriangle)
   {
      for(int i=0;i<3;i++)
      {
         if(Triangle[NumTriangle][i]==Num)    return 1;
      }
      return 0;
   }


   /**
    * Returns the first triangle containing the point, edges included, or -1.
    */
   private int TrouverTriangle(final int Num)
   {
      int mx = Liste.get(Num).getX();
      int my = Liste.get(Num).getY();
      // Linear scan in row order, so where a point lies on an edge shared by two rows, the lower
      // row wins.
      for(int i = 0;i<nbTriangle;i++)
      {
         int x0 = Liste.get(Triangle[i][0]).getX(); 
         int y0 = Liste.get(Triangle[i][0]).getY(); 
         int x1 = Liste.get(Triangle[i][1]).getX(); 
         int y1 = Liste.get(Triangle[i][1]).getY(); 
         int x2 = Liste.get(Triangle[i][2]).getX(); 
         int y2 = Liste.get(Triangle[i][2]).getY(); 
         if(EstDansTriangle(x0, y0, x1, y1, x2, y2, mx, my)==1)
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns the first other row that contains Num and shares exactly two vertices with
    * NumeroTriangle, that is, the edge neighbour whose third vertex is Num when Num is not in
    * NumeroTriangle; -1 if none.
    */
   private int TriangleVoisin(final int Num, final int NumeroTriangle)
   {
      for(int i = 0;i<nbTriangle;i++)
      {
         if (i!=NumeroTriangle)
         {
            if(SommetDuTriangle(Num,i)==1)
            {
               int Somme = 0;
               Somme+=SommetDuTriangle(Triangle[i][0],NumeroTriangle);
               Somme+=SommetDuTriangle(Triangle[i][1],NumeroTriangle);
               Somme+=SommetDuTriangle(Triangle[i][2],NumeroTriangle);
               if(Somme==2)
               {
                  return i;
               }
            }      
         }
      }
      return -1;
   }

   /**
    * The three new rows pair Num with each edge of the old row. They are appended before the old
    * row is deleted because its vertices are still read, and the delete shifts them down by one.
    */
   private void CreerTriangle(final int Num, final int NumTriangle)
   {
      Triangle[nbTriangle][0] = Triangle[NumTriangle][0];
      Triangle[nbTriangle][1] = Triangle[NumTriangle][1];
      Triangle[nbTriangle++][2] = Num;

      Triangle[nbTriangle][0] = Triangle[NumTriangle][1];
      Triangle[nbTriangle][1] = Triangle[NumTriangle][2];
      Triangle[nbTriangle++][2] = Num;

      Triangle[nbTriangle][0] = Triangle[NumTriangle][2];
      Triangle[nbTriangle][1] = Triangle[NumTriangle][0];
      Triangle[nbTriangle++][2] = Num;

      SupprimerTriangle(NumTriangle);
   }

   private double[] CalculerCentre(final int NumTriangle)
   {
      int xA = Liste.get(Triangle[NumTriangle][0]).getX(); 
      int yA = Liste.get(Triangle[NumTriangle][0]).getY(); 
      int xB = Liste.get(Triangle[NumTriangle][1]).getX(); 
      int yB = Liste.get(Triangle[NumTriangle][1]).getY(); 
      int xC = Liste.get(Triangle[NumTriangle][2]).getX(); 
      int yC = Liste.get(Triangle[NumTriangle][2]).getY(); 
      // The circumcentre by the determinant formula, relative to A, unrounded.
      double xb = xB-xA, yb = yB-yA, xc = xC-xA, yc = yC-yA;
      double d = 2*(xb*yc - yb*xc), b2 = xb*xb + yb*yb, c2 = xc*xc + yc*yc;
      return new double[] {xA + (yc*b2 - yb*c2)/d, yA + (xb*c2 - xc*b2)/d};
   }

   /**
    * Scans rows from last to first and compares each circumcircle against every candidate point,
    * so it costs triangles times points on each call. The radius is the distance to vertex 0, with
    * both z set to 0 for the metric. It returns the number of pairs stored in Erreur.
    */
   private int VerifierBoule(final int NumMax)
   {
      int nbErreur = 0;
      double[] Centre = null;
      double Rayon;
      Metric distances = new Euclidian();
      
      // A point counts as inside only if it is nearer than the radius by more than a relative
      // 1e-12, so co-circular points are no violation and the flips end.
      for(int i=nbTriangle-1;i>=0;i--)
      {
         Centre=CalculerCentre(i);
         Rayon = distances.Distance(Centre[0], Centre[1], 0, 
                        Liste.get(Triangle[i][0]).getX(),Liste.get(Triangle[i][0]).getY(),0); //un sommet quelconque
         for(int j=0;j<IndiceCourant;j++)//Sur chaque sommet
         {
            // Only points already inserted (up to NumMax) and the four enclosing points are
            // tested, since later points are not yet in the mesh.
            if(((j<=NumMax) || (j>=IndiceCourant-4)) && (j!=Triangle[i][0])  && (j!=Triangle[i][1]) && (j!=Triangle[i][2]) ) // 4 pts cocycliques A Virer
            {
               double Dist = distances.Distance(Centre[0], Centre[1], 0, 
                         Liste.get(j).getX(), Liste.get(j).getY(),0);
               if (Dist== Rayon ) {System.err.println("Deulauney2D Erreur "+ (NombreErreur++) + " : 4 points cocycliques");}
               if ( Dist < Rayon*(1-1e-12) )
               {
                  // A pair is recorded only when the point is the far vertex of an edge neighbour,
                  // since only then does flipping that shared edge apply.
                  if (TriangleVoisin(j,i)!=-1)
                  {
                     Erreur[nbErreur].NumTriangle=i;
                     Erreur[nbErreur].NumPoint=j;
                     nbErreur++;
                  }
               }
            }
            
         }
      }
      return nbErreur;         
   }

   /**
    * Flips the edge shared by row NumTriangle and its neighbour holding Num. The new diagonal runs
    * from Num to Sommet, the vertex of NumTriangle off the shared edge. With no such neighbour
    * nothing changes.
    */
   private void PermuterArete(final int Num, final int NumTriangle)
   {
      int NumTriangle2 = -1;
      int Sommet = 0;
      int SommetCommun[] = new int[2];

      NumTriangle2 = TriangleVoisin(Num,NumTriangle);
      if(NumTriangle2==-1) return;
      int j=0;
      for(int i=0;i<3;i++)
      {
         if(SommetDuTriangle(Triangle[NumTriangle][i],NumTriangle2)==1)
         {
            SommetCommun[j++]=Triangle[NumTriangle][i];
         }
         else
         {
            Sommet=Triangle[NumTriangle][i];      
         }
      }
      
      
      // The later row goes first, so deleting it does not shift the other one.
      SupprimerTriangle(Math.max(NumTriangle, NumTriangle2));
      SupprimerTriangle(Math.min(NumTriangle, NumTriangle2));
      // The two new rows both use the diagonal Num–Sommet, each closed by one of the former shared
      // vertices.
      Triangle[nbTriangle][0] = Num;
      Triangle[nbTriangle][1] = Sommet;
      Triangle[nbTriangle++][2] = SommetCommun[0];

      Triangle[nbTriangle][0] = Num;
      Triangle[nbTriangle][1] = Sommet;
      Triangle[nbTriangle++][2] = SommetCommun[1];
   }

   private void Trianguler(final int Num) 
   {
      // Assumes a containing row exists, which the enclosing quad provides for every original
      // point.
      int NumeroTriangle = TrouverTriangle(Num);
      CreerTriangle(Num,NumeroTriangle);
      int nbErreur;
      // Flips go on until no circle violation remains. Only the first recorded error is flipped
      // on each pass.
      while((nbErreur=VerifierBoule(Num))>0) 
      {
        // Only entry 0 is used because each flip deletes and shifts rows, so the other recorded
        // row numbers no longer match; the next pass recomputes them.
        PermuterArete(Erreur[0].NumPoint,Erreur[0].NumTriangle); 
      }
   }

   /**
    * Same list object as passed to Compute, restored to its original size after computing.
    */
   public List<PointI> getListe() { return Liste; }
   public int getNbTriangle() { return nbTriangle; }
   /**
    * Returns the internal array itself; only the first getNbTriangle rows are meaningful.
    */
   public int[][] getTriangle() { return Triangle; }

	public int  getListeGL()            	   { return ListeGL; }
	/**
	 * Returns the same index as getListeGL.
	 */
	public int  getListeGLMouvement()    	   { return ListeGL; }
	/**
	 * Resetting to -1 makes isListeCreee report false until a new list index is stored.
	 */
	public void ForceReDisplay()                { ListeGL = -1; }
	public Color getColor()                       { return couleur; };
	public String getName()                       { return Nom; }
	public float getDisplaySize()              { return Taille; }
	/**
	 * Transparency and display type are not stored: their getters return -1 and their setters
	 * ignore the value.
	 */
	public float getTransparence()              { return -1; }
	public int getDisplayType()                 { return -1; }
	public boolean isListeCreee()               { return (ListeGL!=-1); }
	public boolean isVisible()                  { return Visible; }
	public void setColor(final Color c)		   { couleur = c;	};
	public int getHeightFramework()              { return HauteurCadre; }
	public void setHeightFramework( final int HeightFramework) { HauteurCadre = HeightFramework; }
	public void setName( final String s)        { Nom= s; }
	public void setDisplaySize( final float f)  { Taille= f; }
	public void setTransparence( final float t) { }
	public void setDisplayType( final int t) { }
	public void setVisible( final boolean b)    { Visible= b; }
      
    public boolean isDisplayable() { return affichable; }
	/**
	 * Turning display back on also clears the stored list index through ForceReDisplay.
	 */
	public void setDisplayable(final boolean b) { affichable = b ; if (b) ForceReDisplay(); }
	
	@Override
	public String toString() { return Nom; }
}
