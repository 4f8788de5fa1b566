/*
 * Fills small holes in binary gray-level images, either 2D BufferedImage or volume DV data. Each
 * Fill inverts the input into a scratch image and labels the connected components of that
 * complement with the supplied labeler. It then zeroes every complement pixel whose label is above
 * 1 and whose component is smaller than size. Finally it inverts the scratch into result, so those
 * small components come back as foreground. Labels1D and Sizes are read from the labeler right
 * after Label, so one labeler instance must not be used by two Fill calls at the same time.
 */
package measures.cclh;

import dv.DV;
import dv.DvNew;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import processing.filters.Invert;

import utils.memory.Allocator;

public class FillHole {

    /**
     * The scratch complement of the 2D Fill is handed back through this allocator once result has
     * been written.
     */
    private final Allocator allocator = Allocator.Instance();

    // image complementaire binaire
    private final Invert complementary = new Invert();

    public FillHole() {
    }

    /**
     * Allocates result with the same type and size as image through ImageNew.Same, then delegates
     * to the overload that writes into a caller-provided result.
     */
    public BufferedImage Fill(BufferedImage image, ConnectedComponentLabeling ccl, int size, boolean EightConnex) {
        final BufferedImage result = ImageNew.Same(image);
        Fill(image, ccl, size, EightConnex, result);
        return result;
    }

    public void Fill(BufferedImage image, ConnectedComponentLabeling ccl, int size, boolean EightConnex, BufferedImage result) {

        if (!ImageTools.isGrayLevel(image)) {
            throw new IllegalArgumentException("Only gray level images supported.");
        }

        final int width = image.getWidth();
        final int height = image.getHeight();

        // Scratch complement: hole pixels of image become components here, and they are what the
        // labeler counts.
        BufferedImage comp = ImageNew.Same(image);
        complementary.Filter(image, comp, 0);

        // Labels1D is read as one label per pixel, indexed by the same flat position as the raster
        // data. Sizes is indexed by label.
        ccl.Label(comp, 0, EightConnex);
        int[] Labels = ccl.Labels1D();
        int[] sizes = ccl.Sizes();

        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] bytes = ((DataBufferByte) comp.getRaster().getDataBuffer()).getData();

                for (int pos = 0; pos < Labels.length; pos++) {
                    // Labels 0 and 1 are never cleared, and the size test is strict. With size =
                    // 10, a component labelled 3 with 6 pixels is zeroed and ends up filled in
                    // result. A component with 10 pixels is kept.
                    if (1 < Labels[pos] && sizes[Labels[pos]] < size) {
                        bytes[pos] = 0;
                    }
                }
                bytes = null;
                break;
                
            case BufferedImage.TYPE_USHORT_GRAY:
                short[] shorts = ((DataBufferUShort) comp.getRaster().getDataBuffer()).getData();

                for (int pos = 0; pos < Labels.length; pos++) {
                    if (1 < Labels[pos] && sizes[Labels[pos]] < size) {
                        shorts[pos] = 0;
                    }
                }
                shorts = null;
                break;
                
            // Binary rasters pack several pixels per byte, so pixels are cleared with setSample.
            // The pos counter advances in row-major order to stay aligned with Labels.
            case BufferedImage.TYPE_BYTE_BINARY: {
                WritableRaster raster = comp.getRaster();
                int pos = 0;

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (1 < Labels[pos] && sizes[Labels[pos]] < size) {
                            raster.setSample(x, y, 0, 0);
                        }
                        pos++;
                    }
                }
                raster = null;
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        // on repasse et on fait l'inverse
        complementary.Filter(comp, result, 0); // pour repasser en binaire

        sizes = null;
        Labels = null;
        // comp is released after its inverse has been written to result, and must not be used
        // afterwards.
        comp = allocator.Release(comp);
    }

    /**
     *
     * Remplissage des trous, d'une taille inferieure a size.<br>
     *
     * @param dv
     * Image dont on veut supprimer les trous.
     *
     * @param ccl
     * algorithme d'etiquettage
     *
     * @param size
     * Taille maximum d'un trou.
     * @param TwentySixConnex
     * connexite 26 si vrai.
     * @param result
     * Image resultat.
     */
    public void Fill(DV dv, ConnectedComponentLabeling ccl, int size, boolean TwentySixConnex, DV result) {

        // Only integer gray encodings are handled. The inner switch repeats the type test to pick
        // the matching buffer accessor.
        switch (dv.Type) {
            case DV.TYPE_BYTE_GRAY:
            case DV.TYPE_SHORT_GRAY:
            case DV.TYPE_INT_GRAY: {
                // Volume complement of the same geometry. Its holes become labelled components
                // under 6- or 26-connexity.
                DV comp = DvNew.Same(dv);
                this.complementary.Filter(dv, comp, 0); // de l inverse
                // on cherche les CCs
                ccl.Label(comp, 0, TwentySixConnex);

                int[] Labels = ccl.Labels1D();
                int[] sizes = ccl.Sizes();

                switch (dv.Type) {
                    case DV.TYPE_BYTE_GRAY: {
                        byte[] bytes = comp.getDataBufferByte(0);

                        // Same rule as the 2D case: flat position pos indexes both Labels and the
                        // comp buffer, and only components labelled above 1 and smaller than size
                        // are zeroed.
                        for (int pos = 0; pos < Labels.length; pos++) {
                            if (1 < Labels[pos] && sizes[Labels[pos]] < size) {
                                bytes[pos] = 0;
                            }
                        }
                        bytes = null;
                        break;
                    }
                    case DV.TYPE_SHORT_GRAY: {
                        short[] shorts = comp.getDataBufferShort(0);

                        for (int pos = 0; pos < Labels.length; pos++) {
                            if (1 < Labels[pos] && sizes[Labels[pos]] < size) {
                                shorts[pos] = 0;
                            }
                        }
                        shorts = null;
                        break;
                    }
                    case DV.TYPE_INT_GRAY: {
                        int[] ints = comp.getDataBufferInt(0);

                        for (int pos = 0; pos < Labels.length; pos++) {
                            if (1 < Labels[pos] && sizes[Labels[pos]] < size) {
                                ints[pos] = 0;
                            }
                        }
                        ints = null;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Image type not supported (yet).");
                }

                // on repasse et on fait l'inverse
                this.complementary.Filter(comp, result, 0); // pour repasser en binaire
                // Kill is called only after comp has been inverted into result, so result never
                // reads freed data.
                comp.Kill();
                comp = null;

                sizes = null;
                Labels = null;
                return;
            }
            default:
                throw new IllegalArgumentException("Float and Double encodings are not supported.");
        }

    }
}
