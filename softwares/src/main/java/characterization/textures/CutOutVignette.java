package characterization.textures;

import filesAndFolders.FichiersDossiersIHM;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/** Class to randomly cutting out small vignette in a directory which may contain 1 or several source pictures. 
 * The possibility of overlapping betwwen two or more vignette is not taken into account in this class. 
 * The size of the vignette is chosen by the user and may vary from one cut to another. 
 * If no directory is given, an interface allows the user to choose the directory that contains the pictures.
 */
public class CutOutVignette {
	
	//CLASS VARIABLES
	/** Texture or picture from which we want to cut the pieces out. */
	protected BufferedImage Texture = null;
	/** Directory in which we're gonna find the picture to cut. */
	protected File Directory = null;
	/** Directory in wich we're gonna save the cut pieces. */
	protected File Vignettes = null;
	/** All the files we have to open in order to test them and cut them off. */
	protected File [] fichiers = null;
	
	/** CutOut(String Dossier, int N, int Width, int Height)
	 * Cut out in the same way a piece out of a source. The geometrical cut out of the source is randomly done (but this time without any change of order).
	 * @param Dossier The directory where are the sources. Null mean the user will indicate it via the interface.
	 * @param N The number of small pieces we have to cut out of each source.
	 * @param Width The width we want the Vignette to have.
	 * @param Height The height we want the Vignette to have.
	 * */
	public void CutOut(String Dossier,int N, int Width, int Height) throws IOException {
		
		//If one of the parameters is bad the program stops and error message is shown
		TestsAndFiles(Dossier,N,Width,Height);
		
		//Here starts the lookup and the cut up or cut off.
		for(int i=0 ; i<fichiers.length ; i++){
			//Check that the file is indeed a file and not a hidden .DS_Store file or a text file
			if(fichiers[i].isFile()  && !fichiers[i].getName().equalsIgnoreCase(".DS_Store") && !fichiers[i].getName().contains(".txt")){
				// Every file that passes the filter must be readable as an image, otherwise the
				// whole run stops.
				Texture = null;
				Texture = ImageIO.Read(Directory.getPath()+"/"+fichiers[i].getName()); //This is the texture
				int x;
				int y;
				//Tests to check that the vignette size is smaller than the texture size
				if(Width >= Texture.getWidth()) throw new Error("Largeur de la texture inferieure ou egale e la largeur de la vignette souhaitee.");
				if(Height >= Texture.getHeight())throw new Error("Hauteur de la texture inferieure ou egale e la hauteur de la vignette souhaitee.");
				
				// Each source yields N vignettes numbered 0 to N-1, so the output names only
				// differ by source prefix and index.
				for(int j=0 ; j<N ; j++){
					// x stays in [0, textureWidth - Width), e.g. texture 100 and vignette 32 gives
					// x from 0 to 67, so the copy never leaves the image.
					x = (int)(Math.random()*(Texture.getWidth()-Width));
					y = (int)(Math.random()*(Texture.getHeight()-Height));
					
					//Record the sub-image in a new file 
					CutAndSave(fichiers[i].getName(),j,x,y,Width,Height);
				}
				Texture = null;
			}
		}
	}
	
	/** CutOff(String Dossier, int N, int Width, int Height)
	 * In this method N vignette will be cut out of randomly chosen sources. They may not be cut off of each other.
	 * @param Dossier The directory where are the sources. Null mean the user will indicate it via the interface.
	 * @param N The total number of small pieces we have to cut out.
	 * @param Width The width we want the Vignette to have.
	 * @param Height The height we want the Vignette to have.
	 * @throws IOException
	 */
	public void CutOff(String Dossier, int N, int Width, int Height) throws IOException {
		// nb only advances on an accepted file, so vignettes are numbered 0 to N-1 across all
		// sources.
		int i,nb = 0;
		
		//If one of the parameters is bad the program stops and error message is shown
		TestsAndFiles(Dossier,N,Width,Height);
		
		//Without any acceptable source there is nothing to cut off.
		boolean found = false;
		for(File f : fichiers){
			if(f.isFile() && !f.getName().equalsIgnoreCase(".DS_Store") && !f.getName().contains(".txt")) found = true;
		}
		if(!found) return;
		
		//Here starts the lookup and the cut up or cut off.
		while(nb<N){
			
			//This time the choice of the source texture is randomized.
			i = (int)(Math.random()*fichiers.length);
			
			//We check that the file is a texture and not a hidden .DS_Store file.
			if(fichiers[i].isFile()  && !fichiers[i].getName().equalsIgnoreCase(".DS_Store") && !fichiers[i].getName().contains(".txt")){
				// The same source may be drawn many times and is read again on every draw.
				Texture = ImageIO.Read(Directory.getPath()+"/"+fichiers[i].getName()); //This is the texture
				int x;
				int y;
				
				//Tests to check that the vignette size is smaller than the texture size
				if(Width >= Texture.getWidth())throw new Error("Largeur de la texture inferieure ou egale e la largeur de la vignette souhaitee.");
				if(Height >= Texture.getHeight())throw new Error("Hauteur de la texture inferieure ou egale e la hauteur de la vignette souhaitee.");
				
				x = (int)(Math.random()*(Texture.getWidth()-Width));
				y = (int)(Math.random()*(Texture.getHeight()-Height));
				
				//Record the sub-image in a new file 
				CutAndSave(fichiers[i].getName(),nb++,x,y,Width,Height);
			}
		}
	}
	
	/** Asks the user for the directory if it has not been indicated and proceeds to all the tests on the directory and on the parameters.
	 * @param Dossier
	 * @param N
	 * @param Width
	 * @param Height */
	protected void TestsAndFiles(String Dossier, int N, int Width, int Height){
		
		//Tests on the parameters.
		if(N<1) 		{throw new Error("Nombre de vignettes negatif ou nul : "+N);}
		if(Width<1) 	{throw new Error("Largeur de la vignette negative ou nulle : "+Width);}
		if(Height<1) 	{throw new Error("Hauteur de la vignette negative ou nulle : "+Height);}

		//If the directory of the sources is unknown :
		if(Dossier == null) Directory = FichiersDossiersIHM.ChoisirDossier(new File("").getAbsolutePath(), true);
		else Directory = new File(Dossier);
		// listFiles returns null for a path that is not a readable directory, which makes the sort
		// fail.
		fichiers=Directory.listFiles();
		
		//Sort the files in alphabetical order. 
		Arrays.sort(fichiers);
		
		//The directory that is gonna be used to put the cut pieces in is created automatically.
		Vignettes = new File(Directory.getAbsolutePath()+"/Vignettes "+Width+"x"+Height);
		// mkdir is ignored when the folder already exists, so vignettes of the same size overwrite
		// earlier ones with the same name.
		Vignettes.mkdir();
	}
	
	/** Cut the vignette in the texture and save it in the valid file.
	 * @param Num
	 * @param X
	 * @param Y
	 * @param Width
	 * @param Height
	 * @throws FileNotFoundException
	 * @throws IOException */
	protected void CutAndSave(String Nom, int Num, int X, int Y, int Width, int Height) throws FileNotFoundException, IOException {
		
		int x, y; //Useful temporary variables.
		String prefixe = null;
		
		// The vignette is written as an indexed byte image, so only band 0 of the texture is
		// copied.
		BufferedImage Vignette = new BufferedImage(Width,Height,BufferedImage.TYPE_BYTE_INDEXED);
		WritableRaster wrvig = Vignette.getRaster();
		WritableRaster wrtext = Texture.getRaster();
				
	    //Determine the prefix of the pgm file name
	    for(x=Nom.length()-1 ; x>=0 && Nom.charAt(x)!='.' ; x--){}
	    // Takes the file name up to its last dot; a name with no dot gives x of -1 and substring
	    // throws.
	    prefixe = Nom.substring(0, x);
	    
		//Copy of the value from the texture to the new file.
	    for(y=0 ; y<Height ; y++){
			for(x=0 ; x<Width ; x++){
				// X and Y were drawn so that X+Width and Y+Height stay inside the texture.
				wrvig.setSample(x,y,0,wrtext.getSample(x+X, y+Y, 0));
			}
		}

		//Writing the new picture			
		ImageIO.Write(Vignette, Vignettes.getAbsolutePath()+"/"+prefixe+"_"+Num+".pgm", ImageIO.PGM);
		
		//Cleaning to free the memory.
		wrvig = null;
		wrtext = null;
		prefixe = null;
		Vignette = null;
	}
}
