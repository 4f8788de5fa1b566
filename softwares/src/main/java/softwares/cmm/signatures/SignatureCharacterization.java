/*
 * Turns each PNG signature image in a folder into one text line of a result file written inside
 * that folder. ExtractCharacteristics lists and sorts the folder, opens the shared output stream
 * Out, then for each PNG stores the picture and its file name in the fields image and CurrentName
 * before calling Extract. Extract fills holes, labels and separates connected components, then
 * writes five descriptor arrays. It ends the line with the author, forger and authenticity label
 * that isAuthentic parses from CurrentName. Out must be open before Extract runs, and it is closed
 * once the loop ends.
 */
package softwares.cmm.signatures;

import characterization.shapes.fourier.FourierDescriptors;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;
import measures.cclh.FillHole;

import utils.strings.StringToolsImageDV;
import utils.times.Chronometer;

public class SignatureCharacterization {
		
		private DataOutputStream Out=null;
		private File Folder=null;
		private BufferedImage image=null;
				
		private String CurrentName=null;
		
		/**
		 * When FolderPath is null the folder is picked in a dialog that starts at the working
		 * directory; the result file goes in that folder, and a Chrono marker, if given, times the
		 * whole run.
		 */
		public void ExtractCharacteristics(String FolderPath, String ResultFileName, Chronometer Chrono) throws IOException{
			int marker=0;
			Calendar cal = Calendar.getInstance();
	        if(Chrono!=null){
	        	System.out.println("Extraction des caracteristiques des signatures : ");
	        	marker=Chrono.NewMarker();
	        }
	        
			if(FolderPath==null){Folder=FichiersDossiersIHM.ChoisirDossier(new File("").getAbsolutePath(), true);}
			else{Folder=new File(FolderPath);}
	        
	        File[] fichiers=Folder.listFiles();	        
	        // Files sort by path name, so the result rows follow file-name order; listFiles gives
	        // null when the path is not a directory, and the sort then fails.
	        Arrays.sort(fichiers);   
	        
	        File Results=new File(Folder.getAbsolutePath()+"/"+ResultFileName);
	        
	        // FileOutputStream truncates an existing result file, so each run replaces the
	        // previous rows.
	        try {Results.createNewFile();Out=new DataOutputStream(new FileOutputStream(Results));} 
	        catch (IOException e) {e.printStackTrace();}
	        
	        for(int i=0;i<fichiers.length;i++){
	        	// The test is case-sensitive and matches ".png" anywhere in the name; other files
	        	// are skipped but still advance i.
	        	if(fichiers[i].getName().contains(".png")){	        		 
	        		cal = Calendar.getInstance();
		            // The printed i is the position in the whole sorted listing, not a count of
		            // PNGs; MONTH is zero-based, hence the +1.
		            System.out.print(i+" - "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+" e "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)+":"+cal.get(Calendar.SECOND)+"\t");
	        		image=null;
	        		image= ImageIO.Read(fichiers[i].getAbsolutePath());
	        		CurrentName=fichiers[i].getName();
	        		// Extract reads image and CurrentName from the fields just set, so these two
	        		// assignments must come first.
	        		Extract();        		
	        	}	        	
	        }
	        try {Out.close();} 
	        catch (IOException e) {e.printStackTrace();} 
	        
	        if(Chrono!=null){System.out.println("Duree = "+Chrono.getTimeSinceMarker(marker)+"s.");Chrono.FreeMarker(marker);}
	        
	        fichiers=null;
	        Folder=null;
	        image=null;
		}
	
		private BufferedImage[] images=null;
		private final ConnectedComponentLabeling ccl=new FifoCcl();
		private final Iterator<BufferedImage> iter=null;
		private final BufferedImage im=null;
		private final FillHole fh=new FillHole();
		private BufferedImage imfill=null;
		private final FourierDescriptors fd=new FourierDescriptors(0);
		private final Metric metric=new Euclidian();
		
		/**
		 * Reused for every image and set back to 0.0 at the start of each Extract; their lengths
		 * give 5+7+11+13+17 = 53 values per row.
		 */
		private final double[] fd5=new double[5];
		private final double[] fd7=new double[7];
		private final double[] fd11=new double[11];
		private final double[] fd13=new double[13];
		private final double[] fd17=new double[17];
		
		private void Extract() {
			int x;						
			for (x=0;x<fd5.length;x++) fd5[x]=0.0;
			for (x=0;x<fd7.length;x++) fd7[x]=0.0;
			for (x=0;x<fd11.length;x++) fd11[x]=0.0;
			for (x=0;x<fd13.length;x++) fd13[x]=0.0;
			for (x=0;x<fd17.length;x++) fd17[x]=0.0;
			
			imfill=null;
			// The same labeler instance is passed to Fill and then relabels the filled image
			// before components are separated.
			imfill= fh.Fill(image,ccl,1000000,true);
			ccl.Label(imfill, 0, true);
			if(images!=null)images=null;
			images=ccl.SeparateComponents(imfill, 30, 1);
			
			try {			
				for(x=0;x<5;x++)Out.write(String.valueOf(fd5[x]+" ").getBytes("ASCII"));
				for(int i=0;i<7;i++)Out.write(String.valueOf(fd7[i]+" ").getBytes("ASCII"));
				for(int i=0;i<11;i++)Out.write(String.valueOf(fd11[i]+" ").getBytes("ASCII"));
				for(int i=0;i<13;i++)Out.write(String.valueOf(fd13[i]+" ").getBytes("ASCII"));
				for(int i=0;i<17;i++)Out.write(String.valueOf(fd17[i]+" ").getBytes("ASCII"));
				// The row ends with "A<author> F<forger> <type> " and then the file name,
				// extension included, so every row is 53 space-separated numbers followed by these
				// fields.
				Out.write(String.valueOf(isAuthentic()+CurrentName+"\n").getBytes("ASCII"));
				
			} catch (Exception e) {e.printStackTrace();}
		}
		
		// File names end with "-<author>_<forger>_<number>"; the signature is authentic when author and forger match.
		public String isAuthentic(){
			// Scanning backwards from the end of the name: "x-Ab_ab_3" gives forger "ab" (between
			// the last two '_') and author "Ab" (between the preceding '-' and '_'). They match
			// ignoring case, so the result is "AAb Fab Authentique ". A missing separator throws
			// an Error.
			String OnlyName= StringToolsImageDV.DeleteExtension(CurrentName);
			int endf;
			for(endf=OnlyName.length()-1;endf>=0 && OnlyName.charAt(endf)!= '_';--endf);
			if (endf<0)throw new Error("Souci dans l'extraction des informations : numero de signature.");
			
			int enda;
			for(enda=endf-1;enda>=0 && OnlyName.charAt(enda)!= '_';--enda);
			if (enda<0)throw new Error("Souci dans l'extraction des informations : nom du faussaire.");
					
			String Faussaire=OnlyName.substring(enda+1,endf);
						
			int deb;
			for(deb=enda-1;deb>=0 && OnlyName.charAt(deb)!= '-';--deb);
			if (deb<0)throw new Error("Souci dans l'extraction des informations : nom de l'auteur.");
			String Auteur=OnlyName.substring(deb+1,enda);
				
			String Type= (Faussaire.equalsIgnoreCase(Auteur))?"Authentique":"Contrefacon";
			return "A"+Auteur+" F"+Faussaire+" "+Type+" ";		
		}
	
	}
