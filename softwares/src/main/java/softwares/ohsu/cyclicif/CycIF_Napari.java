package softwares.ohsu.cyclicif;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import utils.LogFile;

/**
 * Writes, for each scene, a napari script 'Scene [scene] - Napari.py' in the segmentation directory:
 * run with a Python that has napari, it shows the scene's DAPI, marker images (background subtracted
 * if so), positive areas (if the images were saved) and nuclei and cell labels as layers, to check
 * segmentations and positiveness by eye. Only the images found in the directory are listed.
 */
public class CycIF_Napari
{
	public void Napari(List<String> scenes, List<CycIF_RoundCycle> rclist, boolean SubtractBackground, boolean SaveImages, String segmentationdir, LogFile log) throws Exception
	{
		for (String scene: scenes)
		{
			// The prefix "Scene <scene> - " matches the names BackgroundSubtraction writes in the
			// same directory.
			String prefix = segmentationdir+"/Scene "+scene+" - ";
			StringBuilder sb = new StringBuilder(2000);
			sb.append("import napari\n");
			sb.append("from skimage.io import imread\n\n");
			sb.append("viewer = napari.Viewer(title='Scene ").append(scene).append("')\n");
			Add(sb, "image", prefix+"ZProjectionDAPI.png", "DAPI", ", colormap='blue', blending='additive'");
			for (CycIF_RoundCycle rc: rclist)
			{
				// Nuclei-type markers and cycle c1 (any case) point to the SBnuclei image and all
				// others to SBcells. Without background subtraction, the raw marker image is used.
				String image = SubtractBackground ? rc.marker+(rc.type.equals("Nuclei") || rc.cycle.equalsIgnoreCase("c1") ? " SBnuclei" : " SBcells") : rc.marker;
				Add(sb, "image", prefix+image+".png", rc.marker, ", blending='additive', visible=False");
				if (SaveImages) for (String c: new String[]{"Nuclei", "Cells"}) Add(sb, "labels", prefix+rc.marker+"+ Area "+c+".png", rc.marker+"+ "+c, ", visible=False");
			}
			// Both extensions are tried, so when a .png and a .tif of the same labels exist, two
			// layers with the same name are added.
			for (String labels: new String[]{"Nuclei Labels", "Cell Labels"}) for (String ext: new String[]{".png", ".tif"}) Add(sb, "labels", prefix+labels+ext, labels, "");
			sb.append("napari.run()\n");
			
			try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(prefix+"Napari.py")))
			{
				// The script is written as ISO-8859-1 bytes.
				dos.write(sb.toString().getBytes("ISO-8859-1"));
			}
		}
		System.out.println("Napari scripts written in '"+segmentationdir+"'.");
		log.addComment("Napari scripts written in '"+segmentationdir+"'.");
	}
	
	/** Adds a layer for the image if it exists. */
	private static void Add(StringBuilder sb, String layer, String path, String name, String options)
	{
		// A missing file adds no layer, so a scene with no images still gets a script that opens
		// an empty viewer.
		if (new File(path).exists()) sb.append("viewer.add_").append(layer).append("(imread('").append(path).append("'), name='").append(name).append("'").append(options).append(")\n");
	}
}
