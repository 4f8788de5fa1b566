/*
 * Processes the image files of a directory, taken in name order over an index range. For each
 * image it isolates one dark region by morphology and level-by-level region growing, measures
 * intensity and shape statistics of that region against the remaining pixels, and appends one
 * space-separated text row per image to a result file. Compute drives everything: it opens the
 * output stream and writes the header through WriteColumnNames, then for each allowed index runs
 * the filters, the growth loop, Characterize and WriteResults. Characterize leaves its measures in
 * instance fields that WriteResults reads, so the two must run in that order for the same image.
 * Concurrent Compute calls would share the filters, the statistic arrays and the stream.
 */
package softwares.cmm.teleOphta;

import arrays.ArrayConverter;
import arrays.ArrayFeatures;

import dataMining.pca.PCA;

import images.ImageArithmetic;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import mathematics.Bresenham;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;
import mathematics.primitives.LineSegment;
import mathematics.primitives.pointsTiTi.Point3DI;
import mathematics.primitives.pointsTiTi.PointI;

import measures.cclh.UnionFindCcl;

import morphology.BlackTopHat;
import morphology.Close;
import morphology.StructuringElement;
import morphology.geodesic.CloseHoleRec;
import morphology.geodesic.Hminima;

import processing.filters.Gabor;
import processing.filters.Invert;

public class MicroAneurismProfiler
{



    /**
     * Matches a name containing the extension anywhere, not only at the end, so a name such as
     * "a.png.bak" is also accepted.
     */
    private final FilenameFilter fnf = (File dir, String name) -> name.contains(".png") || name.contains(".jpg") || name.contains(".pgm");


    private final Gabor g = new Gabor();
    private final PCA pca = new PCA();
    private final Close close = new Close(new StructuringElement(1,StructuringElement.SQUARE ));
    private final BlackTopHat bth = new BlackTopHat(new StructuringElement(3,StructuringElement.DISK ));
    private final CloseHoleRec chrec = new CloseHoleRec();
    private final UnionFindCcl ccl = new UnionFindCcl();
    /**
     * The constructor value is replaced before every use, because Compute sets the dynamics for
     * each image from its contrast.
     */
    public Hminima hminima = new Hminima(2);
    private final Invert invert = new Invert();
    /**
     * Holds file indices, positions in the sorted listing, that Compute skips. ToExclude fills it
     * once in the constructor.
     */
    private final List<Integer> forbiden = new Vector<>(13);

    /**
     * Opened by Compute and then written by WriteColumnNames and WriteResults, so both methods
     * require Compute to have opened it first.
     */
    private DataOutputStream out;


    private final Metric metric = new Euclidian();
    private final ArrayFeatures AF = new ArrayFeatures();
    private final ImageFeatures IF = new ImageFeatures();


    public MicroAneurismProfiler() 
    { 


        double lambda = 10;
        double psi = Math.PI/2.0;
        double sigmax =2.0, sigmay = 4.0;

        // Configures the Gabor filter once. The same settings are reused for every image filtered
        // in Compute.
        g.Parameters(0, 350, 10, sigmax, sigmay, lambda, psi, null, 0, true);


        // Must run before any Compute call, otherwise isAvailable would find no index excluded.
        ToExclude();
    }



    /**
     * Profiles the images of path with indices in [start, end), skipping forbidden indices, and writes the features to resultfile.
     */
    public void Compute(String path, int start, int end, String resultfile, int nbCPU)
    {
        // If path is not a readable directory, listFiles returns null and the sort below throws
        // NullPointerException.
        File [] files = new File(path).listFiles(fnf);
        // Sorting by name gives each file a fixed index from run to run, which is what the indices
        // in forbiden and the range start..end refer to.
        Arrays.sort(files);

        // Used both to decide whether the Gabor response is strong enough at all and, pixel by
        // pixel, to binarize it.
        int threshold = 200;
        List<PointI> list = new Vector<>(113), liste = new Vector<>(113);

        boolean  work = true;

        try 
        {

            // FileOutputStream truncates an existing result file. If it cannot be opened, the
            // stack trace is printed and the process exits with status 0.
            out = new DataOutputStream(new FileOutputStream(resultfile));
            WriteColumnNames();
        } 
        catch (FileNotFoundException e1) 
        {
            e1.printStackTrace();
            System.exit(0);
        }




        // end must not exceed the number of listed files, or files[i] throws
        // ArrayIndexOutOfBoundsException.
        for (int i=start; i<end; i++)
        {
            if(isAvailable(i))
            {
                try 
                {

                    BufferedImage image = ImageIO.Read(path+"/"+files[i].getName());

                    // Keeps the pixels as read, so the contrast measures used to choose the
                    // dynamics see the unfiltered image.
                    final BufferedImage imclone = ImageNew.Clone(image);

                    BufferedImage bin = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

                    BufferedImage bintmp = ImageNew.Same(bin);

                    BufferedImage whitesquare = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

                    // An all-ones mask spanning the whole image, passed as the domain for finding
                    // the segment extremities.
                    ImageOperations.Fill(whitesquare, 1);

                    BufferedImage result = ImageNew.Same(image);

                        g.Filter(image, result, nbCPU);

                        double [][] res = g.Result();
                        double maxi;

                        // The largest Gabor response decides whether the line-joining step runs at
                        // all. Below the threshold no pixel could be marked.
                        maxi = AF.Maximum(res);

                        // Binarize strong Gabor responses and join every pair of them with a line
                        if(maxi >= threshold)
                        {
                            for (int y=0; y<res.length; y++)
                            {
                                for (int x=0; x<res[0].length; x++)
                                {
                                    if(res[y][x] >= threshold )
                                        bin.getRaster().setSample(x, y, 0, 1);	
                                }
                            }

                            // For every ordered pair of marked pixels a line is drawn into bintmp,
                            // so the cost grows with the square of the marked count and each line
                            // is drawn twice, once from each end.
                            for (int y=0; y<res.length; y++)
                            {
                                for (int x=0; x<res[0].length; x++)
                                {
                                    if(bin.getRaster().getSample(x, y, 0) == 1)
                                    {
                                        for (int v=0; v<res.length; v++)
                                        {
                                            for (int u=0; u<res[0].length; u++)
                                            {

                                                if(bin.getRaster().getSample(u, v, 0) == 1)
                                                    Bresenham.Draw(bintmp, x, y, u, v, 1);
                                            }
                                        }
                                    }
                                }
                            }

                            // The integral of bintmp becomes positive as soon as the drawing step
                            // wrote any pixel.
                            IF.Integral(bintmp);

                            if(IF.Integral() > 0)
                            {
                                bin = bintmp;

                                // PCA of the joined pixels yields a barycenter and principal
                                // direction, which define the segment built on the next line.
                                pca.Compute(bin);

                                LineSegment ads = new LineSegment(pca.getBarycenter(), pca.getEigenVectors()[0], 2);

                                ads.FindExtremities(whitesquare, false);

                                throw new Error("Method to upgrade.");

                            }
                        }


                    // Square closing, disk black top-hat, inversion, then hole closing by
                    // reconstruction. Each step reads the previous step's output, so the order
                    // matters.
                    BufferedImage resclose = close.Filter(image, nbCPU);
                    BufferedImage tophat = bth.Filter(resclose, nbCPU);
                    BufferedImage tophatinv = invert.Filter(tophat, nbCPU);
                    BufferedImage closehole = chrec.Filter(tophatinv, nbCPU);

                    // regions added by the hole filling
                    BufferedImage differences = ImageArithmetic.Subtract(closehole, tophatinv, 0, 0);

                    // The labels are reshaped to rows by columns so that labels[y][x] indexes the
                    // component sizes read just below.
                    ccl.Label(differences, 0, false);
                    int [][] labels = ArrayConverter.to2D(ccl.Labels1D(), differences.getWidth(), differences.getHeight());


                    int [] sizess = ccl.Sizes();

                    // Starts above any darker 8-bit value. If no pixel qualifies, list stays empty
                    // and mini stays 255.
                    int mini = 255;

                    // darkest pixels inside the added regions of more than one pixel
                    list.clear();
                    for(int y = 0; y<differences.getHeight(); y++)
                    {
                        for(int x = 0; x<differences.getWidth(); x++)
                        {
                            // Keeps every qualifying pixel equal to the smallest value seen so far
                            // and restarts the list when a smaller one appears. Example: values
                            // 40, 35, 35 in scan order give mini 35 and two points.
                            if(differences.getRaster().getSample(x, y, 0) >0 && 
                                    image.getRaster().getSample(x, y, 0) <= mini && sizess[labels[y][x]] > 1)
                            {
                                if(image.getRaster().getSample(x, y, 0) < mini)
                                {
                                    mini =image.getRaster().getSample(x, y, 0);
                                    list.clear();
                                }

                                list.add(new Point3DI(x, y));

                            }
                        }
                    }

                    liste.clear();
                    work = true;
                    // done marks pixels already dequeued in the current pass. It is cleared at the
                    // start of each pass so that every pass walks the whole region again.
                    boolean [][] done = new boolean[image.getHeight()][image.getWidth()];
                    // Growth starts at the darkest seed value and moves upward one grey level per
                    // pass.
                    int level = mini;
                    // result is a fresh image each time, so region pixels from the previous file
                    // cannot leak into this one.
                    result = ImageNew.Same(image);
                    BufferedImage copy = ImageNew.Clone(image);

                    /* Dynamics: 2 for high contrast images, 1 otherwise */
                    int h = (IF.Contrast(imclone)>=0.5 && IF.Michelson(imclone)>0.3) ? 2 : 1 ;               
                    hminima.Parameters(h);
                    hminima.Filter(copy, image, nbCPU);


                    // Grow the region from the darkest points level by level until a darker neighbour is met
                    int px, py;
                    // Each pass re-seeds from list and floods over 4-neighbours whose image value
                    // equals level or that are already in result, so earlier levels are traversed
                    // again and the region widens by one grey level per pass.
                    while(work && level <= 255)
                    {
                        for( boolean [] row: done) 
                            Arrays.fill(row,false);

                        for(int x= 0; x<list.size(); x++)
                        {
                            PointI p = list.get(x);
                            px = p.getX();
                            py = p.getY();

                            // Seeds go into the queue and into result with their image value. A
                            // nonzero result value is what marks a pixel as belonging to the
                            // region.
                            liste.add(p);
                            result.getRaster().setSample(px, py, 0, image.getRaster().getSample(px, py, 0)); 
                        }

                        // liste works as a FIFO queue, with pixels appended at the end and taken
                        // from index 0.
                        while (work && liste.size() > 0)
                        {
                            PointI p = liste.get(0);
                            px = p.getX();
                            py = p.getY();
                            // A pixel is marked only when dequeued, so it can be queued more than
                            // once by different neighbours. Processing it again rewrites the same
                            // value.
                            done[py][px] = true;

                            // west
                            if(px-1 >= 0 && !done[py][px-1]) 
                                if (image.getRaster().getSample(px-1, py, 0) == level || result.getRaster().getSample(px-1, py, 0) > 0)
                                {
                                    liste.add(new Point3DI(px-1, py));
                                    result.getRaster().setSample(px-1, py, 0, image.getRaster().getSample(px-1, py, 0));  
                                }
                                else if (image.getRaster().getSample(px-1, py, 0) < level)
                                {
                                    EraseLevel(result, level);

                                    work = false;
                                }


                            // east
                            if(work && px+1 < image.getWidth() && !done[py][px+1]) 
                                if (image.getRaster().getSample(px+1, py, 0) == level || result.getRaster().getSample(px+1, py, 0) > 0)
                                {
                                    liste.add(new Point3DI(px+1, py));
                                    result.getRaster().setSample(px+1, py, 0, image.getRaster().getSample(px+1, py, 0));  
                                }
                                else if (image.getRaster().getSample(px+1, py, 0) < level)
                                {
                                    EraseLevel(result, level);

                                    work = false;
                                }

                            // north
                            if(work && py-1 >= 0 && !done[py-1][px]) 
                                if (image.getRaster().getSample(px, py-1, 0) == level || result.getRaster().getSample(px, py-1, 0) > 0)
                                {
                                    liste.add(new Point3DI(px, py-1));
                                    result.getRaster().setSample(px, py-1, 0, image.getRaster().getSample(px, py-1, 0));  
                                }
                                else if (image.getRaster().getSample(px, py-1, 0) < level )
                                {
                                    EraseLevel(result, level);

                                    work = false;
                                }

                            // south
                            if(work && py+1 < image.getHeight() && !done[py+1][px]) 
                                if (image.getRaster().getSample(px, py+1, 0) == level || result.getRaster().getSample(px, py+1, 0) > 0)
                                {
                                    liste.add(new Point3DI(px, py+1));
                                    result.getRaster().setSample(px, py+1, 0, image.getRaster().getSample(px, py+1, 0));  
                                }
                                else if (image.getRaster().getSample(px, py+1, 0) < level)
                                {
                                    EraseLevel(result, level);

                                    work = false;
                                }

                            liste.remove(0);
                        }

                        // level only increases while no darker neighbour is found; growth ends
                        // when the region touches darker pixels or level passes 255.
                        if(work) level++;
                    }


                    // result serves as the mask. Its nonzero pixels hold copies of the image
                    // values, so mask and source agree inside the region.
                    Characterize(image, result);

                    // Must follow Characterize for the same image, because the row is built from
                    // the fields it just set.
                    WriteResults(files[i].getName());

                } 
                catch (IOException e) 
                {
                    // A failed read is reported and the loop continues with the next index, so no
                    // row is written for that file.
                    System.out.flush();
                    e.printStackTrace();
                    System.err.flush();
                }
            }
        }
    }


    /**
     * Zeroes every pixel whose value equals level, anywhere in the image. In the region this
     * removes exactly the pixels added at the current grey level, since result stores the image
     * values.
     */
    private void EraseLevel(BufferedImage image, int level)
    {
        WritableRaster wr = image.getRaster();

        for(int y = 0; y<image.getHeight(); y++)
        {
            for(int x = 0; x<image.getWidth(); x++)
            {
                if (wr.getSample(x, y, 0) == level)
                    wr.setSample(x, y, 0, 0);
            }
        }

        wr = null;
    }

    /**
     * A linear scan over forbiden. The Integer element is unboxed before ==, so values are
     * compared, not references.
     */
    private boolean isAvailable(int v)
    {
        for (int i=0; i<forbiden.size(); i++)
            if (forbiden.get(i) == v) return false;
        return true;
    }

    /*
    0=Lesion, 1=Background
     */
    private final int Micro_Aneurism = 0, Background = 1;

    private final int [] sizes = new int[2];
    private final int [] min = new int[2];
    private final int [] max = new int[2];

    private final double [] averages = new double[2];
    private final double [] variances = new double[2];
    private final double [] Michelson = new double[2];
    private final double [] contrast = new double[2];

    /**
     * Scalar results of Characterize, kept as fields so that WriteResults can read them without
     * parameters.
     */
    private double average, bx, by, radius, radiusmin, radiusmax, variance, WeberFechner, skewness, kurtosis, skewnessma, kurtosisma;

    /**
     * Splits pixels into the lesion, where the mask is nonzero, and the background, where the mask
     * is zero and the source is below 255. Pixels at 255 outside the mask join neither class.
     */
    private void Characterize(BufferedImage source, BufferedImage mask)
    {
        int border = 0;
        WritableRaster wrs = source.getRaster();
        WritableRaster wrm = mask.getRaster();

        /* Initialize */
        radius = radiusmax = radiusmin = bx = by = average = variance =0;
        // Starts at the largest double so that the first border distance replaces it.
        radiusmin = Double.MAX_VALUE;

        Arrays.fill(sizes, 0);
        Arrays.fill(min, 255);
        Arrays.fill(max, 0);
        Arrays.fill(averages, 0);
        Arrays.fill(variances, 0);

        /* Read image */
        for (int y=0; y<source.getHeight(); y++)
        {
            for (int x=0; x<source.getWidth(); x++)
            {
                if (wrm.getSample(x, y, 0)>0)
                { 
                    sizes[Micro_Aneurism]++;
                    averages[Micro_Aneurism]+= wrm.getSampleDouble(x, y, 0);
                    if(min[Micro_Aneurism] > wrm.getSample(x, y, 0)) min[Micro_Aneurism] = wrm.getSample(x, y, 0);
                    if(max[Micro_Aneurism] < wrm.getSample(x, y, 0)) max[Micro_Aneurism] = wrm.getSample(x, y, 0);		
                    bx+=x;
                    by+=y;
                }
                else if(wrs.getSample(x, y, 0)<255)
                { 
                    sizes[Background]++;
                    averages[Background]+= wrs.getSampleDouble(x, y, 0);
                    if(min[Background] > wrs.getSample(x, y, 0)) min[Background] = wrs.getSample(x, y, 0);
                    if(max[Background] < wrs.getSample(x, y, 0)) max[Background] = wrs.getSample(x, y, 0);
                }
            }
        }
        // The global mean is taken over both classes only, leaving out the 255 pixels. With an
        // empty mask the lesion mean and the barycenter become NaN through the double division
        // 0/0.
        average = (averages[Micro_Aneurism]+averages[Background])/(sizes[Micro_Aneurism]+sizes[Background]);
        averages[Micro_Aneurism] /= sizes[Micro_Aneurism];
        averages[Background] /= sizes[Background];
        // bx and by end as the lesion barycenter, the reference point for the radius measures.
        bx/=sizes[Micro_Aneurism];
        by/=sizes[Micro_Aneurism];
        kurtosisma = skewnessma = 0.0;
        for (int y=0; y<source.getHeight(); y++)
        {
            for (int x=0; x<source.getWidth(); x++)
            {
                if (wrm.getSample(x, y, 0)>0)
                { 
                    variances[Micro_Aneurism] += Math.pow(averages[Micro_Aneurism]-wrs.getSampleDouble(x, y, 0), 2);
                    // Sums squared deviations of both classes from the global mean, giving the
                    // overall spread computed later.
                    variance += Math.pow(wrm.getSampleDouble(x, y, 0)-average, 2);
                    skewnessma += Math.pow(wrm.getSampleDouble(x, y, 0)-averages[Micro_Aneurism], 3);
                    kurtosisma += Math.pow(wrm.getSampleDouble(x, y, 0)-averages[Micro_Aneurism], 4);

                    // Only pixels with a background 8-neighbour count toward the radii, so radius
                    // is the mean barycenter distance over the region outline.
                    if (OnBorder(mask, x, y))
                    {
                        double distance = metric.Distance(bx, by, 0, x, y, 0);
                        radius +=distance;
                        border++;


                        if(distance < radiusmin) radiusmin = distance; 
                        if(distance > radiusmax) radiusmax = distance; 
                    }
                }
                else if(wrs.getSample(x, y, 0)<255)
                { 
                    variances[Background] += Math.pow(averages[Background]-wrs.getSampleDouble(x, y, 0), 2);
                    variance += Math.pow(wrs.getSampleDouble(x, y, 0) - average, 2);
                }
            }
        }
        // With no border pixels, border stays 0 and radius becomes NaN.
        radius /= border;
        // The lesion variance is taken from the raw sum of squares here, since variances are
        // converted only in the next loop.
        skewnessma /= (sizes[Micro_Aneurism]*Math.pow(variances[Micro_Aneurism]/sizes[Micro_Aneurism], 1.5));
        kurtosisma /= (sizes[Micro_Aneurism]*Math.pow(variances[Micro_Aneurism]/sizes[Micro_Aneurism], 2));

        for (int i=0; i<2; i++)
        {
            // variances now holds standard deviations rather than variances. WriteResults writes
            // these values.
            variances[i] = Math.sqrt(variances[i]/sizes[i]);
            // Michelson contrast per class. When max and min are both 0, the double division gives
            // NaN.
            Michelson[i] = (max[i]-min[i]) / (double)(max[i]+min[i]);
            // Range per class is scaled by the global mean, not by the class mean.
            contrast[i] = (max[i]-min[i]) /average;
        }
        variance = Math.sqrt(variance/(sizes[Micro_Aneurism]+sizes[Background]));
        // Skewness and kurtosis here describe the whole source image, unlike skewnessma and
        // kurtosisma, which cover the lesion only.
        IF.Moments(source);
        skewness = IF.Skewness();
        kurtosis = IF.Kurtosis();
        // Relative difference between lesion and background means. Example: 60 against 80 gives
        // 20/80 = 0.25.
        WeberFechner = Math.abs(averages[Micro_Aneurism]-averages[Background])/averages[Background];

        wrm = null;
        wrs = null;
    }

    /**
     * Writes 22 values and the file name, in the same order and number as the 23 header columns.
     * Depth is the lesion max minus min.
     */
    private void WriteResults(String name)
    {
        try 
        {
            out.write(String.valueOf(sizes[Micro_Aneurism]+" ").getBytes("ASCII"));
            out.write(String.valueOf(average+" "+averages[Micro_Aneurism]+" "+averages[Background]+" ").getBytes("ASCII"));
            out.write(String.valueOf((averages[Micro_Aneurism]-averages[Background])+" ").getBytes("ASCII"));
            out.write(String.valueOf(variance+" "+variances[Micro_Aneurism]+" "+variances[Background]+" ").getBytes("ASCII"));
            out.write(String.valueOf((variances[Micro_Aneurism]-variances[Background])+" ").getBytes("ASCII"));
            out.write(String.valueOf(skewness+" "+kurtosis+" "+skewnessma+" "+kurtosisma+" ").getBytes("ASCII"));
            out.write(String.valueOf(Michelson[Micro_Aneurism]+" "+Michelson[Background]+" ").getBytes("ASCII"));
            out.write(String.valueOf(contrast[Micro_Aneurism]+" "+contrast[Background]+" ").getBytes("ASCII"));
            out.write(String.valueOf(WeberFechner+" "+(max[Micro_Aneurism]-min[Micro_Aneurism])+" ").getBytes("ASCII"));
            out.write(String.valueOf(radius+" "+radiusmin+" "+radiusmax+" ").getBytes("ASCII"));
            out.write(String.valueOf(name+"\n").getBytes("ASCII"));
        }
        catch(Exception e)
        {
            // Errors are printed and swallowed, so a failed write can leave a partial row in the
            // file.
            e.printStackTrace();
        }
    }

    /**
     * Writes the header line once per Compute call, before any result row.
     */
    private void WriteColumnNames()
    {
        try 
        {

            out.write(String.valueOf("SizeMA Average AverageMA AverageBack AverageGap ").getBytes("ASCII"));
            out.write(String.valueOf("Variance VarianceMA VarianceBack VarianceGap ").getBytes("ASCII"));
            out.write(String.valueOf("Skewness Kurtosis SkewnessMA KurtosisMA ").getBytes("ASCII"));
            out.write(String.valueOf("MichelsonMA MichelsonBack ContrastMA ContrastBack WeberFechner Depth ").getBytes("ASCII"));
            out.write(String.valueOf("RadiusMA RadiusMinMA RadiusMaxMA MicroAneurism\n").getBytes("ASCII"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tests the 8-neighbourhood for a zero mask pixel. The first four checks return true at any
     * image edge, so the diagonal reads only run when x and y are interior and stay in bounds.
     */
    private boolean OnBorder(BufferedImage ma, int x, int y)
    {	
        if (x== 0  || ma.getRaster().getSample(x-1, y, 0) == 0) return true;
        if (x== ma.getWidth()-1  || ma.getRaster().getSample(x+1, y, 0) == 0) return true;

        if (y== 0  || ma.getRaster().getSample(x, y-1, 0) == 0) return true;
        if (y== ma.getHeight()-1  || ma.getRaster().getSample(x, y+1, 0) == 0) return true;

        if (ma.getRaster().getSample(x-1, y-1, 0) == 0) return true;
        if (ma.getRaster().getSample(x-1, y+1, 0) == 0) return true;
        if (ma.getRaster().getSample(x+1, y-1, 0) == 0) return true;
        return (ma.getRaster().getSample(x+1, y+1, 0) == 0);
    }

    /**
     * Fills the list of sorted-listing indices that Compute skips. 28 and 71 are added twice,
     * which only lengthens the scan, since isAvailable tests membership.
     */
    private void ToExclude()
    {
        forbiden.add(8);
        forbiden.add(11);
        forbiden.add(19);
        forbiden.add(21);
        forbiden.add(23);
        forbiden.add(25);

        forbiden.add(28);
        forbiden.add(28);

        forbiden.add(37);

        forbiden.add(42);
        forbiden.add(43);
        forbiden.add(46);

        forbiden.add(61);
        forbiden.add(63);

        forbiden.add(66);
        forbiden.add(68);

        forbiden.add(71);
        forbiden.add(71);

        forbiden.add(74);
        forbiden.add(75);

        forbiden.add(91);

        forbiden.add(95);
        forbiden.add(96);
        forbiden.add(97);

        forbiden.add(100);
        forbiden.add(102);

        forbiden.add(111);
        forbiden.add(113);
        forbiden.add(116);
        forbiden.add(117);
        forbiden.add(122);
        forbiden.add(124);
        forbiden.add(125);

        forbiden.add(130);

        forbiden.add(142);
        forbiden.add(143); 

        forbiden.add(152);
        forbiden.add(153);

        forbiden.add(164);
        forbiden.add(169);

        forbiden.add(176);

        forbiden.add(180);
        forbiden.add(181);
        forbiden.add(182);

        forbiden.add(193);

        forbiden.add(204);
        forbiden.add(206); 

        forbiden.add(216);
        forbiden.add(217);
        forbiden.add(219);

        forbiden.add(225);
        forbiden.add(227); 
        forbiden.add(228); 
        forbiden.add(231); 
        forbiden.add(232); 

        forbiden.add(246); 

        forbiden.add(248); 
        forbiden.add(249); 

        forbiden.add(252); 

        forbiden.add(258); 

        forbiden.add(261); 
        forbiden.add(263); 

        forbiden.add(266); 

        forbiden.add(269); 
        forbiden.add(271); 
        forbiden.add(273);
        forbiden.add(275);

        forbiden.add(278);
        forbiden.add(279);
        forbiden.add(281);

        forbiden.add(286); 

        forbiden.add(291); 

        forbiden.add(295); 

        forbiden.add(300); 
        forbiden.add(302);
        forbiden.add(303);
        forbiden.add(307); 

        forbiden.add(309); 
        forbiden.add(310);

        forbiden.add(312); 
        forbiden.add(313); 

        forbiden.add(316);
        forbiden.add(317);

        forbiden.add(328); 
        forbiden.add(329); 

        forbiden.add(332); 
        forbiden.add(335); 
        forbiden.add(338); 
        forbiden.add(340);

        forbiden.add(345); 
        forbiden.add(347);
        forbiden.add(349); 
        forbiden.add(351);
        forbiden.add(353); 
        forbiden.add(355); 
        forbiden.add(359);

        forbiden.add(361);
        forbiden.add(363); 
        forbiden.add(364); 
        forbiden.add(365); 
        forbiden.add(366); 

        forbiden.add(379); 

        forbiden.add(382); 

        forbiden.add(390); 

        forbiden.add(393); 
        forbiden.add(396); 
        forbiden.add(398); 
        forbiden.add(399); 

        forbiden.add(401); 
        forbiden.add(402); 
        forbiden.add(403);

        forbiden.add(405);

        forbiden.add(407); 
        forbiden.add(412); 

        forbiden.add(415); 

        forbiden.add(419); 
        forbiden.add(420);

        forbiden.add(424); 

        forbiden.add(427);
        forbiden.add(428); 
        forbiden.add(429);
        forbiden.add(430); 

        forbiden.add(432);
        forbiden.add(434);
        forbiden.add(435); 

        forbiden.add(438);

        forbiden.add(441);
        forbiden.add(442); 
        forbiden.add(445);

        forbiden.add(450);

        forbiden.add(453); 
        forbiden.add(454);
        forbiden.add(455); 

        forbiden.add(459);

        forbiden.add(462);

        forbiden.add(467); 
        forbiden.add(468); 

        forbiden.add(470);
        forbiden.add(471);

        forbiden.add(475); 

        forbiden.add(478); 
        forbiden.add(479);

        forbiden.add(485);

        forbiden.add(489); 

        forbiden.add(500); 
        forbiden.add(502);

        forbiden.add(505); 
        forbiden.add(506);

        forbiden.add(508); 
        forbiden.add(509);
        forbiden.add(510); 
        forbiden.add(511); 

        forbiden.add(515);
        forbiden.add(517);
        forbiden.add(519);
        forbiden.add(521);
        forbiden.add(523);
        forbiden.add(533);
        forbiden.add(535);
        forbiden.add(538);
        forbiden.add(539);
        forbiden.add(543);
        forbiden.add(547);
        forbiden.add(551);
        forbiden.add(552);
        forbiden.add(555);
        forbiden.add(556);
        forbiden.add(559);
        forbiden.add(562);
        forbiden.add(563);
        forbiden.add(566);
        forbiden.add(569);
        forbiden.add(573);
        forbiden.add(574);
        forbiden.add(575);
        forbiden.add(576);
    }
}
