package measures.hedgehop;

import dv.DV;

import java.util.Iterator;
import java.util.List;

import mathematics.Bresenham3D;
import mathematics.primitives.pointsTiTi.Point;
import mathematics.primitives.pointsTiTi.PointI;
import mathematics.primitives.pointsTiTi.PointIManager;

/**
 * Compute geodesic diameter of a 3D blob.
 */
public class GeodesicDiameter3D {
    
    /**
     * Constants used as mode selectors, kept as public instance fields.
     */
    public final int POINTS = 0, LIGNES = 1;
    
    
    private double[] VariationDiametrale = null;
    private double VariationDiametraleMoyenne = 0.0;
    private double Longueur = 0.0;
    
    private PointIManager Minimum = new PointIManager("DiametreGeodesiqueMinimum");
    private PointIManager Total = new PointIManager("DiametreGeodesiqueTotal");
    
    private float[] Arrivee = null;
    private String Nom = null;
    
    
    /**
     * Compute geodesic diameter of a 3D blob.
     * @param source Image.
     * @param FrontiereOrigine Contour points.
     * @param BarycentreOrigine Barycentre of the blob.
     * @param SE Mask/distance to used.
     * @param DMOriginale Original Montanari distances.
     * @param APIA C'est la version APIA.
     * @param VerifierChemin Pour vérifier la bonne trace du résultat.
     */
    public void Compute(DV source, PointIManager FrontiereOrigine, Point BarycentreOrigine, Distance SE, float[] DMOriginale, boolean APIA, boolean VerifierChemin) {
        // Every call throws, so no 3D diameter is ever computed and the getters return their
        // initial values.
        throw new Error("Must be upgraded.");
    }



    
    /**
     * The bodies below are empty, so calling them does nothing.
     */
    private void ComputeDiameter(boolean[][][] source, PointIManager Frontiere, Point Barycentre, Distance Dist, boolean APIA) {        
    }






    protected void PreliminaryPath(boolean[][][] source) {
    }


    /**
     * Trace le diametre geodesique et compute la variation diametrale
     * @param source Image
     * @param SE Element Structurant
     * @param DM96 DM original
     */
    protected void TracerDiametre(boolean[][][] source, Distance SE, float[] DM96) {		
    }





    /**
     * Retourne si le chemin compris entre deux points exclus l'arrière-plan
     * @param source Image
     * @param depart Point de départ
     * @param arrivee Point d'arrivee
     * @return Pertinence du chemin
     */
    protected boolean TraceCorrecte(boolean[][][] source, PointI depart, PointI arrivee) {
        PointI p = null;
        Iterator<PointI> iter = null;

        // Each point is looked up as source[z][y][x]. The line must stay within the array bounds,
        // and any false voxel makes the trace incorrect.
        List<PointI> Resultat = Bresenham3D.DrawList(depart.getX(), depart.getY(), depart.getZ(), arrivee.getX(), arrivee.getY(), arrivee.getZ());		

        iter = Resultat.iterator();
        while (iter.hasNext()) {
            p = iter.next();
            if (source[p.getZ()][p.getY()][p.getX()] == false)
                return false;
        }

        iter = null;
        return true;
    }






    /**
     * 
     * @return Longueur du diametre geodesique
     */
    public double getLongueur() {
        return Longueur;
    }


    /**
     * 
     * @return Minimum map
     */
    public PointIManager getMinimum() {
        return Minimum;
    }


    /**
     * 
     * @param index Indice d'un point
     * @return Retourne un point du diametre geodesique
     */
    public PointI getIemeMinimum(int index) {
        return Minimum.Point(index);
    }


    /**
     * 
     * @return Nombre de points du diametre geodesique
     */
    public int getMinimumSize() {
        return Minimum.Size();
    }


    /**
     * 
     * @return Geodesic diameter
     */
    public PointIManager getTotal() {
        return Total;
    }


    /**
     * 
     * @param index Indice d'un point
     * @return Retourne un point du diametre geodesique
     */
    public PointI getIemeTotal(int index) {
        return Total.Point(index);
    }


    /**
     * 
     * @return Nombre de points du diametre geodesique
     */
    public int getTotalSize() {
        return Total.Size();
    }


    /**
     * 
     * @return Variation diamater
     */
    public double[] getVariationDiametrale() {
        return VariationDiametrale;
    }


    /**
     * Retourne la component ieme de la variation diametrale
     * @param index Indice du point
     * @return Variation diametrale du point
     */
    public double getIemeVariationDiametrale(int index) {
        return VariationDiametrale[index];
    }


    /**
     * retourne la moyenne de la variation diametrale
     * @return Moyenne variation diametrale
     */
    public double getVariationDiametraleMoyenne() {
        return VariationDiametraleMoyenne;
    }
	
    /**
     * Retourne l'étiquette du lobe.
     */
    @Override
    public String toString() {
        // Nom is never assigned here, so this returns null.
        return Nom;
    }
}
