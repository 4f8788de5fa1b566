/*
 * Computes the difference between an image's closing and its opening, pixel by pixel, with one
 * structuring element shared by the internal Close and Open. setStructuringElement and Parameters
 * set the element on both filters. getStructuringElement reads it from the Close, while
 * Parameters() reports the Open's list. The closed and opened work images are reused across calls
 * while the source keeps its size and type.
 */
package morphology.gradients;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Close;
import morphology.MorphoFilter;
import morphology.Open;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.gradients.SignalGradient;

public class GradientOC implements SignalGradient, MorphoFilter
{
        private Open open=new Open();
        private Close close=new Close();
        private BufferedImage opened;
        private BufferedImage closed=null;
        
        public BufferedImage Filter(BufferedImage source, StructuringElement se,int nb_cpu){setStructuringElement(se); return Filter(source, nb_cpu);}
        public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nb_cpu){setStructuringElement(se); Filter(source, result, nb_cpu);}
        
	public BufferedImage Filter(BufferedImage source, int nb_cpu){BufferedImage result=ImageNew.Same(source); Filter(source, result,nb_cpu); return result;}
        /**
         * Closing and opening each read the unchanged source; if a pixel's closing is 10 and its
         * opening is 4, the output is 10 - 4 = 6.
         */
        public void Filter(BufferedImage source, BufferedImage result, int nb_cpu)
        {
                // Both buffers are always replaced together, so testing closed alone decides for
                // both.
                if(closed==null || !ImageTools.areDimensionsAndTypeEqual(closed, source)){closed=null; opened=null; closed=ImageNew.Same(source); opened=ImageNew.Same(source);}
                
                
                close.Filter(source, closed, nb_cpu);
                open.Filter(source, opened, nb_cpu);
                ImageArithmetic.Subtract(closed, opened, result, 0, 0);
        }
        
        public DV Filter(DV source, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public DV Filter(DV source, StructuringElement3D se, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, StructuringElement3D se, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public StructuringElement3D getStructuringElement3D(){return null;}
	public void setStructuringElement3D(StructuringElement3D se){}

	public MorphoFilter Clone(){throw new UnsupportedOperationException("Not supported (yet).");}
	public StructuringElement getStructuringElement(){return close.getStructuringElement();}
        public void setStructuringElement(StructuringElement ES){close.setStructuringElement(ES); open.setStructuringElement(ES);}
        /**
         * Exactly one StructuringElement is required, and it goes to both the closing and the
         * opening.
         */
        public void Parameters(Object... parameters){if(!(parameters.length==1))throw new IllegalArgumentException("Only 1 parameter required (structuring element).");setStructuringElement((StructuringElement)parameters[0]);}
        public List<Object> Parameters(){return open.Parameters();}
        public void HowCorrect(int howcorrect){}
	public int HowCorrect(){return -1;}
	public int BorderEffectSizeX(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeY(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeZ(){throw new IllegalStateException("Method not implemented (yet).");}
}
