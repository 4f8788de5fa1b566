/*
 * Replaces each sample of an image with one of two bounding images, choosing by how far each lies
 * from the source. By default the bounds are the erosion and the dilation of the source, computed
 * with one structuring element shared by the Dilate and Erode members. Filter(source, Result)
 * fills the cached dilat and erod buffers and hands them to the four-image Filter, which does the
 * per-sample choice. FilterABS applies the same choice to absolute distances. The four-image
 * methods accept only byte-backed 3-byte BGR, 4-byte ABGR and byte gray images, and ushort gray
 * images.
 */
package morphology.filters;

import dv.DV;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.List;

import morphology.Dilate;
import morphology.Erode;
import morphology.MorphoFilter;
import morphology.StructuringElement;
import morphology.StructuringElement3D;

public class ToggleMappingStrong implements MorphoFilter {

    /**
     * Dilation and erosion each hold their own structuring element and parameters; the setters
     * below write the same values to both so the two bounds stay matched.
     */
    private Dilate dilate = new Dilate();
    private Erode erode = new Erode();
    
    /**
     * Scratch buffers kept between calls to avoid allocating two images per call. Concurrent calls
     * on one instance would write to the same buffers.
     */
    private BufferedImage dilat;
    private BufferedImage erod;
    
    /**
     * Stores the element in both operators before filtering, so it stays in effect for later calls
     * that take no element.
     */
    public BufferedImage Filter(BufferedImage source, StructuringElement SE, int nbCPU) {
        setStructuringElement(SE);
        return Filter(source, nbCPU);
    }

    /**
     * Toggle mapping between the erosion and the dilation of source.
     * @param source
     * @param nbCPU
     * @return the toggled image
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        // The result copies the source's size and type, which the three-image check in the
        // four-image Filter then requires.
        BufferedImage result = images.ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    public void Filter(BufferedImage source, StructuringElement SE, BufferedImage Result, int nbCPU) {
        setStructuringElement(SE);
        Filter(source, Result, nbCPU);
    }

    /**
     * Toggle mapping between the erosion and the dilation of source.
     * @param source
     * @param Result
     * @param nbCPU
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage Result, int nbCPU) {
        // Only dilat is checked because erod is always allocated alongside it with the same shape.
        // A new size or type replaces both.
        if (dilat == null || ImageTools.areDimensionsAndTypeEqual(source, dilat) == false) {
             dilat = images.ImageNew.Same(source); 
             erod  = images.ImageNew.Same(source);
        }
        // Dilation and erosion each read only source and write to separate buffers, so their order
        // does not matter.
        dilate.Filter(source, dilat, nbCPU);
        erode.Filter(source, erod, nbCPU);        
        
        Filter(source,erod,dilat,Result,nbCPU);
    }

    /**
     * Per pixel, takes imagesup or imageinf, whichever lies farther from source; source on a tie.
     * @param source
     * @param imageinf
     * @param imagesup
     * @param nbCPU
     * @return the toggled image
     */
    public BufferedImage Filter(BufferedImage source, BufferedImage imageinf, BufferedImage imagesup, int nbCPU) {
        BufferedImage result = images.ImageNew.Same(source);
        Filter(source,imageinf,imagesup,result,nbCPU);
        return result;
    }    
    
    /**
     * Per pixel, takes imagesup or imageinf, whichever lies farther from source; source on a tie.
     * @param source
     * @param imageinf
     * @param imagesup
     * @param Result
     * @param nbCPU
     */
    public void Filter(BufferedImage source, BufferedImage imageinf, BufferedImage imagesup,
            BufferedImage Result, int nbCPU) {
        
         // All four images must share type and dimensions, so a single index x addresses the same
         // sample in every backing array and no index runs out of bounds.
         if (ImageTools.areDimensionsAndTypeEqual(source, imageinf) == false) {
            throw new java.lang.IllegalArgumentException("ImageInf have different type or dimension.");}
        if (ImageTools.areDimensionsAndTypeEqual(source, imagesup) == false) {
            throw new java.lang.IllegalArgumentException("ImageSup have different type or dimension.");}
        if (ImageTools.areDimensionsAndTypeEqual(source,Result) == false) {
            throw new java.lang.IllegalArgumentException("Result have different type or dimension.");}

        // Only these types have the DataBufferByte or DataBufferUShort backing that the casts
        // below expect; every other type is rejected in default.
        switch (source.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY: { // byte data
                // For multi-channel types the array interleaves the channels, so each channel of
                // each pixel is toggled independently.
                byte[] byteori = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] byteres = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
                byte[] bytesup = ((DataBufferByte) imagesup.getRaster().getDataBuffer()).getData();
                byte[] byteinf = ((DataBufferByte) imageinf.getRaster().getDataBuffer()).getData();                
                int ori,sup,inf;
                for (int x = 0; x < byteori.length; x++) {
                    // Masking with 0xff reads each byte as unsigned 0 to 255; without it, values
                    // above 127 would be negative and the comparisons would fail.
                    ori = (byteori[x] & 0xff);
                    sup = (bytesup[x] & 0xff);
                    inf = (byteinf[x] & 0xff);
                    
                    // The differences are signed. With ori=100, sup=130, inf=90 it compares 30
                    // with 10 and takes sup. With sup=110 and inf=90 it compares 10 with 10 and
                    // keeps ori. If sup falls below ori, sup-ori goes negative, which favours inf.
                    if ((sup-ori)>(ori-inf))    byteres[x] = (byte)sup;
                    else if ((sup-ori)<(ori-inf)) byteres[x] = (byte)inf;
                    else byteres[x]=(byte)ori; 
                }                
                byteinf = null;                
                bytesup = null;                
                byteres = null;
                byteori = null;
                break;               
            }
            // Same choice as the byte case, applied to 16-bit gray samples.
            case BufferedImage.TYPE_USHORT_GRAY: { // ushort data
                short[] shortori = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                short[] shortres = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
                short[] shortsup = ((DataBufferUShort) imagesup.getRaster().getDataBuffer()).getData();
                short[] shortinf = ((DataBufferUShort) imageinf.getRaster().getDataBuffer()).getData(); 
                int ori,sup,inf;
                for (int x = 0; x < shortori.length; x++) {
                    // Masking with 0xffff reads each short as unsigned 0 to 65535 before
                    // comparing. The cast back to short restores the stored bit pattern exactly.
                    ori = (shortori[x] & 0xffff);
                    sup = (shortsup[x] & 0xffff);
                    inf = (shortinf[x] & 0xffff);                  
                    if ((sup-ori)>(ori-inf))    shortres[x] = (short)sup;
                    else if ((sup-ori)<(ori-inf)) shortres[x] = (short)inf;                                     
                    else shortres[x]=(short)ori;
                }
                shortinf = null;                
                shortsup = null;                
                shortres = null;
                shortori = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Default: Image type not supported.");
        }
    }          
    
    /**
     * Same checks and layout as the four-image Filter, but compares absolute distances, so the
     * result differs when a bound lies on the wrong side of the source. With ori=100, sup=95,
     * inf=98, Filter compares -5 with 2 and takes inf. FilterABS compares 5 with 2 and takes sup.
     */
    public void FilterABS(BufferedImage source, BufferedImage imageinf, BufferedImage imagesup,
            BufferedImage Result, int nbCPU) {
        
         if (ImageTools.areDimensionsAndTypeEqual(source, imageinf) == false) {
            throw new java.lang.IllegalArgumentException("ImageInf have different type or dimension.");}
        if (ImageTools.areDimensionsAndTypeEqual(source, imagesup) == false) {
            throw new java.lang.IllegalArgumentException("ImageSup have different type or dimension.");}
        if (ImageTools.areDimensionsAndTypeEqual(source,Result) == false) {
            throw new java.lang.IllegalArgumentException("Result have different type or dimension.");}

        switch (source.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY: { // byte data
                byte[] byteori = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] byteres = ((DataBufferByte) Result.getRaster().getDataBuffer()).getData();
                byte[] bytesup = ((DataBufferByte) imagesup.getRaster().getDataBuffer()).getData();
                byte[] byteinf = ((DataBufferByte) imageinf.getRaster().getDataBuffer()).getData();                
                int ori,sup,inf;
                for (int x = 0; x < byteori.length; x++) {
                    ori = (byteori[x] & 0xff);
                    sup = (bytesup[x] & 0xff);
                    inf = (byteinf[x] & 0xff);
                    
                    // On equal absolute distances the source sample is kept. With ori=100,
                    // sup=104, inf=96 both distances are 4, so the result is 100.
                    if (Math.abs(sup-ori)>Math.abs(ori-inf))    byteres[x] = (byte)sup;
                    else if (Math.abs(sup-ori)<Math.abs(ori-inf)) byteres[x] = (byte)inf;
                    else byteres[x]=(byte)ori; 
                }                
                byteinf = null;                
                bytesup = null;                
                byteres = null;
                byteori = null;
                break;               
            }
            case BufferedImage.TYPE_USHORT_GRAY: { // ushort data
                short[] shortori = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                short[] shortres = ((DataBufferUShort) Result.getRaster().getDataBuffer()).getData();
                short[] shortsup = ((DataBufferUShort) imagesup.getRaster().getDataBuffer()).getData();
                short[] shortinf = ((DataBufferUShort) imageinf.getRaster().getDataBuffer()).getData(); 
                int ori,sup,inf;
                for (int x = 0; x < shortori.length; x++) {
                    ori = (shortori[x] & 0xffff);
                    sup = (shortsup[x] & 0xffff);
                    inf = (shortinf[x] & 0xffff);
                    
                    if (Math.abs(sup-ori)>Math.abs(ori-inf))    shortres[x] = (short)sup;
                    else if (Math.abs(sup-ori)<Math.abs(ori-inf)) shortres[x] = (short)inf;                                     
                    else shortres[x]=(short)ori;
                }
                shortinf = null;                
                shortsup = null;                
                shortres = null;
                shortori = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Default: Image type not supported.");
        }
    }  
    
    

    public DV Filter(DV source, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    @Override
    public void Filter(DV source, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public DV Filter(DV source, StructuringElement3D se, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public void Filter(DV source, StructuringElement3D se, DV result, int nbCPU) {
        throw new Error("Empty method, not implemented (yet)");
    }

    public StructuringElement3D getStructuringElement3D() {
        return null;
    }

    public void setStructuringElement3D(StructuringElement3D se) {
        return;
    }

    @Override
    public StructuringElement getStructuringElement() {
        // Read from the dilation alone; setStructuringElement gives both operators the same
        // element.
        return dilate.getStructuringElement();
    }

    @Override
    public void setStructuringElement(StructuringElement ES) {
        // Both operators must get the same element, or the bounds would come from different
        // neighbourhoods.
        dilate.setStructuringElement(ES);
        erode.setStructuringElement(ES);
    }

    public void Marker(BufferedImage marker) {
        return;
    }

    public BufferedImage Marker() {
        return null;
    }

    @Override
    public void Parameters(Object... parameters) {
        // The same argument array goes to both operators; the getter below reports only the
        // dilation's view of it.
        dilate.Parameters(parameters);
        erode.Parameters(parameters);
    }

    @Override
    public List<Object> Parameters() {
       return dilate.Parameters();
    }
    
    @Override
    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet)."); 
    }
    
    @Override
    public int BorderEffectSizeY() {
        throw new IllegalStateException("Method not implemented (yet)."); 
    }
    
    @Override
    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet)."); 
    }
    
    
    @Override
    public MorphoFilter Clone(){
        throw new UnsupportedOperationException("Not supported (yet)."); 
    }
}
