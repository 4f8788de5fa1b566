/*
 * Helper routines for a multi-round fluorescence imaging pipeline: they read, check and generate
 * the RoundsCyclesTable.txt that ties each marker to a round and a cycle, find scene images by
 * name patterns, preprocess and background-subtract stainings, cut per-cell patches out of label
 * images, and write visual-check images. Input names carry the round as a leading 'R<n>_' token,
 * the scene as 'Scene-<id>_' and the cycle as '_c<n>_'. The filter factories, FindScenes,
 * CreateRCTable and LoadImage all depend on that layout, while outputs are named 'Scene <id> -
 * ...' under the output directory. Image operators are kept as instance fields and reused across
 * methods, and the distance map computer and the labeller keep their results between calls, so a
 * result must be read before the next computation on the same object.
 */
package softwares.ohsu.cyclicif;

import geometry.convexhull.PseudoConvexHull;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import com.google.common.collect.HashBiMap;

import displays.Colors;

import filesAndFolders.FileFilters;
import filesAndFolders.FileNameFilters;
import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Scanner;

import lists.ListTools;

import mathematics.primitives.pointsTiTi.Coordinates;

import measures.Measures2D;
import measures.cclh.UnionFindCcl;
import measures.hedgehop.DistanceMapComputer;

import morphology.Close;
import morphology.Dilate;
import morphology.StructuringElement;
import morphology.WhiteTopHat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import processing.filters.DynamicExpansion;
import processing.filters.Invert;

import utils.LogFile;
import utils.memory.Allocator;

/**
 * Holds no per-scene state of its own beyond the reusable operators below, so one instance can
 * serve a whole run, scene after scene, as long as its methods are not run concurrently on the
 * shared operators.
 */
public class CycIF_Tools 
{
    /**
     * Shared allocator obtained from its singleton accessor; BackgroundSubtraction hands its
     * temporary images to it.
     */
    private final Allocator allocator = Allocator.Instance();
    private final ArrayFeatures AF = new ArrayFeatures();
    /**
     * Stateful: Compute stores the map that getMontanariMap1D returns, so each map must be read
     * before the next Compute call on this object.
     */
    private final DistanceMapComputer dmc = new DistanceMapComputer();
    private final DynamicExpansion dynexp = new DynamicExpansion();
    private final ImageFeatures IF = new ImageFeatures();
    private final Invert invert = new Invert();
    private final PseudoConvexHull pch = new PseudoConvexHull();
    /**
     * Stateful labeller reused by FindAdaptedRadii and ComputeDistances; the labels, counts and
     * sizes it returns belong to the last image imported or labelled.
     */
    private final UnionFindCcl ccl = new UnionFindCcl();
    private final Close close = new Close();
    private final Dilate dilate = new Dilate();
    private final WhiteTopHat wth = new WhiteTopHat();
    /**
     * Large disk used by ComputeDistances for closing and dilating the nuclei mask, so that nearby
     * nuclei merge into one tissue area.
     */
    private final StructuringElement sedisk53 = new StructuringElement(53, StructuringElement.DISK);
    /**
     * Small element that every distance map computation in this class passes to dmc.Compute.
     */
    private final StructuringElement sem3 = new StructuringElement(3, StructuringElement.MONTANARI);
    
    /**
     * Picks a random outline colour for each nucleus in OutlineNuclei, so neighbouring nuclei are
     * easier to tell apart.
     */
    private final Random random = new Random();

    

    
    /*
        Background subtraction
    */
    public void BackgroundSubtraction(String inputdir, List<String> scenes, List<CycIF_RoundCycle> rclist, CycIF_Features.Version version, String outputdir, LogFile log,
        int nbCPU) throws IOException
    {
        // Per scene, sizes two top-hat elements from the thickest nucleus and the thickest cell,
        // then writes, for every marker, a copy of the raw staining plus its background-subtracted
        // versions, and finally does the same for the DAPI projection. A failing marker or scene
        // is logged and skipped, and the loops go on.
        System.out.println("\n\nStarting Background subtraction.");
        log.addComment("Starting background subtraction.\n");

        BufferedImage nuclei, cells, staining, imwth, im;
        StructuringElement secells, senuclei;
        String scene = null;
        CycIF_RoundCycle rc;
        BufferedImage dapi;


        Iterator<String> iterscenes = scenes.iterator();
        while(iterscenes.hasNext())
        {
            try
            {
                scene = iterscenes.next();

                // v1 reads the basin image written as TIFF, v2 reads the label image; any other
                // version throws, and the scene-level catch logs it and moves on to the next
                // scene.
                switch (version) 
                {
                    case v1 -> nuclei = ImageIO.Read(outputdir + "/Scene " + scene + " - Nuclei Segmentation Basins.tif");
                    case v2 -> nuclei = ImageIO.LoadLabels(outputdir + "/Scene " + scene + " - Nuclei Labels");
                    default -> throw new IllegalArgumentException("Version not supported.");
                }


                switch (version) 
                {
                    case v1 -> cells = ImageIO.Read(outputdir + "/Scene " + scene + " - Cell Segmentation Basins.tif");
                    case v2 -> cells = ImageIO.LoadLabels(outputdir + "/Scene " + scene + " - Cell Labels");
                    default -> throw new IllegalArgumentException("Version not supported.");
                }

                // Builds a binary mask of every labelled pixel, so the distance map below measures
                // how deep the thickest object goes from its border.
                im = ImageNew.Same(nuclei, 10);
                ImageComparator.Compare(nuclei, "!=", 0, 255, 0, im);
                dmc.Compute(im, sem3);
                // Rounds the largest distance to the nearest integer, for example 12.4 gives 12
                // and 12.6 gives 13.
                int max = (int) (AF.Maximum(dmc.getMontanariMap1D()) + 0.5); 
                // The element is 7 wider than the deepest nucleus distance, so a top-hat with it
                // keeps whole nuclei and subtracts only wider background structures; for example,
                // a maximum of 12 gives a hexagon of size 19.
                senuclei = new StructuringElement(max + 7, StructuringElement.HEXAGON);
                
                // The same mask buffer is reused for the cell labels, which is why the nucleus
                // element has to be built before this comparison overwrites it.
                ImageComparator.Compare(cells, "!=", 0, 255, 0, im);
                dmc.Compute(im, sem3);
                max = (int) (AF.Maximum(dmc.getMontanariMap1D()) + 0.5); 
                secells = new StructuringElement(max + 7, StructuringElement.HEXAGON);
               
                
                im = allocator.Release(im);
                
                //====================//

                rc = null;

                // Each marker is handled on its own: an exception or error is logged with its
                // marker, round and cycle, and the next marker is still processed.
                Iterator<CycIF_RoundCycle> iterrc = rclist.iterator();
                while (iterrc.hasNext()) 
                {
                    try 
                    {
                        rc = iterrc.next();
                        // Needs exactly one input file for this scene, round and cycle, or
                        // LoadImage throws.
                        staining = LoadImage(inputdir, scene, rc.round, rc.cycle);
                        ImageIO.Write(staining, outputdir + "/Scene " + scene + " - " + rc.marker + ".png", ImageIO.PNG);
                        
                        imwth = ImageNew.Same(staining);
                        
                        // The tag is raised only around the top-hat filtering and writes, and is
                        // reset to 0 once both outputs are written.
                        ImageIO.tag = 1;
                        wth.Filter(staining, senuclei, imwth, nbCPU);
                        ImageIO.Write(imwth, outputdir + "/Scene " + scene + " - " + rc.marker + " SBnuclei.png", ImageIO.PNG);

                        // Cycle c1 is the nuclear stain, as CreateRCTable writes it with type
                        // Nuclei, so it gets only the nucleus-scale subtraction; every other cycle
                        // also gets the cell-scale one.
                        if(!rc.cycle.equals("c1"))
                        {
                            wth.Filter(staining, secells, imwth, nbCPU);
                            ImageIO.Write(imwth, outputdir + "/Scene " + scene + " - " + rc.marker + " SBcells.png", ImageIO.PNG);
                        }
                        
                        ImageIO.tag = 0;
                        
                        imwth = allocator.Release(imwth);
                        staining = null;
                        rc = null;
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        log.addNewException(ex, "Cannot perform background subtraction for marker " + rc.marker + " " + rc.round + " " + rc.cycle);
                    } catch (Error e)
                    {
                        e.printStackTrace();
                        log.addNewError(e, "Cannot background subtraction for marker " + rc.marker + " " + rc.round + " " + rc.cycle);
                    }
                }
                
                
                // Needs the DAPI projection PNG already written to the output directory; it is
                // filtered with the nucleus-scale element only.
                dapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
                imwth = wth.Filter(dapi, senuclei, nbCPU);
                ImageIO.Write(imwth, outputdir + "/Scene " + scene + " - ZProjectionDAPI SB.png", ImageIO.PNG);
                
                imwth = null;
                dapi = null;
                // The elements are freed only after every marker and the DAPI projection have used
                // them; a new pair is built for the next scene.
                senuclei.Kill();
                secells.Kill();

            } catch (Exception ex)
            {
                ex.printStackTrace();
                log.addNewException(ex, "Cannot background subtraction for scene " + scene);
            } catch (Error e)
            {
                e.printStackTrace();
                log.addNewError(e, "Cannot background subtraction for scene " + scene);
            }
        }	
        
        System.out.println("Background subtraction done. ");
        log.addComment("Background subtraction done.\n");
    }

    
    
    
    public void Preprocessing(String inputdir, List<String> scenes, String WaitForScene, String outputdir, int nbCPU) throws Exception
    {
        System.out.println("\n\nStarting preprocessing.");
        

        // With no scene list given, scene ids are taken from the input names with nothing expected
        // between 'Scene' and the id.
        if(scenes == null) { scenes = FindScenes(inputdir, ""); }

        BufferedImage imdapi, stretched;
        // An empty WaitForScene processes every scene. Otherwise scenes are skipped until one
        // matches it, case-insensitively, and that scene and all those after it are processed; for
        // example, with scenes 1, 2, 3 and WaitForScene "2", only 2 and 3 are handled.
        boolean work = WaitForScene.isEmpty();

        Iterator<String> iter = scenes.iterator();
        while(iter.hasNext())
        {
            String scene = iter.next();
            
            if(!work) 
            { 
                if(scene.equalsIgnoreCase(WaitForScene)) { work = true; }
                else { continue; }
            }
            
            
            imdapi = ImageIO.Read(outputdir + "/Scene " + scene + " - ZProjectionDAPI.png");
            // Contrast-expands the DAPI projection and writes it with a ' CE' suffix, the name
            // ColorDapi later reads back.
            stretched = dynexp.FilterWithConditions(imdapi, 1d, 0.05d, -1, 0, 65535, nbCPU);
            ImageIO.Write(stretched, outputdir + "/Scene " + scene + " - ZProjectionDAPI CE.png", ImageIO.PNG);

            scene = null;
        }
        
        iter = null;
        
        System.out.println("Preprocessing done.");
    }
    
    
    public void Preprocessing(String inputdir, String outputdir, int nbCPU) throws Exception
    {
        // Contrast-expands every cycle-1 image of the input directory and writes it under the same
        // file name in the output directory as a PNG.
        System.out.println("\n\nStarting Dapis preprocessing.");

        BufferedImage imdapi, stretched;
        
        // Matches any file whose name contains '_c1_', whatever its scene or round.
        File[] files = (new File(inputdir)).listFiles((File dir, String name) -> name.contains("_c1_"));
        for(File f : files)
        {
            imdapi = ImageIO.Read(f);
            stretched = dynexp.FilterWithConditions(imdapi, 1d, 0.05d, -1, 0, 65535, nbCPU);
            String name = f.getName();
            // Only the four TIFF spellings get a .png name; any other extension is kept in the
            // name, although the content is still written as PNG.
            if(name.endsWith(".tif")) { name = name.replace(".tif", ".png"); }
            else if(name.endsWith(".TIF")) { name = name.replace(".TIF", ".png"); }
            else if(name.endsWith(".tiff")) { name = name.replace(".tiff", ".png"); }
            else if(name.endsWith(".TIFF")) { name = name.replace(".TIFF", ".png"); }
            ImageIO.Write(stretched, outputdir + "/" + name, ImageIO.PNG);
            
            stretched = null;
            imdapi = null;
        }
        
        System.out.println("Preprocessing done.");
    }
    
    
    public double[] FindAdaptedRadii(BufferedImage src, BufferedImage basins, double ratio)
    {
        // The basins must hold int pixels, since their buffer is cast to DataBufferInt; the
        // labeller then uses these labels to split src.
        ccl.ImportLabels(((DataBufferInt)basins.getRaster().getDataBuffer()).getData(), basins.getWidth(), basins.getHeight());
                        
        // Indexed by label, with index 0 for the background left at 0.
        double[] radii = new double[ccl.ConnectedComponentsNumber() + 1];
        BufferedImage[] nuclei = ccl.SeparateComponents(src, 1, 1);

        Measures2D measures;
                    
        // Components with no image get radius 0.
        for(int i = 1; i < nuclei.length; i++)
        {
            if(nuclei[i] != null)
            {
                measures = new Measures2D(nuclei[i]);
                measures.EuclidianRadii();
                measures.MainAxes();
                // Takes the larger of the smallest Euclidean radius and the second main axis
                // length, halves it and scales it; for example, radius 6, axis length 10 and ratio
                // 1.5 give 10 / 2 × 1.5 = 7.5.
                radii[i] = Math.max(measures.getSmallestRadius(), measures.SecondAxis02.Length()) / 2d * ratio;
                measures.Kill();
                measures = null;
            } else { radii[i] = 0; }
        }
        
        nuclei = null;
        
        return radii;
    }
    
    public float[] ComputeDistances(BufferedImage labels, String outputdir, String scene, int nbCPU) throws IOException
    {
        // Finds the tissue area covered by the nuclei and, for each nucleus label, how far it lies
        // from that area's outline. The mask built here holds every labelled pixel.
        BufferedImage im = ImageNew.Same(labels, 10);
        ImageComparator.Compare(labels, "!=", 0, 255, 0, im);


        // Colour copy of the mask, made before the closing changes it, on which the area outline
        // is drawn for visual checking.
        BufferedImage rgb = ImageConverter.GrayToColor(im);
        
        //
        // Compute convex hulls
        //
        
        //Make sure the nuclei are closed
        BufferedImage closed = close.Filter(im, sedisk53, nbCPU);
        // The closed mask replaces the original one, so the convex hulls are computed on merged
        // nuclei groups.
        ImageNew.Copy(closed, im);
        
        //Compute convex hulls
        pch.Compute(im, null, nbCPU);
        
                
        //Keep only the biggest one.
        BufferedImage map = pch.Hull();
        // Keeps the selected hull pixels, labels them, and deletes every component smaller than
        // the largest one; the size search starts at index 1 to skip the background.
        ImageComparator.Compare(map, "==", 4, 255, 0, map);
        ccl.Label(map, 0, true);
        int[] sizes = ccl.Sizes();
        int max = AF.Maximum(sizes, 1, sizes.length);
        ccl.DeleteSmallerThan(map, max);
        
      
        //Delete all the nuclei wrongly part of the convex hulls.
        ImageComparator.Compare(map, "==", 255, im, 0, im);
        
        //Compute convex hulls
        pch.Compute(im, null, nbCPU);
                
        // Keeps the same selection from the hull map produced by the second hull computation.
        ImageComparator.Compare(map, "==", 4, 255, 0, map);
       
        //Last cleaning
        //Exclude non-touching nuclei
        BufferedImage dilated = dilate.Filter(map, sedisk53, nbCPU);
        // The dilated hull is inverted and outlined; that outline is passed to the third hull
        // computation below as its second input.
        invert.Filter(dilated, dilated, nbCPU);
        BufferedImage contour = ImageOperations.Contour(dilated, true);
        
        
        
        
        //
        // Compute convex hulls
        //
        pch.Compute(im, contour, nbCPU);
        // Keeps a different hull value than the two selections above before the final closing.
        ImageComparator.Compare(map, "==", 5, 255, 0, map);
        
        // Writes the final closing into the earlier 'closed' buffer, which is reused as the output
        // here.
        close.Filter(map, sedisk53, closed, nbCPU);
        
         //Keep only the biggest one.
        ccl.Label(closed, 0, true);
        // Keeps only the largest closed area again, so that the saved area is a single component.
        sizes = ccl.Sizes();
        max = AF.Maximum(sizes, 1, sizes.length);
        ccl.DeleteSmallerThan(closed, max);
        
        
        // Saved as the scene's nuclei area, then outlined in red on the colour copy for the
        // visual-check folder.
        ImageIO.Write(closed, outputdir + "/Scene " + scene + " - Nuclei Area.png", ImageIO.PNG);
        
        //Outline
        contour = ImageOperations.Contour(closed, true);
        ImageDrawer.Draw(rgb, contour, Colors.RED);
        ImageIO.Write(rgb, outputdir + "/Scene " + scene + " - Visual Check/Scene " + scene + " - Nuclei Area.png", ImageIO.PNG);

        
        //
        // Distances computation
        //
        max = (int)IF.Maximum(labels);
        // Both arrays are indexed by label from 0 to the largest label in the image, so the label
        // image must use consecutive numbers to stay compact.
        boolean[] touching = new boolean[max + 1];
        Arrays.fill(touching, false);
        
        // Starts at the largest float so the first pixel of each label sets its minimum.
        float[] distances = new float[max + 1];
        Arrays.fill(distances, Float.MAX_VALUE);
        
        // Outline pixels become 0 and all others 255, so the distance map gives each pixel's
        // distance to the area outline.
        ImageComparator.Compare(contour, "!=", 0, 0, 255, map);
        dmc.Compute(map, sem3);
        float[] distmap = dmc.getMontanariMap1D();
        // Labels must be int pixels and the area must be byte pixels of the same size, since both
        // buffers are read with the same index as the distance map.
        int[] iblabels = ((DataBufferInt)labels.getRaster().getDataBuffer()).getData();
        byte[] bbcontour = ((DataBufferByte)closed.getRaster().getDataBuffer()).getData();
        int label;
        
        // One pass over the image: each label keeps the smallest outline distance over its pixels,
        // and it is marked touching if any of its pixels lies inside the area; for example, a
        // nucleus with pixels at distances 12, 9 and 15 gets 9.
        for(int i = 0; i < iblabels.length; i++)
        {
            if(iblabels[i] != 0)
            {
                label = iblabels[i];
                if(distmap[i] < distances[label]) { distances[label] = distmap[i]; }
                if(bbcontour[i] != 0) { touching[label] = true; }
            }
        }
        
        // Labels with no pixel inside the area, including label 0 and any number not present in
        // the image, get -1 instead of a distance.
        for(int i = 0; i < touching.length; i++) 
        {
            if(!touching[i]) { distances[i] = -1f; }
        }
        
        rgb = null;
        map = null;
        dilated = null;
        contour = null;
        closed = null;
        
        // The workers of the large closing and dilation are not kept between scenes; killed, they let the JVM end.
        close.Kill();
        dilate.Kill();
        
        // Asks the JVM to reclaim the large temporary images before the next scene.
        System.gc();
        
        return distances;
    }
    
    /** 
     *
     * Returns one patch per label, the pixels outside the label being set to zero.
     *
     * @return all cells separated based on the labels
     */
    public BufferedImage[] SeparateNucleiCells(UnionFindCcl ccl, BufferedImage staining, boolean autocrop) 
    {
        // The array is indexed by label; index 0 and labels of size 0 stay null.
        BufferedImage[] images = new BufferedImage[ccl.ConnectedComponentsNumber() + 1];

        int width = staining.getWidth();
        int height = staining.getHeight();  
        int margin = 0;
        
        // With autocrop the patch is one pixel larger than the bounding box on each side, clamped
        // to the image.
        if(autocrop) { margin = 1; }
        
        // Labels and bounding boxes come from the labeller's last labelling and must match the
        // staining size.
        int[] labels = ccl.Labels1D();
        int[] minx = ccl.minx();
        int[] maxx = ccl.maxx();
        int[] miny = ccl.miny();
        int[] maxy = ccl.maxy();
        int sx, sy, ex, ey, pos;
        int[] sizes = ccl.Sizes();
        short[] sbpatch;
        
        BufferedImage patch;

        int p;
        for(int i = 1; i < images.length; i++)
        {
            if(0 < sizes[i])
            {
                // Worked clamp: minx 0 with margin 1 gives sx 0, and maxx 99 in a 100-pixel-wide
                // image gives 100, which is not below the width, so ex becomes 99.
                sx = minx[i] - margin < 0 ? 0 : minx[i] - margin;
                sy = miny[i] - margin < 0 ? 0 : miny[i] - margin;
                ex = width <= maxx[i] + margin ? width - 1 : maxx[i] + margin;
                ey = height <= maxy[i] + margin ? height - 1 : maxy[i] + margin;

                patch = images[i] = ImageNew.SubImage(staining, sx, sy, ex, ey);
                // The staining must hold unsigned short pixels, since the patch buffer is cast to
                // DataBufferUShort.
                sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
                p = 0;

                // Walks the box in the full-image label array (pos) and the patch buffer (p)
                // together, row by row; the patch buffer is filled in the same row-major order as
                // the box.
                for(int y = sy; y <= ey; y++)
                {
                    pos = sx + y * width;
                    for(int x = sx; x <= ex; x++)
                    {
                        // Zeroes every patch pixel that does not belong to this label, including
                        // pixels of neighbouring cells that fall inside the box.
                        if(labels[pos] != i) { sbpatch[p] = 0; }
                        pos++;
                        p++;
                    }
                }
                
                if(!autocrop)
                {
                    patch = ImageOperations.Padding(patch, patch.getWidth() + 2 * margin, patch.getHeight() + 2 * margin, 0);
                }

                sbpatch = null;
                patch = null;
            }
        }

        return images;
    }   

    public BufferedImage[] SeparateCellsMinusNuclei(UnionFindCcl nucccl, UnionFindCcl cellccl, BufferedImage staining, boolean autocrop) 
    {
        // Patches are numbered by nucleus label, but boxes and sizes come from the cell labelling,
        // so cell label i and nucleus label i must refer to the same cell.
        BufferedImage[] images = new BufferedImage[nucccl.ConnectedComponentsNumber() + 1];

        int width = staining.getWidth();
        int height = staining.getHeight();
        int margin = 0;
        
        if(autocrop) { margin = 1; }

        int[] minx = cellccl.minx();
        int[] maxx = cellccl.maxx();
        int[] miny = cellccl.miny();
        int[] maxy = cellccl.maxy();
        
        // Works on a copy so that the labeller's own cell labels stay unchanged.
        int[] celllabels = cellccl.Labels1D().clone();
        // Subtracting the nucleus labels clears pixels where a cell and its nucleus share the same
        // number; for example, a pixel with cell 5 and nucleus 5 becomes 0, while a pixel with
        // cell 5 and no nucleus keeps 5, leaving only the cytoplasm under label i.
        ArrayArithmetic.Subtract(celllabels, nucccl.Labels1D(), celllabels, 0, 0);
        
        int sx, sy, ex, ey, pos;
        int[] sizes = cellccl.Sizes();
        short[] sbpatch;
        
        BufferedImage patch;

        int p;
        for(int i = 1; i < images.length; i++)
        {
            if(0 < sizes[i])
            {
                sx = minx[i] - margin < 0 ? 0 : minx[i] - margin;
                sy = miny[i] - margin < 0 ? 0 : miny[i] - margin;
                ex = width <= maxx[i] + margin ? width - 1 : maxx[i] + margin;
                ey = height <= maxy[i] + margin ? height - 1 : maxy[i] + margin;

                patch = images[i] = ImageNew.SubImage(staining, sx, sy, ex, ey);
                sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
                p = 0;

                for(int y = sy; y <= ey; y++)
                {
                    pos = sx + y * width;
                    for(int x = sx; x <= ex; x++)
                    {
                        if(celllabels[pos] != i) { sbpatch[p] = 0; }
                        pos++;
                        p++;
                    }
                }
                
                if(!autocrop)
                {
                    patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
                }

                sbpatch = null;
                patch = null;
            }
        }

        return images;
    }   

    public BufferedImage[] SeparateCellsRim(float[] dm, UnionFindCcl cellccl, BufferedImage staining, float FE_Rim_Size, boolean autocrop) 
    {
        // Cuts one patch per cell containing only the rim pixels, those whose value in dm is at
        // most FE_Rim_Size.
        BufferedImage[] images = new BufferedImage[cellccl.ConnectedComponentsNumber() + 1];

        int width = staining.getWidth();
        int height = staining.getHeight();
        int margin = 0;
        
        if(autocrop) { margin = 1; }

        int[] minx = cellccl.minx();
        int[] maxx = cellccl.maxx();
        int[] miny = cellccl.miny();
        int[] maxy = cellccl.maxy();
        
        // A copy, so that clearing non-rim pixels leaves the labeller's labels intact.
        int[] celllabels = cellccl.Labels1D().clone();
        
        // dm must be indexed like the label array; for example, with a rim size of 3, a pixel at
        // 2.5 is kept and one at 4 is dropped.
        for(int i = 0; i < celllabels.length; i++)
        {
            if(dm[i] > FE_Rim_Size) { celllabels[i] = 0; }
        }
        
        int sx, sy, ex, ey, pos;
        int[] sizes = cellccl.Sizes();
        short[] sbpatch;
        
        BufferedImage patch;

        int p;
        for(int i = 1; i < images.length; i++)
        {
            if(0 < sizes[i])
            {
                sx = minx[i] - margin < 0 ? 0 : minx[i] - margin;
                sy = miny[i] - margin < 0 ? 0 : miny[i] - margin;
                ex = width <= maxx[i] + margin ? width - 1 : maxx[i] + margin;
                ey = height <= maxy[i] + margin ? height - 1 : maxy[i] + margin;

                patch = images[i] = ImageNew.SubImage(staining, sx, sy, ex, ey);
                sbpatch = ((DataBufferUShort)patch.getRaster().getDataBuffer()).getData();
                p = 0;

                for(int y = sy; y <= ey; y++)
                {
                    pos = sx + y * width;
                    for(int x = sx; x <= ex; x++)
                    {
                        if(celllabels[pos] != i) { sbpatch[p] = 0; }
                        pos++;
                        p++;
                    }
                }

                if(!autocrop)
                {
                    patch = ImageOperations.Padding(patch, patch.getWidth() + 2, patch.getHeight() + 2, 0);
                }

                sbpatch = null;
                patch = null;
            }
        }

        return images;
    }   
    
    
    
    
    //
    // Find all the scene names in the image names of a directory.
    //
    public List<String> FindScenes(String dir, String str) throws Exception
    {
        File[] images;
        int pos, end;
        
        // 5 is the length of "Scene", so the scene id starts right after "Scene" plus the given
        // separator.
        int length = 5 + str.length();
        
        List<String> scenes = new LinkedList();
        
        // Only PNG and TIFF names are read, and an empty or unreadable directory throws.
        images = (new File(dir)).listFiles(FileNameFilters.ImagesPNGorTIF);
        if((images == null) || (images.length == 0))
        {
            throw new Exception("No appropriate images found in '" + dir + "'");
        }
        
        for(File image : images)
        {
            // Example: with separator "-", the name "R1_Scene-003_c2.tif" gives the id "003", read
            // from after "Scene-" up to the next '_'.
            pos = image.getName().indexOf("Scene" + str);
            
            if(pos >= 0)
            {
                end = pos + length;
                
                // Relies on an underscore following the scene id in every name that contains the
                // keyword.
                while(image.getName().charAt(end) != '_') { end++; }
                
                String scene = image.getName().substring(pos + length, end);
            
                // Each id is kept once, however many images share it.
                if(!ListTools.isInList(scenes, scene))
                {
                    scenes.add(scene);
                }
            }        
        }
        
        // Sorted as strings, so "10" comes before "2".
        Collections.sort(scenes);
        
		return scenes;
    }    
    
    
    public CycIF_RoundCycle FindMarker(String marker, List<CycIF_RoundCycle> rclist)
    {
        CycIF_RoundCycle rc;
        
        // Returns the first entry whose marker matches case-insensitively, or null if none does;
        // CheckRoundCycleList and UpdateRCTable use it.
        Iterator<CycIF_RoundCycle> iter = rclist.iterator();
        while(iter.hasNext())
        {
            rc = iter.next();
        
            if(rc.marker.equalsIgnoreCase(marker)) { return rc; }
        
            rc = null;
        }
        
        return null;
    }
    
    public CycIF_RoundCycle FindRound(String round, List<CycIF_RoundCycle> rclist)
    {
        // Returns the first entry of that round, matched case-insensitively, or null; CheckRound
        // uses it only to test whether a round exists.
        CycIF_RoundCycle rc;
        
        Iterator<CycIF_RoundCycle> iter = rclist.iterator();
        while(iter.hasNext())
        {
            rc = iter.next();
        
            if(rc.round.equalsIgnoreCase(round)) { return rc; }
        
            rc = null;
        }
        
        return null;
    }    

    public String FindRound(String str)
    {
        // Takes the first '_' token without its leading letter; for example, "R3_Scene-1_c2" gives
        // "3".
        String[] parts = str.split("_");

        return parts[0].substring(1);
    }
    
    public File[] FindDapis(String srcdir, String scene) throws Exception
    {
        // Lists the cycle-1 files of one scene, skipping hidden files and DS_Store entries.
        File[] dapis = (new File(srcdir)).listFiles((File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains("Scene-" + scene + "_") && name.contains("_c1_"));
        // listFiles returns null when the directory cannot be listed; an empty result is returned
        // as an empty array.
        if(dapis == null) { throw new Exception("No image found."); }
        
        return dapis;
    }
    
    
    public int CheckRound(String str, String STR, List<CycIF_RoundCycle> rclist, LogFile log) throws IOException
    {
        String txt;
        int iround;
        
        // Accepts plain digits such as "5" or a lower-case 'r' followed by digits such as "r5";
        // anything else is logged and thrown as NumberFormatException.
        if(str.matches("\\d+")) { iround = Integer.parseInt(str); }
        else if((str.charAt(0) == 'r') && str.substring(1).matches("\\d+"))
        {
            iround = Integer.parseInt(str.substring(1));
        } else 
        {
            txt = "Wrong round format for nuclei segmentation '" + STR + "'. Expected integer, for example 'R1' or 'R2,R5,R7'.";
            NumberFormatException ex = new NumberFormatException(txt);
            log.addNewException(ex, STR);
            throw ex;
        }
        
        if(iround < 0)
        {
            txt = "Wrong round number/format for nuclei segmentation '" + STR + "'. Negative value.";
            NumberFormatException ex = new NumberFormatException(txt);
            log.addNewException(ex, txt);
            throw ex;            
        }
        
        // The round must appear in the table; it is looked up as "R<number>", matched
        // case-insensitively.
        if(FindRound("R" + iround, rclist) == null)
        {
            txt = "Given round for nuclei segmentation not found.'" + STR + "'.";
            NumberFormatException ex = new NumberFormatException(txt);
            log.addNewException(ex, txt);
            throw ex;
        }
        
        return iround;
    }
    
    public void CheckRoundCycleList(List<CycIF_RoundCycle> rclist, boolean HardCheck, LogFile log, String... markers) throws Exception
    {
        CycIF_RoundCycle rc;
        int nbwarning = 0;
        
        // With HardCheck the first missing marker throws; otherwise each missing marker is printed
        // and logged, and a summary follows.
        for(String marker : markers)
        {
            rc = FindMarker(marker, rclist);

            if(rc == null)
            {
                if(HardCheck) { throw new Exception(marker + " not found!"); }
                
                System.out.println("WARNING - Marker " + marker + " not found!");
                log.addComment("WARNING - Marker " + marker + " not found!");
                
                nbwarning++;
            } else { rc = null; }
        }
        
        // Example: 3 markers with 1 missing prints "2/3 markers were found."
        if(0 < nbwarning) { System.out.println((markers.length - nbwarning) + "/" + markers.length + " markers were found."); }
        else { System.out.println("All the markers were found."); }
    }
    
    public void CounterCheckScenes(String dir, List<String> scenes) throws Exception
    {
        File[] images;
	
    	// A ListIterator is used so that scenes can be removed while the list is walked.
    	ListIterator<String> iter = scenes.listIterator();
        while(iter.hasNext())
        {
            String scene = iter.next();
			
            // Matches output names of the form 'Scene <id>', with a space, so it counts files
            // already produced for each scene.
            images = (new File(dir)).listFiles((File f, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains( "Scene " + scene));
            // Scenes with 5 or fewer matching files are dropped from the caller's list.
            if(images.length <= 5) { iter.remove(); }				
        }
        
        iter = null;
    }
    
    
    //
    //Load all the rounds and cycles
    //
    public void LoadRoundsCyclesTableV1(String dir, List<CycIF_RoundCycle> rclist) throws Exception
    {
        // The caller's list is refilled in place.
        if(!rclist.isEmpty()) { rclist.clear(); }
        

        // Older format: six space-separated fields per line, namely marker, round, cycle, minimum
        // and maximum thresholds, and type.
        Scanner scan = new Scanner(new FileInputStream(dir + "/RoundsCyclesTable.txt"));
        int nb = 1;

        while(scan.hasNextLine())
        {
            String line = scan.nextLine();
            String[] split = line.split(" ");
            // Any line that does not have exactly six fields, blank lines included, stops loading;
            // nb gives its 1-based line number.
            if(split.length != 6)
            {
                System.out.flush();
                System.err.flush();
                System.err.println("Line: '" + line + "'");
                System.err.flush();
                throw new Exception(split.length + " elements instead of 6 in line " + nb);
            }

            // Round and cycle fields must start with R/r and C/c; the thresholds must parse as
            // integers, otherwise Integer.valueOf throws.
            if((split[1].charAt(0) != 'R') && (split[1].charAt(0) != 'r')) { throw new Exception("Line " + nb + " round does not start with R or r"); }
            if((split[2].charAt(0) != 'C') && (split[2].charAt(0) != 'c')) { throw new Exception("Line " + nb + " cycle does not start with C or c"); }

            rclist.add(new CycIF_RoundCycle(split[0], split[1], split[2], Integer.valueOf(split[3]), Integer.valueOf(split[4]), split[5]));
            nb++;
            
            line = null;
            split = null;
        }

        System.out.println(rclist.size() + " lines found. Coordinates:");
        
        CycIF_RoundCycle rc;
        Iterator<CycIF_RoundCycle> iter = rclist.iterator();
        while(iter.hasNext())
        {
            rc = iter.next();
            System.out.println(rc.marker + "\t\t" + rc.round + "\t" + rc.cycle + "\t" + rc.minthreshold + " " + rc.maxthreshold + " " + rc.type);
            rc = null;
        }
        
        iter = null;        
    }

    public void LoadRoundsCyclesTable(String dir, List<CycIF_RoundCycle> rclist, LogFile log) throws Exception
    {
        // The caller's list is cleared and refilled; log may be null, in which case errors are
        // only thrown.
        if(!rclist.isEmpty()) { rclist.clear(); }

        Scanner scan = new Scanner(new FileInputStream(dir + "/RoundsCyclesTable.txt"));
        int nb = 1;

        while(scan.hasNextLine())
        {
            String line = scan.nextLine();
            
            // Blank lines are skipped but still counted, so the line numbers in messages stay
            // right.
            if(line.isEmpty()) { nb++; continue; }
            
            // Lines starting with '#' or '//' are comments and are skipped.
            if((line.charAt(0) == '#') || line.startsWith("//")) { continue; }
            
            // Tabs become spaces and double spaces are collapsed until none remain, so fields can
            // be separated by any mix of spaces and tabs.
            line = line.replace("\t", " ");
            String newline = "";
            
            boolean done = false;
            while(!done)
            {
                newline = line.replace("  ", " ");
                if(newline.equalsIgnoreCase(line)) { done = true; }
                line = newline;
            } 
            
            String[] split = line.split(" ");
            
            // Five fields form a row: marker, round, cycle, threshold spec and type. A single
            // non-empty field and any other count throw with the line number.
            switch(split.length)
            {
                case 0 -> { nb++; }
                case 1 ->
                {
                    if(!split[0].isEmpty() && !split[0].equalsIgnoreCase("\n") && !split[0].equalsIgnoreCase(" "))
                    { 
                        String message = "Line " + nb + " a single unknown element: '" + split[0] + "'.";
                        Exception ex = new Exception(message); 
                        
                        if(log != null) { log.addNewException(ex, message); }
                        
                        throw ex;
                    }
                    nb++; 
                }
                case 5 ->
                {
                    if((split[1].charAt(0) != 'R') && (split[1].charAt(0) != 'r'))
                    { 
                        Exception ex = new Exception("Line " + nb + " round does not start with 'R' or 'r'.");
                        if(log != null) { log.addNewException(ex, "Line " + nb + " round does not start with 'R' or 'r'."); }
                        throw ex;
                    }
                    
                    if((split[2].charAt(0) != 'C') && (split[2].charAt(0) != 'c'))
                    {
                        Exception ex = new Exception("Line " + nb + " cycle does not start with 'C' or 'c'."); 
                        if(log != null) { log.addNewException(ex, "Line " + nb + " cycle does not start with 'C' or 'c'."); }
                        throw ex;
                    }
                    
                    try
                    {
                        // Parsing the threshold spec is left to the CycIF_RoundCycle constructor;
                        // if it throws, the line is reported as badly formatted and the exception
                        // is rethrown.
                        rclist.add(new CycIF_RoundCycle(split[0], split[1], split[2], split[3], split[4]));
                        nb++;
            
                        line = null;
                        split = null;
                    } catch(Exception ex)
                    {
                        if(log != null) { log.addNewException(ex, "RoundsCyclesTable.txt, line " + nb + " '" + line + "' has a wrong format."); }
                        System.err.println("RoundsCyclesTable.txt, line " + nb + " '" + line + "' has a wrong format.");   
                        ex.printStackTrace();
                        
                        throw ex;
                    }
                }
                default ->
                { 
                    System.out.flush();
                    System.err.flush();
                    System.err.println("RoundsCyclesTable.txt, line: '" + line + "'");
                    System.err.flush();
                    
                    if(log != null) { log.addComment("RoundsCyclesTable.txt, " + split.length + " elements instead of 5 in line " + nb); }
                    throw new Exception("RoundsCyclesTable.txt, " + split.length + " elements instead of 5 in line " + nb); 
                }
            }
        }
		
        // The full list is checked as a whole only after every line has been read.
        CycIF_Restore.CheckDependencies(rclist, log);
		
        
        int tab = 4;
        System.out.println(rclist.size() + " lines found:");
        
        CycIF_RoundCycle rc;
        String gap;
        Iterator<CycIF_RoundCycle> iter = rclist.iterator();
        while(iter.hasNext())
        {
            rc = iter.next();
            gap = "";
            // Markers shorter than 4 characters get two tabs so that the printed columns line up.
            if(rc.marker.length() < 4) { gap = "\t\t"; }
            else { gap="\t"; }
            
            System.out.print(rc.marker + gap + rc.round + "\t" + rc.cycle + "\t");
            
            Iterator<String> it;
            
            // Manual rows print their threshold range, Restore rows their restore type, exclusive
            // markers and maximum; any other mode throws here, after the list has already been
            // filled.
            switch (rc.mode)
            {
                case "Manual" -> System.out.print("Manual=[" + rc.minthreshold + "," + rc.maxthreshold + "]");
                case "Restore" -> { 
                    System.out.print("Restore=[" + rc.restoretype + ",");
                    it = rc.exclusive.iterator();
                    while(it.hasNext()) { System.out.print(it.next() + ","); }
                    System.out.print(rc.maxthreshold + "]");
                }
                default -> throw new Exception("Unknown mode '" + rc.mode + "'.");
            }
            
            System.out.println(" " + rc.type);
            rc = null;
        }
        
        iter = null;
    }
    
    //
    //Create the 'RoundsCyclesTable.txt' based on the image names
    //There must not be other images in the directory
    //
    public void GenerateRoundsCyclesTable(String inputdir, LogFile log) throws Exception
    {
        String[] tsplit;
        List<String> scenes;
        
        //Create output file and directory if needed
        File outdir = new File(AddExtension(inputdir, " - Features/"));
        // The table is written to the input directory's path, without trailing slashes, followed
        // by " - Features/".
        File rct = new File(outdir.getAbsolutePath() + "/RoundsCyclesTable.txt");
        // An existing table is never overwritten; generation stops quietly.
        if(rct.exists()) 
        {
            System.out.println("\nFile 'RoundsCyclesTable.txt' already exists in '" + outdir.getAbsolutePath() + "', generation canceled.");
            log.addComment("File 'RoundsCyclesTable.txt' already exists in '" + outdir.getAbsolutePath() + "', generation canceled.");
            return;
        }
        
        System.out.println("Generating 'RoundsCyclesTable.txt' file in '" + outdir.getAbsolutePath() + "'.");
        log.addComment("Generating 'RoundsCyclesTable.txt' file in '" + outdir.getAbsolutePath() + "'.");
        
        if(!outdir.exists()) { outdir.mkdirs(); }
        
        //First find the scenes and proceed scene by scene
        scenes = FindScenes(inputdir, "-");
        // If no name contains 'Scene-', every image is renamed with the placeholder scene 'XXX'
        // and the search is run again, so the whole directory is treated as one scene.
        if((scenes == null) || scenes.isEmpty())
        {
            System.out.println("\nWarning - No keyword 'Scene-' found in images naming. All image names are updated with 'Scene-XXX_'.\n");
            log.addComment("Warning - No keyword 'Scene-' found in images naming. All image names are updated with 'Scene-XXX_'.");
            
            UpdateNames(inputdir);
            
            scenes = FindScenes(inputdir, "-");
        }

        
        String table = null, Table = null;

        Iterator<String> iter = scenes.iterator();
        while(iter.hasNext())
        {
            String scene = iter.next();
            
            table = CreateRCTable(inputdir, scene, log);
            
            // The first scene's table becomes the reference that every other scene must match.
            if(Table == null)
            {
                Table = table;
                continue;
            }
            
                
            // Tables are compared case-insensitively; a different line count throws, and otherwise
            // the first line that differs is reported with the text where it diverges.
            if(!Table.equalsIgnoreCase(table))
            {
                tsplit = table.split("\\n");
                
                String[] Tsplit = Table.split("\\n");
                
                if(tsplit.length != Tsplit.length)
                {
                    System.out.println("Scene " + scene + " has different number of markers.");
                    Exception ex = new Exception("Scene " + scene + " has different number of markers.");
                    log.addNewException(ex, "Different markers among scenes.");
                    log.addComment(Table);
                    log.addComment(table);
                    
                    throw ex;                    
                } 
                
                for(int s = 0; s < tsplit.length; s++)
                {
                    String dif = StringUtils.difference(tsplit[s], Tsplit[s]);
                    if((dif != null) && !dif.equals(""))
                    {
                        String txt = "'" + tsplit[s] + "' vs '" + Tsplit[s] + "' => '" + dif + "'.";
                        
                        System.out.println("Scene " + scene + " has different markers:" + txt);
                        Exception ex = new Exception("Scene " + scene + " has different markers:" + txt);
                        log.addNewException(ex, "Different markers among scenes.");
                        log.addComment(txt);
                        
                        throw ex;
                    }
                }
            }
        }
        
        // Written in ISO-8859-1, one byte per character.
        try(DataOutputStream dos = new DataOutputStream(new FileOutputStream(rct)))
        {
            dos.write(Table.getBytes("ISO-8859-1"));
        } catch (Exception ex)
        { 
            final String txt = "Cannot write 'RoundsCyclesTable.txt' in '" + outdir.getAbsolutePath() + "'.";
            System.out.println(txt);
            log.addNewException(ex, "Cannot write 'RoundsCyclesTable.txt' in '" + outdir.getAbsolutePath() + "'.");
            
            throw ex;
        }
        
        System.out.println("\n" + Table + "\n");
        System.out.println("'RoundsCyclesTable.txt' generation done successfully in '" + outdir.getAbsolutePath() + "'.");
        log.addComment("'RoundsCyclesTable.txt' generation done successfully in '" + outdir.getAbsolutePath() + "'.");
    }
    
    
    private String CreateRCTable(String inputdir, String scene, LogFile log) throws Exception
    {
        // Builds the table text for one scene from its file names, one line per file, in sorted
        // name order.
        StringBuilder sb = new StringBuilder(1000);
        File[] files = (new File(inputdir)).listFiles(CreateFNF(scene));
        Arrays.sort(files);

        String name, Round, Cycle, markerstring, markers[], txt;
        int pos, c, pos2;
        
        for(File row : files)
        {
            name = row.getName();

            // Round is the text before the first '_'.
            pos = name.indexOf('_');
            Round = name.substring(0, pos);

            pos2 = name.indexOf('_', pos + 1);
            markerstring = name.substring(pos+1, pos2);

            // The marker list may come before or after the scene token; if the second token is the
            // scene, the third one is used instead.
            if(markerstring.startsWith("Scene-")) 
            {
                pos = pos2;
                pos2 = name.indexOf('_', pos + 1);
                markerstring = name.substring(pos+1, pos2);
            }

            // Markers are dot-separated; for example, "R2_CD3.CD4.CK5_Scene-001_c3_x.tif" gives
            // CD3, CD4 and CK5.
            markers = markerstring.split("\\.");
            
            // The cycle is read as exactly two characters after "_c", so only single-digit cycles
            // are handled.
            pos = name.indexOf("_c", pos2 + 1);
            Cycle = name.substring(pos+1, pos+3);
            c = Integer.parseInt(Cycle.substring(1));

            try
            {
                // Cycle 1 is the nuclear stain and gets a "Dapi<round>" row of type Nuclei. Cycle
                // n picks marker n-2, so in the example above c3 gives "CD4 R2 c3 [0,65535] All".
                if(Cycle.charAt(1) != '1') 
                { 
                    sb.append(markers[c-2]).append(" ").append(Round).append(" ").append(Cycle).append(" [0,65535] All\n");
                } else 
                { 
                    sb.append("Dapi").append(Round).append(" ").append(Round).append(" ").append(Cycle).append(" [0,65535] Nuclei\n"); 
                }
            } catch (Exception ex)
            { 
                // A cycle with no matching marker, for example c5 with three markers, throws an
                // index exception that is logged and rethrown with the file and cycle.
                ex.printStackTrace();
                txt = "Failed adding marker for row '" + row + "' => Round=" + Round + ", Cycle=" + c; 
                log.addNewException(ex, txt);
                System.err.println(txt);
                System.out.println(txt);
                
                throw ex;
            }
        }
        
        return sb.toString();
    }
    
    
    
    
    //
    // Exclusive marker pairs for marker restoration
    // Local marker nomenclature!!!
    //
    private final String[][] emp =  new String[][]{ {"AR-Nuclei", "CK5-Ring", "FOXP3-Nuclei", "ColIV-Ring"}, //AR
                                                        {"aSMA-Ring", "CK14-Ring", "CD45-Ring", "CK7-Ring", "CK5-Ring", "CK19-Ring", "Ecad-Ring"}, //ASMA
                                                        {"CD3-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring"}, //CD3
                                                        {"CD4-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring", "Ecad-Ring"}, //CD4
                                                        {"CD8-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring"}, //CD8
                                                        {"CD20-Ring", "CK14-Ring", "CK7-Ring", "CK5-Ring", "CK19-Ring"}, //CD20
                                                        {"CD31-Ring", "CK5-Ring", "CK19-Ring", "CK14-Ring", "CK7-Ring", "Ecad-Ring"}, //CD31
                                                        {"CD44-Ring", "CK14-Ring", "CK7-Ring", "CK5-Ring", "CK19-Ring", "CD31-Ring"}, //CD44
                                                        {"CD45-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring", "CK8-Ring", "CD31-Ring"}, //CD45
                                                        {"CD68-Ring", "CK19-Ring", "CK7-Ring", "CD31-Ring", "CK14-Ring"}, //CD68
                                                        {"CK5-Ring", "CD31-Ring", "CD68-Ring", "Vim-Ring", "CD4-Ring", "CD45-Ring"}, //CK5
                                                        {"CK7-Ring", "CD68-Ring", "CD4-Ring", "CD31-Ring", "CD45-Ring", "FOXP3-Nuclei"}, //CK7
                                                        {"CK8-Ring", "CD68-Ring", "CD4-Ring", "CD31-Ring", "CD45-Ring"}, //CK8
                                                        {"CK14-Ring", "CD31-Ring", "CD68-Ring", "Vim-Ring", "aSMA-Ring", "CD20-Ring", "CD45-Ring"}, //CK14
                                                        {"CK17-Ring", "CD31-Ring", "CD68-Ring", "Vim-Ring", "ColI-Ring", "CD45-Ring"}, //CK17
                                                        {"CK19-Ring", "CD68-Ring", "CD4-Ring", "CD31-Ring", "CD45-Ring"}, //CK19
                                                        {"ColI-Ring", "CD45-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring"}, //CollI
                                                        {"ColIV-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring", "CD68-Ring", "FOXP3-Nuclei"}, //CollIV
                                                        {"cPARP-Nuclei", "Ki67-Nuclei", "CK5-Ring", "CD31-Ring", "CD68-Ring", "", "CK14-Ring"}, //cPARP
                                                        {"Ecad-Ring", "CD68-Ring", "CD4-Ring", "CD31-Ring"}, //Ecad
                                                        {"ER-Nuclei", "CD68-Ring", "CD4-Ring", "CD31-Ring", "FOXP3-Nuclei"}, //ER
                                                        {"FOXP3-Nuclei", "CK19-Ring", "CK7-Ring", "CK5-Ring", "CK14-Ring", "CD31-Ring", "CK8-Ring"}, //FOXP3
                                                        {"gH2AX-Nuclei", "CK8-Ring", "CK14-Ring", "CK5-Ring", "CK7-Ring"}, //gH2AX
                                                        {"GRNZB-Ring", "CK19-Ring", "CK7-Ring", "CK5-Ring", "CD31-Ring", "CK14-Ring", "aSMA-Ring"}, //GRNZB
                                                        {"H3K27me3-Nuclei", "CD31-Ring", "CD68-Ring", "CD44-Ring"}, //H3k27
                                                        {"H3K4me3-Nuclei", "CD31-Ring", "CD68-Ring", "CD44-Ring", "CK19-Ring"}, //H3k4
                                                        {"HER2-Ring", "CD68-Ring", "CD44-Ring", "CD31-Ring", "Vim-Ring", "CD4-Ring"}, //HER2
                                                        {"Ki67-Nuclei", "cPARP-Nuclei"}, //Ki67                                                   
                                                        {"LaminAC-Nuclei", "CD68-Ring", "CD44-Ring", "CK19-Ring", "CD45-Ring"}, //LaminAC
                                                        {"LaminB1-Nuclei", "CD68-Ring", "CD44-Ring", "CK19-Ring", "CD45-Ring", "CK14-Ring", "CK7-Ring", "CD31-Ring"}, //LaminB1
                                                        {"LaminB2-Nuclei", "CD68-Ring", "CD44-Ring", "CK19-Ring", "CD31-Ring", "CK7-Ring", "CK14-Ring"}, //LaminB2
                                                        {"PCNA-Nuclei", "CK7-Ring", "CD45-Ring", "CD31-Ring", "CD68-Ring", "CK14-Ring", "LaminB2-Nuclei"}, //PCNA
                                                        {"PDPN-Ring", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring", "CD31-Ring", "CD68-Ring"}, //PDPN                                               
                                                        {"PD1-Nuclei", "CK19-Ring", "CK7-Ring", "CK14-Ring", "CK5-Ring", "CD31-Ring"}, //PD1                                               
                                                        {"PgR-Nuclei", "CD68-Ring", "CK5-Ring", "CD31-Ring", "CD20-Ring", "aSMA-Ring", "Vim-Ring"}, //PgR
                                                        {"pHH3-Nuclei", "CD31-Ring", "CK5-Ring", "CK19-Ring", "CK14-Ring", "GRNZB-Ring"}, //pHH3
                                                        {"pS6-Ring", "CK19-Ring", "CK5-Ring", "CK7-Ring", "CK14-Ring"}, //pS6
                                                        {"Vim-Ring", "CK19-Ring", "CK7-Ring", "CD68-Ring", "CD45-Ring", "Ecad-Ring"}}; //Vim
    
    
    
    private String TranformMarkerName_RealToLocal(String Marker)
    {
        String marker;
        
        // Maps a marker name, compared lower-case, to the spelling used in the exclusive-marker
        // table; several aliases lead to one name, and unknown names come back unchanged.
        switch (Marker.toLowerCase()) 
        {
            case "ar" -> marker = "AR";
            case "asma" -> marker = "aSMA";
            case "cd3" -> marker = "CD3";
            case "cd4" -> marker = "CD4";
            case "cd8" -> marker = "CD8";
            case "cd20" -> marker = "CD20";
            case "cd31" -> marker = "CD31";
            case "cd44" -> marker = "CD44";
            case "cd45" -> marker = "CD45";
            case "cd68" -> marker = "CD68";
            case "ck5" -> marker = "CK5";
            case "ck7" -> marker = "CK7";
            case "ck8" -> marker = "CK8";
            case "ck14" -> marker = "CK14";
            case "ck17" -> marker = "CK17";
            case "ck19" -> marker = "CK19";
            case "coli", "col1", "collagen1", "collageni" -> marker = "ColI";
            case "coliv", "col4", "collageniv", "collagen4" -> marker = "ColIV";
            case "cparp" -> marker = "cPARP";
            case "ecad", "e-cad", "ecadherin", "e-cadherin" -> marker = "Ecad";
            case "er" -> marker = "ER";
            case "foxp3" -> marker = "FOXP3";
            case "gh2ax" -> marker = "gH2AX";
            case "grnzb", "grnz-b", "granzymeb", "granzyme-b" -> marker = "GRNZB";
            case "h3k27me3" -> marker = "H3K27me3";
            case "h3k4me3" -> marker = "H3K4me3";
            case "her2" -> marker = "HER2";
            case "ki67" -> marker = "Ki67";
            case "lamac", "lam-ac", "laminac", "lamin-ac" -> marker = "LaminAC";
            case "lamb1", "lam-b1", "laminb1", "lamin-b1" -> marker = "LaminB1";
            case "lamb2", "lam-b2", "laminb2", "lamin-b2" -> marker = "LaminB2";
            case "pcna" -> marker = "PCNA";
            case "pdpn" -> marker = "PDPN";
            case "pd1" -> marker = "PD1";
            case "pgr" -> marker = "PgR";
            case "phh3" -> marker = "pHH3";
            case "ps6" -> marker = "pS6";
            case "vim", "vimentin" -> marker = "Vim";
            default -> marker = Marker;
        }
        
        return marker;
    }
    
    
    private String TranformMarkerName_LocalToReal(String marker, HashBiMap<String, String> map)
    {
        
        // Reverses the real-to-local map; a local name with no entry throws an Error.
        if(!map.containsValue(marker))
        {
            throw new Error("Must not occur.");
        }
        
        return map.inverse().get(marker);
    }
    
    
    private List<String> FindEMP(String marker)
    {
        // Each row of the exclusive-marker table starts with "<marker>-<compartment>" and lists
        // the markers it excludes; a first entry that does not split into exactly two parts throws
        // an Error.
        for(String[] em : emp)
        {
            String[] split = em[0].split("-");
            if((split == null) || (split.length != 2))
            {
                throw new Error("Must not occur: 'split == null || split.length != 2'."); 
            }
            
            // Matched case-insensitively against the local marker name; the rest of the row is
            // returned as the exclusive list.
            if(marker.equalsIgnoreCase(split[0]))
            {
                List<String> list = new ArrayList(em.length);
                for(int j = 1; j < em.length; j++)
                {
                    list.add(em[j]);
                }
                return list;
            }
        }
        
        // null means the marker has no row, which UpdateRCTable turns into a plain [0,65535]
        // range.
        return null;
    }
    
    public void UpdateRCTable(String featuresdir, List<CycIF_RoundCycle> rclist)
    {
        // Rewrites RoundsCyclesTable.txt so that each marker's threshold spec lists the exclusive
        // markers found in the current table.
        System.out.println("\n\nUpdating RoundsCyclesTable.txt file for Restore");
        
        // Bidirectional map from table names to local names; Guava's put throws if two table
        // markers normalise to the same local name.
        HashBiMap<String, String> map = HashBiMap.create();
        Iterator<CycIF_RoundCycle> iter;
        
        iter = rclist.iterator();
        while(iter.hasNext())
        {
            CycIF_RoundCycle rc = iter.next();
            map.put(rc.marker, TranformMarkerName_RealToLocal(rc.marker));
        }
        
        StringBuilder sb = new StringBuilder(1000);
        
        iter = rclist.iterator();
        while(iter.hasNext())
        {
            CycIF_RoundCycle rc = iter.next();
            
            String marker = TranformMarkerName_RealToLocal(rc.marker);
                    
            System.out.println(rc.marker + "/" + marker + ":");
                    
            // Every row starts as "<marker> <round> <cycle> [" and is finished by one of the
            // branches below.
            sb.append(rc.marker).append(" ").append(rc.round).append(" ").append(rc.cycle).append(" [");
            
            //Find exclusive marker(s)
            List<String> ems = FindEMP(marker);
            if(ems == null) 
            { 
                System.out.println(" - No known exclusive marker.");
                sb.append("0,65535] All\n"); 
                continue;
            }
            
            
            boolean atleastone = false;
            
            Iterator<String> it = ems.iterator();
            while(it.hasNext())
            {
                String em = it.next();
                
                //Find minimum threshold possible from other markers
                String[] split = em.split("-");
                
                // A local name with no table marker gives a null real name, which FindMarker never
                // matches, so that exclusive marker counts as not found.
                CycIF_RoundCycle emrc = FindMarker(map.inverse().get(split[0]), rclist);
                                
                if(emrc == null) { System.out.println(" - " + split[0] + " is a known exclusive marker for " + rc.marker + ", but it was NOT found."); continue; }
                    
                // The first found exclusive marker is preceded by its compartment; for example,
                // CD3 with CK19 and CK7 present gives "[Ring,CK19/Ring,CK7/Ring,65535] All".
                if(atleastone) { sb.append(","); }
                else { sb.append(split[1]).append(","); }
                
                String realmarker = map.inverse().get(split[0]);
                System.out.println(" + " + realmarker + " is a known exclusive marker for " + rc.marker + ", and it was found.");
                sb.append(realmarker).append("/").append(split[1]);
                
                atleastone = true;
            } 
            
            // If none of the exclusive markers is present, the range becomes "[0,65535] All".
            if(!atleastone) { sb.append("0"); }
            
            sb.append(",65535] All\n");
        }
                
        
        //Save the file
        File rct = new File(featuresdir + "/RoundsCyclesTable.txt");
        
        String Table = sb.toString();
        
        // A write failure is only printed; the method still reports success afterwards.
        try(DataOutputStream dos = new DataOutputStream(new FileOutputStream(rct)))
        {
            dos.write(Table.getBytes("ISO-8859-1"));
        } catch (Exception ex)
        { 
            System.err.println("Cannot update 'RoundsCyclesTable.txt' in '" + rct.getAbsolutePath() + "'.");
            ex.printStackTrace();
        }
        

        System.out.println("\nNew updated table:"); 
        System.out.println(Table);
        System.out.println("'RoundsCyclesTable.txt' updated successfully.\n");
    }
    
    
    
    
    
    //
    // FilenameFilters
    //
    public FilenameFilter CreateFNF(String scene)
    {
        // Skips hidden files and "DS_Store" entries. Accepts every file containing
        // "Scene-<scene>_", so scene "1" does not match "Scene-10" or "Scene-12".
        return (File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains("Scene-" + scene + "_");
    }
    
    public FilenameFilter CreateFNF(String scene, int cycle)
    {
        // The underscores around the scene and cycle keep "Scene-1" from matching "Scene-12" and
        // "_c1_" from matching "_c10_".
        String s1 = "Scene-" + scene + "_";
        String s2 = "_c" + cycle + "_";
        
        return (File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains(s1) && name.contains(s2);
    }
    
    public FilenameFilter CreateFNF(String scene, int round, int cycle)
    {
        String s1 = "Scene-" + scene + "_";
        String s2 = "_c" + cycle + "_";
        
        // The name must also start with "R<round>_", so round 1 does not match files of round 10.
        return (File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.startsWith("R" + round + "_") && name.contains(s1) && name.contains(s2);
    }
    
    public FilenameFilter CreateFNF(String scene, String round, String cycle)
    {
        String s1 = "Scene-" + scene + "_";
        // Here round and cycle are given as their name tokens, such as "R2" and "c3", and are
        // matched the same way.
        String s2 = "_" + cycle + "_";
        
        return (File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.startsWith(round + "_") && name.contains(s1) && name.contains(s2);
    }

    public BufferedImage LoadImage(String srcdir, String scene, int round, int cycle) throws Exception
    {
        // listFiles returns null if the directory cannot be read; anything other than exactly one
        // match throws.
        File[] images = (new File(srcdir)).listFiles(CreateFNF(scene, round, cycle));
        if(images == null) { throw new Exception("No image found."); }
        if(images.length != 1) { throw new Exception(images.length + " image(s) found instead of 1."); }
        
        return ImageIO.Read(images[0]);
    }
    
    public BufferedImage LoadImage(String srcdir, String scene, String round, String cycle) throws Exception
    {
        File[] images = (new File(srcdir)).listFiles(CreateFNF(scene, round, cycle));
        if(images == null) { throw new Exception("No image found."); }
        
        // The error lists every matching path, so duplicate inputs can be found.
        if(images.length != 1) 
        {
            StringBuilder sb = new StringBuilder(1000);
            for(File image : images) { sb.append(", '").append(image.getAbsolutePath()).append("'"); }
            throw new Exception(images.length + " images found instead of 1  in '" + srcdir + "', scene '" + scene + "', round '" + round + "', cycle '" + cycle + "'" + sb.toString()); 
        }
        
        return ImageIO.Read(images[0]);
    }
    
    
    
    
    public void DownloadModel(String modelname, LogFile log) throws IOException
    {
        URL webfile;
        String txt;
        String localpath;
        String urlpath;

        // Only model names starting with "MaskRCNN_" are downloaded; any other name returns with
        // nothing done.
        if(!modelname.startsWith("MaskRCNN_")) { return; }
        else 
        {
            urlpath = "https://models.example/DeepLearning/CyclicIF/Models/";
            localpath = "./DeepLearningModels/";
        }
        
        // Spaces are encoded as %20 for the URL, while the local file keeps the plain name.
        final String webname = modelname.replace(" ", "%20");
        final File model = new File(localpath + modelname);

        // A model already on disk is never downloaded again.
        if(model.exists())
        {
            txt = "Model '" + modelname + "' already present in '" + localpath + "', no need to download it.";
            System.out.println(txt);
            log.addComment(txt);
            
            return;
        } 
        
        try
        {
            txt = "Downloading model '" + modelname + "'... ";
            System.out.print(txt);
            log.addComment(txt);
            
            webfile = new URL(urlpath + webname);

            FileUtils.copyURLToFile(webfile, model);
            
            System.out.println("done successfully.");
            log.addComment("done successfully.");
        } catch (Exception ex)
        { 
            txt = "Cannot download model '" + modelname + "'.";
            
            System.out.println(txt);
            System.err.println(txt);
            
            log.addNewException(ex,txt);
            
            // Both exceptions and errors are logged and rethrown to the caller.
            throw ex;
        } catch (Error err)
        {
            txt = "Cannot download model '" + modelname + "'.";
            
            System.out.println(txt);
            System.err.println(txt);
              
            log.addNewError(err, txt);
            
            throw err;
        }
    }
    
    
    
    public void ColorDapi(String path, boolean OldMode) throws IOException
    {
        // OldMode selects the basin file naming, otherwise the label file naming; the suffix is
        // also used to derive the other file names.
        String extension = OldMode ? "Nuclei Segmentation Basins.tif" : "Nuclei Labels.tif";
        
        File[] images = (new File(path)).listFiles((File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.contains(extension));
 
        for(File file : images)
        {
            BufferedImage labels = ImageIO.Read(file);
            // The DAPI image path comes from the label path; for example, "Scene 3 - Nuclei
            // Labels.tif" becomes "Scene 3 - ZProjectionDAPI CE.png", the file Preprocessing
            // writes.
            BufferedImage zproj = ImageIO.Read(file.getAbsolutePath().replace(extension, "ZProjectionDAPI CE.png"));
            BufferedImage gray = ImageConverter.UShortGrayToGray(zproj, true);
            BufferedImage rgb = ImageConverter.GrayToColor(gray);
            
            // The labels must be int pixels; the cells are drawn in red and yellow on the colour
            // image.
            ImageDrawer.Cells(rgb, ((DataBufferInt)labels.getRaster().getDataBuffer()).getData(), Colors.RED, Colors.YELLOW);
            
            ImageIO.Write(rgb, file.getAbsolutePath().replace(extension, "Nuclei Segmentation Full Color.png"), ImageIO.PNG);
        }
    }
    
    
    
    public void PrepareImages(BufferedImage staining, BufferedImage stainingce, BufferedImage stainingbyte, BufferedImage stainingrgb, int nbCPU)
    {
        // Fills caller-supplied buffers: contrast-expanded 16-bit, then 8-bit, then optionally
        // RGB, each step reading the previous result.
        dynexp.FilterWithConditions(staining, 1.0d, 0.5d, 0, 0, 65535, stainingce, nbCPU);
        ImageConverter.UShortGrayToGray(stainingce, true, stainingbyte);
        
        if(stainingrgb != null)
        {
            ImageConverter.GrayToColor(stainingbyte, stainingrgb);
        }
    }
    
    
    
    
    /**
     * Palette for OutlineNuclei; each entry is cast to float[] when drawn.
     */
    private final Object[] ColorsList = new Object[]{Colors.BLUE, Colors.CYAN, Colors.YELLOW, Colors.RED, Colors.GREEN, Colors.PURPLE, Colors.ROSY_BROWN, Colors.DEEP_SKY_BLUE, Colors.MISTY_ROSE, Colors.AQUAMARINE, Colors.PEACH_PUFF, Colors.SALMON};
    
    
    public void OutlineNuclei(String scene, String Segment_Nuclei, String outputdir, String keyword, LogFile log) throws IOException 
    {
        BufferedImage nucleus, labels;
        int Width;

        //
        //Create the output image
        //
        BufferedImage dapi = ImageIO.Read(outputdir + "/Scene " + scene + " - " + keyword + ".png");
        // The full width is kept to turn nucleus-local contour points back into positions in the
        // whole image.
        Width = dapi.getWidth();
        
                
        BufferedImage rgb = null;
        // A NegativeArraySizeException from the RGB conversion is treated as an image too large to
        // convert: it is logged and the outline is skipped.
        try{ rgb = ImageConverter.GrayToColor(dapi); }
        catch(NegativeArraySizeException ex) 
        {
            log.addComment("Nuclei outline: images too big to be converted into RGB format.");
            System.out.print("WARNING - Nuclei outline: images too big to be converted into RGB format.");
            
            return;        
        }
        
        
        // Silences ImageIO while the many nucleus images are read, and turns it back on before the
        // final write.
        ImageIO.verbose = false;
        
        //
        // Mask-RCNN: use single nuclei images
        //
        if(Segment_Nuclei.toLowerCase().startsWith("maskrcnn")) 
        {
            File[] nuclei = (new File(outputdir + "/Scene " + scene + " - Nuclei/")).listFiles(FileFilters.ImagesPNG);

            // If the per-nucleus folder is missing or empty, the whole label image is outlined in
            // yellow instead.
            if((nuclei == null) || (nuclei.length <= 0))
            {
                labels = ImageIO.LoadLabels(outputdir + "/Scene " + scene + " - Nuclei Labels");
                ImageDrawer.Contour(rgb, labels, Colors.YELLOW);
                labels = null;
            } else
            { 
                // Sorting fixes the drawing order, although colours are still picked at random.
                Arrays.sort(nuclei);
                int width, height, xpos, X, Y;
                List<Coordinates> contour;
                Coordinates c;

                for(File nuc : nuclei)
                {
                    try
                    {
                        //Names such as Nucleus_61x66.png give the nucleus position
                        String name = nuc.getName().substring(0, nuc.getName().length() - 4);

                        // The position is the text after the first '_' in the name without its
                        // 4-character extension, split at 'x'.
                        String coordinates = name.substring(name.indexOf('_') + 1, name.length());
                        xpos = coordinates.indexOf('x');
                        X = Integer.valueOf(coordinates.substring(0, xpos));
                        Y = Integer.valueOf(coordinates.substring(xpos + 1, coordinates.length()));

                        nucleus = ImageIO.Read(nuc);
                        width = nucleus.getWidth();
                        height = nucleus.getHeight();
                        // The contour is taken over the whole patch, from (0,0) to
                        // (width-1,height-1).
                        contour = ImageOperations.Contour(nucleus, true, 0, 0, width-1, height-1);

                        Iterator<Coordinates> iter = contour.iterator();
                        while(iter.hasNext())
                        {
                            c = iter.next();
                            c.X += X;
                            c.Y += Y;
                            // Example: a contour point (2,3) of the nucleus at 61x66 moves to
                            // (63,69), with Pos = 63 + 69 × Width.
                            c.Pos = c.X + c.Y * Width;
                        }

                        iter = null;
                        ImageDrawer.Coordinates(rgb, contour, 0, (float[])ColorsList[random.nextInt(ColorsList.length)]);

                        contour.clear();
                        contour = null;
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        log.addNewException(ex, "Cannot outline nucleus: '" + nuc.getAbsolutePath() + "'.");
                    } catch (Error e)
                    {
                        e.printStackTrace();
                        log.addNewError(e, "Cannot outline nucleus: '" + nuc.getAbsolutePath() + "'.");
                    }
                }
            }
        } else 
        {
            // Label-image models are outlined in yellow from the full label image; an unsupported
            // model name throws.
            if(Segment_Nuclei.toLowerCase().startsWith("cellpose") 
                    || Segment_Nuclei.toLowerCase().startsWith("mesmer"))
            {
                labels = ImageIO.LoadLabels(outputdir + "/Scene " + scene + " - Nuclei Labels");
                ImageDrawer.Contour(rgb, labels, Colors.YELLOW);
                labels = null;
            } else
            {
                throw new IllegalArgumentException("Unsupported model name: '" + Segment_Nuclei + "'.");
            }    
        }
        
        ImageIO.verbose = true;
        // Written into the scene's visual-check folder.
        ImageIO.Write(rgb, outputdir + "/Scene " + scene + " - Visual Check/Scene " + scene + " - Nuclei Outlined.png", ImageIO.PNG);
    }
    
    
    
    
    
    
    //
    // Insert 'Scene-XXX_' after the round prefix of every image name
    //
    public void UpdateNames(String dir) throws Exception
    {
        // An empty or unreadable directory throws before any name is changed.
        File[] images = (new File(dir)).listFiles(FileNameFilters.ImagesPNGorTIF);
        if((images == null) || (images.length == 0))
        {
            throw new Exception("No images found in '" + dir + "'");
        }
        
        for(File image : images)
        {
            int index = image.getName().indexOf("_");
            String round = image.getName().substring(0, index);

            // Example: "R1_CD3_c2.tif" becomes "R1_Scene-XXX_CD3_c2.tif"; replaceFirst reads the
            // round token as a regular expression.
            String name = image.getName().replaceFirst(round + "_", round + "_" + "Scene-XXX_");

            // The first failed rename throws, and the renames already done are kept.
            if(!image.renameTo(new File(image.getParentFile().getAbsolutePath() + "/" + name)))
            {
                throw new Exception("Cannot rename image '" + image.getAbsolutePath() + "'");
            }
        }
    }
    
    
    public String AddExtension(String path, String extension)
    {
        int pos = path.length() - 1;
        // Trailing slashes are dropped before the suffix is added; for example, "/data/run//" with
        // " - Features/" gives "/data/run - Features/".
        while(path.charAt(pos) == '/') { pos--; }//In case path ends with one or more '/'
        return path.substring(0, pos+1) + extension;
    }

    
    
    public FichierTabule CreateFeaturesFile(FichierTabule example, int nbColumns, int Type)
    {
        // nbColumns must be at least 8: columns 0 to 4 are integers, 5 and 6 doubles, 7 a string,
        // and every later column gets Type.
        int[] types = new int[nbColumns];
        Arrays.fill(types, Type);
        Arrays.fill(types, 0, 5, FichierTabule.INTEGER);
        
        types[6] = FichierTabule.DOUBLE;
        types[5] = FichierTabule.DOUBLE;
        
        types[7] = FichierTabule.STRING;
        
        // The new table has as many rows as the example; only the first eight columns are filled
        // here, and the rest are left to the caller.
        FichierTabule file = new FichierTabule(example.Height(), types, "???");
        
        for(int i = 0; i < 5; i++)
        {
            file.setColumn(i, example.getColumnInt(i));
        }
        
        file.setColumn(5, example.getColumnDouble(5));
        file.setColumn(6, example.getColumnDouble(6));
        // Copies the names of columns 0 to 6; column 7 is always named "To Exclude".
        for(int i = 0; i < 7; i++)
        {
            file.setColumnName(i, example.getColumnName(i));
        }
        
        file.setColumnName(7, "To Exclude");
        file.setColumn(7, example.getColumnString(7));
        
        return file;
    }
    
    
    public void DeleteCSVs(String directory)
    {
        // Deletes every .csv file in the directory except hidden ones and DS_Store entries.
        File[] files = (new File(directory)).listFiles((File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.endsWith(".csv"));
        for(File f : files)
        {
            FilesFolders.Delete(f);
        }
    }
    
    public void DeleteCSVs(String Directory, String ToExclude)
    {
        // Same as above, but keeps every .csv whose name contains ToExclude.
        File[] files = (new File(Directory)).listFiles((File dir, String name) -> name.charAt(0) != '.' && !name.contains("DS_Store") && name.endsWith(".csv") && !name.contains(ToExclude));
        for(File f : files)
        {
            FilesFolders.Delete(f);
        }	
    }
}
