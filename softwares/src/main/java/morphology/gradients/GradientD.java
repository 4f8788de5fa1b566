/*
 * Computes the dilation gradient of an image: each output pixel is its dilated value minus its
 * source value, using the structuring element held by the internal Dilate. The element is set
 * through setStructuringElement or Parameters and read back from that same Dilate. A work image
 * for the dilation is kept between calls and replaced only when the source changes size or type.
 */
package morphology.gradients;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Dilate;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.gradients.SignalGradient;

public class GradientD implements SignalGradient, MorphoFilter
{
        protected Dilate dilate=new Dilate();
        /**
         * Dilated copy of the last source; it is shared by every call on this instance.
         */
        private BufferedImage imdilated;
        
        public BufferedImage Filter(BufferedImage source, StructuringElement se,int nb_cpu){setStructuringElement(se); return Filter(source, nb_cpu);}
        public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nb_cpu){setStructuringElement(se); Filter(source, result, nb_cpu);}
        
	public BufferedImage Filter(BufferedImage source, int nb_cpu){BufferedImage result=ImageNew.Same(source); Filter(source, result,nb_cpu); return result;}
        /**
         * Dilates source into imdilated, then subtracts the source pixel by pixel; a pixel of 7
         * whose dilated value is 12 becomes 12 - 7 = 5.
         */
        public void Filter(BufferedImage source, BufferedImage result, int nb_cpu)
        {
                if(imdilated==null || !ImageTools.areDimensionsAndTypeEqual(imdilated, source)) imdilated=ImageNew.Same(source);
                
                dilate.Filter(source, imdilated, nb_cpu);
                ImageArithmetic.Subtract(imdilated, source, result, 0, 0);
        }
        
        public DV Filter(DV source, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public DV Filter(DV source, StructuringElement3D se, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, StructuringElement3D se, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public StructuringElement3D getStructuringElement3D(){return null;}
	public void setStructuringElement3D(StructuringElement3D se){}

	public MorphoFilter Clone(){throw new UnsupportedOperationException("Not supported (yet).");}
	public StructuringElement getStructuringElement(){return dilate.getStructuringElement();}
        public void setStructuringElement(StructuringElement se){dilate.setStructuringElement(se);}
        /**
         * Accepts exactly one value, which is cast to StructuringElement; any other count throws
         * IllegalArgumentException, and a value of another type throws ClassCastException.
         */
        public void Parameters(Object... parameters){if(!(parameters.length==1))throw new IllegalArgumentException("Exactly 1 parameter required.");setStructuringElement((StructuringElement)parameters[0]);}
        /**
         * Returns the inner Dilate's parameter list, so it reflects the element last given to that
         * Dilate.
         */
        public List<Object> Parameters(){return dilate.Parameters();}
        public void HowCorrect(int howcorrect){}
	public int HowCorrect(){return -1;}
	public int BorderEffectSizeX(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeY(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeZ(){throw new IllegalStateException("Method not implemented (yet).");}
}
