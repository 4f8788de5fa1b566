package morphology.rank;

import arrays.ArrayNew;

import dv.DV;
import dv.DvNew;
import dv.DvTools;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

/**
* Filtre de rang en deux passes : rang, puis 100-rang.
* @see Rank
*/
public class RankCloseOpen implements MorphoFilter
{
    /** Paramètre possible du filtre de rang entre 0 et 100. */
    public static final int MAX = 100;
    /** Paramètre possible du filtre de rang entre 0 et 100. */
    public static final int QUARTILE1 = 75;
    /** Paramètre possible du filtre de rang entre 0 et 100. */
    public static final int MEDIAN = 50;
    /** Paramètre possible du filtre de rang entre 0 et 100. */
    public static final int QUARTILE3 = 25;
    /** Paramètre possible du filtre de rang entre 0 et 100. */
    public static final int MIN = 0;
    
    /** Réference vers le filtre de rang. */
    private Rank rankfilter=new Rank();
    
    /** Elément structurant. */
    private StructuringElement SE = null;
    /** Elément structurant 3D. */
    private StructuringElement3D SE3 = null;
    /** Rang du filtre des rang. */
    private int rank=-1;
    
    /**
     * Reused intermediate images, one per data kind. Each is reallocated only when the size or
     * type changes.
     */
    private BufferedImage temp=null;
    
    private DV tmpdv = null;
    
    private byte[] bytetmp=null;
    private short[] shorttmp=null;
    private int[] inttmp=null;
    private double[] doubletmp=null;
    
    /** @see Rank#Filter(BufferedImage, StructuringElement,int,int) */
    public BufferedImage Filter(final BufferedImage source, final StructuringElement se, final int nbCPU) {
        setStructuringElement(se);
        return Filter(source,nbCPU);
    }
    
    /** @see Rank#Filter(BufferedImage,StructuringElement,BufferedImage,int) */
    public void Filter(final BufferedImage source, final StructuringElement se, final BufferedImage result, final int nbCPU) {
        setStructuringElement(se);
        Filter(source,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    @Override
    public BufferedImage Filter(final BufferedImage source,final int nbCPU) {
        BufferedImage result=ImageNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public void Filter(final BufferedImage source, final BufferedImage result, final int nbCPU) {
        // The rank must have been set before, through Parameters or a rank-taking overload.
        if (SE==null) throw new IllegalArgumentException("Structuring element is not defined.");
        if (rank<0) throw new IllegalArgumentException("Rank is not defined.");
        Filter(source,SE,rank,result,nbCPU);
    }
    
    /**
     * Filtre morphologique en deux passé suivant un élement structurant SE.
     * @param source L'image à transformer.
     * @param se L'elément structurant.
     * @param rank L'ordre de rang.
     * @param result Conteneur de l'image résultat de la transformation.
     * @param nbCPU Le nombre de processeurs utilisés.
     */
    public void Filter(final BufferedImage source, final StructuringElement se, final int rank, final BufferedImage result,final int nbCPU) {
        // The first pass writes to temp and the second to result. result may therefore alias
        // source, but must not alias temp.
        if (nbCPU<1) throw new IllegalArgumentException("nbCPU < 1.");
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
        setStructuringElement(se);
        
        //création ou allocation de l'image temporaire
        if (temp==null || !ImageTools.areDimensionsAndTypeEqual(source, temp)) {
            temp=null;
            temp=ImageNew.Same(source);
        }
        // Rank 25, for example, runs a pass at 25 then a pass at 75.
        rankfilter.Filter(source,SE, rank, temp,nbCPU);
        rankfilter.Filter(temp,SE,100-rank, result,nbCPU);
    }
    
    /** @see Rank#getStructuringElement() */
    @Override
    public StructuringElement getStructuringElement() {
        return SE;
    }
    
    /** @see Rank#setStructuringElement(StructuringElement) */
    @Override
    public void setStructuringElement(final StructuringElement SE) {
        this.SE = SE;
        rankfilter.setStructuringElement(SE);
    }
    
    /** @see Rank#Filter(DV,int) */
    public DV Filter(final DV source, final int nbCPU) {
        DV result=DvNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(DV,StructuringElement3D,int) */
    public DV Filter(final DV source, final StructuringElement3D se, final int nbCPU) {
        setStructuringElement3D(se);
        return Filter(source, nbCPU);
    }
    
    /** @see Rank#Filter(DV,StructuringElement3D,DV,int) */
    public void Filter(final DV source, final StructuringElement3D se, final DV result, final int nbCPU) {
        setStructuringElement3D(se);
        Filter(source,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    @Override
    public void Filter(final DV source,final DV result,final int nbCPU) {
        if (SE3==null) throw new IllegalArgumentException("The Structuring element is not defined.");
        if (rank<0) throw new IllegalArgumentException("The Rank is not defined.");
        Filter(source,SE3,rank,result,nbCPU);
    }
    
    /** @see Rank#Filter(DV,StructuringElement3D,int,DV,int) */
    public void Filter(final DV source, final StructuringElement3D se, final int rank,final DV result,final int nbCPU) {
        if (nbCPU<1) throw new IllegalArgumentException("nbCPU < 1.");
        if (!DvTools.areDimensionsAndTypeEqual(source,result)) throw new IllegalArgumentException("DV source and result must have identic dimensions and types.");
        
        setStructuringElement3D(se);
        //création ou allocation de l'image temporaire
        if (tmpdv==null || !DvTools.areDimensionsAndTypeEqual(source, tmpdv)) {
            tmpdv=null;
            tmpdv=DvNew.Same(source);
        }
        rankfilter.Filter(source,SE3,rank,tmpdv,nbCPU);
        rankfilter.Filter(tmpdv,SE3,100-rank,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    public StructuringElement3D getStructuringElement3D() {
    	return rankfilter.getStructuringElement3D();
    }
    
    /** {@inheritDoc} */
    public void setStructuringElement3D(final StructuringElement3D se) {
        this.SE3 = se;
        rankfilter.setStructuringElement3D(se);
    }
    
    /** @see Rank#Filter(byte[],StructuringElement,int,int) */
    public byte[] Filter(final byte[] source,final StructuringElement SE, final int rank, final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        return Filter(source, nbCPU);
    }
    
    /**
     * Filtre morpho.
     * @param source Array à transformer.
     * @param rank Ordre de rang.
     * @param nbCPU Le nombre de processeurs utilisés.
     * @return L'image transformée.
     * @see #Filter(byte[],StructuringElement,int,int)
     */
    public byte[] Filter(final byte[] source, final int rank, final int nbCPU) {
        byte[] result=ArrayNew.Same(source);
        this.rank=rank;
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(byte[],StructuringElement,int,byte[],int) */
    public void Filter(final byte[] source,final StructuringElement SE,final int rank, final byte[] result,final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /**
     * Filtre morhologique en deux passés avec une image de retour et un rang défini.
     * @param source Array à transformer.
     * @param rank Ordre de rang.
     * @param result Array résultat de la transformation.
     * @param nbCPU Le nombre de processeurs utilisés.
     * @see #Filter(byte[],StructuringElement,byte[],int)
     */
    public void Filter(final byte[] source, final int rank, final byte[] result,final int nbCPU) {
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /**
     * Filtre morpho.
     * @param source Array à transformer.
     * @param SE L'elément structurant 1D.
     * @param nbCPU Le nombre de processeurs utilisés.
     * @return L'image transformée.
     * @see #Filter(byte[],StructuringElement,byte[],int)
     */
    public byte[] Filter(final byte[] source, final StructuringElement SE, final int nbCPU) {
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }
    
    
    /** {@inheritDoc} */
    public byte[] Filter(final byte[] source, final int nbCPU) {
        byte[] result=ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** {@inheritDoc} */
    public void Filter(final byte[] source, final StructuringElement SE, final byte[] result,final int nbCPU) {
        setStructuringElement(SE);
        Filter(source,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    public void Filter(final byte[] source, final byte[] result,final int nbCPU) {
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        // -5 : type HORIZONTAL
        if (SE.getType() != StructuringElement.HORIZONTAL) throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
        
        //création ou allocation de l'image temporaire
        if (bytetmp==null || source.length!=bytetmp.length) {
            bytetmp=null;
            bytetmp=ArrayNew.Same(source);
        }
        rankfilter.Filter(source,SE, rank, bytetmp, nbCPU);
        rankfilter.Filter(bytetmp,SE,100-rank, result,nbCPU);
    }
    
    /** @see Rank#Filter(short[],StructuringElement,int,int) */
    public short[] Filter(final short[] source,final StructuringElement SE, final int rank, final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        return Filter(source, nbCPU);
    }
    
    /** @see Rank#Filter(short[],int,int) */
    public short[] Filter(final short[] source, final int rank, final int nbCPU) {
        short[] result=ArrayNew.Same(source);
        this.rank=rank;
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(short[],StructuringElement,int,short[],int) */
    public void Filter(final short[] source,final StructuringElement SE,final int rank, final short[] result,final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /** @see Rank#Filter(short[],int,short[],int) */
    public void Filter(final short[] source, final int rank, final short[] result,final int nbCPU) {
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /** @see Rank#Filter(short[],StructuringElement,int) */
    public short[] Filter(final short[] source, final StructuringElement SE, final int nbCPU) {
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }
    
    /** @see Rank#Filter(short[],int) */
    public short[] Filter(final short[] source, final int nbCPU) {
        short[] result=ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(short[],StructuringElement,short[],int) */
    public void Filter(final short[] source, final StructuringElement SE, final short[] result,final int nbCPU) {
        setStructuringElement(SE);
        Filter(source,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    public void Filter(final short[] source, final short[] result,final int nbCPU) {
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        // -5 : type HORIZONTAL
        if (SE.getType() != StructuringElement.HORIZONTAL) throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
        
        //création ou allocation de l'image temporaire
        if (shorttmp==null || source.length!=shorttmp.length) {
            shorttmp=null;
            shorttmp=ArrayNew.Same(source);
        }
        rankfilter.Filter(source,SE, rank,shorttmp,nbCPU);
        rankfilter.Filter(shorttmp,SE,100-rank, result,nbCPU);
    }
    
    /** @see Rank#Filter(int[],StructuringElement,int,int) */
    public int[] Filter(final int[] source,final StructuringElement SE, final int rank, final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        return Filter(source, nbCPU);
    }
    
    /** @see Rank#Filter(int[],int,int) */
    public int[] Filter(final int[] source, final int rank, final int nbCPU) {
        int[] result=ArrayNew.Same(source);
        this.rank=rank;
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(int[],StructuringElement,int,int[],int) */
    public void Filter(final int[] source,final StructuringElement SE,final int rank, final int[] result,final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /** @see Rank#Filter(int[],int,int[],int) */
    public void Filter(final int[] source, final int rank, final int[] result,final int nbCPU) {
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /** @see Rank#Filter(int[],StructuringElement,int) */
    public int[] Filter(final int[] source, final StructuringElement SE, final int nbCPU) {
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }
    
    /** @see Rank#Filter(int[],int) */
    public int[] Filter(final int[] source, final int nbCPU) {
        int[] result=ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(int[],StructuringElement,int[],int) */
    public void Filter(final int[] source, final StructuringElement SE, final int[] result,final int nbCPU) {
        setStructuringElement(SE);
        Filter(source,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    public void Filter(final int[] source, final int[] result,final int nbCPU) {
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        // -5 : type HORIZONTAL
        if (SE.getType() != StructuringElement.HORIZONTAL) throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
        
        //création ou allocation de l'image temporaire
        if (inttmp==null || source.length!=inttmp.length) {
            inttmp=null;
            inttmp=ArrayNew.Same(source);
        }
        rankfilter.Filter(source,SE, rank,inttmp,nbCPU);
        rankfilter.Filter(inttmp,SE,100-rank, result,nbCPU);
    }
    
    /** @see Rank#Filter(double[],StructuringElement,int,int) */
    public double[] Filter(final double[] source,final StructuringElement SE, final int rank, final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        return Filter(source, nbCPU);
    }
    
    /** @see Rank#Filter(double[],int,int) */
    public double[] Filter(final double[] source, final int rank, final int nbCPU) {
        double[] result=ArrayNew.Same(source);
        this.rank=rank;
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(double[],StructuringElement,int,double[],int) */
    public void Filter(final double[] source,final StructuringElement SE,final int rank, final double[] result,final int nbCPU) {
        setStructuringElement(SE);
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /** @see Rank#Filter(double[],int,double[],int) */
    public void Filter(final double[] source, final int rank, final double[] result,final int nbCPU) {
        this.rank=rank;
        Filter(source,result,nbCPU);
    }
    
    /** @see Rank#Filter(double[],StructuringElement,int) */
    public double[] Filter(final double[] source, final StructuringElement SE, final int nbCPU) {
        setStructuringElement(SE);
        return Filter(source,nbCPU);
    }
    
    /** @see Rank#Filter(double[],int) */
    public double[] Filter(final double[] source, final int nbCPU) {
        double[] result=ArrayNew.Same(source);
        Filter(source,result,nbCPU);
        return result;
    }
    
    /** @see Rank#Filter(double[],StructuringElement,double[],int) */
    public void Filter(final double[] source, final StructuringElement SE, final double[] result,final int nbCPU) {
        setStructuringElement(SE);
        Filter(source,result,nbCPU);
    }
    
    /** {@inheritDoc} */
    public void Filter(final double[] source, final double[] result,final int nbCPU) {
        if (SE==null) throw new IllegalArgumentException("Any structuring element defined.");
        if (source.length!=result.length) throw new IllegalArgumentException("Arrays source and result must have equal dimension.");
        // -5 : type HORIZONTAL
        if (SE.getType() != StructuringElement.HORIZONTAL) throw new IllegalArgumentException("The structuring element must be of type HORIZONTAL.");
        
        //création ou allocation de l'image temporaire
        if (doubletmp==null || source.length!=doubletmp.length) {
            doubletmp=null;
            doubletmp=ArrayNew.Same(source);
        }
        rankfilter.Filter(source,SE, rank,doubletmp,nbCPU);
        rankfilter.Filter(doubletmp,SE,100-rank, result,nbCPU);
    }
    
    /**
     * Défini l'élément structurant ou en 3D et le rang du filtre de rang.
     * Le rang doit être entre 0 et 100, valeur maximale et minimale.
     * Préférer les constantes MIN, MEDIAN, MAX, QUARTILE1 ou QUARTILE3.
     * @param parameters La structure élémentaire ou en 3D puis le rang.
     */
    @Override
    public void Parameters(Object... parameters) {
        // Expects the structuring element (2D or 3D) and an Integer rank. A rank that is not an
        // Integer throws ClassCastException. The full array is also passed to rankfilter, so it
        // holds the same element and rank.
        if (parameters.length!=2) throw new IllegalArgumentException("Exactly 2 parameters required.");
        
        if (parameters[0] instanceof StructuringElement)
            setStructuringElement((StructuringElement)parameters[0]);
        else {
            if (parameters[0] instanceof StructuringElement3D)
                setStructuringElement3D((StructuringElement3D)parameters[0]);
            else throw new IllegalArgumentException("The first parameter is not a structuring element.");
        }
        rank=(Integer)parameters[1];
        rankfilter.Parameters(parameters);
    }
    
    /** {@inheritDoc} */
    @Override
    public List<Object> Parameters() {
        // Returns rankfilter's element with this filter's rank, as the last pass leaves 100-rank
        // there. Clone feeds it back into Parameters, so it has to keep the element and rank order.
        List<Object> params=rankfilter.Parameters();
        params.set(1, rank);
        return params;
    }
    
    /**
     * The border sizes are those of a single rank pass, as reported by rankfilter, not doubled for
     * the two passes.
     */
    @Override
    public int BorderEffectSizeX() {
        return rankfilter.BorderEffectSizeX();
    }
    
    @Override
    public int BorderEffectSizeY() {
        return rankfilter.BorderEffectSizeY();
    }
    
    @Override
    public int BorderEffectSizeZ() {
        return rankfilter.BorderEffectSizeZ();
    }
    
    /**
     * The clone shares the structuring element objects and starts with fresh work buffers.
     */
    @Override
    public MorphoFilter Clone() {
    	RankCloseOpen clone = new RankCloseOpen();
    	clone.Parameters(Parameters().toArray());
    	return clone;
    }
    
}
