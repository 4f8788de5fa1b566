/*
 * Runs a Swing window, also usable as an ImageJ plugin, that measures every TIF, CZI or PNG image
 * in a chosen folder. The Process button first builds the thresholder chosen in the combo box and
 * stores it in tt, then calls Process. For each image, Process median-filters, thresholds, and
 * cleans the mask with one opening and one closing. It then uses the mask to measure the original
 * and the median-filtered image, filling one row in each of two tables and writing three PNGs. The
 * working images are fields that are reused across images and reallocated only when the image size
 * or type changes.
 */
package softwares.ohsu.summer;

import filesAndFolders.FichiersDossiersIHM;
import filesAndFolders.fichiersTabules.FichierTabule;

import gui.MailBox;

import ij.IJ;
import ij.plugin.PlugIn;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import morphology.Close;
import morphology.Open;
import morphology.StructuringElement;

import processing.filters.Median;
import processing.thresholding.ImageThresholder;
import processing.thresholding.PercentileDoubleThresholding;
import processing.thresholding.PercentileThresholding;
import processing.thresholding.TriangleThresholding;

/** 
 * Graphical User Interface (GUI) for Image Quantifier
 *
 */
public class Image_Quantifier extends JFrame implements PlugIn
	{
	private static final long serialVersionUID = 1L; //eclipse warning...
	
	/** Filename filter to read only TIF, CZI, and PNG images */
	private final FilenameFilter fnf =  (file,name)->
    {
    // Skips hidden files such as ".DS_Store". The extension test uses contains, not endsWith, so a
    // name like "scan.tif.bak" also passes.
    if (name.charAt(0)=='.') return false;
	if (name.contains(".tif") || name.contains(".czi") || name.contains(".png")) return true;
	return false;
    };
    
    /**
     * Shared by all images of a run, like open, close and IF below.
     */
    private final Median median = new Median();
    /** Thresholding algorithm to use */
    private ImageThresholder tt = null;
    /** Image for storing the median filtered image */
    private BufferedImage immed = null;
	
    /** Image for storing the thresholded image/segmentation */
	private BufferedImage imthres = null;
	/** Image for storing the sementation result */
	private BufferedImage imgray = null;
	/** temporary image for storing the temp. segmentation result */
	private BufferedImage imtmp = null;
	
	/** Structuring element used for median filtering and binary morphological operations */
	private final StructuringElement se2disk = new StructuringElement(2,StructuringElement.DISK);
	private final Open open = new Open();
	private final Close close = new Close();

	
	
	/** Variable holding the image feature estimations and operations */
	private final ImageFeatures IF = new ImageFeatures();
	
	/** Contructor and launch GUI */
	public Image_Quantifier()
		{
		IHM();
		}

	/** Launch GUI */
	@Override
	public void run(String arg) 
		{
		IHM();
		}

	/** Current path used in GUI */
	private String currentpath = "~/";
	
	/**
	 * Construct and set the GUI
	 */
	private void IHM()
		{
		// Closing the window disposes of this frame only. When this runs as a plugin, the host
		// application stays open.
		WindowListener l = new WindowAdapter() 
			{ 
	    	@Override
	    	public void windowClosing(WindowEvent e) { Image_Quantifier.this.dispose(); }
			};
		addWindowListener(l);
		
		int width = 500;
		int height = 150;
		
		this.setSize(width,height);
		this.setLocation(200,0);
		JLabel labeldir = new JLabel("Directory");
		// Not editable, so the path can only come from the chooser; the text is empty until a
		// folder is chosen.
		JTextField textdir = new JTextField("",23); textdir.setEditable(false);
		JButton butdir = new JButton("Choose");
		butdir.addActionListener(e->{
			File file = FichiersDossiersIHM.ChoisirDossier(currentpath,false); 
			// The parent of the chosen folder is remembered, so the next chooser opens one level
			// above it.
			if (file==null) return; currentpath = file.getParentFile().getAbsolutePath(); 
			textdir.setText(file.getAbsolutePath()); textdir.repaint(); });
		Box box1 = Box.createHorizontalBox();
		box1.add(butdir); box1.add(labeldir); box1.add(textdir);

		JComboBox<String> combobox = new JComboBox<String>();
		// These strings must match the case labels in the switch below; otherwise the default
		// branch throws.
		combobox.addItem("Triangle"); combobox.addItem("Percentile"); combobox.addItem("Double Percentile");
		JLabel labelparam = new JLabel("Parameter(s)");
		JTextField textparam = new JTextField("",7); textparam.setEditable(true);
		Box box2 = Box.createHorizontalBox();
		box2.add(combobox); box2.add(labelparam); box2.add(textparam);
		
		JButton buttonprocess = new JButton("Process");
		buttonprocess.addActionListener(e->
			{
			// Build segmentor
			int nbCPU = Runtime.getRuntime().availableProcessors()-1;
			// Leaves one core free. For example, 8 cores give 7 threads, and a single core gives
			// 0, which is raised to 1.
			if (nbCPU<=0) nbCPU = 1;
			switch ((String)combobox.getSelectedItem())
				{
				case "Triangle": tt = new TriangleThresholding(); break;
				case "Percentile":
					int per = 0;
					// Integer.valueOf throws on empty or non-numeric text, and the catch then
					// shows the message and abandons the run.
					try{ per = Integer.valueOf(textparam.getText()); } catch (Exception E)
						{ MailBox box = new MailBox(MailBox.BOX_OK,"The percentile is not a number!","Error"); box = null; return; }
					// Both bounds are inclusive, so 0 and 100 are accepted.
					if (per<0 || 100<per)
						{ MailBox box = new MailBox(MailBox.BOX_OK,"The percentile is not into the range [0,100].","Error"); box = null; return; }
					tt = new PercentileThresholding(per);
				break;
				case "Double Percentile":
					String[] params = null;
					int permin = 0;
					int permax = 0;
					// Splits on a single space, so "10 90" gives two parts, while "10  90" gives
					// three parts, one of them empty, and is rejected.
					try { 	params = textparam.getText().split(" ");
							if (params.length!=2)
								{ MailBox box = new MailBox(MailBox.BOX_OK,"Two percentiles are required!\nUse space(s) to separate them.","Error"); box = null; return; }
							permin = Integer.valueOf(params[0]); permax = Integer.valueOf(params[1]); }
					catch (Exception E) 
						{ MailBox box = new MailBox(MailBox.BOX_OK,"One of the percentile is not a number!","Error"); box = null; return; }
					// The constructor may reject the pair; its exception message is shown to the
					// user as is.
					try	{ tt = new PercentileDoubleThresholding(permin,permax); }
					catch(Exception E)
						{ MailBox box = new MailBox(MailBox.BOX_OK,E.getMessage(),"Error"); box = null; return; }
				break;
				default: throw new Error("Must not occur.");
				}
			// Runs on the Swing event thread, so the window stays unresponsive until every image
			// is done.
			Process(textdir.getText(),nbCPU);
			});
		
		JButton buttondone = new JButton("Done");
		buttondone.addActionListener(e->{dispose();});

		Box mainbox = Box.createVerticalBox();
		mainbox.add(box1);
		mainbox.add(box2);
		mainbox.add(buttonprocess);
		mainbox.add(buttondone);
		
		JPanel panel = new JPanel();
		panel.add(mainbox);
		panel.setVisible(true);
		panel.setPreferredSize(new Dimension(width,height));
		panel.setDoubleBuffered(true);
		this.setContentPane(panel);
		this.setVisible(true);
		}
	
	
	private void Process(String path, int nbCPU)
		{
		File[] images = (new File(path)).listFiles(fnf);
		// listFiles returns null only when the path cannot be listed. An empty folder gives an
		// empty array, and the run goes on with tables that have no rows.
		if (images==null) 
			{ MailBox box = new MailBox(MailBox.BOX_OK,"No images found!","Error"); box = null; return; }
		// new folder for the results
		File resfile = new File(path+"/Results/"); if (!resfile.exists()) resfile.mkdir();
		// Tabular format for results files
		String[] names = new String[]{"Count","Surface Percentage","Average","SD","Skewness","Kurtosis","Contrast","Michelson","Minimum","Rank05","Rank25","Rank50","Rank75","Rank95","Maximum","Image"};
		// One type per entry of names, 16 in all: 15 measures, then the image name as text in the
		// last column.
		int[] types = new int[]{FichierTabule.INTEGER,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.DOUBLE,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.INTEGER,FichierTabule.STRING};
		// One row per listed image, indexed by i in the loop below.
		FichierTabule file = new FichierTabule(images.length,types,"Results");
		file.setColumnsNames(names);
		FichierTabule filecleaned = new FichierTabule(images.length,types,"Results Cleaned");
		filecleaned.setColumnsNames(names);
		String separator = " \t ";
		file.setSeparator(separator);
		filecleaned.setSeparator(separator);
		IJ.showStatus("Quantifier On");
		IJ.showProgress(0.0);
		// Process one by one
		for (int i=0; i<images.length; i++)
			try {	BufferedImage image = ImageIO.Read(images[i]);
					// The four buffers are all created from the current image on the first image,
					// or when the size or type differs from the previous buffers.
					if (imthres==null || !ImageTools.areDimensionsAndTypeEqual(image,imthres))
						{	imtmp = null; imthres = null; imthres = ImageNew.SameBinary(image); imgray = ImageNew.Same(image); imtmp = ImageNew.Same(image); immed = ImageNew.Same(image); }
					median.Filter(image,se2disk,immed,nbCPU);
					// tt was set by the Process button just before Process was called.
					tt.Filter(immed,imthres,nbCPU);
					ImageConverter.BinaryToGray(imthres,imgray);
					// morphological cleaning with radius = 2, with 1 opening and 1 closing
					open.Filter(imgray,se2disk,imtmp,nbCPU);
					// The closing writes back into imgray, so from here imgray holds the cleaned
					// mask used by every later step.
					close.Filter(imtmp,se2disk,imgray,nbCPU);
					// An empty mask leaves every measure column of the row unset; only the name is
					// written, in the last column, Width()-1.
					if (ImageTools.isBlack(imgray)) // black image (no lamina)
						{
						file.setValue(i,file.Width()-1,images[i].getName());
						filecleaned.setValue(i,filecleaned.Width()-1,images[i].getName());
						}
					else
					{
					// pos walks the columns in the order of names, ending at 15, the name column.
					int pos = 0;
					// Estimate with original image
					ImageComparator.Compare(imgray,"!=",0,image,0,image);
					// Combines the cleaned mask with the original image in place, then computes
					// moments with 0 as the background value.
					IF.Moments(image,0);
					file.setValue(i,pos++,(int)IF.Size());
					// The cast avoids integer division. For example, 5000 pixels in a 200 by 100
					// image give 5000/20000*100 = 25.0.
					file.setValue(i,pos++,((double)IF.Size()/(image.getWidth()*image.getHeight()))*100.0);
					file.setValue(i,pos++,IF.Average());
					file.setValue(i,pos++,IF.StandardDeviation());
					file.setValue(i,pos++,IF.Skewness());
					file.setValue(i,pos++,IF.Kurtosis());
					file.setValue(i,pos++,IF.Contrast(image,0));
					file.setValue(i,pos++,IF.Michelson(image,0));
					// Ranks must run before Minimum through Maximum are read, just as Moments
					// comes before Size through Kurtosis.
					IF.Ranks(image,0);
					file.setValue(i,pos++,(int)IF.Minimum());
					file.setValue(i,pos++,(int)IF.Rank05());
					file.setValue(i,pos++,(int)IF.Rank25());
					file.setValue(i,pos++,(int)IF.Rank50());
					file.setValue(i,pos++,(int)IF.Rank75());
					file.setValue(i,pos++,(int)IF.Rank95());
					file.setValue(i,pos++,(int)IF.Maximum());
					file.setValue(i,pos,images[i].getName());
					// Estimate with median filtering
					pos = 0;
					// The same mask is applied to the median-filtered image, which feeds the
					// "Results Cleaned" table.
					ImageComparator.Compare(imgray,"!=",0,immed,0,immed);
					IF.Moments(immed,0);
					filecleaned.setValue(i,pos++,(int)IF.Size());
					filecleaned.setValue(i,pos++,((double)IF.Size()/(image.getWidth()*image.getHeight()))*100.0);
					filecleaned.setValue(i,pos++,IF.Average());
					filecleaned.setValue(i,pos++,IF.StandardDeviation());
					filecleaned.setValue(i,pos++,IF.Skewness());
					filecleaned.setValue(i,pos++,IF.Kurtosis());
					filecleaned.setValue(i,pos++,IF.Contrast(image,0));
					filecleaned.setValue(i,pos++,IF.Michelson(image,0));
					IF.Ranks(immed,0);
					filecleaned.setValue(i,pos++,(int)IF.Minimum());
					filecleaned.setValue(i,pos++,(int)IF.Rank05());
					filecleaned.setValue(i,pos++,(int)IF.Rank25());
					filecleaned.setValue(i,pos++,(int)IF.Rank50());
					filecleaned.setValue(i,pos++,(int)IF.Rank75());
					filecleaned.setValue(i,pos++,(int)IF.Rank95());
					filecleaned.setValue(i,pos++,(int)IF.Maximum());
					filecleaned.setValue(i,pos,images[i].getName());
					// Output names append a suffix to the full input name; for example, "cell.tif"
					// gives "cell.tif_Bin.png".
					ImageIO.Write(imgray,resfile.getAbsolutePath()+"/"+images[i].getName()+"_Bin.png",ImageIO.PNG);
					ImageIO.Write(image,resfile.getAbsolutePath()+"/"+images[i].getName()+"_Seg.png",ImageIO.PNG);
					ImageIO.Write(immed,resfile.getAbsolutePath()+"/"+images[i].getName()+"_SegMed.png",ImageIO.PNG);
					// The fraction counts finished images; for example, after the third of four,
					// it is 0.75.
					IJ.showProgress((double)(i+1)/images.length);
					image = null;
				}
			} catch (IOException e) { e.printStackTrace(); }
		// Both tables are written once, after the loop, into the Results folder.
		file.Write(resfile.getAbsolutePath()+"/Measures.txt",false);
		filecleaned.Write(resfile.getAbsolutePath()+"/Measures_Cleaned.txt",false);
		IJ.showStatus("Quantifier Done");
		IJ.showMessage("Quantifier","Done");
		// Clearing imthres makes the next run allocate new buffers, whatever size its first image
		// has.
		resfile = null; images = null; imthres = null; imtmp = null; imgray = null;
		MailBox box = new MailBox(MailBox.BOX_OK,"Done!","Processing over"); box = null;
		} // end of Process
	
	/**
	 * Starting from the command line only needs the constructor, which builds and shows the
	 * window.
	 */
	public static void main(String[] args)
		{
		new Image_Quantifier();
		}	
	
	}
