package characterization;

import characterization.textures.statisticalmatrices.rlm.RLMfeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.olzm.GlolzmFeatures;
import characterization.textures.statisticalmatrices.thibaultmatrices.szm.SZMfeatures;

import images.ImageConverter;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import morphology.StructuringElement;
import morphology.granulometry.AntiGranulometryMultiSE;
import morphology.granulometry.GranulometryMultiSE;
import morphology.granulometry.PatternSpectrumMultiSE;
import morphology.levelings.Leveling;

import processing.reducer.ColorReducer;

import utils.times.Chronometer;

/**
 * Classe permettant d'extraire les caractéristiques d'une image
 */
public class CharacterizePC
{
	/**
	 * Conversion codes for colour images: 0 to 2 keep a single channel, 3 and 4 pass 0 and 1 to
	 * RGB_To_GrayLevel. Any other value makes each colour image fail and get a zero row.
	 */
	public final static int RGB_TO_CHANNEL0=0;
	public final static int RGB_TO_CHANNEL1=1;
	public final static int RGB_TO_CHANNEL2=2;
	public final static int RGB_TO_GRAY601=3;
	public final static int RGB_TO_GRAY709=4;

	/**
	 * Must be set by one of the set* methods before Extract, which throws an Error otherwise.
	 */
	private PreComputable action=null;
	/**
	 * Stays -1 until Extract resets it to 0 just before the loop over files.
	 */
	private int nbErrors=-1;
	private DataOutputStream Out=null;																		// Flux de sortie pour écriture dans le fichier
	/**
	 * Tile position parsed from the file name by FindCoodinates; overwritten for every image.
	 */
	private int abscisse;
	private int ordonnee;

	/**
	 * Génère les caractéristiques dans un fichier
	 *
	 * @param Folder		Le répertoire à traiter
	 * @param source		L'image utilisée pour le pré-calcul
	 * @param Result		Le fichier dans lequel stocker le résultat
	 * @param convertion	Méthode de conversion si image en couleur
	 * @param nbCPU			Le nombre de cpu à utiliser
	 * @param Chrono		Le chronomètre (si pas de chrono, mettre null)
	 */
	public void Extract(File Folder, BufferedImage source, File Result, int convertion, int nbCPU, Chronometer Chrono)
	{
		if (action==null)
			throw new Error("Action must be defined before the call to this method.");
		if (!Folder.isDirectory())
			throw new IllegalArgumentException("This file is not a directory.");

		// Not recursive: only direct children are looked at, and any file whose name contains
		// ".png" anywhere is taken.
		File[] listfiles =Folder.listFiles();
		int marker=0; if (Chrono!=null) { System.out.print("Characteristics extraction with pre-computation: "); marker=Chrono.NewMarker(); }

		/*---- Ouverture du fichier de sortie ----*/
		try
		{
			// FileOutputStream truncates an existing file, so a previous result is lost on each
			// run.
			if (!Result.exists())
				Result.createNewFile();
			Out = new DataOutputStream(new FileOutputStream(Result));
			// The header is written before PreCompute, so the column names come from the action
			// before it has seen the source image.
			WriteColumnNames();
		}
		catch (IOException e)
		{ e.printStackTrace(); throw new Error(e.getMessage()); }

		/*---- Calcul des constantes sur l'image ----*/
		action.PreCompute(source, nbCPU);

		/*---- Ecriture du fichier et caculs ----*/
		nbErrors=0;
		// A failing image never stops the loop: Characterizer catches everything and still writes
		// a row.
		for (int l=0; l<listfiles.length; l++)
			if (listfiles[l].isFile())
				if (listfiles[l].getName().contains(".png"))
					Characterizer(listfiles[l], convertion, nbCPU);

		if (Chrono!=null) { System.out.println(Chrono.getTimeSinceMarker(marker)); Chrono.FreeMarker(marker); }
		listfiles=null; System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}

	/** Caractérise l'image désignée par name et écrit le résultat de caractérisation dans le fichier */
	private void Characterizer(File name, int convertion, int nbCPU)
	{
		BufferedImage image=null; BufferedImage vignette=null;

		try
		{
			try
			{
				// The name check comes after the read, so an unnamed tile is still loaded before
				// being rejected as an error.
				image=ImageIO.Read(name.getAbsolutePath()); if(!FindCoodinates(name.getName())) throw new Error("Image's name does not contain coodinates: "+name.getName());
				/*---- Cas des images en couleurs ----*/
				switch (image.getType())
				{
					case BufferedImage.TYPE_INT_RGB:	case BufferedImage.TYPE_INT_BGR:	case BufferedImage.TYPE_3BYTE_BGR:
						switch (convertion)
						{
							// The conversion code itself is passed as the channel index, which is
							// why the three channel codes are 0, 1 and 2.
							case RGB_TO_CHANNEL0:	case RGB_TO_CHANNEL1:	case RGB_TO_CHANNEL2:	vignette=ImageConverter.Channel(image, convertion);				break;
							case RGB_TO_GRAY601:	vignette = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE601);	break;
							case RGB_TO_GRAY709:	vignette = ImageConverter.RGB_To_GrayLevel(image, ImageConverter.CIE709);	break;
							default: throw new IllegalArgumentException("Conversion mode unknown.");
						}
						break;
					// Grey and binary images are used as they are; the conversion mode is ignored.
					case BufferedImage.TYPE_BYTE_GRAY:
					case BufferedImage.TYPE_USHORT_GRAY:
					case BufferedImage.TYPE_BYTE_BINARY:
						vignette=image;
						break;
					default: throw new IllegalArgumentException("Image type not yet supported.");
				}

				/*---- Calculs ----*/
				action.FastCompute(abscisse, ordonnee, abscisse+vignette.getWidth()-1, ordonnee+vignette.getHeight()-1);
				// Only the tile size is given to FastCompute: the box runs from (abscisse,
				// ordonnee) to the last pixel inclusive, e.g. a 64x32 tile at 128,256 gives
				// 128,256,191,287.
				image=null; vignette=null;
			}
			catch (Error E)
			{ System.err.println("Error "+(nbErrors++)+"(computation) => "); E.printStackTrace(); Arrays.fill(action.Features(), 0.0d); image=null; vignette=null; }
			catch (Exception E)
			{ System.err.println("Exception "+(nbErrors++)+"(computation) => "); E.printStackTrace(); Arrays.fill(action.Features(), 0.0d); image=null; vignette=null; }
		}
		/*---- Nettoyage ----*/
		finally
		{ image=null; vignette=null; }

		/*---- Ecriture ----*/
		try
		{
			// Runs even after a failure, so every accepted file yields exactly one row; failed
			// rows hold 0.0 values, which cannot be told apart from real zeros.
			for (int i=0; i<action.Features().length; i++)
				Out.write(String.valueOf(action.Feature(i)+" ").getBytes("ASCII"));
			// The file name ends the row, so the column count matches the header written by
			// WriteColumnNames.
			Out.write(String.valueOf(name.getName()+"\n").getBytes("ASCII"));
		}
		catch (Error E)
		{
			System.err.println("Error "+(nbErrors++)+"(writting) => "); E.printStackTrace();
		}
		catch (Exception E)
		{
			System.err.println("Exception "+(nbErrors++)+"(writting) => "); E.printStackTrace();
		}
	}

	/** Trouve les coordonnées de la vignette à partir de son nom et retourne true si elle est identifiable */
	private boolean FindCoodinates(String name)
	{
		// The second 'x' is used, so names need two; with only one, the search from -1+1 finds the
		// first again and the second lookup returns -1. Example "tile_x_12x34.png": x is at 9,
		// ordonnee 34, abscisse 12.
		int x=name.indexOf('x'); x=name.indexOf('x', x+1); if (x==-1) return false;
		// The y value runs up to the first '.' after the 'x'; without a dot charAt throws, and a
		// non-numeric part makes valueOf throw NumberFormatException.
		int i=x+1; while (name.charAt(i)!='.') i++;
		ordonnee=Integer.valueOf(name.substring(x+1, i));
		// The x value starts just after the closest '_' before the 'x'.
		i=x-1; while (name.charAt(i)!='_') i--;
		abscisse=Integer.valueOf(name.substring(i+1, x));
		return true;
	}

	/** METHODES POUR PARAMETRER LES EXTRACTIONS DE CARACTERISTIQUES */

	/** Fixe les paramètres pour calculer la matrice GLOLZM/GLLZM/GLZLM/ETC. */
	public void setGloaglzm(int nbGrayLevel, int nbLength, int nbOrientation, boolean FixedSize, boolean UseAverageOrientation, boolean UseGapToAO, ColorReducer reducer, Leveling leveling, int ForbidenValue, boolean EightConnex, StructuringElement Montanary, int nbCPU)
	{ action=new GlolzmFeatures(); action.Parameters(nbGrayLevel, nbLength, nbOrientation, FixedSize, UseAverageOrientation, UseGapToAO, reducer, leveling, ForbidenValue, EightConnex, Montanary); }

	/** Fixe les paramètres pour calculer la matrice GLRLM */
	public void setGlrlm(int nbGrayLevel, ColorReducer reducer, Leveling leveling, int ForbidenValue, int nbCPU)
	{ action=new RLMfeatures(); action.Parameters(nbGrayLevel, reducer, ForbidenValue); }

	/** Fixe les paramètres pour calculer la matrice GLSZM/GLAZM/GLG2M/GLIZM/ETC. */
	public void setGlszm(int nbGrayLevel, int nbSizes, boolean FixedSize, ColorReducer reducer, Leveling leveling, int ForbidenValue, boolean EightConnex, int nbCPU)
	{ action=new SZMfeatures(); action.Parameters(nbGrayLevel, nbSizes, reducer, ForbidenValue, EightConnex); }

	/** Fixe les paramètres du calcul des caractéristiques de granulométrie à élément structurant mutli échelles
	FIXER SE A NULL POUR UTILISER LES SE PAR DEFAUTS */
	public void setGranulometryMSE(int MinRadius, int MaxRadius, int Step, Leveling leveling, int ForbidenValue, int nbCPU, List<Integer> listse)
	{ action=new GranulometryMultiSE(); action.Parameters(MinRadius, MaxRadius, Step, ForbidenValue, listse); }

	/** Fixe les paramètres du calcul des caractéristiques de granulométrie à élément structurant mutli échelles
	FIXER SE A NULL POUR UTILISER LES SE PAR DEFAUTS */
	public void setAntiGranulometryMSE(int MinRadius, int MaxRadius, int Step, Leveling leveling, int ForbidenValue, int nbCPU, List<Integer> listse)
	{ action=new AntiGranulometryMultiSE(); action.Parameters(MinRadius, MaxRadius, Step, ForbidenValue, listse); }

	/** Fixe les paramètres du calcul des caractéristiques de spectre de différences multi échelles
	FIXER SE A NULL POUR UTILISER LES SE PAR DEFAUTS */
	public void setPatternSpectrumMultiSE(int MinRadius, int MaxRadius, int Step, Leveling leveling, int ForbidenValue, int nbCPU, List<Integer> listse)
	{ action=new PatternSpectrumMultiSE(); action.Parameters(MinRadius, MaxRadius, Step, ForbidenValue, listse); }

	/**
	 * Écrit le nom des caractéristiques au dessus de leurs valeurs dans le fichier résultat
	 */
	private void WriteColumnNames()
	{
		try
		{
			// Header and rows are separated by single spaces and end with the image name column.
			for (int i=0; i<action.FeaturesNames().length; i++)
				Out.write(String.valueOf(action.FeaturesNames()[i]+" ").getBytes("ASCII"));
			Out.write(String.valueOf("Image\n").getBytes("ASCII"));
		}
		catch (Exception e) { e.printStackTrace(); } catch (Error e) { e.printStackTrace(); }
	}
}
