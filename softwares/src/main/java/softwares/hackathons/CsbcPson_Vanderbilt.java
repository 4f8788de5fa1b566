/*
 * Batch pipeline over an input folder whose subfolders hold PNG or TIF nucleus images, with each
 * stage mirroring that subfolder layout in its output. Segment runs the DapiMM segmentation on
 * each image and then Rename keeps only the label image and the colour overlay, renamed after the
 * image. Crop and CropAll read those label files back, top-hat filter and stretch the original,
 * and cut one fixed-size window per labeled nucleus; Crop also sorts the windows into Speckles or
 * Others using a second label image. Classification looks each window's file name up in a
 * tabulated file, drops nuclei classed Others and writes a speckle mask and a contour overlay. The
 * single ccl instance is shared by all these methods, so each image's labels are imported into it
 * before counts or boxes are read.
 */
package softwares.hackathons;

import displays.Colors;
import displays.Display;

import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageDrawer;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTransformations;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.Arrays;

import measures.cclh.UnionFindCcl;

import morphology.StructuringElement;
import morphology.WhiteTopHat;

import processing.filters.DynamicExpansion;

import segmentation.cells.DapiMM;

import utils.memory.Allocator;

public class CsbcPson_Vanderbilt
{
	private final Allocator allocator = Allocator.Instance();
    /**
     * Segment sets this object's tuning fields before its loop, so every image it processes uses
     * the same values.
     */
    private final DapiMM dapi = new DapiMM(20,false);
    private final DynamicExpansion dynexp = new DynamicExpansion();
    private final ImageFeatures features = new ImageFeatures();
    /**
     * Reused for every label image; ImportLabels must come first, and in Crop and CropAll
     * ComputeBoundingBoxes must run before the min and max arrays are read.
     */
    private final UnionFindCcl ccl = new UnionFindCcl();
    private final WhiteTopHat wth = new WhiteTopHat();

	// ---------------------------------------------------------------------------------
	// Debug
	// ---------------------------------------------------------------------------------
	public Display display = null;

	// ---------------------------------------------------------------------------------
	public void Segment(String InputDir, String OutputDir, int nbCPU)
	{
		// These DapiMM settings are applied once, before the loop, and hold for all images and
		// folders.
		dapi.SubtractToTopHat = 150;
        dapi.AreaOpSize = 1501;
        dapi.AreaClSize = 501;

        int simplifytexture = 3;
        boolean equalize = false;
        boolean fillholes = true;
        boolean DeleteOnTop = true;
        boolean roi100saver = false;
        int minsurface = 2501;

		// Subfolders are processed in name order; if InputDir is not a directory, listFiles
		// returns null and Arrays.sort then throws a NullPointerException.
		File[] dirs = new File(InputDir).listFiles(FileFilters.Directories);
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
			// The output subfolder takes the input subfolder's name, and that is the path Crop,
			// CropAll and Classification later rebuild.
			File outdir = new File(OutputDir + "/" + dir.getName());
			if(!outdir.exists()) { outdir.mkdirs(); }

            File[] images = new File(dir.getAbsolutePath()).listFiles(FileFilters.ImagesPNGorTIF);
            Arrays.sort(images);

			for (File image : images)
			{
                try
                {
                    // The .png or .tif extension is stripped, so the renamed outputs carry the
                    // bare image name.
                    String imname = image.getName().replace(".png","").replace(".tif","");
                    BufferedImage im = ImageIO.Read(image);
					// Segmentation writes its results under fixed file names in outdir, so Rename
					// must run before the next image, or that image's outputs would overwrite
					// these.
					dapi.Segmentation(im,false,simplifytexture,equalize,fillholes,DeleteOnTop,roi100saver,null,minsurface,outdir.getAbsolutePath(),nbCPU);

					// The catch below prints the exception and continues with the next image, so
					// one unreadable or failing image does not stop the batch.
					Rename(imname,outdir.getAbsolutePath());

                    im = null;
                }
                catch(Exception e) { e.printStackTrace(); }
            }
		}
	}

	/**
	 * Deletes the five intermediate or ROI files and renames the two kept outputs after the image;
	 * for name "img01" the basins file becomes "img01 - Labels.tif", the name the other methods
	 * read back, and the colour overlay becomes "img01 - Nuclei img01+ Segmentation.png".
	 */
	private void Rename(String name, String output)
	{
		File f;

		f = new File(output + "/Intermediate - WhiteTopHat.png");
		if (f.exists()) { f.delete(); } f = null;

		f = new File(output + "/Intermediate - AreaOpening.png");
		if (f.exists()) { f.delete(); } f = null;

		f = new File(output + "/Intermediate - UltimateEroded.png");
		if (f.exists()) { f.delete(); } f = null;

		f = new File(output + "/Watershed - Markers.png");
		if (f.exists()) { f.delete(); } f = null;

		f = new File(output + "/Segmentation - Full Color.png");
		if (f.exists()) { f.renameTo(new File(output + "/" + name + " - Nuclei " + name + "+ Segmentation.png")); } f = null;

		f = new File(output + "/Segmentation - ROI.png");
		if (f.exists()) { f.delete(); } f = null;

		f = new File(output + "/Watershed - Basins.tif");
		if (f.exists()) { f.renameTo(new File(output + "/" + name + " - Labels.tif")); } f = null;
	}

	// ---------------------------------------------------------------------------------
	public void Crop(String Originals, String Segmentation, String MIB, int WindowSize, String Results, int nbCPU)
	{
		int Speckles = 1;
		int Others = 2;

        // Half of the window side, e.g. 64 gives 32; for an odd side such as 65 it is still 32,
        // and the window starting at centre minus 32 spans 65 pixels.
        int halfwindow = WindowSize >> 1;
        StructuringElement wthse = new StructuringElement(29,StructuringElement.HEXAGON);
        File OutputDir = new File(Results);
		if (!OutputDir.exists()) { OutputDir.mkdirs(); }
        File speckles = new File(OutputDir.getAbsolutePath() + "/Speckles/"); if (!speckles.exists()) { speckles.mkdirs(); }
        File others = new File(OutputDir.getAbsolutePath() + "/Others/"); if (!others.exists()) { others.mkdirs(); }

        // The MIB tree drives the loop; for each MIB image the matching "<name> - Labels.tif"
        // under Segmentation and "<name>.png" under Originals must exist in the same-named
        // subfolder.
        File[] dirs = new File(MIB).listFiles(FileFilters.Directories);
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
            File[] images = new File(dir.getAbsolutePath()).listFiles(FileFilters.ImagesPNGorTIF);
            Arrays.sort(images);

			for (File image : images)
			{
                try
                {
                    String imname = image.getName().replace(".png","").replace(".tif","");
                    BufferedImage mib = ImageIO.Read(image);
                    BufferedImage labels = ImageIO.Read(Segmentation + "/" + dir.getName() + "/" + imname + " - Labels.tif");

                    BufferedImage original = ImageIO.Read(Originals + "/" + dir.getName() + "/" + imname + ".png");
                    // The top-hat result is stretched in place because reswth is both input and
                    // output, and every crop of this image is cut from it.
                    BufferedImage reswth = wth.Filter(original,wthse,nbCPU);
                    dynexp.FilterWithConditions(reswth, 1.0,0.05, -1, 0,65535, reswth,nbCPU);

                    if (display != null)
                    {
                        display.Image(original,imname,1.0);
                        display.Image(reswth,imname + " - Top Hat",1.0);
                        display.Image(labels,imname + " - Labels",1.0);
                        display.Image(mib,imname + " - MIB",1.0);
                    }

                    int width = original.getWidth();
                    int height = original.getHeight();

                    // Only byte and int label rasters are imported; a raster of any other buffer
                    // type matches no case and no import happens.
                    switch(labels.getRaster().getDataBuffer().getDataType())
                    {
                        case DataBuffer.TYPE_BYTE: ccl.ImportLabels(((DataBufferByte)labels.getRaster().getDataBuffer()).getData(),width,height); break;
                        case DataBuffer.TYPE_INT: ccl.ImportLabels(((DataBufferInt)labels.getRaster().getDataBuffer()).getData(),width,height); break;
                    }
				    // Box arrays are indexed by label value; index 0 is never read because the
				    // nucleus loop starts at 1.
				    ccl.ComputeBoundingBoxes();
                    int[] xmin = ccl.minx();
                    int[] ymin = ccl.miny();
                    int[] xmax = ccl.maxx();
                    int[] ymax = ccl.maxy();

                    // These two crop buffers are allocated once per image and refilled for each
                    // nucleus through the output argument of SubImageWH, while ori_crop is a new
                    // image each time.
                    BufferedImage lab_crop = ImageNew.Same(WindowSize,WindowSize,labels);
                    BufferedImage mib_crop = ImageNew.Same(WindowSize,WindowSize,mib);

                    int nb = ccl.ConnectedComponentsNumber();
					for(int nuc=1; nuc<=nb; nuc++)
					{
                        // The box centre is shifted so the window stays inside the image: with
                        // width 100 and halfwindow 32, a centre of 10 gives 10-32=-22, so bx
                        // becomes 32 and the window starts at 0; a centre of 90 gives 122 > 100,
                        // so bx moves by 100-90-32=-22 to 68 and the window spans 36 to 100.
                        int bx = (xmin[nuc] + xmax[nuc]) >> 1; if (bx-halfwindow < 0) { bx -= (bx-halfwindow); } if (width < bx+halfwindow) { bx += (width - bx - halfwindow); }
                        int by = (ymin[nuc] + ymax[nuc]) >> 1; if (by-halfwindow < 0) { by -= (by-halfwindow); } if (height < by+halfwindow) { by += (height - by - halfwindow); }
                        BufferedImage ori_crop = ImageNew.SubImageWH(reswth, bx-halfwindow, by-halfwindow, WindowSize, WindowSize);
                        ImageNew.SubImageWH(labels, bx-halfwindow, by-halfwindow, WindowSize, WindowSize,lab_crop);
                        ImageNew.SubImageWH(mib, bx-halfwindow, by-halfwindow, WindowSize, WindowSize,mib_crop);
                        int width_crop = ori_crop.getWidth();
                        int height_crop = ori_crop.getHeight();
                        // If the crop does not come back as a WindowSize square, this throws, and
                        // the catch skips the rest of this image's nuclei.
                        if (width_crop != WindowSize || height_crop != WindowSize ) throw new Exception("width_crop != WindowSize || height_crop != WindowSize => " + width_crop + " x " + height_crop);

                        if (display != null)
                        {
                            // Debug output covers only nuclei 18 and 19, and only when a display
                            // is attached.
                            if (18 <= nuc && nuc <= 19)
                            {
                                System.out.println("Box = [" + xmin[nuc] + ", " + ymin[nuc] + "] [" + xmax[nuc] + ", " + ymax[nuc] + "] => [" + (bx-halfwindow) + "," + (by-halfwindow) + "]");
                                display.Image(ori_crop,"Ori_Crop - " + (nuc),1.0);
                                display.Image(lab_crop,"Lab_Crop - " + (nuc),1.0);
                                display.Image(mib_crop,"MIB_Crop - " + (nuc),1.0);
                            }
                        }

                        BufferedImage res_crop = ImageNew.Same(ori_crop);
                        // Each pixel of lab_crop is tested against nuc, with ori_crop and 0 as the
                        // two values, so other nuclei that fall inside the same window are told
                        // apart from the current one.
                        ImageComparator.Compare(lab_crop,"==",nuc,ori_crop,0, res_crop);
                        // The crop is turned into gray and then colour before being written as
                        // PNG.
                        res_crop = ImageConverter.UShortGrayToGray(res_crop,true);
                        res_crop = ImageConverter.GrayToColor(res_crop);

                        // The same test is applied to mib_crop in place, so MIB values under
                        // neighbouring nuclei do not affect the maximum checked next.
                        ImageComparator.Compare(lab_crop,"==",nuc,mib_crop,0, mib_crop);

                        // A crop whose masked MIB maximum equals 1.0 goes to Speckles and any
                        // other goes to Others; the file name "<folder> - <image> - <nuc>.png" is
                        // the key Classification searches for.
                        if (features.Maximum(mib_crop) == 1.0)
                        {
                            ImageIO.Write(res_crop,speckles.getAbsolutePath() + "/" + dir.getName()+ " - " + imname + " - " + (nuc) + ".png", ImageIO.PNG);
                        }
                        else
                        {
                            ImageIO.Write(res_crop,others.getAbsolutePath() + "/" + dir.getName()+ " - " + imname + " - " + (nuc) + ".png", ImageIO.PNG);
                        }
					}
                }
                catch(Exception e) { e.printStackTrace(); }
            }
		}
	}

    /**
     * Same windowing as Crop but without an MIB image: the originals tree drives the loop and
     * every nucleus crop goes into one Results folder under the same naming scheme.
     */
    public void CropAll(String Originals, String Segmentation, int WindowSize, String Results, int nbCPU)
    {
        int halfwindow = WindowSize >> 1;
        StructuringElement wthse = new StructuringElement(29,StructuringElement.HEXAGON);
        File OutputDir = new File(Results);
        if (!OutputDir.exists()) { OutputDir.mkdirs(); }

        File[] dirs = new File(Originals).listFiles(FileFilters.Directories);
        Arrays.sort(dirs);
        for (File dir : dirs)
        {
            File[] images = new File(dir.getAbsolutePath()).listFiles(FileFilters.ImagesPNGorTIF);
            Arrays.sort(images);

            for (File image : images)
            {
                try
                {
                    String imname = image.getName().replace(".png","").replace(".tif","");
                    // Here the original is the listed image itself, PNG or TIF, whereas Crop
                    // always reads "<name>.png".
                    BufferedImage original = ImageIO.Read(image);
                    BufferedImage labels = ImageIO.Read(Segmentation + "/" + dir.getName() + "/" + imname + " - Labels.tif");

                    BufferedImage reswth = wth.Filter(original,wthse,nbCPU);
                    dynexp.FilterWithConditions(reswth, 1.0,0.05, -1, 0,65535, reswth,nbCPU);

                    if (display != null)
                    {
                        display.Image(original,imname,1.0);
                        display.Image(reswth,imname + " - Top Hat",1.0);
                        display.Image(labels,imname + " - Labels",1.0);
                    }

                    int width = original.getWidth();
                    int height = original.getHeight();

                    switch(labels.getRaster().getDataBuffer().getDataType())
                    {
                        case DataBuffer.TYPE_BYTE: ccl.ImportLabels(((DataBufferByte)labels.getRaster().getDataBuffer()).getData(),width,height); break;
                        case DataBuffer.TYPE_INT: ccl.ImportLabels(((DataBufferInt)labels.getRaster().getDataBuffer()).getData(),width,height); break;
                    }
                    ccl.ComputeBoundingBoxes();
                    int[] xmin = ccl.minx();
                    int[] ymin = ccl.miny();
                    int[] xmax = ccl.maxx();
                    int[] ymax = ccl.maxy();

                    // Only the label buffer is reused across nuclei; each nucleus still gets a new
                    // ori_crop and res_crop.
                    BufferedImage lab_crop = ImageNew.Same(WindowSize,WindowSize,labels);

                    int nb = ccl.ConnectedComponentsNumber();
                    for(int nuc=1; nuc<=nb; nuc++)
                    {
                        // Same clamping of the window centre as in Crop, so that window positions
                        // and file names for a nucleus match between the two methods.
                        int bx = (xmin[nuc] + xmax[nuc]) >> 1; if (bx-halfwindow < 0) { bx -= (bx-halfwindow); } if (width < bx+halfwindow) { bx += (width - bx - halfwindow); }
                        int by = (ymin[nuc] + ymax[nuc]) >> 1; if (by-halfwindow < 0) { by -= (by-halfwindow); } if (height < by+halfwindow) { by += (height - by - halfwindow); }
                        BufferedImage ori_crop = ImageNew.SubImageWH(reswth, bx-halfwindow, by-halfwindow, WindowSize, WindowSize);
                        ImageNew.SubImageWH(labels, bx-halfwindow, by-halfwindow, WindowSize, WindowSize,lab_crop);
                        int width_crop = ori_crop.getWidth();
                        int height_crop = ori_crop.getHeight();
                        if (width_crop != WindowSize || height_crop != WindowSize ) throw new Exception("width_crop != WindowSize || height_crop != WindowSize => " + width_crop + " x " + height_crop);

                        if (display != null)
                        {
                            if (18 <= nuc && nuc <= 19)
                            {
                                System.out.println("Box = [" + xmin[nuc] + ", " + ymin[nuc] + "] [" + xmax[nuc] + ", " + ymax[nuc] + "] => [" + (bx-halfwindow) + "," + (by-halfwindow) + "]");
                                display.Image(ori_crop,"Ori_Crop - " + (nuc),1.0);
                                display.Image(lab_crop,"Lab_Crop - " + (nuc),1.0);
                            }
                        }

                        BufferedImage res_crop = ImageNew.Same(ori_crop);
                        ImageComparator.Compare(lab_crop,"==",nuc,ori_crop,0, res_crop);
                        res_crop = ImageConverter.UShortGrayToGray(res_crop,true);
                        res_crop = ImageConverter.GrayToColor(res_crop);

                        ImageIO.Write(res_crop,OutputDir.getAbsolutePath() + "/" + dir.getName()+ " - " + imname + " - " + (nuc) + ".png", ImageIO.PNG);
                    }
                }
                catch(Exception e) { e.printStackTrace(); }
            }
        }
    }

	// ---------------------------------------------------------------------------------
	public void Resize(String Dir, String Results, int nbCPU)
	{
        double coef = 0.5;

        File[] dirs = new File(Dir).listFiles(FileFilters.Directories);
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
            // Only subfolders whose name contains this exact text are resized; all others are
            // skipped without output.
            if (dir.getName().contains("161124 u2os #5 ncs 6NCS_0"))
            {
                File outdir = new File(Results + "/" + dir.getName() + "/");
                if (!outdir.exists()) { outdir.mkdirs(); }

                File[] images = new File(dir.getAbsolutePath()).listFiles(FileFilters.ImagesPNGorTIF);
                Arrays.sort(images);

                for (File image : images)
                {
                    try
                    {
                        BufferedImage im = ImageIO.Read(image);
                        BufferedImage result = null;
                        // Both axes are scaled by 0.5; byte and ushort images use cubic
                        // interpolation, while int rasters use nearest-neighbour, which copies
                        // existing pixel values instead of blending them, and any other type
                        // throws before anything is written.
                        switch(im.getRaster().getDataBuffer().getDataType())
                        {
                            case DataBuffer.TYPE_BYTE:
                            case DataBuffer.TYPE_USHORT: result = ImageTransformations.Homothetic(im,0.5,0.5,1.0, ImageTransformations.HomotheticInterpolation.CUBIC); break;
                            case DataBuffer.TYPE_INT: result = ImageTransformations.Homothetic(im,0.5,0.5,1.0, ImageTransformations.HomotheticInterpolation.NEAREST); break;
                            default: throw new IllegalArgumentException("Default!");
                        }

                        // The output keeps the input file name and its format: ".png" is written
                        // as PNG, ".tif" or ".tiff" as TIF.
                        if (image.getName().endsWith(".png"))
                        {
                            ImageIO.Write(result,outdir.getAbsolutePath() + "/" + image.getName(), ImageIO.PNG);
                        }
                        else if (image.getName().endsWith(".tif") || image.getName().endsWith(".tiff"))
                        {
                            ImageIO.Write(result,outdir.getAbsolutePath() + "/" + image.getName(), ImageIO.TIF);
                        }
                        else throw new IllegalStateException("Must not happen.");

                        result = null;
                        im = null;
                    }
                    catch(Exception e) { e.printStackTrace(); }
                }
            }
		}
	}

	public void Classification(String Originals, String Segmentation, String classpath, String Results, int nbCPU) throws Exception
    {
        // The tabulated file is opened once and reused for every image; rows are found by file
        // name in column 0, scores are read from columns 1 and 2.
        FichierTabule resfile = new FichierTabule(classpath,true);

        File[] dirs = new File(Originals).listFiles(FileFilters.Directories);
        Arrays.sort(dirs);
        for (File dir : dirs)
        {
            File OutputDir = new File(Results + "/" + dir.getName());
            if (!OutputDir.exists()) { OutputDir.mkdirs(); }

            File[] images = new File(dir.getAbsolutePath()).listFiles(FileFilters.ImagesPNGorTIF);
            Arrays.sort(images);

            for (File image : images)
            {
                try
                {
                    String imname = image.getName().replace(".png","").replace(".tif","");
                    BufferedImage original = ImageIO.Read(image);
                    BufferedImage labels = ImageIO.Read(Segmentation + "/" + dir.getName() + "/" + imname + " - Labels.tif");

                    // Save labeled nuclei image
                    ImageIO.Write(labels,OutputDir + "/" + imname + " - Nuclei.tif",ImageIO.TIF);

                    int width = original.getWidth();
                    int height = original.getHeight();

                    // No bounding boxes are needed here, only the component count and DeleteCC.
                    switch(labels.getRaster().getDataBuffer().getDataType())
                    {
                        case DataBuffer.TYPE_BYTE: ccl.ImportLabels(((DataBufferByte)labels.getRaster().getDataBuffer()).getData(),width,height); break;
                        case DataBuffer.TYPE_INT: ccl.ImportLabels(((DataBufferInt)labels.getRaster().getDataBuffer()).getData(),width,height); break;
                    }

                    int nb = ccl.ConnectedComponentsNumber();
                    for(int nuc=1; nuc<=nb; nuc++)
                    {
                        // The search text is the crop file name written by Crop or CropAll, so the
                        // crop step must have run for this image with the same folder and image
                        // names.
                        resfile.SelectWhere(0,FichierTabule.Contains,dir.getName() + " - " + imname + " - " + (nuc) + ".png");
                        // Zero or several matching rows throw, and the catch abandons this image
                        // after the Nuclei file is already written.
                        if (resfile.getNbSelected() != 1) throw new Exception("Souci : resfile.getNbSelected() = " + resfile.getNbSelected());
                        int row = resfile.FirstSelected();
                        // Speckles is chosen only when column 1 is strictly below column 2, e.g.
                        // 0.3 versus 0.7; equal values fall to Others.
                        String classification = (resfile.getValueDouble(row,1) < resfile.getValueDouble(row,2)) ? "Speckles" : "Others";
                        if ("Others".equals(classification))
                        {
                            // Others nuclei are removed from labels through ccl, so only Speckles
                            // labels are left for the mask below.
                            ccl.DeleteCC(labels,nuc);
                        }
                    }

                    // Labels are turned in place into a mask of 1 on every remaining nucleus and 0
                    // elsewhere.
                    ImageComparator.Compare(labels,"!=",0,1,0,labels); // only Speckles nuclei
                    ImageIO.Write(labels,OutputDir + "/" + imname + " - Speckles.tif",ImageIO.TIF);

                    // The original is stretched in place and converted to colour only after the
                    // mask is final, because the yellow contours are drawn from that mask.
                    dynexp.FilterWithConditions(original, 1.0,0.05, -1, 0,65535, original,nbCPU);
                    original = ImageConverter.UShortGrayToGray(original,true);
                    BufferedImage color = ImageConverter.GrayToColor(original);
                    ImageDrawer.Contour(color,labels, Colors.YELLOW);
                    ImageIO.Write(color,OutputDir + "/" + imname + " - Speckles.png",ImageIO.PNG);
                }
                catch(Exception e) { e.printStackTrace(); }
            }
        }
    }
}
