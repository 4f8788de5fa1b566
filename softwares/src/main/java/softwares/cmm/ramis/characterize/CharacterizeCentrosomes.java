/*
 * Walks a base of slide folders down to centrosome vignettes and writes one space-separated text
 * row of eleven centrosome measures per vignette into a result file. Extract opens the file and
 * writes the header once, then sets inBase so that each ExtractFromLame call appends its slide to
 * the same stream; a direct ExtractFromLame call opens its own file instead. For each field,
 * ExtractFromLame first loads the field's z-projection into zfocus, which Characterize then reads
 * alongside the DNA and centrosome vignettes that share a number. Failures are printed and counted
 * in nbErrors, and a vignette that fails still gets a row of zeros.
 */
package softwares.cmm.ramis.characterize;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.FifoCcl;

import utils.times.Chronometer;

public class CharacterizeCentrosomes 
{	
	// Variable contenant le nombre d'erreurs rencontrees.
	private int nbErrors = -1;

	/**
	 * The order of these names fixes the Features indices: 0 count, 1 count touching DNA, 2 to 4
	 * size in pixels (average, min, max), 5 to 7 distance between components, 8 to 10 difference
	 * of mean z between components.
	 */
	private String[] FeaturesNames = {"Number", "NumberInside", "SizeAv", "SizeMin", "SizeMax", "DistanceAv", "DistanceMin", "DistanceMax", "DistZAv", "DistZMin", "DistZMax"};
	private double[] Features = new double[FeaturesNames.length];
	private DataOutputStream Out = null;
	/**
	 * True only while Extract runs, so ExtractFromLame writes into the stream already opened
	 * instead of truncating the result file again.
	 */
	private boolean inBase = false;

	private ConnectedComponentLabeling ccl = new FifoCcl(); 
	/**
	 * Z-projection of the current field, set by ExtractFromLame before its vignettes are
	 * characterized and cleared after; Characterize samples it at the vignette's own pixel
	 * coordinates.
	 */
	private BufferedImage zfocus = null;
	private Metric metric = new Euclidian();
	
	/***********************************************************
	 * Methode d'extraction des caracteristiques d'une base entiere.
	 * @param RAMIS Chemin du dossier a traiter.
	 * @param Result Chemin du fichier resultat.
	 * @param Chrono Chronometre (peut etre null).
	 * @throws IOException 
	***********************************************************/
	public void Extract(File RAMIS, File Result, Chronometer Chrono) throws IOException 
	{
		if(!RAMIS.isDirectory())
			{ throw new IllegalArgumentException("This file is not a directory."); }

		File[] listLames = RAMIS.listFiles();
		int marker = 0;
		
		if(Chrono != null)
			{ System.out.print("Extraction des caract\ufffdristiques : "); marker = Chrono.NewMarker(); }
		
		try
		{
			if(!Result.exists()) { Result.createNewFile(); }
			// Truncates Result once; the per-slide calls append to this same stream.
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		}
		catch(IOException e) { e.printStackTrace(); throw new Error(e.getMessage()); }
		
		int l;
		nbErrors = 0;
		
		inBase = true;
		// The finally resets inBase even when a slide throws, so a later direct ExtractFromLame
		// call opens its own result file.
		try
		{
			for(l=0; l < listLames.length; l++)
			{
				if(listLames[l].isDirectory())
					{ ExtractFromLame(listLames[l], Result, null); }
			}
		}
		finally { inBase = false; }
		
		if(Chrono != null) { System.out.println(Chrono.getTimeSinceMarker(marker)); Chrono.FreeMarker(marker);  }
		listLames = null;
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	
	/***********************************************************
	 * Methode d'extraction des caracteristiques d'une lame.
	 * @param Lame Chemin du dossier a traiter.
	 * @param Result Chemin du fichier resultat.
	 * @param Chrono Chronometre (peut etre null).
	 * @throws IOException 
	***********************************************************/
	public void ExtractFromLame(File Lame, File Result, Chronometer Chrono) throws IOException
	{
		if(!Lame.isDirectory())
			{ throw new IllegalArgumentException("This file is not a directory."); }

		File[] listCenters = Lame.listFiles();
		File[] listFields = null;
		File[] listFolders = null;
		File[] listVignettes = null;
		int marker = 0;
		
		if(Chrono != null)
			{ System.out.print("Extraction des caract\ufffdristiques d'une lame : "); marker = Chrono.NewMarker(); }
		
		// Only for a standalone call: truncates Result and writes the header before any row.
		if(!inBase)
		try
		{
			if(!Result.exists()) { Result.createNewFile(); }
			Out = new DataOutputStream(new FileOutputStream(Result));
			WriteColumnNames();
		}
		catch(IOException e) { e.printStackTrace(); throw new Error(e.getMessage()); }
		
		int c, f, r, v;
		nbErrors = 0;
		
		for(c=0; c < listCenters.length; c++)
		{
			if(listCenters[c].isDirectory())
			{
				listFields = listCenters[c].listFiles();
				
				for(f=0; f < listFields.length; f++)
				{
					if(listFields[f].isDirectory())
					{
						try
						{
							listFolders = listFields[f].listFiles();
							// The projection name is built from the slide name, the center name
							// after its first seven characters and the field name after its first
							// six, the same prefix scheme Characterize uses for the vignette
							// files.
							zfocus = ImageIO.Read(listFields[f].getAbsolutePath()+"/ZProjection/"+Lame.getName()+"_"+listCenters[c].getName().substring(7)+"_"+listFields[f].getName().substring(6)+"_c_WindexMaxZskelproj_evol.png");
							
							for(r=0; r < listFolders.length; r++)
							{
								// Only folders whose name contains "_c_Vignettes" are scanned; the
								// DNA vignette is reached in Characterize through the shared
								// number.
								if(listFolders[r].isDirectory() && listFolders[r].getName().contains("_c_Vignettes"))
								{
									listVignettes = listFolders[r].listFiles();
									
									for(v=0; v<listVignettes.length; v++)
									{
										if(listVignettes[v].getName().contains(".png"))
										{
											// The number is the two characters just before the
											// four-character extension, e.g. "..._C_07.png" gives
											// "07".
											Characterize
											(
												listFields[f].getAbsolutePath(), Lame.getName(), listCenters[c].getName(), listFields[f].getName(), 
												listVignettes[v].getName().substring(listVignettes[v].getName().length()-6, listVignettes[v].getName().length()-4)
											);
										}
									}
								}
							}

							listFolders = null;							
							zfocus = null;
						}
						catch (Error E) { Arrays.fill(Features, 0); System.err.println("Error "+(nbErrors++)+"(computation) => "); E.printStackTrace(); }
						catch (Exception E) { Arrays.fill(Features, 0); System.err.println("Exception "+(nbErrors++)+"(computation) => "); E.printStackTrace(); }
					}
				}
				
				listFields = null;
			}
		}

		listCenters = null;
		if(Chrono != null) { System.out.println(Chrono.getTimeSinceMarker(marker)); Chrono.FreeMarker(marker);  }		
		System.err.println("Program finished with "+nbErrors+" error(s)/exception(s).");
	}
	
	
	/***********************************************************
	 * Methode de caracterisation des centrosomes d'une vignette.
	 * @param PathField Chemin du dossier de la zone (dtuy002c2E3).
	 * @param Lame Nom de la lame de la base (dtuy002, Ramis...).
	 * @param Center Nom du centre d'imagerie (Center-1-3...)
	 * @param Field Nom de la zone (Field_c2E3...).
	 * @param Number Nom de la vignette.
	***********************************************************/
	private void Characterize(String PathField, String Lame, String Center, String Field, String Number)
	{
		BufferedImage adn = null;
		BufferedImage centrosome = null;
		
		int[] label = null;
		int[] sizes = null;
		boolean[] in = null;
		double[][] dist = null;
		double[] zave = null;
		
		try
		{
			try
			{
				int x, y, i, j, width, height;
				int nbccl, nbdist, nbzave;
				int pos;
				double zdist, mindist, maxdist, minzave, maxzave, minsize, maxsize;
				
				// Reset first so that with no component (nbccl 0) the row written below is all
				// zeros.
				Arrays.fill(Features, 0);
				
				WritableRaster wrfocus = zfocus.getRaster();
				
				adn = ImageIO.Read(PathField+"/Marker_d_Vignettes/"+Lame+"_"+Center.substring(7)+"_"+Field.substring(6)+"_D_"+Number+".png");
				WritableRaster wradn = adn.getRaster();
				
				centrosome = ImageIO.Read(PathField+"/Marker_c_Vignettes/"+Lame+"_"+Center.substring(7)+"_"+Field.substring(6)+"_C_"+Number+".png");
				width = centrosome.getWidth();
				height = centrosome.getHeight();
				
				ccl.Label(centrosome, 0, true);
				nbccl = ccl.ConnectedComponentsNumber();
				
				if(nbccl > 0)
				{
					// Labels are read row-major (index y*width+x), with 0 for background and
					// components numbered from 1, hence the -1 when indexing the per-component
					// arrays.
					label = ccl.Labels1D();
					in = new boolean[nbccl];
					Arrays.fill(in, false);
					sizes = new int[nbccl];
					Arrays.fill(sizes, 0);
					dist = new double[nbccl][nbccl];
					// Starting at MAX_VALUE lets the first pixel pair found set each minimum.
					for(double[] row : dist)
						{ Arrays.fill(row, Double.MAX_VALUE); }
					zave = new double[nbccl];
					Arrays.fill(zave, 0);
					
					for(pos=0, y=0; y<height; y++)
					{
						for(x=0; x<width; x++, pos++)
						{
							if(0 < label[pos])
							{
								// A component counts as inside when at least one of its pixels has
								// a non-zero DNA sample; its size and z sum accumulate over all of
								// its pixels.
								if(wradn.getSample(x, y, 0) > 0)
									{ in[label[pos]-1] = true; }
								sizes[label[pos]-1]++;
								zave[label[pos]-1]+=wrfocus.getSampleDouble(x, y, 0);
							}
						}
					}
					
					// Distance minimale entre chaque paire de composantes.
					for(y=0; y<height; y++)
					{
						for(x=0; x<width; x++)
						{
							if(0 < label[y*width+x])
							{
								// Every labelled pixel is compared with every labelled pixel, so
								// the cost grows with the square of the image area; dist[a][b]
								// ends as the smallest distance between any pixel of a and any
								// pixel of b.
								for(i=0; i<height; i++)
								{
									for(j=0; j<width; j++)
									{
										if(label[i*width+j] > 0 && metric.Distance(x, y, 0, j, i, 0) < dist[label[y*width+x]-1][label[i*width+j]-1])
											{ dist[label[y*width+x]-1][label[i*width+j]-1] = metric.Distance(x, y, 0, j, i, 0); }
									}
								}
							}
						}
					}
					
					// Ordered pairs with x != y, so 3 components give nbdist 6, with each pair
					// seen once from each side.
					for(nbdist=0, mindist=Double.MAX_VALUE, maxdist=0, y=0; y<nbccl; y++)
					{
						for(x=0; x<nbccl; x++)
						{
							if(x != y)
							{
								if(dist[y][x] < mindist)
									{ mindist = dist[y][x]; }
								if(dist[y][x] > maxdist)
									{ maxdist = dist[y][x]; }
								// Features[5] holds a running sum here and becomes the mean at the
								// division below.
								Features[5] += dist[y][x];
								nbdist++; 
							}
						}
					}
					
					Features[0] = nbccl;
					for(minsize=Double.MAX_VALUE, maxsize=0, i=0; i<nbccl; i++)
					{
						if(in[i])
							{ Features[1]+=1; }
						Features[2] += sizes[i];
						if(sizes[i] < minsize)
							{ minsize = sizes[i]; }
						if(maxsize < sizes[i])
							{ maxsize = sizes[i]; }
						
						// Turns the z sum into the component's mean z value.
						zave[i] = zave[i]/sizes[i];
					}

					// Unordered pairs i<j of component mean z values, so 3 components give nbzave
					// 3.
					for(nbzave=0, minzave=Double.MAX_VALUE, maxzave=0, i=0; i<nbccl-1; i++)
					{
						for(j=i+1; j<nbccl; j++)
						{
							zdist = Math.abs(zave[i] - zave[j]);
							Features[8] += zdist;
							if(zdist < minzave)
								{ minzave = zdist; }
							if(maxzave < zdist)
								{ maxzave = zdist; }
							nbzave++;
						}
					}
					
					// Features[2] held the summed size, so dividing by nbccl gives the mean size.
					Features[2] = Features[2]/nbccl;
					Features[3] = minsize;
					Features[4] = maxsize;
					
					// With one component there is no pair: nbdist and nbzave are 0 and mindist is
					// still MAX_VALUE, so the pair measures are set to 0 instead.
					if(nbccl > 1)
					{	
						Features[5] = Features[5]/nbdist;
						Features[6] = mindist;
						Features[7] = maxdist;
						
						Features[8] = Features[8]/nbzave;
						Features[9] = minzave;
						Features[10] = maxzave;
					}
					else
					{
						Features[5] = Features[6] = Features[7] = Features[8] = Features[9] = Features[10] = 0;
					}
				}
			}
			catch (Error E) { Arrays.fill(Features, 0); System.err.println("Error "+(nbErrors++)+"(computation) => "); E.printStackTrace(); adn = null; centrosome = null; label = null; dist = null; sizes = null; zave = null; }		 
			catch (Exception E) { Arrays.fill(Features, 0); System.err.println("Exception "+(nbErrors++)+"(computation) => "); E.printStackTrace(); adn = null; centrosome = null; label = null; dist = null; sizes = null; zave = null; }
		}
		finally { adn = null; centrosome = null; label = null; dist = null; sizes = null; zave = null; }
		
		try
		{
			// The row holds the eleven feature values, then image name, slide, center, field, the
			// marker letter C and the number, in the order of the header below.
			for(int i=0; i<Features.length; i++)
			{ Out.write((String.valueOf(Features[i]+" ")).getBytes("ASCII")); }
			
			Out.write((String.valueOf(
			Lame+Center.substring(6)+Field.substring(5)+"_C_"+Number+".png "+
			Lame+" "+Center+" "+Field+" C "+Number+"\n")).getBytes("ASCII"));
		}
		catch (Error E) { System.err.println("Error "+(nbErrors++)+"(writting) => "); E.printStackTrace(); }		 
		catch (Exception E) { System.err.println("Exception "+(nbErrors++)+"(writting) => "); E.printStackTrace(); }
	}

	
	/*******************************************
	******* INITIALISATION DU FICHIER TABULE *******
	*******************************************/
	
	// Ecriture des noms de colonnes contenus dans la classe appelante.
	private void WriteColumnNames()
	{
		try
		{
			int i=0;
			// The header line lists the feature names followed by the six text columns, one space
			// after each value.
			for(i=0; i<FeaturesNames.length; i++)
				{ Out.write((String.valueOf(FeaturesNames[i]+" ")).getBytes("ASCII")); }
			Out.write((String.valueOf("Image Lame Center Field Marker Number\n")).getBytes("ASCII"));
		}
		catch (Exception e) { e.printStackTrace(); }
		catch (Error e) { e.printStackTrace(); }
	}
}
