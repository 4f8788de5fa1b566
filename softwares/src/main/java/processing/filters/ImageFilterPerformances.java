/*
 * Times SignalFilter implementations on one test image and checks whether several filters give the
 * same output. Analyze makes one untimed call, then times a loop of in-place Filter calls with a
 * Chronometer marker that is freed afterwards. Compare does the same for each filter, keeps each
 * filter's first output as its result, and prints the times relative to one another. It then
 * checks every result against the first one. On the first mismatch it shows the test image, each
 * result and each pairwise difference image through the shared Display, which the constructor
 * prepares by starting ImageJ.
 */
package processing.filters;

import arrays.ArrayArithmetic;
import arrays.ArrayIO;

import displays.Display;

import images.ImageOperations;
import images.ImageTools;

import java.awt.image.BufferedImage;

import utils.times.Chronometer;

public class ImageFilterPerformances
{
	private Chronometer chrono=new Chronometer();
	private Display display=new Display();

	public ImageFilterPerformances()
	{
		display.StartImageJ();
	}

	public void Analyze(SignalFilter filter, int nbIterations, BufferedImage imagetest, BufferedImage result, int nbCPU)
	{
		System.out.println("ImageFilter performances: "+nbIterations+" iterations.");

		//First call, not timed
		filter.Filter(imagetest,result,nbCPU);

		//Start 
		System.out.print(filter.getClass().getSimpleName()+": ");
		int marker=chrono.NewMarker();
		for(int i=0;i<nbIterations;i++) filter.Filter(imagetest,result,nbCPU);
		double time=chrono.getTimeSinceMarker(marker);
		chrono.FreeMarker(marker);
		System.out.println(time+"s => "+(time/(double)(nbIterations))+" s/iter");

		result=null;
	}

	public void Compare(int nbIterations, BufferedImage imagetest, int nbCPU, SignalFilter... filters)
	{
		// With fewer than two filters there is nothing to compare, so the call is rejected before
		// any work is done.
		if(filters.length<2) throw new IllegalArgumentException();

		double[] timeratio=new double[filters.length];

		BufferedImage[] results=new BufferedImage[filters.length];
		
		System.out.println("ImageFilter performances: "+nbIterations+" iterations.");

		//Compute results and time
		for(int f=0, nb=0;f<filters.length;f++, nb++)
		{
			SignalFilter filter=filters[f];

			// This untimed first call warms the filter up and allocates the result that the timed
			// loop then overwrites. results[0] is the reference for the equality check below.
			results[nb]=filter.Filter(imagetest, nbCPU);
			BufferedImage result=results[nb];

			//Start
			System.out.print(" - "+f+" - "+filter.getClass().getSimpleName()+": ");
			int marker=chrono.NewMarker();
			for(int i=0;i<nbIterations;i++) filter.Filter(imagetest,result,nbCPU);
			double time=chrono.getTimeSinceMarker(marker);
			timeratio[nb]=time;
			chrono.FreeMarker(marker);
			System.out.println(time+"s => "+(time/(double)(nbIterations))+" s/iter");
		}

		//Compute time ratios
		ArrayArithmetic.Divide(timeratio, timeratio[0], timeratio);
		ArrayIO.Display(timeratio, "Ratios", " ");

		//Compare results
		int i;
		// The loop stops at the first result that differs from results[0]. Only when it runs to
		// the end does i equal results.length and "Ok" print; with three equal results, for
		// example, i ends at 3.
		for(i=1;i<results.length;i++)
		{
			if(ImageTools.areEqual(results[0],results[i])) continue;
			
			display.Image(imagetest, "Test image", 1d);

			for(int f=0;f<results.length;f++)
			{
				display.Image(results[f],filters[f].getClass().getSimpleName(),1d);

				for(int j=f+1;j<results.length;j++)
				{
					BufferedImage diff=ImageOperations.Differences(results[f], results[j]);
					display.Image(diff,filters[f].getClass().getSimpleName()+" vs "+filters[j].getClass().getSimpleName(),1d);
				}
			}

			display.StartWindowOrganizer();
			break;
		}

		if(i==results.length) System.out.println("Ok");
		
		results=null;
		BufferedImage result=null;
		SignalFilter filter=null;
	}
}
