/*
 * Contract of the fast morphology filters: pixel data travels as Object, with a type code below
 * naming its element type, the image sizes, a structuring element width and a CPU count.
 */
package morphology.fastMorphology;

/**
 * Common contract of the fast morphology operators.
 */
public interface FastMorphology {
    /**
     * Negative codes passed as the type argument of both filter methods.
     */
    public final static int TYPE_INT=-0x01;
    public final static int TYPE_BYTE=-0x02;
    public final static int TYPE_SHORT=-0x03;
    public final static int TYPE_FLOAT=-0x04;
    public final static int TYPE_DOUBLE=-0x05;
    
    public enum Algorithm {
        Histogram,
        AutoVectorization,
        FastMorphM
    }

    public void FilterInterlaced(Object input,int sizeX,int sizeY,int sizeZ,int channels,int type,int sewidth,Object result,int nbCPU);
    public void Filter(Object[] input,int sizeX,int sizeY,int sizeZ,int type,int sewidth,Object[] result,int nbCPU);

    public void Kill();
}
