/*
 * Sorts vignette images into numbered cluster folders using a table: each row names an image and
 * its lame, center, field and marker, and column Clusters holds its cluster number. Organize first
 * makes one folder per number from 1 to the column's maximum, then copies each row's image from
 * the Ramis tree into its folder.
 */
package softwares.cmm.ramis.organize;

import arrays.ArrayFeatures;

import filesAndFolders.FilesFolders;
import filesAndFolders.fichiersTabules.FichierTabule;

import java.io.File;

public class OrganizeClusteringResult {

	private final ArrayFeatures AF = new ArrayFeatures();
	
	public void Organize( File Input, int Clusters, File Ramis, File Output ) throws Exception {		
		FichierTabule file = new FichierTabule(Input.getAbsolutePath(),true);
		final int nbLines = file.Height();
		final int image = file.ColumnNumber("Image"), lame = file.ColumnNumber("Lame"), center = file.ColumnNumber("Center"),
				field = file.ColumnNumber("Field"), marker = file.ColumnNumber("Marker");
		final int nbClusters = AF.Maximum(file.getColumnInt(Clusters));
		int y;
		File res = null;
		if( !Output.exists() ) Output.mkdirs();
		for( y=1 ; y<=nbClusters ; y++ ) {
			// Two-digit padding: 5 gives "Cluster 05", 12 gives "Cluster 12"; mkdir suffices since
			// Output exists by now.
			res = new File(Output.getAbsolutePath()+"/Cluster " + (y<10 ? "0" : "") +y);
			res.mkdir();
			res = null;
		}
		for( y=0 ; y < nbLines ; y++ ) {
			File in = new File(Ramis.getAbsolutePath()+"/"+file.getValueString(y,lame)+"/"+file.getValueString(y,center)+"/"+
				file.getValueString(y,field)+"/Marker_"+file.getValueString(y,marker).toLowerCase()+"_Vignettes/"+file.getValueString(y,image));
			File out = new File(Output.getAbsolutePath()+"/Cluster " + (file.getValueInt(y,Clusters)<10 ? "0" : "") + file.getValueInt(y,Clusters) + "/");
			FilesFolders.CopyFile(in,out);
			in = null;
			out = null;
		}
	}
	
}
