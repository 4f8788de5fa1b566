package segmentation.cells;

import filesAndFolders.FilesFolders;

import images.ImageFeatures;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import utils.LogFile;
import utils.cmd.LaunchCMD;
import utils.python.PythonLauncher;

/**
 * Runs nuclei segmentation with one of three deep learning back ends, chosen from the prefix of
 * ModelName. Mask R-CNN and Mesmer run generated Python scripts, while CellPose runs as a
 * command-line module.
 */
public class DapiDL {

	
	
	//######################################################
	//######################################################
	//### Dynamically defined stuff
	//######################################################
	//######################################################
	private final int Magnification;
	private final String Python_Path;

	/**
	 * Python_Path is the interpreter used for every back end. Magnification is stored but not read
	 * by any of the methods below.
	 */
	public DapiDL(String Python_Path, int Magnification) {
		this.Python_Path = Python_Path;
		this.Magnification = Magnification;
	}
	
	
	
	
	
	//######################################################
	//######################################################
	//### Parameters
	//######################################################
	//######################################################
	/**
	 * Used to identify the set of images to be segmented in the input folder. If null, an exception is thrown.
	 */
	public String Keyword = null;
	/**
	 * Determines which model is used. Default is null. An exception is thrown if not set. It must follow a very strict format.
	 * For Mask R-CNN: MaskRCNN_[dim]x[dim]_R50C4_Norm=[Norm]_*. For CellPose: CellPose_[cpu/gpu]. For Mesmer: Mesmer_mpp=[mpp].
	 */
	public String ModelName = null;
	/**
	 * Only for Mask R-CNN model. Used as a threshold to keep detected nuclei. Default is 0.13f. Must be in ]0.0f, 1.0f[.
	 */
	public float Threshold = 0.13f;
	/**
	 * [Mask R-CNN model] Number of images sent at the same time to be treated by the box detector. Images are supposed to fit in method's input dimensions [dim, dim].
	 * For Mesmer - not used. Default is [5].
	 */
	public int BatchSize = 5;
	/**
	 * [Mask R-CNN model] Used in DeepLerningImages. Its the size of the border effect around tiles. Input tiles are thus sized as [dim + BorderEffectSize, dim + BorderEffectSize].
	 * For Mesmer - not used .Default is [73].
	 */
	public int BorderEffectSize = 73;
	/**
	 * [Mask R-CNN model] Used in DeepLerningImages. Sets the number of time the detection of overlaid tiles is done when input images are not square. Default is 7.
	 * For Mesmer - not used. Default is [7].
	 */
	public int CheckOverlap = 7;
	/**
	 * [Mask R-CNN model] Used in DeepLerningImages. Set it to true if you want to save individual nuclei extraction. Default is true.
	 */
	public boolean SaveNuclei = true;

	
	
	
	
	//######################################################
	//######################################################
	//### Execution(s)
	//######################################################
	//######################################################
	/**
	 * Launches the segmentation process.
	 * In case of Mask R-CNN model, Output contains at least [_Labels.tif] images. It contains also one [Box][id].png image per detected and valid nuclei. 
	 * In case of CellPose, results are stored directly in output folder.
	 * @param outputdir : String. Folder path to read from. New intermediate files are written in. Cannot be null.
	 * @param AllowMultipleGPUs : boolean. Set it to true to use multiple GPUs.
	 * @param log : LogFile. Elements written in. Cannot be null.
	 * @return Returns true if nuclei are successfully segmented (at least no crash in python code), false otherwise.
	 * @throws Exception Thrown in case of unrecoverable problem. The files were for example inaccessible.
	 */
	public boolean Segmentation(String outputdir, boolean AllowMultipleGPUs, LogFile log) throws Exception {
		if (ModelName == null) {
			throw new IllegalArgumentException("No model name.");
		}
		if (Keyword == null) {
			throw new IllegalArgumentException("No keyword.");
		}
		// The prefix is compared case-insensitively, so "maskrcnn_…", "MaskRCNN_…" and
		// "MASKRCNN_…" all reach the same back end. Keyword and ModelName are checked first
		// because every back end reads both.
		if (ModelName.toLowerCase().startsWith("maskrcnn")) {
			return SegmentationMaskRCNN(outputdir, AllowMultipleGPUs, log);
		} else if (ModelName.toLowerCase().startsWith("cellpose")) {
			return SegmentationCellPose(outputdir, log);
		} else if (ModelName.toLowerCase().startsWith("mesmer")) {
			return SegmentationMesmer(outputdir, log);
		} else {
			throw new IllegalArgumentException("Unsupported model name: '" + ModelName + "'.");
		}
	}// end of function Segmentation.
	
	
	
	
	
	
	//######################################################
	//######################################################
	//### Executions
	//######################################################
	//######################################################
	/**
	 * Private function that launches the segmentation using Mask R-CNN
	 * @param outputdir : String. Folder path to read from. New intermediate files are written in.
	 * @param AllowMultipleGPUs : boolean. Set it to true to use multiple GPUs.
	 * @param log : LogFile.
	 * @return Returns a boolean. True if success, false otherwise. Creates a [tmp] folder in the outputdir folder to store python files.
	 * @throws IOException Thrown in case there is a problem with provided files. Either doesn't exist or isn't accessible.
	 * @throws InterruptedException.
	 */
	private boolean SegmentationMaskRCNN(String outputdir, boolean AllowMultipleGPUs, LogFile log) throws IOException, InterruptedException {
		System.out.println("\n\nStarting nuclei segmentation using Mask R-CNN.");
		
		//######################################################
		//### Get the box size
		//######################################################
		int ModelDim;
		// The dimension is found anywhere in the name, not only in the second field. If both sizes
		// appear, 256 wins.
		if (ModelName.contains("256x256")) {
			ModelDim = 256;
		} else if (ModelName.contains("512x512")) {
			ModelDim = 512;
		} else {
			throw new IllegalArgumentException("Model dimensions not found.");
		}
		
		//######################################################
		//### Usual checks
		//######################################################
		if ((Threshold <= 0.0f) || (1.0f <= Threshold)) {
			throw new IllegalArgumentException("Threshold <= 0.0f or 1.0f <= Threshold.");
		}
		
		// Zero is accepted and gives tiles of exactly [dim, dim].
		if (BorderEffectSize < 0) {
			throw new IllegalArgumentException("BorderEffectSize < 0.");
		}
		
		// "_Norm=" is 6 characters long, so adding 6 below lands on the first normalization
		// letter. For example, in "MaskRCNN_256x256_R50C4_Norm=CR_v1" it lands on 'C'.
		int normpos = ModelName.indexOf("_Norm=");
		
		if (normpos < 0) {
			IOException ex = new IOException("Nuclei segmentation model name does not respect the norm. (1)");
			if (log != null) {
				log.addNewException(ex, "Normalization issue.");
			}
			throw ex;
		}
		
		normpos = normpos + 6;
		String Norm = null;
		
		// Only the letters right after "_Norm=" are read, and anything after "B" or "CR" is
		// ignored. A name that ends right after "_Norm=", or right after "_Norm=C", makes charAt
		// throw StringIndexOutOfBoundsException instead of the IOException below.
		if (ModelName.charAt(normpos) == 'B') {
			Norm = "B";
		} else if ((ModelName.charAt(normpos) == 'C') && (ModelName.charAt(normpos+1) == 'R')) {
			Norm = "CR";
		} else {
			IOException ex = new IOException("Nuclei segmentation model name does not respect the norm. (2)");
			if (log != null) {
				log.addNewException(ex, "Normalization issue.");
			}
			throw ex;
		}
		
		//######################################################
		//### Information display
		//######################################################
		System.out.println("\nNuclei segmentation configuration:");
		System.out.println(" - Python_Path = " + Python_Path);
		System.out.println(" - ModelName = " + ModelName);
		System.out.println(" - Normalization = " + Norm);
		System.out.println(" - Threshold = " + Threshold);
		System.out.println(" - BatchSize = " + BatchSize);
		System.out.println(" - BorderEffectSize = " + BorderEffectSize);
		System.out.println(" - CheckOverlap = " + CheckOverlap);
		System.out.println("");
		
		//######################################################
		//### Get the current folder as model folder
		//######################################################
		String path = System.getProperty("user.dir");
		
		//######################################################
		//### Get the model name as absolute path
		//######################################################
		String Model_Path = path + "/DeepLearningModels/" + ModelName;
		
		
		
		//######################################################
		//######################################################
		//### Python script
		//######################################################
		//######################################################
		StringBuilder sb = new StringBuilder(1001);
		
		//######################################################
		//### Standard libraries
		//######################################################
		sb.append("import os").append("\n");
		sb.append("import sys").append("\n");
		sb.append("import torch").append("\n");
		sb.append("from torch import nn").append("\n\n");
		
		//######################################################
		//### Application libraries
		//######################################################
		sb.append("import FiReTiTiPyLib.Normalizers as Normalizers").append("\n");
		sb.append("import FiReTiTiPyLib.FiReTiTiPyTorchLib.FiReTiTiPyTorchLib_Segmentator as FiReTiTiPyTorchLib_Segmentator").append("\n\n");
		
		//######################################################
		//### Get device
		//######################################################
		sb.append("device = torch.device('cuda' if torch.cuda.is_available() else 'cpu')").append("\n");
		sb.append("warning = '' if str(device) == 'cuda' else \"WARNING - \"").append("\n");
		sb.append("print(warning + \"Device = \" + str(device))").append("\n\n");
		
		//######################################################
		//### Get model
		//######################################################
		sb.append("if str(device) == 'cpu':").append("\n");
		// map_location lets a model saved on a GPU load on a machine without CUDA.
		sb.append("	model = torch.load('").append(Model_Path).append("', map_location=torch.device('cpu'))").append("\n");
		sb.append("else:").append("\n");
		sb.append("	model = torch.load('").append(Model_Path).append("')").append("\n\n");
		
		// The flag only adds script lines. DataParallel is applied only when CUDA is present and
		// more than one device is visible.
		if (AllowMultipleGPUs) {
			sb.append("if str(device) == 'cuda' and 1 < torch.cuda.device_count():").append("\n");
			sb.append("	print(\"Let's use\", torch.cuda.device_count(), \"GPUs!\")").append("\n");
			sb.append("	model = nn.DataParallel(model)").append("\n\n");
		}
		
		// The move to the device comes after any DataParallel wrapping, so the wrapper and the
		// model end up on the same device.
		sb.append("model = model.to(device)").append("\n");
		sb.append("model.eval()").append("\n\n");

		
		
		//######################################################
		//### Launch segmentation
		//######################################################
		
		// Source folder
		sb.append("inputs = '").append(outputdir).append("'").append("\n");
		
		// Model input dimension
		sb.append("dim = ").append(ModelDim).append("\n");
		
		// Normalization
		switch (Norm) {
		case "B":
			// Both normalizers receive 65535.0, the top of the unsigned 16-bit range, as their
			// maximum value.
			sb.append("InputsNormalizers = [Normalizers.Basic(MaxValue=65535.0)]").append("\n");
			break;
		case "CR":
			sb.append("InputsNormalizers = [Normalizers.CenterReduce(MaxValue=65535.0)]").append("\n");
			break;
		default:
			// This is reached only if the Norm parsing above changes, since Norm is always "B" or
			// "CR" here.
			throw new IOException("Unknown normalization. Must not occur.");
		}
		
		// Batch size and overlaping
		sb.append("BatchSize = ").append(BatchSize).append("\n");
		sb.append("BorderEffectSize = ").append(BorderEffectSize).append("\n");
		sb.append("CheckFullOverlap = ").append(CheckOverlap).append("\n\n");
		
		// Launch
		sb.append("segmentator = FiReTiTiPyTorchLib_Segmentator.Segment()").append("\n");
		sb.append("segmentator.MaskRCNN(inputs, '");
		sb.append(Keyword);
		sb.append("', model, device, CropSize=dim, BorderEffectSize=BorderEffectSize, ");
		sb.append("InputsNormalizers=InputsNormalizers, BatchSize=BatchSize, CheckFullOverlap=CheckFullOverlap, ");
		
		// Output results and display
		sb.append("ResultsDirPath='").append(outputdir);
		// The Java boolean must be spelled as a Python literal, True or False.
		sb.append("', SaveIndividualObject=").append(SaveNuclei ? "True":"False");
		// Java float text is valid Python. For example, 0.13f prints as "0.13" and 1.0E-4f as
		// "1.0E-4".
		sb.append(", BoxProbability=").append(Threshold).append(")\n\n");
		
		sb.append("print('Segmentation Done!')").append("\n");
		
		//######################################################
		//######################################################
		//### End of python script
		//######################################################
		//######################################################
		sb.append("sys.exit(0)").append("\n");
		
		//######################################################
		//### Call python script
		//######################################################
		PythonLauncher pl = new PythonLauncher(Python_Path);
		
		// The script is written under outputdir/tmp.
		if (pl.Run(outputdir + "/tmp/Script.py", sb, "-X faulthandler", log, true)) {
			System.out.println("Deep learning (Mask R-CNN) based nuclei segmentation done.");
			return true;
		}
		
		// Else, something went wrong
		System.out.println("Deep learning (Mask R-CNN) based nuclei segmentation FAILURE!!!");
		System.err.println("Deep learning (Mask R-CNN) based nuclei segmentation FAILURE!!!");
		// log is dereferenced here without the null check used above, so a null log only works on
		// the success path.
		log.addNewError(new Error("Nuclei segmentation failure."), "Failed to segment nuclei.");
		return false;
	}// end of function SegmentationMaskRCNN.
	
	
	
	
	
	
	private boolean SegmentationCellPose(String outputdir, LogFile log) throws Exception {
		System.out.println("\n\nStarting nuclei segmentation using CellPose.");
		System.out.println("\u001B[32m WARNING - CellPose might be extremely slow for big images.\u001B[0m");
		
		// split drops trailing empty strings, so "CellPose_" gives a single part and is rejected
		// below. split never returns null.
		String[] parts = ModelName.split("_");
		
		if ((parts == null) || (parts.length == 1)) {
			throw new IllegalArgumentException("Wrong format for CellPose. Expected at least: 'CellPose_[gpu/cpu]'.");
		}
		
		if (!parts[0].equalsIgnoreCase("CellPose")) {
			throw new IllegalArgumentException("Wrong segmentation model calling. First element is not 'CellPose'.");
		}
		
		// Only copies of the selected images go into tmpImages, so that "--dir" makes CellPose see
		// just those images. The folder is deleted only after a successful run.
		File tmpdir = new File(outputdir + "/tmpImages/");
		if (!tmpdir.exists()) {
			tmpdir.mkdirs();
		}
		
		List<String> args = new LinkedList<>();
		args.add(Python_Path);
		args.add("-m");
		args.add("cellpose");
		args.add("--dir");
		args.add(tmpdir.getAbsolutePath());
		args.add("--pretrained_model");
		args.add("nuclei");
		args.add("--chan");
		args.add("0");
		
		System.out.println("\nNuclei segmentation configuration:");
		System.out.println(" - Python_Path = " + Python_Path);
		System.out.println(" - ModelName = " + ModelName);
		
		// Options are matched case-insensitively in any order. Any prefix "cpu…" is accepted, but
		// "gpu" must match exactly.
		for (int i=1; i<parts.length; i++) {
			String part = parts[i].toLowerCase();
			
			if (part.startsWith("cpu")) {
				System.out.println("\t => CPU");
				continue;
			} else if (part.equals("gpu")) {
				args.add("--use_gpu");
				System.out.println("\t => GPU");
				continue;
			} else if ((part.startsWith("d=")) || (part.startsWith("diam=")) || (part.startsWith("diameter="))) {
				// A value that is not an integer throws NumberFormatException, and a negative
				// value becomes 0. For example, "d=30" adds "--diameter 30".
				int Diameter = Math.max(0, Integer.parseInt(part.substring(part.indexOf("=")+1)));
				args.add("--diameter");
				args.add(String.valueOf(Diameter));
				System.out.println("\t => Diameter = " + Diameter);
				continue;
			} else if ((part.startsWith("f=")) || (part.startsWith("flow="))) {
				// The flow threshold is clamped to [0, 1]. For example, "f=1.5" gives 1.0 and
				// "f=-2" gives 0.0.
				float Flow = Math.max(0, Math.min(1, Float.parseFloat(part.substring(part.indexOf("=")+1))));
				args.add("--flow_threshold");
				args.add(String.valueOf(Flow));
				System.out.println("\t => Flow = " + Flow);
				continue;
			} else if ((part.startsWith("b=")) || (part.startsWith("bs=")) || (part.startsWith("batch=")) || (part.startsWith("batchsize="))) {
				int batch = Math.max(1, Integer.parseInt(part.substring(part.indexOf("=")+1)));
				args.add("--batch_size");
				args.add(String.valueOf(batch));
				System.out.println("\t => Batch size = " + batch);
				continue;
			} else if (part.equals("fast")) {
				args.add("--fast_mode");
				System.out.println("\t => Fast mode activated");
				continue;
			} else {
				System.out.println("Unknown CellPose parameter '" + part + "'.\n");
				System.out.println("Supported parameters: cpu/gpu, d/diam/diameter, f/flow/ b/bs/batch/batchsize, fast.\n");
				System.err.println("Unknown CellPose parameter '" + part + "'.\n");
				Exception ex = new IllegalArgumentException("Unknown parameter: '" + part + "'.");
				log.addNewException(ex, "Unknown parameter.");
				throw ex;
			}
		}
		
		// Masks are requested as TIFF, which matches the "_cp_masks.tif" suffix searched for after
		// the run.
		args.add("--save_tif");
		args.add("--no_npy");
		
		System.out.println("");
		
		// Hidden files are skipped, and names must contain Keyword and end in .png or .PNG.
		// listFiles returns null when outputdir is not a readable directory, and the loop then
		// throws NullPointerException.
		File[] images = new File(outputdir).listFiles((dir, name) -> (name.charAt(0) != '.') && (name.contains(Keyword)) && (name.endsWith(".png") || name.endsWith(".PNG")));
		for (File im:images) {
			FilesFolders.CopyFile(im, new File(tmpdir.getAbsolutePath() + "/" + im.getName()));
		}
		
		//######################################################
		//### Launch
		//######################################################
		String[] cpcmd = args.toArray(new String[1]);
		String[] env = {"LC_ALL=en_US.UTF-8", "LANG=en_US.UTF-8"};

		if (new LaunchCMD().Run(cpcmd, env, log)) {
			System.out.println("Deep learning (cellPose) based nuclei segmentation done.\n");
			
			ImageFeatures IF = new ImageFeatures();
			
			File[] cpres = new File(tmpdir.getAbsolutePath()).listFiles((dir, name) -> (name.charAt(0) != '.') && (name.endsWith("_cp_masks.tif")));
			for (File im:cpres) {
				BufferedImage image = ImageIO.Read(im);
				
				// Label count decides the format. For example, a maximum label of 70000 does not
				// fit in 16 bits and is written as TIFF, while 3000 is written as PNG.
				int max = (int) IF.Maximum(image);
				
				if (max <= 0xFFFF) {
					// For example, "A_DAPI_cp_masks.tif" becomes "A_DAPI - Labels.png".
					ImageIO.Write(image, outputdir + "/" + im.getName().replace("_cp_masks.tif", " - Labels.png"), ImageIO.PNG);
				} else {
					ImageIO.Write(image, outputdir + "/" + im.getName().replace("_cp_masks.tif", " - Labels.tif"), ImageIO.TIF);
				}
				
				image = null;
			}
			
			FilesFolders.Delete(tmpdir);
			return true;
		}
		
		System.out.println("Deep learning (CellPose) based nuclei segmentation FAILURE!!!\n");
		System.err.println("Deep learning (CellPose) based nuclei segmentation FAILURE!!!\n");
		// log must not be null here.
		log.addNewException(new Exception("Nuclei segmentation failure."), "Failed to segment nuclei.");
		return false;
	}// end of function SegmentationCellPose.
	
	
	
	
	
	private boolean SegmentationMesmer(String outputdir, LogFile log) throws IOException, InterruptedException {
		System.out.println("\n\nStarting nuclei segmentation using Mesmer.");
		
		// The mpp value cannot contain '_'. "Mesmer_mpp=0.5" splits into exactly two parts.
		String[] parts = ModelName.split("_");
		
		// Unlike the other back ends, bad Mesmer arguments return false instead of throwing.
		if (2 < parts.length) {
			String txt = "Mesmer - more than one argument found.";
			System.out.println("Mesmer - more than one argument found. Expected: Mesmer_mpp=???\n");
			System.err.println("Mesmer - more than one argument found. Expected: Mesmer_mpp=???\n");
			log.addNewException(new Exception("Mesmer - more than one argument found."), "Mesmer - more than one argument found.");
			return false;
		}
		
		// "None" is a Python literal, so without an mpp argument Mesmer gets image_mpp=None.
		String image_mpp = "None";
		for (int i=1; i<parts.length; i++) {
			if (parts[i].toLowerCase().startsWith("mpp=")) {
				// The value is pasted raw into Python source, so it must be a Python number
				// literal. For example, "MPP=0.5" gives "0.5".
				image_mpp = parts[i].substring(4);
			} else {
				String txt = "Mesmer - unknown argument: '" + parts[i] + "'.";
				System.out.println(txt);
				System.err.println(txt);
				log.addNewException(new Exception(txt), txt);
				return false;
			}
		}
		
		System.out.println("\nNuclei segmentation configuration:");
		System.out.println(" - Python_Path = " + Python_Path);
		System.out.println(" - ModelName = " + ModelName);
		System.out.println("	 => Micron per pixel = " + image_mpp);
		System.out.println("");
		
		PythonLauncher pl = new PythonLauncher(Python_Path);
		
		// The same Script.py is rewritten for each image.
		File tmpdir = new File(outputdir + "/tmp/");
		if (!tmpdir.exists()) {
			tmpdir.mkdirs();
		}
		File[] images = new File(outputdir).listFiles((dir, name) -> (name.charAt(0) != '.') && (name.contains(Keyword)) && (name.endsWith(".png") || name.endsWith(".PNG")));
		
		for (File im:images) {
			StringBuilder sb = new StringBuilder(1001);
			sb.append("import sys").append("\n");
			sb.append("import numpy").append("\n");
			sb.append("import FiReTiTiPyLib.ImagesIO as imIO").append("\n\n");
			sb.append("from deepcell.applications import Mesmer").append("\n");
			sb.append("from skimage.io import imread").append("\n\n");
			
			sb.append("path = '").append(im.getAbsolutePath()).append("'\n");
			sb.append("print('Segmenting: ' + path)\n");
			sb.append("image = imread(path)\n");
			// The single grayscale image is duplicated into two channels. After expand_dims, a 2D
			// image of H×W becomes (1, H, W, 2).
			sb.append("imstack = numpy.stack((image, image), axis=-1)\n");
			sb.append("imstack = numpy.expand_dims(imstack, 0)\n\n");
			
			sb.append("app = Mesmer()\n");
			sb.append("labels = app.predict(imstack, batch_size=1, image_mpp=").append(image_mpp).append(", compartment='nuclear')\n");
			sb.append("labels = labels.squeeze()\n");
			// Every occurrence of Keyword in the file name is replaced, but folder names are kept.
			// For example, Keyword "DAPI." turns "/d/A_DAPI.png" into "/d/A_Nuclei
			// Labels.png".
			sb.append("imIO.Write(labels, True, '").append(new File(im.getAbsoluteFile().getParentFile(), im.getName().replace(Keyword, "Nuclei Labels.")).getAbsolutePath()).append("')\n\n");
			sb.append("print('Nuclei segmentation done.')\n");
			sb.append("sys.exit(0)\n");
			
			// The first failure stops the loop. Labels already written stay on disk and tmp is not
			// deleted.
			if (!pl.Run(tmpdir.getAbsolutePath() + "/Script.py", sb, "-X faulthandler", log, true)) {
				System.out.println("Deep learning (Mesmer) based nuclei segmentation FAILURE!!!");
				System.err.println("Deep learning (Mesmer) based nuclei segmentation FAILURE!!!");
				log.addNewError(new Error("Nuclei segmentation failure for image '" + im.getAbsolutePath() + "'."), "Failed to segment nuclei for image '" + im.getAbsolutePath() + "'.");
				return false;
			}
			
			System.out.println("Deep learning (Mesmer) based nuclei segmentation done.");
		}
		
		// tmp is removed only when every image succeeded.
		FilesFolders.Delete(tmpdir);
		return true;
	}// end of function SegmentationMesmer.
	
}// end of DapiDL class.
