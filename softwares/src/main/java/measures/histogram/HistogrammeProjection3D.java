package measures.histogram;

import dv.DV;

/**
 * Class réalisant la projection d'un volume sur 9 plans perpendiculaires.
 */
public class HistogrammeProjection3D 
{
    private short[][] ChuteX;
    private short[][] ChuteY;
    private short[][] ChuteZ;
    
    private short[][] ChuteXYG;
    private short[][] ChuteXYD;
    private short[][] ChuteXZG;
    private short[][] ChuteXZD;
    private short[][] ChuteYZG;
    private short[][] ChuteYZD;
    
    private boolean Effectue=false;
    
    /**
     * Donne la taille que doit avoir les projection.
     */
    private void SetDimensions(DV dv1)
    {
    	
    	// Each straight projection drops one axis; ChuteX, for instance, is indexed by Z then Y.
    	ChuteX =new short[dv1.SizeZ][dv1.SizeY];
    	ChuteY =new short[dv1.SizeZ][dv1.SizeX];
    	ChuteZ =new short[dv1.SizeY][dv1.SizeX];

    	// Diagonal projections index by the sum of two axis sizes, one slot per diagonal across
    	// that plane.
    	ChuteXYG =new short[dv1.SizeX+dv1.SizeY][dv1.SizeZ];
    	ChuteXYD =new short[dv1.SizeX+dv1.SizeY][dv1.SizeZ];
    	ChuteXZG =new short[dv1.SizeX+dv1.SizeZ][dv1.SizeY];
    	ChuteXZD =new short[dv1.SizeX+dv1.SizeZ][dv1.SizeY];
    	ChuteYZG =new short[dv1.SizeY+dv1.SizeZ][dv1.SizeX];
    	ChuteYZD =new short[dv1.SizeY+dv1.SizeZ][dv1.SizeX];
    }
    
    /**
     * Non disponible : lève toujours une erreur.
     */
    public void Calculer(DV dv)
    {
        // Always throws, so the projection arrays stay null and Effectue stays false.
        throw new Error("Must be upgraded.");
    }
    
    public void CreerDV()
    {
    }
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (y,z)
     */
    public short[][] getChuteX() {return ChuteX;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (x,y)
     */
    public short[][] getChuteXYD() {return ChuteXYD;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (x,y)
     */
    public short[][] getChuteXYG() {return ChuteXYG;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (x,z)
     */
    public short[][] getChuteXZD() {return ChuteXZD;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (x,z)
     */
    public short[][] getChuteXZG() {return ChuteXZG;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (x,z)
     */
    public short[][] getChuteY() {return ChuteY;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (y,z)
     */
    public short[][] getChuteYZD() {return ChuteYZD;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (y,z)
     */
    public short[][] getChuteYZG() {return ChuteYZG;}
    
    /**
     * Retourne l'image de la projection de la projection du volume sur le plan (x,y)
     */
    public short[][] getChuteZ() {return ChuteZ;}
    
    /**
     * Retourne vrai si les images on été calculé 
     * 
     */
    public boolean isEffectue() {return Effectue;}
}
