/*
 * Measures how well a count of components separates two classes. CceAnalyzer walks one subfolder
 * per sample and matches each .pgm image to one row of a tabulated file. It takes the sizes of the
 * connected components of the image's convex-hull differences. For each size threshold it builds a
 * one-feature table, balances it and scores a logistic classifier by k-fold cross-validation. The
 * three-argument constructor instead reads an integer table whose last column is the class, scores
 * a plain threshold rule per column and component count, then writes a text grid, row maxima and a
 * PGM image. Both paths leave their grid in Resultat and its image in result.
 */
package softwares.progeria;

import geometry.convexhull.ConvexHull;
import geometry.convexhull.Graham;

import dataMining.classifiers.Classification;
import dataMining.imbalanceDataSet.DataSetBalancer;

import filesAndFolders.fichiersTabules.FichierTabule;

import images.ImageConverter;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import measures.cclh.UnionFindCcl;

import weka.classifiers.functions.Logistic;

public class CceAnalyseBiDimension
{
	/**
	 * Column count of Tableau; the last column holds the class label.
	 */
	private int largeur;
	private int hauteur;
	/**
	 * Number of feature columns (largeur minus the class column); also the grid and image width.
	 */
	private int width;
	/**
	 * Largest value in the feature columns, used as the number of component-count rows in the
	 * grid.
	 */
	private int height;
	/**
	 * Class labels compared with the last column: Classe1 is predicted when a value reaches the
	 * count, Classe0 otherwise.
	 */
	private int Classe0;
	private int Classe1;
	/**
	 * Best accuracy per grid row, filled by TrouverMaxima.
	 */
	private double[] Maxima = null;
	private int[][] Tableau = null;
	private double[][] Resultat = null;
	private BufferedImage result = null;

	/**
	 * One workable image: its Shape value and the sizes of its kept components.
	 */
	private class Nucleus
	{
		public String classes;
		public List<Integer> cce = new Vector<Integer>(113);
	}

	private List<Nucleus> nuclei = new Vector<Nucleus>(1013);

	private ConvexHull ch = new Graham();
	private UnionFindCcl ccl = new UnionFindCcl();

	private Classification classification = new Classification();

	public CceAnalyseBiDimension()
	{

	}

	public void CceAnalyzer(String folder, FichierTabule file, DataSetBalancer balancer, int kfold)
		throws UnsupportedEncodingException, IOException
	{
		File[] folders = (new File(folder)).listFiles();

		int colshape = file.ColumnNumber("Shape");
		int colname = file.ColumnNumber("Nuclei");
		int colworkable = file.ColumnNumber("Workable");

		int nbError = 0;

		DataOutputStream output = new DataOutputStream(new FileOutputStream("Log_CceAnalyseBiDimension.txt"));

		nuclei.clear();
		for(int f = 0; f < folders.length; f++)
		{
			if(folders[f].isDirectory())
			{
				File[] images = folders[f].listFiles();
				for(int i = 0; i < images.length; i++)
				{
					if(images[i].isFile() && images[i].getName().contains(".pgm"))
					{
						try
						{
							file.ClearSelectionRows();
							file.SelectWhere(colname, FichierTabule.Contains, folders[f].getName());
							file.SelectFromSelectionWhere(colname, FichierTabule.Contains, "/" + images[i].getName());

							// Exactly one row must match both folder and file name; otherwise the
							// exception is logged below and the image is skipped.
							if(file.nbSelected() != 1)
								throw new Exception("Found " + file.nbSelected() + " row containing '" + folders[f].getName() + "/" +
										images[i].getName() + "'");

							int row = file.FirstSelected();

							// Rows marked not workable or of unknown shape are skipped without a
							// log entry.
							if(file.getValueString(row, colworkable).equalsIgnoreCase("False"))
								continue;

							String str = file.getValueString(row, colshape);
							if(str.equalsIgnoreCase("Unknown"))
								continue;

							Nucleus nucleus = new Nucleus();
							nucleus.classes = str;

							BufferedImage image = ImageIO.Read(images[i].getAbsolutePath());

							// The differences image is read after both hull calls on the shared ch
							// instance.
							ch.Compute(image, null);
							ch.ComputeProperties(image, 1);

							BufferedImage gaps = ch.getDifferences();
							// Named from the folder and the image's listing index, and written to
							// the working directory.
							ImageIO.Write(gaps, folders[f].getName() + "_" + i + ".png", ImageIO.PNG);

							ccl.Label(gaps, 0, true);
							int[] sizes = ccl.Sizes();

							// Entry 0 of the sizes array is not kept.
							for(int cc = 1; cc < sizes.length; cc++)
							{
								nucleus.cce.add(sizes[cc]); 
							}

							nuclei.add(nucleus);
							nucleus = null;
						}
						catch(Exception E)
						{ 
							// Both Exception and Error are logged and the loop moves on, so one
							// bad image does not stop the run; String.valueOf turns a null message
							// into the text null.
							E.printStackTrace();

							output.write(("Error " + nbError++ + " --------------------------------------------\n").getBytes("ASCII"));
							output.write(String.valueOf(E.getMessage()).getBytes("ASCII"));
							output.write(String.valueOf(E.getLocalizedMessage()).getBytes("ASCII"));
							output.write(String.valueOf(E.getCause()).getBytes("ASCII"));
							output.write("\n\n".getBytes("ASCII"));
						}
						catch(Error E)
						{ 
							E.printStackTrace();

							output.write(("Error " + nbError++ + " --------------------------------------------\n").getBytes("ASCII"));
							output.write(String.valueOf(E.getMessage()).getBytes("ASCII"));
							output.write(String.valueOf(E.getLocalizedMessage()).getBytes("ASCII"));
							output.write(String.valueOf(E.getCause()).getBytes("ASCII"));
							output.write("\n\n".getBytes("ASCII"));
						}
					}
				}
			}
		}

		// Determination de la taille maxi
		FichierTabule chars = new FichierTabule(nuclei.size(), new int[]{FichierTabule.DOUBLE, FichierTabule.STRING}, "TiTi_Cce");
		// Column 0 holds the feature; column 1 holds the shape string, which is the nominal
		// target.
		chars.TargetNominal(1);

		int maxnumber = 0;
		int maxsize = 0;
		for(int n = 0; n < nuclei.size(); n++)
		{
			Nucleus nucleus = nuclei.get(n);
			if(maxnumber < nucleus.cce.size())
				maxnumber = nucleus.cce.size();

			List<Integer> sizes = nucleus.cce; 
			for(int i = 0; i < sizes.size(); i++)
			{
				if(maxsize < sizes.get(i))
					maxsize = sizes.get(i);
			}
		}

		System.out.println("maxsize = " + maxsize + ", maxnumber = " + maxnumber);

		List<String> classes = new Vector<String>();
		classes.add("Normal");
		classes.add("Puffy");

		// The measured largest size is only printed; thresholds run from 1 to 40.
		maxsize = 40;

		// Index 0 on both axes is never written and stays 0.0.
		Resultat = new double[maxnumber + 1][maxsize + 1]; 

		for(int number = 1; number <= maxnumber; number++)
		{
			for(int size = 1; size <= maxsize; size++)
			{
				// On initialise le fichier de travail
				for(int n = 0; n < nuclei.size(); n++)
				{
					Nucleus nucleus = nuclei.get(n);

					// Count the components at least as large as the current size
					List<Integer> sizes = nucleus.cce;
					int nb = 0;
					for(int i = 0; i < sizes.size(); i++)
					{
						if(size <= sizes.get(i))
							nb++;
					}

					// The feature shrinks as more components reach the size: nb = 0 gives 1.0, nb
					// = 3 gives 0.25.
					chars.setValue(n, 0, 1.0/(1.0+nb));
					chars.setValue(n, 1, nucleus.classes);
				}

				// Balancing is redone for every cell because chars is overwritten on each pass.
				FichierTabule balanced = balancer.Balance(chars, classes, true);

				try
				{
					classification.Classify(balanced, new Logistic(), null, Classification.KFCV, kfold);
					// If classification fails, the cell keeps its 0.0.
					Resultat[number][size] = classification.PercentageCorrect();
				}
				catch(Exception E)
				{ 
					E.printStackTrace();

					output.write(("Error " + nbError++ + " ----------------------------------------------\n").getBytes("ASCII"));
					output.write(String.valueOf(E.getMessage()).getBytes("ASCII"));
					output.write(String.valueOf(E.getLocalizedMessage()).getBytes("ASCII"));
					output.write(String.valueOf(E.getCause()).getBytes("ASCII"));
					output.write("\n\n".getBytes("ASCII"));
				}
				catch(Error E)
				{ 
					E.printStackTrace();

					output.write(("Error " + nbError++ + " ----------------------------------------------\n").getBytes("ASCII"));
					output.write(String.valueOf(E.getMessage()).getBytes("ASCII"));
					output.write(String.valueOf(E.getLocalizedMessage()).getBytes("ASCII"));
					output.write(String.valueOf(E.getCause()).getBytes("ASCII"));
					output.write("\n\n".getBytes("ASCII"));
				}
			}
		}

		result = ImageConverter.ArrayToImage(Resultat);
	}

	public CceAnalyseBiDimension(FichierTabule Fichier, int Classe0, int Classe1)
	{
		Tableau = Fichier.getFileInt();
		this.Classe0 = Classe0;
		this.Classe1 = Classe1;
		largeur = Tableau[0].length;
		width = largeur - 1;
		hauteur = Tableau.length;
		// Max over the feature columns only; cast to int, it bounds the component counts tried to
		// 0 through max minus 1.
		height = (int) TrouverMax(width, hauteur);
		Resultat = new double[height][width];
		Maxima = new double[height];
		// Order matters: Calculer fills Resultat, ResultatToImage turns it into result, and Ecrire
		// writes both plus the maxima.
		Calculer();
		ResultatToImage();
		Ecrire();
	}

	private void Calculer()
	{
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				// Column x is tested through Seuil = x + 1 because the callee subtracts one; row y
				// is the component count.
				Resultat[y][x] = PourcentageBonneClassification(x + 1, y);
			}
		}
	}

	/**
	 * Scores the rule "value in column Seuil-1 at least nbComposante means Classe1" over rows of
	 * either class. Example: 3 Classe1 rows reaching the count, 1 Classe0 row reaching it and 4
	 * Classe0 rows below it give 7 correct of 8, so 87.5. With no row of either class it divides 0
	 * by 0 and yields NaN.
	 */
	private double PourcentageBonneClassification(int Seuil, int nbComposante)
	{
		int MalClasse = 0;
		int BienClasse = 0;
		for(int y = 0; y < hauteur; y++)
		{
			if(Tableau[y][largeur - 1] == Classe0 || Tableau[y][largeur - 1] == Classe1)
			{
				if(Tableau[y][Seuil - 1] >= nbComposante)
				{
					if(Tableau[y][largeur - 1] == Classe1)
						BienClasse++;
					else
						MalClasse++;
				}
				else
				{
					if(Tableau[y][largeur - 1] == Classe0)
						BienClasse++;
					else
						MalClasse++;
				}
			}
		}

		return 100.0 * BienClasse / (BienClasse + MalClasse);
	}

	private double TrouverMax(int w, int h)
	{
		// Starting from the first cell rather than 0 keeps the result right for all-negative
		// tables.
		double max = Tableau[0][0];

		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				if(max < Tableau[y][x])
					max = Tableau[y][x];
			}
		}
		return max;
	}

	/**
	 * Writes the row count, then for each row the column of its first highest accuracy, the row
	 * index and that accuracy; ties keep the lower column because the test is strict.
	 */
	private void TrouverMaxima(DataOutputStream Sortie)
	{
		try
		{
			Sortie.write((height + "\n").getBytes("ASCII"));

			for(int y = 0; y < height; y++)
			{
				int X = 0;
				Maxima[y] = Resultat[y][0];
				for(int x = 1; x < width; x++)
				{
					if(Maxima[y] < Resultat[y][x])
					{
						Maxima[y] = Resultat[y][x];
						X = x;
					}
				}
				Sortie.write((X + " " + y + " " + Maxima[y] + "\n").getBytes("ASCII"));
			}
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	private void ResultatToImage()
	{
		result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
		WritableRaster wr = result.getRaster();

		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
				wr.setSample(x, y, 0, (int) (2.55 * Resultat[y][x]));
		}
	}

	private void Ecrire()
	{
		DataOutputStream Sortie = null;
		String Entete = null;

		try
		{
			Sortie = new DataOutputStream(new FileOutputStream("ResultatBiDimension.txt"));


			// The header is width then height; each value is followed by a space, including the
			// last on a row.
			Entete = String.valueOf(width) + " " + String.valueOf(height) + "\n";
			Sortie.write(Entete.getBytes("ASCII"));

			for(int y = 0; y < height; y++)
			{
				for(int x = 0; x < width; x++)
				{
					Sortie.write(String.valueOf(Resultat[y][x] + " ").getBytes("ASCII"));
				}
				Sortie.write("\n".getBytes("ASCII"));
			}
			Sortie.close();

			Sortie = new DataOutputStream(new FileOutputStream("Maxima.txt"));

			TrouverMaxima(Sortie);

			Sortie.close();

			ImageIO.Write(result, "Result.pgm", ImageIO.PGM);
		}
		catch(Exception E)
		{
			E.printStackTrace();
			// Any failure here ends the whole JVM with status 0.
			System.exit(0);
		}
	}

	/**
	 * Null until one of the two computing paths has run.
	 */
	public BufferedImage getResultImage()
	{
		return result;
	}
	public double[] getMaxima()
	{
		return Maxima;
	}
	public double[][] getResultat()
	{
		return Resultat;
	}
	public int[][] getTableau()
	{
		return Tableau;
	}
}
