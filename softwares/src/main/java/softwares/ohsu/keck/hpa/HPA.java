/*
 * Batch tools for a fluorescence image dataset stored as per-plate folders of channel images named
 * blue, green, red and yellow. The conversion methods turn raw TIFF channels into 8-bit gray PNGs
 * in a library folder, and a second pass repairs copies that are missing, unreadable or not gray.
 * ProcessProteinFile writes the annotation table that BuildWorkingSet reads to copy the annotated
 * image sets out of that PNG library. Segmentation builds a nucleus mask from the blue channel and
 * a protein mask seeded by the nuclei, then writes the masked channels. The filters and working
 * images are instance fields reused from one image set to the next, so an instance should run one
 * Segmentation at a time.
 */
package softwares.ohsu.keck.hpa;

import displays.Display;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageArithmetic;
import images.ImageComparator;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lists.ListTools;

import measures.cclh.FillHole;
import measures.cclh.UnionFindCcl;

import morphology.Erode;
import morphology.StructuringElement;
import morphology.filters.ASFilterCloseOpen;
import morphology.geodesic.CloseHole;
import morphology.geodesic.Opening;
import morphology.geodesic.UnderBuild;

import processing.filters.gradients.Sobel;
import processing.thresholding.Binary;
import processing.thresholding.Li;
import processing.thresholding.TriangleThresholding;

import utils.LogFile;

public class HPA 
{
    /**
     * Filter and labelling objects are created once and reused for every image set that
     * Segmentation processes.
     */
    private ASFilterCloseOpen asfco = new ASFilterCloseOpen();
    private Binary binary = new Binary();
    private CloseHole ch = new CloseHole();
    private Erode erode = new Erode();
    private FillHole fh = new FillHole();
    private Li li = new Li();
    private Opening opening = new Opening();
    private Sobel sobel = new Sobel();
    private TriangleThresholding triangle = new TriangleThresholding();
    private UnderBuild ub = new UnderBuild();
    private UnionFindCcl ccl = new UnionFindCcl();
    
    /**
     * Working images for Segmentation. They are allocated lazily from the green channel's size and
     * type, and dnabin, tmpbin1, tmpbin2 and protbin are the binary ones.
     */
    private BufferedImage imtmp1, imtmp2, imtmp3, dnabin, markers, tmpbin1, tmpbin2, protbin;
    
    /**
     * Square of size 5 for the nucleus opening, disk of size 3 for the alternating close-open
     * filters, and square of size 3 for the erosion.
     */
    private StructuringElement seope = new StructuringElement(5, StructuringElement.SQUARE);
    private StructuringElement seasf = new StructuringElement(3, StructuringElement.DISK);
    private StructuringElement seero = new StructuringElement(3, StructuringElement.SQUARE);
    
    public Display display = null;
    
    
    
    
    
    public HPA()
    {
        sobel.Parameters(Sobel.ABS_AND_DYNAMIC_EXPANSION);
    }
    
    
    
    
    /*  Segmentation
     *      Segment the nuclei (blue) and the proteins (yellow) of each image set and write the masked
     *      blue, green and yellow images in the output folder.
     */
    public void Segmentation(String inputfolder, String outputfolder, int nbCPU) throws Exception
    {
        // Exceptions and Errors from each image set are recorded here, so a failing set does not
        // stop the batch; the summary is printed at the end.
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        
        // listFiles returns null when the path is not a readable directory, and the loop would
        // then fail with a NullPointerException.
        File[] folders = (new File(inputfolder)).listFiles();
        for(int f=0; f<folders.length; f++)
            if(folders[f].isDirectory())
            {
                File[] images = (folders[f].listFiles());
                // Sorting by name puts each set's channels in the order blue, green, red, yellow,
                // because those suffixes sort alphabetically after a shared prefix; the index
                // stepping below depends on this order.
                Arrays.sort(images);
                File out = new File(outputfolder+"/"+folders[f].getName()+"/");
                if(!out.exists())
                    out.mkdirs();
                for(int i=0; i<images.length; i++)
                    if(images[i].isFile() && images[i].getName().contains(".png"))
                    {
                        try
                        {
                            // The output named after the blue file decides whether the set is
                            // done, so rerunning the method skips sets that were already written.
                            File imfile = new File(out.getAbsolutePath()+"/"+images[i].getName());
                            if(!imfile.exists())
                            {
                                // An Error rather than an Exception is thrown when the expected
                                // channel is not at this index; the second catch logs it and the
                                // outer loop moves on one file.
                                if(!images[i].getName().contains("blue"))
                                    throw new Error("Bug blue: "+images[i].getName());
                                // The post-increment reads blue and leaves i on the green file.
                                BufferedImage imdna = ImageIO.Read(images[i++].getAbsolutePath());
                                
                                if(!images[i].getName().contains("green"))
                                    throw new Error("Bug green: "+images[i].getName());
                                BufferedImage imer = ImageIO.Read(images[i++].getAbsolutePath());
                                // This extra step skips the red channel, which is never read or
                                // written, and leaves i on yellow. The outer loop's increment then
                                // moves past yellow to the next set's blue.
                                i++;

                                if(!images[i].getName().contains("yellow"))
                                    throw new Error("Bug yellow: "+images[i].getName());
                                BufferedImage improteins = ImageIO.Read(images[i].getAbsolutePath());
                                
                                // All eight buffers are sized from the green image, so the blue
                                // and yellow images are expected to match it. Nulling each
                                // reference first lets the old buffer be collected before the new
                                // one is allocated.
                                if(imtmp1==null || (!ImageTools.areDimensionsAndTypeEqual(imer, imtmp1)))
                                {
                                    imtmp1 = null;
                                    imtmp1 = ImageNew.Same(imer);
                                    imtmp2 = null;
                                    imtmp2 = ImageNew.Same(imer);
                                    imtmp3 = null;
                                    imtmp3 = ImageNew.Same(imer);
                                    dnabin = null;
                                    dnabin = ImageNew.SameBinary(imer);
                                    markers = null;
                                    markers = ImageNew.Same(imer);
                                    tmpbin1 = null;
                                    tmpbin1 = ImageNew.SameBinary(imer);
                                    tmpbin2 = null;
                                    tmpbin2 = ImageNew.SameBinary(imer);
                                    protbin = null;
                                    protbin = ImageNew.SameBinary(imer);
                                }
                                
                                // The nucleus mask starts here: a 5-square opening of the blue
                                // channel, then a per-pixel test of the opening against 0 that
                                // fills imtmp1 from the blue values or 0.
                                opening.Filter(imdna, seope, imtmp1, nbCPU);
                                ImageComparator.Compare(imtmp1,  "!=",  0, imdna, 0, imtmp1);
                                // A close-open smoothing and a 3-square erosion are applied before
                                // a fixed threshold of 13 binarises the result into tmpbin1.
                                asfco.Filter(imtmp1, seasf, imtmp2, nbCPU);
                                erode.Filter(imtmp2, seero, imtmp3, nbCPU);
                                binary.Filter(imtmp3, 13, tmpbin1, nbCPU);
                                // Connected components are labelled, those smaller than 10000 and
                                // those touching the border are removed, and holes are filled into
                                // dnabin, the final nucleus mask.
                                ccl.Label(tmpbin1, 0, true);
                                ccl.DeleteSmallerThan(tmpbin1, 10000);
                                ccl.DeleteOnBorder(tmpbin1, new int[]{});
                                fh.Fill(tmpbin1, ccl, 1000000, true, dnabin);
                                ccl.Label(dnabin, 0, true);
                                
                                // The blue image is masked in place so that only nucleus pixels
                                // keep their values.
                                ImageComparator.Compare(dnabin, "!=", 0, imdna, 0, imdna);
                                // The protein mask starts from a close-open of the yellow channel,
                                // followed by geodesic hole closing into imtmp2.
                                asfco.Filter(improteins, seasf, imtmp1, nbCPU);
                                
                                ch.Filter(imtmp1, imtmp2, nbCPU);
                                // The markers are the closed protein image restricted to the
                                // nucleus mask, with 0 elsewhere. The build below uses them as
                                // seeds, so only protein signal reached from nuclei survives under
                                // imtmp2.
                                ImageComparator.Compare(dnabin,"!=",  0, imtmp2, 0, markers);
                                ub.Filter(imtmp2, markers, imtmp3, nbCPU);
                                
                                // Two automatic thresholds, Li and triangle, are computed on the
                                // same built image, and the maximum of the two binaries keeps a
                                // pixel if either method selects it.
                                li.Filter(imtmp3, tmpbin1, 0, nbCPU);
                                triangle.Filter(imtmp3, tmpbin2, 0, nbCPU);
                                
                                ImageOperations.Maximum(tmpbin1, tmpbin2, protbin);
                                // Adding the nucleus mask guarantees that the protein mask always
                                // covers every nucleus.
                                ImageOperations.Maximum(protbin, dnabin, protbin);
                                
                                // Adding 1 to each pixel (the two 255 arguments bound the result)
                                // means no pixel inside the mask stays 0, so after masking a 0
                                // marks only background. For example, a nucleus pixel of 0 becomes
                                // 1, and one of 255 stays 255.
                                ImageArithmetic.Add(imdna, 1, imdna, 255, 255);
                                ImageComparator.Compare(dnabin, "!=", 0, imdna, 0, imdna);
                                
                                ImageArithmetic.Add(improteins, 1, improteins, 255, 255);
                                ImageComparator.Compare(protbin, "!=", 0, improteins, 0, improteins);
                                // The green channel is masked by the protein mask, not the nucleus
                                // mask, and gets the same +1 shift.
                                ImageArithmetic.Add(imer, 1, imer, 255, 255);
                                ImageComparator.Compare(protbin, "!=", 0, imer, 0, imer);
                                
                                // i points at yellow, so i-3 is blue and i-2 is green; with blue
                                // at index 4, yellow is at 7, giving 4 and 5. Red, at i-1, is
                                // never written.
                                ImageIO.Write(imdna, out.getAbsolutePath()+"/"+images[i-3].getName(), ImageIO.PNG);
                                ImageIO.Write(imer, out.getAbsolutePath()+"/"+images[i-2].getName(), ImageIO.PNG);
                                ImageIO.Write(improteins, out.getAbsolutePath()+"/"+images[i].getName(), ImageIO.PNG);
                            }
                        }
                        catch(Exception E)
                        {
                            E.printStackTrace();
                            log.addNewException(E);
                        }
                        catch(Error E)
                        {
                            E.printStackTrace();
                            log.addNewError(E);
                        }
                    }
            }
        
        System.out.println(log.Resume());
        log.Stop();
    }
    
    
    
    
    
    
    /*  PointCleaner
     *      Delete the hidden png files (name starting with '.').
     */
    public void PointCleaner(String inputfolder) throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        
        // Only one level of subfolders is scanned. Hidden PNG files directly in inputfolder or in
        // deeper folders are not removed.
        File[] folders = (new File(inputfolder)).listFiles();
        for(int f=0; f<folders.length; f++)
            if(folders[f].isDirectory())
            {
                File[] images = (folders[f].listFiles());
                Arrays.sort(images);
                for(int i=0; i<images.length; i++)
                    if(images[i].isFile() && images[i].getName().contains(".png") && images[i].getName().charAt(0)=='.')
                        FilesFolders.Delete(images[i]);
            }
        
        System.out.println(log.Resume());
        log.Stop();
    }
    
    
    
    
    
    
    
    
    /*  ProcessProteinFile
     *      Create HPA_Annotations.txt.
     */
    public void ProcessProteinFile() throws Exception
    {
        // The table is read with a header row. Rows whose annotation contains a comma, meaning
        // several annotations, are excluded and dropped, leaving single-annotation rows.
        FichierTabule fp = new FichierTabule("/Volumes/SP PHD U3/Datasets/HPA/protein_directory.txt", true);
        fp.SelectWhere("annotation", FichierTabule.Contains, ",");
        fp.ExcludeSelectedRows();
        FichierTabule fsingle = FichierTabuleTools.DeleteExcludedRows(fp);
        // The output gets twice as many rows as the filtered table, because each selected row
        // yields two lines.
        FichierTabule fres = new FichierTabule(fsingle.Height()*2, fsingle.ColumnType(), "");
        int line=0;
        // Only rows whose Images value contains ';' are copied; the loop reads that value from
        // column 0 and the annotation from column 1.
        fsingle.SelectWhere("Images", FichierTabule.Contains, ";");
        int row = fsingle.FirstSelected();
        do
        {
            String s = fsingle.getValueString(row, 0);
            // The split happens at the first ';'. For example, "a/x;b/y" yields the lines "a/x"
            // and "b/y", and with a third part the second line would keep "b/y;c/z".
            int pos = s.indexOf(';');
            fres.setValue(line, 0, s.substring(0, pos));
            fres.setValue(line++, 1, fsingle.getValueString(row,1));
            fres.setValue(line, 0, s.substring(pos+1, s.length()));
            fres.setValue(line++, 1, fsingle.getValueString(row,1));
            row = fsingle.NextSelected();
        }
        while(row!=-1);
        // Everything up to the first '/' is stripped, turning "a/x" into "x". A value with no '/'
        // gives indexOf -1, so substring(0) keeps it whole.
        for(int i=0; i<line; i++)
        {
            String s = fres.getValueString(i, 0);
            int pos = s.indexOf('/');
            fres.setValue(i, 0, s.substring(pos+1, s.length()));
        }
        fres.Write("/Volumes/SP PHD U3/Datasets/HPA/HPA_Annotations.txt", false);
    }
    
    
    
    
    
    
    /*  Process_IF_atlas_5_sub
     *      Create HPA_ReAnnotations.txt.
     */
    public void Process_IF_atlas_5_sub() throws Exception
    {
        FichierTabule f = new FichierTabule("/Volumes/SP PHD U3/Datasets/HPA_ReAnnotated/IF_atlas_5_sub.txt", true);
        // The loc_Granular column is excluded and dropped before scanning, so it never becomes a
        // class.
        f.setSelectedColumn("loc_Granular", true);
        f.ExcludeSelectedColumns();
        f = FichierTabuleTools.DeleteExcludedColumns(f);
        FichierTabule result = new FichierTabule(2000, new int[]{FichierTabule.STRING,FichierTabule.STRING}, "");
        result.setColumnsNames(new String[]{"Image", "Class"});
        int row=0;
        // Columns 0 to 2 hold plate, position and stain, and every later column is a location
        // flag. Each nonzero flag yields one result row, so a row with three flags gives three
        // entries.
        for(int y=0; y<f.Height(); y++)
            for(int x=3; x<f.Width(); x++)
                if(f.getValueInt(y, x)!=0)
                {
                    try
                    {
                        String stain = f.getValueString(y, 2);
                        // Weak stains are skipped. Strong maps to suffix 1 and any other stain to
                        // 2; for example, plate 5, position B2 and Strong give "5_B2_1_green.png".
                        if(!stain.equalsIgnoreCase("Weak"))
                        {
                            int plate = f.getValueInt(y, 0);
                            String position = f.getValueString(y, 1);
                            File output = new File("/Volumes/SP PHD U3/Datasets/HPA_ReAnnotated/Images/"+plate+"/");
                            if(!output.exists())
                                output.mkdirs();
                            String image = plate+"_"+position+"_"+(stain.equalsIgnoreCase("Strong")?"1":"2");
                            String link = "/Volumes/SP PHD U3/Datasets/HPA/Images/"+plate+"/"+image;
                            result.setValue(row, 0, image+"_green.png");
                            result.setValue(row++, 1, f.getColumnName(x));
                        }
                    }
                    catch(Exception E)
                    {
                        // A failing row, such as a plate value that is not an integer, is printed
                        // and skipped while the scan continues.
                        E.printStackTrace();
                    }
                }
        result.Write("/Volumes/SP PHD U3/Datasets/HPA_ReAnnotated/HPA_ReAnnotations.txt", false);
    }
    
    
    
    
    
    
    /*  BuildWorkingSet
     *      Copy only the image in HPA_Annotations.txt
     */
    public void BuildWorkingSet() throws Exception
    {
        FichierTabule f = new FichierTabule("/Volumes/SP PHD U3/Datasets/HPA/HPA_Annotations.txt", true);
        String input = "/Volumes/SP PHD U3/Datasets/HPA_lib (png)/";
        String output = "/Volumes/SP PHD U3/Datasets/HPA/WorkingSet/";
        int nb=0;
        for(int i=0; i<f.Height(); i++)
        {
            String s = f.getValueString(i, 0);
            // The text before the first '_' must parse as an integer plate number. Otherwise
            // Integer.valueOf throws, and because nothing catches it, the whole method stops.
            int position = Integer.valueOf(s.substring(0, s.indexOf('_')));
            File folderout = new File(output+"/"+position+"/");
            if(!folderout.exists())
                folderout.mkdirs();
            // Removing "green.png" leaves the set prefix. For example, "7_x_green.png" gives the
            // link "7/7_x_", to which each channel name is appended.
            String link = position+"/"+s.replace("green.png", "");
            File in = new File(input+link+"blue.png");
            // Only the blue file's existence is checked; the green, red and yellow copies are
            // attempted unconditionally.
            if(in.exists())
            {
                FilesFolders.CopyFile(in, new File(output+link+"blue.png"));
                FilesFolders.CopyFile(new File(input+link+"green.png"), new File(output+link+"green.png"));
                FilesFolders.CopyFile(new File(input+link+"red.png"), new File(output+link+"red.png"));
                FilesFolders.CopyFile(new File(input+link+"yellow.png"), new File(output+link+"yellow.png"));
            }
            else
                System.out.println(nb++ +": File not found: "+ link);
        }
    }
    
    
    
    
    
    
    /*  RecupMissed
     *      Search the missed files in HPA_lib (Rough) and convert them to 8-bit gray png images.
     */
    public void RecupMissed() throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        
        File[] input = new File("/Volumes/SP PHD U3/Datasets/HPA_lib (Rough)/").listFiles();
        String output = "/Volumes/SP PHD U3/Datasets/HPA_lib (png)/";
        List<String> list = new LinkedList<String>();
        
        int nb=0, nbexist=0;
        for(int i=0; i<input.length; i++)
            if(input[i].isDirectory())
            {
                // Images are expected under images/HPA/images/IFconfocal/<plate> inside each
                // top-level folder, and each plate gets a folder of the same name in the PNG
                // library.
                File[] plates = new File(input[i].getAbsolutePath()+"/images/HPA/images/IFconfocal/").listFiles();
                for(int p=0; p<plates.length; p++)
                    if(plates[p].isDirectory())
                    {
                        File[] images = new File(plates[p].getAbsolutePath()).listFiles();
                        
                        File folderout = new File(output+"/"+plates[p].getName());
                        if(!folderout.exists())
                            folderout.mkdirs();

                        for(int im=0; im<images.length; im++)
                            if(images[im].isFile() && images[im].getName().contains(".tif") && images[im].getName().charAt(0)!='.')
                            {
                                try
                                {
                                    File out = new File(folderout.getAbsolutePath()+"/"+images[im].getName().replace(".tif", ".png"));
                                    
                                    // Names are tracked across all plates and folders. A TIFF name
                                    // seen earlier is reported and that later source file is
                                    // deleted, while the first occurrence is kept.
                                    if(ListTools.isInList(list, images[im].getName()))
                                    {
                                        System.out.println("Souci: "+ images[im].getName());
                                        FilesFolders.Delete(images[im]);
                                    }
                                    else
                                        list.add(images[im].getName());
                                    
                                    // Existing PNG outputs are counted and left untouched, so only
                                    // missing conversions are done.
                                    if(out.exists() && out.isFile())
                                    {
                                        nbexist++;
                                        out = null;
                                    }
                                    else
                                    {
                                        BufferedImage image = ImageIO.Read(images[im].getAbsolutePath());
                
                                        // Conversion copies the source's raw bytes into a new
                                        // 8-bit gray image. The cast needs a byte-backed raster,
                                        // and a source with more bytes than one per pixel
                                        // overflows the copy; either failure is caught and logged
                                        // with the file name. For an 8-bit single-channel source,
                                        // the pixel values are kept unchanged.
                                        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                                        byte[] bbin = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                                        byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                                        System.arraycopy(bbin, 0, bbres, 0, bbin.length);
                                        
                                        ImageIO.Write(result, out.getAbsolutePath(), ImageIO.PNG);
                                        result = null;
                                        image = null;
                                    }
                                }
                                catch(Exception E)
                                {
                                    log.addNewException(E);
                                    log.addComment(images[im].getName()+"\n\n");
                                }
                            }
                            else if(images[im].isFile() && images[im].getName().contains(".tif") && images[im].getName().charAt(0)=='.')
                            {
                                System.out.println(nb++ +" => "+ images[im].getAbsolutePath());
                                FilesFolders.Delete(images[im]);
                            }
                    }
            }
        System.out.println("nbexists = "+nbexist);
        System.out.println(log.Resume());
    }
    
    
    
    
    
    
    
    
    
    /*  CopyAndConvertRecup
     *      Convert again the images of HPA_lib (Rough) whose png copy cannot be read or is not 8-bit gray.
     */
    public void CopyAndConvertRecup() throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        
        File[] input = new File("/Volumes/SP PHD U3/Datasets/HPA_lib (Rough)/").listFiles();
        String output = "/Volumes/SP PHD U3/Datasets/HPA_lib (png)/";
        
        for(int i=0; i<input.length; i++)
            if(input[i].isDirectory())
            {
                File[] plates = new File(input[i].getAbsolutePath()+"/images/HPA/images/IFconfocal/").listFiles();
                for(int p=0; p<plates.length; p++)
                    if(plates[p].isDirectory())
                    {
                        File[] images = new File(plates[p].getAbsolutePath()).listFiles();
                        
                        File folderout = new File(output+"/"+plates[p].getName());
                        if(!folderout.exists())
                            folderout.mkdirs();

                        for(int im=0; im<images.length; im++)
                            if(images[im].isFile() && images[im].getName().contains(".tif") && images[im].getName().charAt(0)!='.')
                            {
                                File out = new File(folderout.getAbsolutePath()+"/"+images[im].getName().replace(".tif", ".png"));
                                
                                //Bug check
                                boolean success = false;
                                BufferedImage image = null;
                                BufferedImage result = null;
                                try
                                {
                                    // A PNG copy counts as good only if it can be read and its
                                    // type is 8-bit gray; a read failure only prints "Failed" and
                                    // falls through to reconversion.
                                    image = ImageIO.Read(out.getAbsolutePath());
                                    if(image.getType()==BufferedImage.TYPE_BYTE_GRAY)
                                        success=true;
                                }
                                catch(Exception E)
                                {
                                    System.out.println("\nFailed");
                                }
                                
                                if(!success)
                                {
                                    try 
                                    {
                                        System.out.println("Try to recup: " +images[im].getName());
                                        image = ImageIO.Read(images[im].getAbsolutePath());
                                    }
                                    catch(Exception E)
                                    {
                                        log.addNewException(E);
                                        log.addComment("Reading: "+ input[i].getName() +" => "+images[im].getName()+ "\n\n");
                                        // If the source TIFF cannot be read, the failure is logged
                                        // and continue moves straight to the next image of the
                                        // same plate.
                                        continue;
                                    }
                                    // This uses the same raw byte copy as RecupMissed, with the
                                    // same one-byte-per-pixel requirement. Write failures are
                                    // logged without stopping the loop.
                                    result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                                    byte[] bbin = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                                    byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                                    System.arraycopy(bbin, 0, bbres, 0, bbin.length);
                                    try
                                    {
                                        ImageIO.Write(result, out.getAbsolutePath(), ImageIO.PNG);
                                    }
                                    catch(Exception E)
                                    {
                                        log.addNewException(E);
                                        log.addComment("Writing: "+ images[im].getName()+ "\n\n");
                                    }
                                }
                                
                                result = null;
                                image = null;
                            }
                    }
            }
        System.out.println(log.Resume());
    }
    
    
    
    
    /*  CopyAndConvert
     *      Copy and convert images in 27+
     */
    public void CopyAndConvert() throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        
        File[] input = new File("/Volumes/SP PHD U3/Datasets/HPA_lib (Rough)/").listFiles();
        String output = "/Volumes/SP PHD U3/Datasets/HPA_lib (png)/";
        
        for(int i=0; i<input.length; i++)
            if(input[i].isDirectory() && input[i].getName().contains(" ") && 
                    27<=Integer.valueOf(input[i].getName().substring(input[i].getName().indexOf(' ')+1)))
            {
                File[] plates = new File(input[i].getAbsolutePath()+"/images/HPA/images/IFconfocal/").listFiles();
                for(int p=0; p<plates.length; p++)
                    if(plates[p].isDirectory())
                    {
                        File[] images = new File(plates[p].getAbsolutePath()).listFiles();
                        
                        File folderout = new File(output+"/"+plates[p].getName());
                        if(!folderout.exists())
                            folderout.mkdirs();

                        for(int im=0; im<images.length; im++)
                            if(images[im].isFile() && images[im].getName().contains(".tif") && images[im].getName().charAt(0)!='.')
                            {
                                try
                                {
                                    // Unlike RecupMissed, existing PNGs are overwritten without
                                    // checking.
                                    File out = new File(folderout.getAbsolutePath()+"/"+images[im].getName().replace(".tif", ".png"));
                                    BufferedImage image = ImageIO.Read(images[im].getAbsolutePath());
                                    BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                                    byte[] bbin = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                                    byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                                    System.arraycopy(bbin, 0, bbres, 0, bbin.length);
                                    ImageIO.Write(result, out.getAbsolutePath(), ImageIO.PNG);
                                    result = null;
                                    image = null;
                                }
                                catch(Exception E)
                                {
                                    E.printStackTrace();
                                    log.addNewException(E);
                                    log.addComment(images[im].getName()+"\n\n");
                                }
                            }
                    }
            }
        System.out.println(log.Resume());
    }
    
    
    
    
    
    /*  ConvertionMissed
     *      Reconvert the png files that are not 8-bit gray.
     */
    public void ConvertionMissed(String inputfolder) throws Exception
    {
        LogFile log = new LogFile();
        log.StartNewLog(this, "./");
        
        File[] plates = new File(inputfolder).listFiles();
        // Plates are visited from the last listed entry to the first.
        for(int p=plates.length-1; p>=0; p--)
            if(plates[p].isDirectory())
            {
                File[] images = (new File(plates[p].getAbsolutePath()).listFiles());

                for(int im=0; im<images.length; im++)
                    if(images[im].isFile() && images[im].getName().contains(".png") && images[im].getName().charAt(0)!='.')
                    {
                        try
                        {
                            BufferedImage image = ImageIO.Read(images[im].getAbsolutePath());
                            // PNGs that are already 8-bit gray are left alone. Any other PNG is
                            // rebuilt by the raw byte copy and overwrites its own file in place.
                            if(image.getType()!=BufferedImage.TYPE_BYTE_GRAY)
                            {
                                BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                                byte[] bbin = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                                byte[] bbres = ((DataBufferByte)result.getRaster().getDataBuffer()).getData();
                                System.arraycopy(bbin, 0, bbres, 0, bbin.length);
                                ImageIO.Write(result, images[im].getAbsolutePath(), ImageIO.PNG);
                                result = null;
                                image = null;
                            }
                            else
                                image = null;
                        }
                        catch(Exception E)
                        {
                            E.printStackTrace();
                            log.addNewException(E);
                            log.addComment(images[im].getName()+"\n\n");
                        }
                    }
            }
        System.out.println(log.Resume());
    }
    
    
}
