/*
 * Computes the erosion gradient of an image: each output pixel is its source value minus its
 * eroded value, using the structuring element held by the internal Erode. The element is set
 * through setStructuringElement or Parameters and read back from that same Erode. An eroded work
 * image is kept between calls and reallocated only when the source changes size or type.
 */
package morphology.gradients;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.gradients.SignalGradient;

public class GradientE implements SignalGradient, MorphoFilter
{
        protected Erode erode=new Erode();
        /**
         * Eroded copy of the last source; it is shared by every call on this instance.
         */
        private BufferedImage imeroded;
        
        public BufferedImage Filter(BufferedImage source, StructuringElement se,int nb_cpu){setStructuringElement(se); return Filter(source, nb_cpu);}
        public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nb_cpu){setStructuringElement(se); Filter(source, result, nb_cpu);}
        
	public BufferedImage Filter(BufferedImage source, int nb_cpu){BufferedImage result=ImageNew.Same(source); Filter(source, result,nb_cpu); return result;}
        /**
         * Erodes source into imeroded, then subtracts that from the source; a pixel of 7 whose
         * eroded value is 3 becomes 7 - 3 = 4.
         */
        public void Filter(BufferedImage source, BufferedImage result, int nb_cpu)
        {
                if(imeroded==null || !ImageTools.areDimensionsAndTypeEqual(imeroded, source)) imeroded=ImageNew.Same(source);
                
                erode.Filter(source, imeroded, nb_cpu);
                ImageArithmetic.Subtract(source, imeroded, result, 0, 0);
        }
        
        public DV Filter(DV source, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public DV Filter(DV source, StructuringElement3D se, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, StructuringElement3D se, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public StructuringElement3D getStructuringElement3D(){return null;}
	public void setStructuringElement3D(StructuringElement3D se){}

	public MorphoFilter Clone(){throw new UnsupportedOperationException("Not supported (yet).");}
	public StructuringElement getStructuringElement(){return erode.getStructuringElement();}
        public void setStructuringElement(StructuringElement se){erode.setStructuringElement(se);}
        /**
         * Takes exactly one value, which is cast to StructuringElement; a different count throws
         * IllegalArgumentException, and a value of another type throws ClassCastException.
         */
        public void Parameters(Object... parameters){if(!(parameters.length==1))throw new IllegalArgumentException("Exactly 1 parameter required.");setStructuringElement((StructuringElement)parameters[0]);}
        public List<Object> Parameters(){return erode.Parameters();}
        public void HowCorrect(int howcorrect){}
	/**
	 * Always -1, and the setter above keeps nothing.
	 */
	public int HowCorrect(){return -1;}
	public int BorderEffectSizeX(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeY(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeZ(){throw new IllegalStateException("Method not implemented (yet).");}
}
