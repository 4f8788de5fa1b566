/*
 * Computes the morphological gradient: each output pixel is the source's dilation minus its
 * erosion, both taken with the same structuring element. setStructuringElement and Parameters push
 * one element into both the Dilate and the Erode so that the two stay paired, and
 * getStructuringElement reads it back from the Erode. Two work images hold the eroded and dilated
 * copies and are reused between calls while the source keeps its size and type.
 */
package morphology.gradients;

import dv.DV;

import images.ImageArithmetic;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.util.List;

import morphology.Dilate;
import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

import processing.filters.gradients.SignalGradient;

public class GradientDE implements SignalGradient, MorphoFilter
{
        private Dilate dilate=new Dilate();
        private Erode erode=new Erode();
        private BufferedImage eroded;
        private BufferedImage dilated=null;
        
        public BufferedImage Filter(BufferedImage source, StructuringElement se,int nb_cpu){setStructuringElement(se); return Filter(source, nb_cpu);}
        public void Filter(BufferedImage source, StructuringElement se, BufferedImage result, int nb_cpu){setStructuringElement(se); Filter(source, result, nb_cpu);}
        
	public BufferedImage Filter(BufferedImage source, int nb_cpu){BufferedImage result=ImageNew.Same(source); Filter(source, result,nb_cpu); return result;}
        /**
         * Erosion and dilation each read the unchanged source, so their order does not matter;
         * where the erosion gives 3 and the dilation 12, the pixel becomes 12 - 3 = 9.
         */
        public void Filter(BufferedImage source, BufferedImage result, int nb_cpu)
        {
                // Both work images are always replaced together, so checking the eroded one alone
                // is enough to know whether the dilated one also matches the source.
                if(eroded==null || !ImageTools.areDimensionsAndTypeEqual(eroded, source)){eroded=null; dilated=null; eroded=ImageNew.Same(source); dilated=ImageNew.Same(source);}
                
                erode.Filter(source, eroded, nb_cpu);
                dilate.Filter(source, dilated, nb_cpu);
                ImageArithmetic.Subtract(dilated, eroded, result, 0, 0);
        }
        
        public DV Filter(DV source, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public DV Filter(DV source, StructuringElement3D se, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public void Filter(DV source, StructuringElement3D se, DV result, int nb_cpu){throw new Error("Empty method, not implemented (yet)");}
        public StructuringElement3D getStructuringElement3D(){return null;}
	public void setStructuringElement3D(StructuringElement3D se){}

	public MorphoFilter Clone(){throw new UnsupportedOperationException("Not supported (yet).");}
	public StructuringElement getStructuringElement(){return erode.getStructuringElement();}
        public void setStructuringElement(StructuringElement se){erode.setStructuringElement(se); dilate.setStructuringElement(se);}
        /**
         * Exactly one StructuringElement is accepted, and it is applied to both the erosion and
         * the dilation.
         */
        public void Parameters(Object... parameters){if(!(parameters.length==1))throw new IllegalArgumentException("Only 1 parameter required (structuring element).");setStructuringElement((StructuringElement)parameters[0]);}
        /**
         * Reports the Dilate's list, which matches the Erode's as long as the element was set
         * through this class.
         */
        public List<Object> Parameters(){return dilate.Parameters();}
        public void HowCorrect(int howcorrect){}
	public int HowCorrect(){return -1;}
	public int BorderEffectSizeX(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeY(){throw new IllegalStateException("Method not implemented (yet).");}
	public int BorderEffectSizeZ(){throw new IllegalStateException("Method not implemented (yet).");}
}
