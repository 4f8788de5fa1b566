package processing.filters;

import dv.DV;
import dv.DvArithmetic;
import dv.DvConverter;
import dv.DvDrawer;
import dv.DvFeatures;
import dv.DvNew;
import dv.DvTools;

import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;

import images.ImageArithmetic;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import mathematics.Maths;

import stacks.StackArithmetic;
import stacks.StackDrawer;
import stacks.StackFeatures;
import stacks.StackIO;
import stacks.StackNew;
import stacks.StackTools;

import utils.strings.StringToolsImageDV;

/**
 * The {@code StructureEnhancer} enhances the structures of both contrasts of an image.
 * <br>
 * The source and its inverted version are processed with a Gabor filter, giving a bright and a dark response.
 * Where the dark response dominates, the source is attenuated; where the bright response dominates,
 * the source is amplified. The strength of both effects is modulated by a coefficient in ]0, 1].
 * <br>
 * Before the amplification step, the responses are centred either on the average of each layer
 * or on the global average of the volume (see {@link #GlobalAverage(boolean)}).
 */
public class StructureEnhancer implements SignalFilter {

    /**
     * One Gabor instance is shared by every Filter variant. The settings given through Parameters,
     * and the BasicProcessing(false) set by the volume paths, carry over to all later calls.
     */
    private final Gabor gabor = new Gabor();
    private final Invert invert = new Invert();
    /**
     * These buffers are reused across calls on one instance, so one instance must not run two
     * filters at the same time.
     */
    private BufferedImage imbright = null;
    private BufferedImage imdark = null;
    private DV dvbright = null;
    private DV dvdark = null;
    private BufferedImage[] stackbright = null;
    private BufferedImage[] stackdark = null;
    private double coefficient = 0.9;
    private boolean globalaverage = false;
    private final DvFeatures DF = new DvFeatures();
    private final ImageFeatures IF = new ImageFeatures();
    private final StackFeatures SF = new StackFeatures();

    /**
     * The {@code StructureEnhancer} constructor allows to create an instance of enhancer.
     */
    public StructureEnhancer() {

    }

    /**
     * The {@code Filter(BufferedImage source, int nbCPU)} method allows to filter the 2D plane and return it result.
     * @param source - BufferedImage to be filtered
     * @param nbCPU - number of processors used to make the convolutions.
     * @return filtered BufferedImage
     */
    @Override
    public BufferedImage Filter(BufferedImage source, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * The {@code Filter(BufferedImage source, double coefficient, int nbCPU)} method allows to filter the 2D plane and return it result.
     * @param source - BufferedImage to be filtered
     * @param coefficient ]0, 1] to modulate the effect of contrasts on the total intensity.
     * @param nbCPU - number of processors used to make the convolutions.
     * @return filtered BufferedImage
     */
    public BufferedImage Filter(BufferedImage source, double coefficient, int nbCPU) {
        BufferedImage result = ImageNew.Same(source);
        Filter(source, coefficient, result, nbCPU);
        return result;
    }

    /**
     * The {@code Filter(BufferedImage source, BufferedImage result, int nbCPU)} method allows to filter the 2D plane<br>
     * and return it result in the destination BufferedImage.<br>
     * Its type and its dimensions have to be identical.
     * @param source - BufferedImage to be filtered
     * @param result - resulting filtered BufferedImage
     * @param nbCPU - number of processors used to make the convolutions.
     */
    @Override
    public void Filter(BufferedImage source, BufferedImage result, int nbCPU) {

        Filter(source, coefficient, result, nbCPU);
    }

    /**
     * The {@code Filter(BufferedImage source, double coefficient, BufferedImage result, int nbCPU)} method allows to filter the 2D plane<br>
     * and return it result in the destination BufferedImage.<br>
     * Its type and its dimensions have to be identical.
     * @param source - BufferedImage to be filtered
     * @param coefficient ]0, 1] to modulate the effect of contrasts on the total intensity.
     * @param result - resulting filtered BufferedImage
     * @param nbCPU - number of processors used to make the convolutions.
     */
    public void Filter(BufferedImage source, double coefficient, BufferedImage result, int nbCPU) {

        // Border exclusion is rejected for 2D planes, so this path always processes the whole
        // image.
        if (gabor.IgnoreBorders()) {
            throw new IllegalArgumentException("IgnoreBorders not supported (yet).");
        }
        if (!ImageTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images must have identical type and dimensions.");
        }
        if (coefficient <= 0 || 1 < coefficient) {
            throw new IllegalArgumentException("The coefficient must be into the range ]0, 1].");
        }
        // The coefficient is stored, so later calls to Filter(source, result, nbCPU) use it.
        this.coefficient = coefficient;
        int width = source.getWidth();
        int height = source.getHeight();

        // The 16-bit response buffers are kept between calls and are only reallocated when the
        // image size changes.
        if (imbright == null || !ImageTools.areDimensionsEqual(source, imbright)) {
            imbright = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
            imdark = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        }

        // The result starts as a copy of the source, so pixels picked by neither pass below keep
        // their source value.
        ImageNew.Copy(source, result);

        gabor.Filter(source, imbright, nbCPU);
        // The source is inverted in place to get the dark response, so the caller's image is
        // changed while this runs. The second inversion restores it, so the two calls must stay
        // paired and the source must not be read elsewhere in between.
        invert.Filter(source, source, nbCPU);
        gabor.Filter(source, imdark, nbCPU);
        invert.Filter(source, source, nbCPU);

        double maxbright = IF.Maximum(imbright);
        double maxdark = IF.Maximum(imdark);

        switch (source.getType()) {

            case BufferedImage.TYPE_BYTE_GRAY -> {

                byte[] bbsrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                short[] sbbright = ((DataBufferUShort) imbright.getRaster().getDataBuffer()).getData();
                short[] sbdark = ((DataBufferUShort) imdark.getRaster().getDataBuffer()).getData();
                byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                int pos;
                double c;

                // Where darks are more intense, apply the coefficient
                // Where brights are more intense, ignore them
                for (pos = 0; pos < bbsrc.length; pos++) {
                    // The comparison is strict, so a pixel where both responses are equal is left
                    // as the source in this pass.
                    if ((sbdark[pos] & 0xffff) > (sbbright[pos] & 0xffff)) {

                        // c lies in [1 - coefficient, 1]. For example, dark 3000, maxdark 6000 and
                        // coefficient 0.9 give c = 0.55, so a source value of 200 becomes 110. If
                        // maxdark is 0 this line is never reached, because no dark sample can
                        // exceed a bright one.
                        c = 1.0 - ((sbdark[pos] & 0xffff) / maxdark) * coefficient;
                        // The value is taken from the source, not from the result, so this pass
                        // does not depend on earlier writes to the result.
                        bbres[pos] = (byte) ((bbsrc[pos] & 0xff) * c);
                    }
                }
                bbres = null;
                bbsrc = null;
                sbdark = null;
                sbbright = null;
            }
            default -> {

                int x, y;
                double c;

                WritableRaster wrsrc = source.getRaster();
                WritableRaster wrdark = imdark.getRaster();
                WritableRaster wrbright = imbright.getRaster();
                WritableRaster wrres = result.getRaster();

                // Where darks are more intense, apply the coefficient
                // Where brights are more intense, ignore them
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        if (wrdark.getSample(x, y, 0) > wrbright.getSample(x, y, 0)) {

                            c = 1.0 - (wrdark.getSampleDouble(x, y, 0) / maxdark) * coefficient;
                            wrres.setSample(x, y, 0, (int) (wrsrc.getSampleDouble(x, y, 0) * c));
                        }
                    }
                }
                wrres = null;
                wrbright = null;
                wrdark = null;
                wrsrc = null;
            }
        }

        // Both responses are centred by subtracting their own average, truncated to an int. The
        // comparisons below then work on centred values, so a pixel attenuated above can also be
        // picked for amplification.
        double average = IF.Average(imbright);
        ImageArithmetic.Subtract(imbright, (int) average, imbright, 0, 0);
        average = IF.Average(imdark);
        ImageArithmetic.Subtract(imdark, (int) average, imdark, 0, 0);

        // The maxima are recomputed after centring so the ratios below are normalised against the
        // centred responses.
        maxbright = IF.Maximum(imbright);
        maxdark = IF.Maximum(imdark);

        switch (source.getType()) {

            case BufferedImage.TYPE_BYTE_GRAY -> {

                byte[] bbsrc = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                short[] sbbright = ((DataBufferUShort) imbright.getRaster().getDataBuffer()).getData();
                short[] sbdark = ((DataBufferUShort) imdark.getRaster().getDataBuffer()).getData();
                byte[] bbres = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

                int pos, val;
                double c;

                // Where brights are more intense, amplify with the coefficient
                // Where darks are more intense, ignore them
                for (pos = 0; pos < bbsrc.length; pos++) {
                    // The source is read again here, so any pixel picked by this pass replaces
                    // whatever the attenuation pass wrote for it.
                    if ((sbdark[pos] & 0xffff) < (sbbright[pos] & 0xffff)) {

                        // c lies in [1, 1 + coefficient]. For example, bright 2000, maxbright 4000
                        // and coefficient 0.9 give c = 1.45, so a source value of 200 gives 290,
                        // which is clamped to 255.
                        c = 1.0 + ((sbbright[pos] & 0xffff) / maxbright) * coefficient;
                        val = (int) ((bbsrc[pos] & 0xff) * c);
                        // The product can reach 255 * 2 = 510. Without the clamp, the byte cast
                        // would wrap it round to a dark value.
                        if (255 < val) {
                            val = 255;
                        }
                        bbres[pos] = (byte) val;

                    }
                }
                bbres = null;
                bbsrc = null;
                sbdark = null;
                sbbright = null;
            }
            default -> {

                int x, y;
                double c;

                WritableRaster wrsrc = source.getRaster();
                WritableRaster wrdark = imdark.getRaster();
                WritableRaster wrbright = imbright.getRaster();
                WritableRaster wrres = result.getRaster();

                // Where brights are more intense, amplify with the coefficient
                // Where darks are more intense, ignore them
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        if (wrdark.getSample(x, y, 0) < wrbright.getSample(x, y, 0)) {

                            c = 1.0 + (wrbright.getSampleDouble(x, y, 0) / maxbright) * coefficient;
                            wrres.setSample(x, y, 0, (int) (wrsrc.getSampleDouble(x, y, 0) * c));
                        }
                    }
                }
                wrres = null;
                wrbright = null;
                wrdark = null;
                wrsrc = null;
            }
        }

    }

    /**
     * The {@code Filter(DV source, int nbCPU)} method allows to filter the 3D volume and return it result.
     * @param source - DV to be filtered
     * @param nbCPU - number of processors used to make the convolutions.
     * @return filtered DV
     */
    public DV Filter(DV source, int nbCPU) {
        DV result = DvNew.Same(source);
        Filter(source, result, nbCPU);
        return result;
    }

    /**
     * The {@code Filter(DV source, DV result, int nbCPU)} method allows to filter the 3D volume
     * return it result in the destination DV.<br>
     * Its type and its dimensions have to be identical.
     * @param source - DV to be filtered
     * @param result - resulting filtered DV
     * @param nbCPU - number of processors used to make the convolutions.
     */
    @Override
    public void Filter(DV source, DV result, int nbCPU) {

        if (!DvTools.areDimensionsAndTypeEqual(source, result)) {
            throw new IllegalArgumentException("Images must have identical type and dimensions.");
        }

        int width = source.SizeX;
        int height = source.SizeY;
        int depth = source.SizeZ;

        int bex = 0, bey = 0, bez = 0;

        // The result starts as a copy of the source. With border exclusion, its border band is
        // zeroed at once.
        DvNew.Copy(source, result);

        if (gabor.IgnoreBorders()) {

            bex = gabor.BorderEffectSizeX();
            bey = gabor.BorderEffectSizeY();
            bez = gabor.BorderEffectSizeZ();

            DvDrawer.Borders(result, 0,
                    bex, bex,
                    bey, bey,
                    bez, bez);
        }
        // The old volumes are released with Kill before new 16-bit, single-channel ones of the new
        // size are made.
        if (dvbright == null || !DvTools.areDimensionsEqual(source, dvbright)) {
            if (dvbright != null) {
                dvbright.Kill();
            }
            if (dvdark != null) {
                dvdark.Kill();
            }
            dvbright = null;
            dvdark = null;
            dvbright = new DV(width, height, depth, 1, DV.TYPE_SHORT_GRAY);
            dvdark = new DV(width, height, depth, 1, DV.TYPE_SHORT_GRAY);
        }

        // This is set on the shared Gabor before both the bright and the dark filtering, so the
        // two responses come from the same settings.
        gabor.BasicProcessing(false);
        gabor.Filter(source, dvbright, nbCPU);
        invert.Filter(source, source, nbCPU);
        gabor.Filter(source, dvdark, nbCPU);
        invert.Filter(source, source, nbCPU);

        double maxbright = DF.Maximum(dvbright, 0);
        double maxdark = DF.Maximum(dvdark, 0);

        // Only 8-bit volumes are processed. Any other type throws, after the source has already
        // been copied into the result.
        switch (source.Type) {

            case 8 -> {

                byte[] bbsrc = source.getDataBufferByte(0);
                short[] sbbright = dvbright.getDataBufferShort(0);
                short[] sbdark = dvdark.getDataBufferShort(0);
                byte[] bbres = result.getDataBufferByte(0);

                int pos;
                double c;

                // Where darks are more intense, apply the coefficient
                // Where brights are more intense, ignore them
                for (pos = 0; pos < bbsrc.length; pos++) {
                    if ((sbdark[pos] & 0xffff) > (sbbright[pos] & 0xffff)) {

                        c = 1.0 - ((sbdark[pos] & 0xffff) / maxdark) * coefficient;
                        bbres[pos] = (byte) ((bbsrc[pos] & 0xff) * c);

                    }
                }
                bbres = null;
                bbsrc = null;
                sbdark = null;
                sbbright = null;

                // The global mode centres each response on one average for the whole volume. The
                // other mode centres each layer on its own average. Both skip the border band when
                // borders are ignored.
                if (globalaverage) {

                    if (gabor.IgnoreBorders()) {
                        double average = DF.Average(dvbright, 0,
                                bex, dvbright.SizeX - bex,
                                bey, dvbright.SizeY - bey,
                                bez, dvbright.SizeZ - bez);
                        DvArithmetic.Subtract(dvbright, (int) average, dvbright, 0, 0);
                        average = DF.Average(dvdark, 0,
                                bex, dvdark.SizeX - bex,
                                bey, dvdark.SizeY - bey,
                                bez, dvdark.SizeZ - bez);
                        DvArithmetic.Subtract(dvdark, (int) average, dvdark, 0, 0);

                    } else {

                        double average = DF.Average(dvbright, 0);
                        DvArithmetic.Subtract(dvbright, (int) average, dvbright, 0, 0);
                        average = DF.Average(dvdark, 0);
                        DvArithmetic.Subtract(dvdark, (int) average, dvdark, 0, 0);
                    }

                } else {

                    BufferedImage tmp = new BufferedImage(dvbright.SizeX, dvbright.SizeY, BufferedImage.TYPE_USHORT_GRAY);

                    if (gabor.IgnoreBorders()) {
                        pos = bez * dvbright.LayerSize;
                        double average;
                        // With border exclusion, the first and last bez layers are not centred.
                        // The border drawing below then overwrites them in the result.
                        for (int z = bez; z < dvbright.SizeZ - bez; z++, pos += dvbright.LayerSize) {

                            // Each layer is round-tripped through a 16-bit image so the 2D average
                            // and subtraction helpers can be used on it.
                            DvConverter.DVtoBufferedImage(dvbright, 0, z, tmp);
                            average = IF.Average(tmp,
                                    bex, tmp.getWidth() - bex,
                                    bey, tmp.getHeight() - bey);
                            ImageArithmetic.Subtract(tmp, (int) average, tmp, 0, 0);
                            DvConverter.BufferedImageToDV(tmp, dvbright, 0, z);

                            DvConverter.DVtoBufferedImage(dvdark, 0, z, tmp);
                            average = IF.Average(tmp,
                                    bex, tmp.getWidth() - bex,
                                    bey, tmp.getHeight() - bey);
                            ImageArithmetic.Subtract(tmp, (int) average, tmp, 0, 0);
                            DvConverter.BufferedImageToDV(tmp, dvdark, 0, z);
                        }

                    } else {
                        pos = bez * dvbright.LayerSize;
                        double average;
                        for (int z = bez; z < dvbright.SizeZ - bez; z++, pos += dvbright.LayerSize) {

                            DvConverter.DVtoBufferedImage(dvbright, 0, z, tmp);
                            average = IF.Average(tmp);
                            ImageArithmetic.Subtract(tmp, (int) average, tmp, 0, 0);
                            DvConverter.BufferedImageToDV(tmp, dvbright, 0, z);

                            DvConverter.DVtoBufferedImage(dvdark, 0, z, tmp);
                            average = IF.Average(tmp);
                            ImageArithmetic.Subtract(tmp, (int) average, tmp, 0, 0);
                            DvConverter.BufferedImageToDV(tmp, dvdark, 0, z);
                        }
                    }
                    tmp = null;
                }

                // The maxima are taken after centring, so amplification is normalised to the
                // centred bright response.
                maxbright = DF.Maximum(dvbright, 0);
                maxdark = DF.Maximum(dvdark, 0);

                switch (source.Type) {

                    case 8 -> {
                        bbsrc = source.getDataBufferByte(0);
                        sbbright = dvbright.getDataBufferShort(0);
                        sbdark = dvdark.getDataBufferShort(0);
                        bbres = result.getDataBufferByte(0);

                        int val;

                        // Where brights are more intense, amplify with the coefficient
                        // Where darks are more intense, ignore them
                        for (pos = 0; pos < bbsrc.length; pos++) {
                            if ((sbdark[pos] & 0xffff) < (sbbright[pos] & 0xffff)) {

                                c = 1.0 + ((sbbright[pos] & 0xffff) / maxbright) * coefficient;
                                val = (int) ((bbsrc[pos] & 0xff) * c);
                                if (255 < val) {
                                    val = 255;
                                }
                                bbres[pos] = (byte) val;

                            }
                        }
                        bbres = null;
                        bbsrc = null;
                        sbdark = null;
                        sbbright = null;

                        if (gabor.IgnoreBorders()) {
                            // The borders are zeroed again because the amplification pass may have
                            // written into the band cleared earlier.
                            DvDrawer.Borders(result, 0,
                                    bex, bex,
                                    bey, bey,
                                    bez, bez);
                        }

                    }
                    default -> {
                        throw new IllegalArgumentException("DV type not supported (yet).");
                    }
                }
            }
            default -> {
                throw new IllegalArgumentException("DV type not supported (yet).");
            }
        }
    }

    /**
     * The {@code Filter(BufferedImage[] sources, int maxsize, int nbSubVolumes, int nbCPU)} method allows to filter the stack and return it result.
     * @param sources - Array of images to be filtered
     * @param maxsize - maximum size of decomposition layer, must be a power of 2
     * @param nbSubVolumes - number of sub-volumes used by the Gabor filter.
     * @param nbCPU - number of processors used to make the convolutions.
     * @return filtered array of images
     */
    public BufferedImage[] Filter(BufferedImage[] sources, int maxsize, int nbSubVolumes, int nbCPU) {
        BufferedImage[] results = StackNew.Same(sources);
        Filter(sources, maxsize, nbSubVolumes, results, nbCPU);
        return results;
    }

    /**
     * The {@code Filter(BufferedImage[] sources, int maxsize, int nbSubVolumes, BufferedImage[] results, int nbCPU)}<br>
     * method allows to filter the stack and return it result in the destination stack.<br>
     * Its type and its dimensions have to be identical.
     * @param sources - Array of images to be filtered
     * @param maxsize - maximum size of decomposition layer, must be a power of 2
     * @param nbSubVolumes - number of sub-volumes used by the Gabor filter.
     * @param results - resulting filtered array of images
     * @param nbCPU - number of processors used to make the convolutions.
     */
    public void Filter(BufferedImage[] sources, int maxsize, int nbSubVolumes, BufferedImage[] results, int nbCPU) {

        if (!StackTools.areDimensionsAndTypeEqual(sources, results)) {
            throw new IllegalArgumentException("Images must have identical type and dimensions.");
        }
        // maxsize must be a power of two, for example 256 or 512. It is passed on to the Gabor
        // decomposition.
        if (!Maths.isPowerOf2(maxsize)) {
            throw new IllegalArgumentException("The maximum size must be dyadic.");
        }

        int bex = 0, bey = 0, bez = 0;

        StackNew.Copy(sources, results);

        if (gabor.IgnoreBorders()) {

            bex = gabor.BorderEffectSizeX();
            bey = gabor.BorderEffectSizeY();
            bez = gabor.BorderEffectSizeZ();
        }

        // The stack buffers are kept between calls and rebuilt only when the stack dimensions
        // change. The dark stack is made with the same shape as the bright one.
        if (stackbright == null || !StackTools.areDimensionsEqual(sources, stackbright)) {
            if (stackbright != null) {
                Arrays.fill(stackbright, null);
            }
            if (stackdark != null) {
                Arrays.fill(stackdark, null);
            }
            stackbright = null;
            stackdark = null;
            stackbright = StackNew.Same(sources, BufferedImage.TYPE_USHORT_GRAY);
            stackdark = StackNew.Same(stackbright);
        }

        gabor.BasicProcessing(false);
        gabor.Filter(sources, maxsize, nbSubVolumes, stackbright, nbCPU);
        // As in the 2D path, the input stack is inverted in place and must be inverted back before
        // it is returned.
        invert.Filter(sources, sources, nbCPU);
        gabor.Filter(sources, maxsize, nbSubVolumes, stackdark, nbCPU);
        invert.Filter(sources, sources, nbCPU);

        // A single maximum over the whole stack is used, so every layer is scaled against the same
        // value.
        double maxbright = SF.Maximum(stackbright);
        double maxdark = SF.Maximum(stackdark);

        // The type is taken from the first image only, so every image in the stack is assumed to
        // share it.
        switch (sources[0].getType()) {

            case BufferedImage.TYPE_BYTE_GRAY -> {

                for (int i = 0; i < sources.length; i++) {

                    byte[] bbsrc = ((DataBufferByte) sources[i].getRaster().getDataBuffer()).getData();
                    short[] sbbright = ((DataBufferUShort) stackbright[i].getRaster().getDataBuffer()).getData();
                    short[] sbdark = ((DataBufferUShort) stackdark[i].getRaster().getDataBuffer()).getData();
                    byte[] bbres = ((DataBufferByte) results[i].getRaster().getDataBuffer()).getData();

                    int pos;
                    double c;

                    // Where darks are more intense, apply the coefficient
                    // Where brights are more intense, ignore them
                    for (pos = 0; pos < bbsrc.length; pos++) {
                        if ((sbdark[pos] & 0xffff) > (sbbright[pos] & 0xffff)) {

                            c = 1.0 - ((sbdark[pos] & 0xffff) / maxdark) * coefficient;
                            bbres[pos] = (byte) ((bbsrc[pos] & 0xff) * c);
                        }
                    }
                    bbres = null;
                    bbsrc = null;
                    sbdark = null;
                    sbbright = null;
                }
            }
            default -> {
                throw new IllegalArgumentException("DV type not supported (yet).");
            }
        }

        if (globalaverage) {

            if (gabor.IgnoreBorders()) {

                double average = SF.Average(stackbright,
                        bex, stackbright[0].getWidth() - bex,
                        bey, stackbright[0].getHeight() - bey,
                        bez, stackbright.length - bez);
                StackArithmetic.Subtract(stackbright, (int) average, stackbright, 0, 0);
                average = SF.Average(stackdark,
                        bex, stackdark[0].getWidth() - bex,
                        bey, stackdark[0].getHeight() - bey,
                        bez, stackdark.length - bez);
                StackArithmetic.Subtract(stackdark, (int) average, stackdark, 0, 0);

            } else {

                double average = SF.Average(stackbright, 0);
                StackArithmetic.Subtract(stackbright, (int) average, stackbright, 0, 0);
                average = SF.Average(stackdark, 0);
                StackArithmetic.Subtract(stackdark, (int) average, stackdark, 0, 0);
            }

        } else {

            if (gabor.IgnoreBorders()) {
                double average;
                // With border exclusion, the outer bez images are not centred. Their result images
                // are cleared by the border drawing below.
                for (int i = bez; i < stackbright.length - bez; i++) {

                    average = IF.Average(stackbright[i],
                            bex, stackbright[0].getWidth() - bex,
                            bey, stackbright[0].getHeight() - bey);
                    ImageArithmetic.Subtract(stackbright[i], (int) average, stackbright[i], 0, 0);
                    average = IF.Average(stackdark[i],
                            bex, stackdark[0].getWidth() - bex,
                            bey, stackdark[0].getHeight() - bey);
                    ImageArithmetic.Subtract(stackdark[i], (int) average, stackdark[i], 0, 0);
                }

            } else {

                double average;
                for (int i = 0; i < stackbright.length; i++) {

                    average = IF.Average(stackbright[i]);
                    ImageArithmetic.Subtract(stackbright[i], (int) average, stackbright[i], 0, 0);
                    average = IF.Average(stackdark[i]);
                    ImageArithmetic.Subtract(stackdark[i], (int) average, stackdark[i], 0, 0);
                }
            }
        }

        maxbright = SF.Maximum(stackbright);
        maxdark = SF.Maximum(stackdark);

        switch (sources[0].getType()) {

            case BufferedImage.TYPE_BYTE_GRAY -> {

                for (int i = 0; i < sources.length; i++) {

                    byte[] bbsrc = ((DataBufferByte) sources[i].getRaster().getDataBuffer()).getData();
                    short[] sbbright = ((DataBufferUShort) stackbright[i].getRaster().getDataBuffer()).getData();
                    short[] sbdark = ((DataBufferUShort) stackdark[i].getRaster().getDataBuffer()).getData();
                    byte[] bbres = ((DataBufferByte) results[i].getRaster().getDataBuffer()).getData();

                    int pos, val;
                    double c;

                    // Where brights are more intense, amplify with the coefficient
                    // Where darks are more intense, ignore them
                    for (pos = 0; pos < bbsrc.length; pos++) {
                        if ((sbdark[pos] & 0xffff) < (sbbright[pos] & 0xffff)) {

                            c = 1.0 + ((sbbright[pos] & 0xffff) / maxbright) * coefficient;
                            val = (int) ((bbsrc[pos] & 0xff) * c);
                            if (255 < val) {
                                val = 255;
                            }
                            bbres[pos] = (byte) val;

                        }
                    }
                    bbres = null;
                    bbsrc = null;
                    sbdark = null;
                    sbbright = null;

                }

                // This runs after both passes, so the border band of the results always ends up as
                // 0.
                if (gabor.IgnoreBorders()) {
                    StackDrawer.Borders(results, 0,
                            bex, bex,
                            bey, bey,
                            bez, bez);
                }

            }
            default -> {
                throw new IllegalArgumentException("DV type not supported (yet).");
            }

        }
    }

    /**
     * The {@code Filter(File[] sources, int maxsize, int nbSubVolumes, boolean Extreme, String resdir, String prefix,<br>
     * String suffix, String tmpdir, int nbCPU)} method allows to filter the image files and write the results into the destination folder.<br>
     * The intermediate results are written into the temporary folder, which is deleted at the end.
     * @param sources - Array of image files to be filtered
     * @param maxsize - maximum size of decomposition layer, must be a power of 2
     * @param nbSubVolumes - number of sub-volumes used by the Gabor filter.
     * @param Extreme - true to use the extreme Gabor filtering; else the classical one
     * @param resdir - destination folder
     * @param prefix - prefix of file name
     * @param suffix - suffix of file name
     * @param tmpdir - folder used to contain the intermediate results
     * @param nbCPU - number of processors used to make the convolutions.
     * @throws IOException - if an error occurs
     */
    public void Filter(File[] sources, int maxsize, int nbSubVolumes, boolean Extreme, String resdir, String prefix, String suffix, String tmpdir, int nbCPU) throws IOException {

        if (!Maths.isPowerOf2(maxsize)) {
            throw new IllegalArgumentException("The maximum size must be dyadic.");
        }

        sources = sources.clone();
        Arrays.sort(sources);
        // The extension is taken from the first file and replaced in every output name, so all
        // inputs are assumed to share it.
        String ext = StringToolsImageDV.FindExtension(sources[0].getName());
        File filetmp = new File(tmpdir);
        if (!filetmp.exists()) {
            filetmp.mkdirs();
        }
        int bex = 0, bey = 0, bez = 0;

        if (gabor.IgnoreBorders()) {

            bex = gabor.BorderEffectSizeX();
            bey = gabor.BorderEffectSizeY();
            bez = gabor.BorderEffectSizeZ();
        }

        gabor.BasicProcessing(false);
        // Each stage writes into its own subfolder of tmpdir. Reading them back by index assumes
        // each folder holds exactly one PNG per source.
        File filebright = new File(tmpdir + "/StructureEnhancer_Bright/");
        if (!filebright.exists()) {
            filebright.mkdirs();
        }
        if (Extreme) {
            gabor.FilterExtreme(sources, maxsize, nbSubVolumes, filebright.getAbsolutePath(), "", nbCPU);
        } else {
            gabor.Filter(sources, maxsize, nbSubVolumes, filebright.getAbsolutePath(), "", nbCPU);
        }

        File fileinv = new File(tmpdir + "/Inverted/");
        if (!fileinv.exists()) {
            fileinv.mkdirs();
        }
        invert.Filter(sources, fileinv.getAbsolutePath());
        // listFiles gives no order guarantee, so the list is sorted by name to match index i with
        // sources[i].
        File[] inverted = new File(fileinv.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);
        Arrays.sort(inverted);
        fileinv = null;
        File filedark = new File(tmpdir + "/StructureEnhancer_Dark/");
        if (!filedark.exists()) {
            filedark.mkdirs();
        }
        if (Extreme) {
            gabor.FilterExtreme(inverted, maxsize, nbSubVolumes, filedark.getAbsolutePath(), "", nbCPU);
        } else {
            gabor.Filter(inverted, maxsize, nbSubVolumes, filedark.getAbsolutePath(), "", nbCPU);
        }

        File[] brights = new File(filebright.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);
        // Bright and dark files are sorted the same way, so index i points to the same layer in
        // both.
        Arrays.sort(brights);
        double maxbright = SF.Maximum(brights);
        File[] darks = new File(filedark.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);
        Arrays.sort(darks);
        double maxdark = SF.Maximum(darks);

        File fileinterres = new File(tmpdir + "/Intermediate_Results/");
        if (!fileinterres.exists()) {
            fileinterres.mkdirs();
        }

        BufferedImage imsrc;
        BufferedImage imres = null;
        // The type is fixed, not read from the files, so every input is handled as 8-bit grey.
        int Type = BufferedImage.TYPE_BYTE_GRAY;
        switch (Type) {

            case BufferedImage.TYPE_BYTE_GRAY -> {

                for (int i = 0; i < sources.length; i++) {

                    imsrc = ImageIO.Read(sources[i]);
                    BufferedImage imdark = ImageIO.Read(darks[i]);
                    BufferedImage imbright = ImageIO.Read(brights[i]);

                    // One result image is allocated and reused for every layer. Its contents are
                    // overwritten by the copy below.
                    if (imres == null) {
                        imres = ImageNew.Same(imsrc);
                    }

                    byte[] bbsrc = ((DataBufferByte) imsrc.getRaster().getDataBuffer()).getData();
                    short[] sbbright = ((DataBufferUShort) imbright.getRaster().getDataBuffer()).getData();
                    short[] sbdark = ((DataBufferUShort) imdark.getRaster().getDataBuffer()).getData();
                    byte[] bbres = ((DataBufferByte) imres.getRaster().getDataBuffer()).getData();

                    System.arraycopy(bbsrc, 0, bbres, 0, bbres.length);

                    // With border exclusion, the first and last bez layers are written as black.
                    if ((gabor.IgnoreBorders())
                            && (i < bez || sources.length - bez <= i)) {
                        ImageOperations.Fill(imres, 0);
                    } else {
                        int pos;
                        double c;

                        // Where darks are more intense, apply the coefficient
                        // Where brights are more intense, ignore them
                        for (pos = 0; pos < bbsrc.length; pos++) {
                            if ((sbdark[pos] & 0xffff) > (sbbright[pos] & 0xffff)) {

                                c = 1.0 - ((sbdark[pos] & 0xffff) / maxdark) * coefficient;
                                bbres[pos] = (byte) ((bbsrc[pos] & 0xff) * c);

                            }
                        }
                    }
                    if (gabor.IgnoreBorders()) {
                        ImageDrawer.Borders(imres, 0,
                                bex, bex,
                                bey, bey);
                    }
                    // The attenuated layer is saved as PNG so the amplification pass can read it
                    // back later.
                    ImageIO.Write(imres, fileinterres.getAbsolutePath() + "/" + sources[i].getName().replace(ext, "png"), ImageIO.PNG);

                    bbres = null;
                    bbsrc = null;
                    sbdark = null;
                    sbbright = null;
                    imdark = null;
                    imbright = null;
                    imsrc = null;
                }
            }
            default -> {
                throw new IllegalArgumentException("Image type not supported (yet).");
            }
        }

        imres = null;

        File filebrightnew = new File(tmpdir + "/StructureEnhancer_Bright_New/");
        if (!filebrightnew.exists()) {
            filebrightnew.mkdirs();
        }
        // The bright stack is loaded whole for centring, and then released before the dark stack
        // is loaded, so that only one of them is in memory at a time.
        stackbright = StackIO.ReadImageSequence(brights);
        if (globalaverage) {

            if (gabor.IgnoreBorders()) {
                double average = SF.Average(stackbright,
                        bex, stackbright[0].getWidth() - bex,
                        bey, stackbright[0].getHeight() - bey,
                        bez, stackbright.length - bez);
                StackArithmetic.Subtract(stackbright, (int) average, stackbright, 0, 0);
            } else {
                double average = SF.Average(stackbright, 0);
                StackArithmetic.Subtract(stackbright, (int) average, stackbright, 0, 0);
            }
        } else {
            if (gabor.IgnoreBorders()) {
                for (int i = bez; i < stackbright.length - bez; i++) {
                    double average = IF.Average(stackbright[i],
                            bex, stackbright[0].getWidth() - bex,
                            bey, stackbright[0].getHeight() - bey);
                    ImageArithmetic.Subtract(stackbright[i], (int) average, stackbright[i], 0, 0);
                }
            } else {
                for (BufferedImage stackbright1 : stackbright) {
                    double average = IF.Average(stackbright1);
                    ImageArithmetic.Subtract(stackbright1, (int) average, stackbright1, 0, 0);
                }
            }
        }

        // This maximum is taken from the centred stack, so it matches the files written next.
        maxbright = SF.Maximum(stackbright);
        StackIO.WriteImageSequence(stackbright, brights, filebrightnew.getAbsolutePath(), "", ImageIO.PNG);
        for (int i = 0; i < stackbright.length; i++) {
            stackbright[i] = null;
        }
        stackbright = null;
        System.gc();

        File filedarknew = new File(tmpdir + "/StructureEnhancer_Dark_New/");
        if (!filedarknew.exists()) {
            filedarknew.mkdirs();
        }
        stackdark = StackIO.ReadImageSequence(darks);
        if (globalaverage) {

            if (gabor.IgnoreBorders()) {
                double average = SF.Average(stackdark,
                        bex, stackdark[0].getWidth() - bex,
                        bey, stackdark[0].getHeight() - bey,
                        bez, stackdark.length - bez);
                StackArithmetic.Subtract(stackdark, (int) average, stackdark, 0, 0);
            } else {
                double average = SF.Average(stackdark, 0);
                StackArithmetic.Subtract(stackdark, (int) average, stackdark, 0, 0);
            }
        } else {
            if (gabor.IgnoreBorders()) {
                for (int i = bez; i < stackdark.length - bez; i++) {
                    double average = IF.Average(stackdark[i],
                            bex, stackdark[0].getWidth() - bex,
                            bey, stackdark[0].getHeight() - bey);
                    ImageArithmetic.Subtract(stackdark[i], (int) average, stackdark[i], 0, 0);
                }
            } else {
                for (BufferedImage stackdark1 : stackdark) {
                    double average = IF.Average(stackdark1);
                    ImageArithmetic.Subtract(stackdark1, (int) average, stackdark1, 0, 0);
                }
            }
        }

        maxdark = SF.Maximum(stackdark);
        StackIO.WriteImageSequence(stackdark, darks, filedarknew.getAbsolutePath(), "", ImageIO.PNG);
        for (int i = 0; i < stackdark.length; i++) {
            stackdark[i] = null;
        }
        stackdark = null;
        System.gc();

        int pos;
        double c;
        File[] stackbrightnew = new File(filebrightnew.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);
        File[] stackdarknew = new File(filedarknew.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);
        File[] fileres = new File(fileinterres.getAbsolutePath()).listFiles(FileNameFilters.ImagesPNG);

        Arrays.sort(stackbrightnew);
        Arrays.sort(stackdarknew);
        Arrays.sort(fileres);

        switch (Type) {

            case BufferedImage.TYPE_BYTE_GRAY -> {

                for (int i = 0; i < sources.length; i++) {

                    imsrc = ImageIO.Read(sources[i]);
                    BufferedImage imdark = ImageIO.Read(stackdarknew[i]);
                    BufferedImage imbright = ImageIO.Read(stackbrightnew[i]);
                    // The result is read back from the attenuated layer. Amplified pixels replace
                    // it, and all others keep the attenuation.
                    imres = ImageIO.Read(fileres[i]);

                    byte[] bbsrc = ((DataBufferByte) imsrc.getRaster().getDataBuffer()).getData();
                    short[] sbbright = ((DataBufferUShort) imbright.getRaster().getDataBuffer()).getData();
                    short[] sbdark = ((DataBufferUShort) imdark.getRaster().getDataBuffer()).getData();
                    byte[] bbres = ((DataBufferByte) imres.getRaster().getDataBuffer()).getData();

                    if ((gabor.IgnoreBorders())
                            && (i < bez || sources.length - bez <= i)) {

                        ImageOperations.Fill(imres, 0);

                    } else {

                        int val;
                        // Where brights are more intense, amplify with the coefficient
                        // Where darks are more intense, ignore them
                        for (pos = 0; pos < bbsrc.length; pos++) {
                            if ((sbdark[pos] & 0xffff) < (sbbright[pos] & 0xffff)) {

                                c = 1.0 + ((sbbright[pos] & 0xffff) / maxbright) * coefficient;
                                val = (int) ((bbsrc[pos] & 0xff) * c);
                                if (255 < val) {
                                    val = 255;
                                }
                                bbres[pos] = (byte) val;

                            }
                        }
                    }

                    if (gabor.IgnoreBorders()) {
                        ImageDrawer.Borders(imres, 0,
                                bex, bex,
                                bey, bey);
                    }

                    // The output name is the prefix plus the source name, with ".ext" replaced by
                    // the suffix plus ".png".
                    ImageIO.Write(imres, resdir + "/" + prefix + sources[i].getName().replace("." + ext, suffix + ".png"), ImageIO.PNG);

                    imres = null;
                    imbright = null;
                    imdark = null;
                    imsrc = null;
                    bbres = null;
                    bbsrc = null;
                    sbdark = null;
                    sbbright = null;
                }

                // The whole temporary folder is deleted, including any files that were in it
                // before this call.
                FilesFolders.Delete(new File(tmpdir));
                Arrays.fill(darks, null);
                Arrays.fill(brights, null);
                Arrays.fill(inverted, null);
                inverted = null;
                brights = null;
                darks = null;
            }
            default -> {
                throw new IllegalArgumentException("DV type not supported (yet).");
            }
        }
    }

    /**
     * The {@code Parameters(Object... parameters)} method allows to modify the parameters of the filter.
     * @param parameters - set of parameters for the filter.
     */
    @Override
    public void Parameters(Object ... parameters) {
        // All parameters go to the Gabor filter. The coefficient and the average mode are set
        // through their own methods.
        gabor.Parameters(parameters);
    }

    /**
     * The {@code Parameters()} method allows to obtain the current parameters of filter.
     * @return List of parameters for the filter.
     */
    @Override
    public List<Object> Parameters() {
        return gabor.Parameters();
    }

    /**
     * The {@code BorderEffectSizeX()} method is not implemented and always throws an {@code IllegalStateException}.
     * @return never returns
     */
    @Override
    public int BorderEffectSizeX() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    /**
     * The {@code BorderEffectSizeY()} method is not implemented and always throws an {@code IllegalStateException}.
     * @return never returns
     */
    @Override
    public int BorderEffectSizeY() {
       throw new IllegalStateException("Method not implemented (yet).");
    }

    /**
     * The {@code BorderEffectSizeZ()} method is not implemented and always throws an {@code IllegalStateException}.
     * @return never returns
     */
    @Override
    public int BorderEffectSizeZ() {
        throw new IllegalStateException("Method not implemented (yet).");
    }

    /**
     * The {@code Clone()} method is not supported and always throws an {@code UnsupportedOperationException}.
     * @return never returns
     */
    @Override
    public StructureEnhancer Clone() {
        throw new UnsupportedOperationException("Not supported (yet).");
    }

    /**
     * The {@code Coefficient(double coefficient)} method allows to set the attenuation/amplification coefficient ]0, 1].
     * @param coefficient ]0, 1] to modulate the effect of contrasts on the total intensity.
     */
    public void Coefficient(double coefficient) {
        // The coefficient is kept in ]0, 1], so the attenuation factor stays non-negative and the
        // amplification factor is at most 2.
        if (coefficient <= 0 || 1 < coefficient) {
            throw new IllegalArgumentException("The coefficient must be into the range ]0, 1].");
        }
        this.coefficient = coefficient;
    }

    /**
     * The {@code Coefficient()} method allows to obtain the attenuation/amplification coefficient ]0, 1].
     * @return ]0, 1] to modulate the effect of contrasts on the total intensity
     */
    public double Coefficient() {
        return coefficient;
    }

    /**
     * The {@code GlobalAverage()} method tells whether the bright and dark responses are centred
     * on the global average of the whole volume instead of the average of each layer.
     * @return true if the global average is used; false for the average of each layer.
     */
    public boolean GlobalAverage() {
        return globalaverage;
    }
    
    /**
     * The {@code GlobalAverage(boolean value)} method allows to choose whether the bright and dark responses
     * are centred on the global average of the whole volume or on the average of each layer.
     * @param value - false for the average of each layer; else true
     */
    public void GlobalAverage(boolean value) {
        // This setting is read only by the volume, stack and file paths. The 2D path always uses
        // the image average.
        globalaverage = value;
    }

}
