/*
 * Walks a folder tree of patients, their visits and their PNG images, and computes nine quality
 * measures for each image. The measures come from channel 1 of the image, from a matching ASF
 * image and from a matching vessel map, and each image adds one space-separated row to a text
 * table that opens with a header line. The filter and feature helpers are fields reused for every
 * image, so Integral, Moments and the projection Compute calls store results that the getter calls
 * right after them read. Correlations takes a table of graded qualities and a table with this
 * feature layout, drops disputed visits and failed rows, and attaches a quality grade to each
 * remaining feature row before writing the joined table.
 */
package softwares.cmm.teleOphta;

import arrays.ArrayArithmetic;
import arrays.ArrayFeatures;

import filesAndFolders.fichiersTabules.FichierTabule;
import filesAndFolders.fichiersTabules.FichierTabuleTools;

import images.ImageComparator;
import images.ImageConverter;
import images.ImageFeatures;
import images.ImageIO;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import mathematics.fourier.JTransformsComplex;

import measures.histogram.IntegralProjectionFunction;
import measures.histogram.RadialProjectionFunction;

import morphology.StructuringElement;
import morphology.gradients.GradientOC;

import processing.filters.Gaussian;

public class ImageQuality 
{
	private final GradientOC gradient = new GradientOC();
	private final Gaussian gauss = new Gaussian();
	private final IntegralProjectionFunction ipf = new IntegralProjectionFunction();
	private final RadialProjectionFunction rpf = new RadialProjectionFunction();
	private final ArrayFeatures AF = new ArrayFeatures();
	private final ImageFeatures IF = new ImageFeatures();
	
	public ImageQuality()
	{
		// Set once here, so every image handled by this instance is smoothed with the same filter
		// settings.
		gauss.Parameters(13, 13.0, new JTransformsComplex(), 2);
	}
	
	/**
	 * Handles patient folders in sorted name order, starting at the first whose name contains
	 * start and ending with the first one after it whose name contains end. With wait false,
	 * handling starts at the first folder.
	 */
	public void ComputeOphDiat(String imagespath, String asfpath, String vesselspath, boolean wait, String start, String end, String fileout, int nbCPU)
	{
		int nbErrors = 0;
		
		File[] patients = new File(imagespath).listFiles();
		// The start and end window follows the array order, so sorting makes it a range of folder
		// names rather than the order listFiles happens to return.
		Arrays.sort(patients);
		
		// Shared by every image and reset to -1 before each one, so a step that fails leaves -1 in
		// its slot and in every slot after it.
		double features[] = new double[9];
		
		String name = null;
		DataOutputStream out = null;
		// The header names nine feature columns, then the patient, visit and image columns that
		// each row ends with. If the file cannot be opened, out stays null, and each write in the
		// finally block throws an exception that is caught and counted.
		try{	out = new DataOutputStream(new FileOutputStream(fileout));
				out.write((""+"RatioGradient AverageGradient RatioASF AverageASF ").getBytes("ASCII"));
				out.write((""+"RatioASFwithoutVessels AverageASFwithoutVessels Variance Uneveness RadialDeviation ").getBytes("ASCII"));											
				out.write((""+"Patients Visits Images\n").getBytes("ASCII"));	}
		catch (Exception e1) { e1.printStackTrace(); }
		
		gradient.setStructuringElement(new StructuringElement(new Object[] {1,StructuringElement.SQUARE}));
		
		for(int p=0; p<patients.length; p++)
		{if(wait)	if(patients[p].getName().contains(start))	wait = false;
			
		 // Only directories whose name contains "P0" are read as patients, and only while outside
		 // the wait state.
		 if(!wait)	if(patients[p].isDirectory())	if(patients[p].getName().contains("P0"))	
		 {File[] visits = patients[p].listFiles();
			for(int v=0; v<visits.length; v++)	
			{	if(visits[v].isDirectory()) 	
				{	File[] images = visits[v].listFiles();
					for(int i=0; i<images.length; i++)
					{if(images[i].isFile()) if(images[i].getName().contains(".png")) 
					 {try 
					  {Arrays.fill(features, -1);
						
					   // Removes the four characters of ".png", so the ASF and vessel files are
					   // found as "<name> - ASF.png" and "<name> - QuickVessels.png" under the
					   // same patient and visit subpath.
					   name = images[i].getName().substring(0, images[i].getName().length()-4);					   
	  	
					   BufferedImage image = ImageConverter.Channel(ImageIO.Read(images[i].getAbsolutePath()), 1);
					   BufferedImage resasf = ImageIO.Read(asfpath+"/"+patients[p].getName()+"/"+visits[v].getName()+"/"+name+" - ASF.png");
					   BufferedImage vessels = ImageIO.Read(vesselspath+"/"+patients[p].getName()+"/"+visits[v].getName()+"/"+name+" - QuickVessels.png");
					   
					   // Every ratio and average below is divided by this same count taken from
					   // the channel image.
					   int nbpixels = (int)IF.Counter(image, 0, 0);
					   
					   BufferedImage grad = gradient.Filter(image, 2);
					   // Merges the vessel map into grad before measuring, so features 0 and 1
					   // describe the gradient after that comparison.
					   ImageComparator.Compare(vessels, "==", 0, vessels, grad, grad);
					   features[0] = (double)IF.Counter(grad, 0, 0)/nbpixels;
					   // The call with no arguments returns the value stored by the call just
					   // before it, so the two calls must stay together and in this order.
					   IF.Integral(grad);			features[1] = ((double)IF.Integral())/nbpixels;
					   
					   features[2] = (double)IF.Counter(resasf, 0, 0)/nbpixels;
					   IF.Integral(resasf);			features[3] = ((double)IF.Integral())/nbpixels;

					   ImageComparator.Compare(vessels, "==", 0, vessels, resasf, resasf);
					   features[4] = (double)IF.Counter(resasf, 0, 0)/nbpixels;
					   IF.Integral(resasf);			features[5] = ((double)IF.Integral())/nbpixels;
					   
					   BufferedImage resgauss = gauss.Filter(image, nbCPU);
					   byte[] imbuffer = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
					   byte[] gaussbuffer = ((DataBufferByte)(resgauss.getRaster().getDataBuffer())).getData();  
					   double variance = 0, average = 0;
					   int x, nb = 0;
					   //standard deviation of the smoothed image inside the field of view, sampled every 50 pixels
					   for(x=0; x<imbuffer.length; x+=50) { if((imbuffer[x] & 0x000000ff) > 0) { average += ((gaussbuffer[x] & 0x000000ff));  nb++; } }
					   // If no sampled pixel is above zero, nb is 0, so the double division gives
					   // NaN and so do the variance and features[6].
					   average /= nb;
					   for(x=0; x<imbuffer.length; x+=50) { if((imbuffer[x] & 0x000000ff) > 0)  variance += Math.pow(((gaussbuffer[x] & 0x000000ff)-average),2); }
					   variance /= nb;
					   // Example: sampled smoothed values 10, 20 and 30 give an average of 20, a
					   // variance of (100+0+100)/3 ≈ 66.7 and a standard deviation of about 8.16.
					   variance = Math.sqrt(variance);
					   features[6] = variance;
					   
					   //normalization by the image average intensity
					   ipf.Compute(image, 0);
					   // The image average, taken from the same image as the projections, divides
					   // all four profiles in place and later the radial profile, so the
					   // deviations do not depend on overall brightness.
					   average = IF.Average(image, 0);
					   ArrayArithmetic.Divide(ipf.AverageHorizontal(), average, ipf.AverageHorizontal());
					   ArrayArithmetic.Divide(ipf.AverageVertical(), average, ipf.AverageVertical());
					   ArrayArithmetic.Divide(ipf.AverageDiagonalRight(), average, ipf.AverageDiagonalRight());
					   ArrayArithmetic.Divide(ipf.AverageDiagonalLeft(), average, ipf.AverageDiagonalLeft());					   
					   //computing standard deviations
					   AF.Moments(ipf.AverageHorizontal(), 0.0);		double horizontalStd = AF.StandardDeviation();
					   AF.Moments(ipf.AverageVertical(), 0.0);		double verticalStd = AF.StandardDeviation();
					   AF.Moments(ipf.AverageDiagonalRight(), 0.0);	double diagonalRightStd = AF.StandardDeviation();
					   // The four deviations feed features[7], which keeps the largest. For
					   // example, 0.05, 0.12, 0.08 and 0.10 give 0.12.
					   AF.Moments(ipf.AverageDiagonalLeft(), 0.0);	double diagonalLeftStd = AF.StandardDeviation();
					   //storing uneveness index
					   features[7] = Math.max(horizontalStd, Math.max(verticalStd, Math.max(diagonalRightStd, diagonalLeftStd)));
					   //radial projection function
					   rpf.Compute(image, 36, 0);
					   // Divided by the same average as the profiles above, so the radial
					   // deviation in features[8] uses the same scale.
					   ArrayArithmetic.Divide(rpf.Averages(), average, rpf.Averages());
					   AF.Moments(rpf.Averages(), 0.0);
					   features[8] = AF.StandardDeviation();
					  } catch (Exception e) { e.printStackTrace(); nbErrors++; }
					  catch (Error e) { e.printStackTrace(); nbErrors++; }
					   finally
					   {try
						{	for(int k=0; k<features.length; k++)	
								out.write(( ""+features[k]+" ").getBytes("ASCII"));
							// This runs in finally, so every PNG produces a row, even one whose
							// processing threw. Its features are then -1, or NaN where the
							// division above gave NaN, and Correlations drops such rows by testing
							// column 0.
							out.write((""+patients[p].getName()+" ").getBytes("ASCII"));
							out.write((""+visits[v].getName()+" ").getBytes("ASCII"));
							out.write((""+"\""+name+"\"\n").getBytes("ASCII"));
						} catch (Exception e1) { e1.printStackTrace(); nbErrors++; }			   
					   }
					 }        
					}			
				}
			} 
		 }
		 
		 // Checked after the folder is handled, so the folder whose name contains end is still
		 // included before waiting starts again.
		 if(!wait)	if(patients[p].getName().contains(end))	wait = true;
		}
	}
	
	/**
	 * Both tables are changed in place through their selection and exclusion state. The qualities
	 * table needs the columns OD_Qualite, OG_Qualite, IDPAT and IDEXAM, and the features table
	 * needs Patients and Visits. The joined result is written to a fixed file name in the working
	 * directory.
	 */
	public void Correlations(FichierTabule qualities, FichierTabule features)
	{//clean qualities and features
		int od = qualities.ColumnNumber("OD_Qualite");
		int og = qualities.ColumnNumber("OG_Qualite");
		int idpat = qualities.ColumnNumber("IDPAT");
		int idexam = qualities.ColumnNumber("IDEXAM");		
		
		int patient = features.ColumnNumber("Patients");
		int visit = features.ColumnNumber("Visits");		

		int i, height = qualities.nbRows();
		//first excluding visits from qualities
		for(i=0; i<height; i++)	if(!qualities.getValueString(i, od).equalsIgnoreCase(qualities.getValueString(i, og)))	qualities.setSelected(i, true);
		// The loop above selects visits whose two eye grades differ. This loop adds visits where
		// either grade is "?", and both sets are then excluded.
		for(i=0; i<height; i++)	if(qualities.getValueString(i, og).equalsIgnoreCase("?") || qualities.getValueString(i, od).equalsIgnoreCase("?"))	qualities.setSelected(i, true);
		qualities.ExcludeSelected();
		System.out.println("qualities excluded:"+qualities.nbExcluded());
		//excluding images from features
		for(i=0; i<height; i++) if(qualities.isExcluded(i)) 
		{features.ClearSelection();
		 // For each excluded visit, every feature row with the same patient and the same visit is
		 // excluded, so disputed visits leave neither table.
		 features.SelectWhere(patient, FichierTabule.Equal, qualities.getValueString(i, idpat));
		 features.SelectFromSelectionWhere(visit, FichierTabule.Equal, qualities.getValueString(i, idexam));
		 features.ExcludeSelected();
		}
		System.out.println("features excluded:"+features.nbExcluded());
		//deleting data
		FichierTabule quality = FichierTabuleTools.DeleteExcluded(qualities);
		// Column 0 is RatioGradient. A row that is negative there, such as the -1 left by a failed
		// image, or that is NaN there is dropped.
		features.ClearSelection();
		features.SelectWhere(0, FichierTabule.Inferior, 0.0);
		features.ExtendSelectionWhere(0, FichierTabule.Equal, Double.NaN);
		System.out.println("nb soucis in features: "+features.nbSelected());
		features.ExcludeSelected();
		features.ClearSelection();
		FichierTabule resfeatures1 = FichierTabuleTools.DeleteExcluded(features);
		FichierTabule res = FichierTabuleTools.AddColumn(resfeatures1, "");
		res.setColumnName(res.nbColumn()-1, "Quality");
		height = res.Height();
		// Looks up the grade for each feature row. No matching quality row marks the row for
		// removal, and exactly one match copies its OD grade, which the earlier filtering made
		// equal to OG.
		for(i=0; i<height; i++)
		{quality.ClearSelection();
		 quality.SelectWhere(idpat, FichierTabule.Equal, res.getValueString(i, patient));
		 quality.SelectFromSelectionWhere(idexam, FichierTabule.Equal, res.getValueString(i, visit));
		 switch(quality.nbSelected())
		 {case 0: res.setSelected(i, true); break;//visit not present in quality file
	      // The count of 1 guarantees that this scan stops at the single selected row.
	      case 1: int j=0; while(!quality.isSelected(j)) j++;
	  			  res.setValue(i, res.nbAttribut()-1, quality.getValueString(j, od));
	              break;
		  // With more than one match, the row is only reported, so it stays in the result without
		  // a grade being copied.
		  default: System.out.println("nbselected = "+quality.nbSelected()+" => "+res.getValueString(i, patient)+" "+res.getValueString(i, visit)); 
		 }
		}
		res.ExcludeSelected();
    	FichierTabule result = FichierTabuleTools.DeleteExcluded(res);
		result.Write("Result_Correlation_Qualities_Features.txt", false);
	}	
	
}
