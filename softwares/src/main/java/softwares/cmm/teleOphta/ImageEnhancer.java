package softwares.cmm.teleOphta;

import arrays.ArrayOperations;

import images.ImageConverter;
import images.ImageIO;
import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.File;

import processing.filters.DynamicExpansion;

public class ImageEnhancer {
	
	private int width, height;
	
	private DynamicExpansion dynexp = new DynamicExpansion();
	
	public int[][] maxima;
	public double[][] result;
	public double[][] resultgreen;
	public double[][] resultred;
	public double[][] resultblue;
	public double[][] mahalanobis;
	public double[][] mu;
	public double[][] sigma;
	
	private int nbErrors;
	
	/**
	 * Apply algorithm to all png file in the source folder and write them in the output folder.
	 * @param src source folder (containing several subfolder with the images)
	 * @param Windowsize1
	 * @param threshold Threshold below which the pixels are set to background
	 * @param Windowsize2
	 * @param maxi
	 * @param folderout output folder
	 * @param nbCPU number of CPU
	 */
	public void Enhance(File src, int Windowsize1, double threshold, int Windowsize2, int maxi, String folderout, int nbCPU){
		//List all subfolders
		File[] visits = src.listFiles();
		String dest;
		nbErrors = 0;
		
		//For each subfolder
		for(int v=0; v<visits.length; v++){
			if(visits[v].isDirectory()){
				//List all their files
				File[] images = visits[v].listFiles();
				File folder = new File(folderout+"/"+visits[v].getName()+"/");
				//If the folder doesn't exist, we create it.
				if(!folder.exists())
					folder.mkdirs();
				
				//Iterate all found files
				for(int i=0; i<images.length; i++){
					// Any name containing ".png" matches. The last four characters are then
					// stripped and ".png" appended to build the output name.
					if(images[i].isFile() && images[i].getName().toLowerCase().contains(".png")){
						try{
							dest = images[i].getAbsolutePath();
							BufferedImage image = ImageIO.Read(dest);
							
							BufferedImage res = Enhance(image, Windowsize1, threshold, Windowsize2, maxi, nbCPU);
							ImageIO.Write(res, folder+"/"+images[i].getName().substring(0, images[i].getName().length()-4)+".png", ImageIO.PNG);
							
							image = null;
						}catch(Exception e){
							e.printStackTrace();
							nbErrors++;
						}catch(Error e){
							e.printStackTrace();
							nbErrors++;
						}
					}
				}
				dest = null;
			}
		}
		
		System.err.println("Program finished with "+nbErrors+" error(s).");
	}
	
	/**
	 * Apply algorithm
	 * @param source
	 * @param Windowsize1
	 * @param threshold Threshold below which the pixels are set to background
	 * @param Windowsize2
	 * @param maxi
	 * @param nbCPU number of CPU
	 * @return
	 */
	public BufferedImage Enhance(BufferedImage source, int Windowsize1, double threshold, int Windowsize2, int maxi, int nbCPU){
		BufferedImage res = ImageNew.Same(source);
		Enhance(source, Windowsize1, threshold, Windowsize2, res, maxi, nbCPU);
		return res;
	}
	
	/**
	 * Apply algorithm
	 * @param source
	 * @param Windowsize1
	 * @param threshold Threshold below which the pixels are set to background
	 * @param Windowsize2
	 * @param Result
	 * @param maxi
	 * @param nbCPU number of CPU
	 */
	public void Enhance(BufferedImage source, int Windowsize1, double threshold, int Windowsize2, BufferedImage Result, int maxi, int nbCPU){
		if(!ImageTools.isColored(source)){throw new IllegalArgumentException("Color image required.");}
		// Result must match source in type and size because its raster is written with the same
		// coordinates and bands.
		if(!ImageTools.areDimensionsAndTypeEqual(source, Result)){throw new IllegalArgumentException("Images source and result have different type or dimensions.");}
		
		BufferedImage green = ImageConverter.Channel(source, 1);
		// This is a second copy of the green channel. Every sample is overwritten below, so only
		// its type and size matter.
		BufferedImage back = ImageConverter.Channel(source, 1);
		WritableRaster wr = source.getRaster();
		WritableRaster wrgreen = green.getRaster();
		WritableRaster wrback = back.getRaster();
		WritableRaster wrres = Result.getRaster();
		
		//we must reallocate memory because the image size is different
		if(green.getWidth() != width || green.getHeight() != height){
			width = green.getWidth();
			height = green.getHeight();
			
			maxima = new int[height][width];
			mahalanobis = new double[height][width];
			mu = new double[height][width];
			sigma = new double[height][width];
			result = new double[height][width];
			resultgreen = new double[height][width];
			resultred = new double[height][width];
			resultblue = new double[height][width];
		}
		
		//If we remove the false maxima.
		if(maxi > 0){
			//Detects maximas in the green channel
			ArrayOperations.Fill(maxima, 0);
			Maxima(green, maxima);
			
			//For all pixels, if the height of the pixel in regard to his neighborhood is over maxi, we replace it with the mean of its 3x3 nearest neighborhood.
			for(int y=0; y<height; y++){
				for(int x=0; x<width; x++){
					if(maxima[y][x] > maxi)
						CorrectSalt(green, x, y);
				}
			}
		}
		
		//We obtain mu and sigma for each pixel
		ArrayOperations.Fill(mu, 0d);
		ArrayOperations.Fill(sigma, 0d);
		
		// The window size is halved into a radius. For example, Windowsize1 = 15 gives size 7 and
		// a 15x15 window.
		Statistics(green, green, mu, sigma, (Windowsize1/2), nbCPU);
		
		//We remove some NaN
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(Double.isNaN(mu[y][x])) CorrectNan(mu, x, y);
				if(Double.isNaN(sigma[y][x])) CorrectNan(sigma, x, y);
			}			
		}
		
		//We calculate from mu and sigma the Mahalanobis distance of each pixels
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(wrgreen.getSample(x, y, 0) > 0){
					// Zero-valued green pixels are background and get distance 0. When sigma is 0
					// this yields Infinity or NaN; Infinity exceeds any finite threshold, so such
					// pixels are dropped from the background.
					mahalanobis[y][x] = Math.abs((wrgreen.getSampleDouble(x, y, 0) - mu[y][x])/sigma[y][x]);
				}
				else{
					mahalanobis[y][x] = 0;
				}
			}
		}
		
		//We keep as background only the green pixels whose Mahalanobis distance is below the threshold
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(wrgreen.getSample(x, y, 0) > 0 && mahalanobis[y][x] <= threshold){
					wrback.setSample(x, y, 0, wrgreen.getSample(x, y, 0));
				}
				else{
					wrback.setSample(x, y, 0, 0);
				}
			}
		}
		
		//We calculate the statistics mu and sigma but now, only on the segmented image
		ArrayOperations.Fill(mu, 0d);
		ArrayOperations.Fill(sigma, 0d);
		
		// The local statistics are now taken only over pixels kept as background. They are still
		// evaluated at every non-zero pixel of green.
		Statistics(green, back, mu, sigma, Windowsize2/2, nbCPU);
		
		//We remove some NaN
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(Double.isNaN(mu[y][x])) CorrectNan(mu, x, y);
				if(Double.isNaN(sigma[y][x])) CorrectNan(sigma, x, y);
			}			
		}
		
		//We compute the signed distance of each pixel from the new mu and sigma
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(wrgreen.getSample(x, y, 0) > 0){
					result[y][x] = (wrgreen.getSampleDouble(x,y,0) - mu[y][x])/sigma[y][x];
				}else{
					result[y][x] = 0;
				}
			}
		}
		
		//We remove some NaN
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(Double.isNaN(result[y][x]))
					CorrectNan(result, x, y);
			}
		}
		
		//We scale the height of distributions
		dynexp.Filter(result, result, 1.0, 255.0);
		
		//We merge and apply the foreground to the results
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				if(wrgreen.getSample(x, y, 0) == 0){
					result[y][x] = resultred[y][x] = resultgreen[y][x] = resultblue[y][x] = 0;
					continue;
				}
				
				// Each channel is scaled by result/max, which keeps the RGB ratios. For example,
				// (200,100,50) with result 128 gives (128,64,32).
				int max = Math.max(wr.getSample(x, y, 0), wr.getSample(x, y, 1));
				max = Math.max(max, wr.getSample(x, y, 2));
				
				resultred[y][x] = (double)wr.getSample(x, y, 0)*result[y][x]/(double)max;
				resultgreen[y][x] = (double)wr.getSample(x, y, 1)*result[y][x]/(double)max;
				resultblue[y][x] = (double)wr.getSample(x, y, 2)*result[y][x]/(double)max;
			}
		}
		
		//We write the results in the result image
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				// Adding 0.5 before the int cast rounds the non-negative values to the nearest
				// integer.
				wrres.setSample(x, y, 0, (int)(resultred[y][x]+0.5));
				wrres.setSample(x, y, 1, (int)(resultgreen[y][x]+0.5));
				wrres.setSample(x, y, 2, (int)(resultblue[y][x]+0.5));
			}
		}
	}
	
	
	
	
	
	/**
	 * Find local maxima and update the int[][] passed in parameter with, for each pixel, the minimum height difference to its horizontal and vertical neighbours.
	 * @param source
	 * @param maxima
	 */
	public void Maxima(BufferedImage source, int[][] maxima){
		int min;
		int wid = source.getWidth();
		int hei = source.getHeight();
		WritableRaster wr = source.getRaster();
		
		//Fill with 0
		ArrayOperations.Fill(maxima, 0);
		
		//For X axis : we compute the minimum height differences between the pixel and its two adjacent pixels
		for(int y=0; y<hei; y++){
			for(int x=1; x<wid-1; x++){
				// The value is positive only when the pixel is strictly brighter than both
				// horizontal neighbours. Columns 0 and wid-1 keep 0 from the fill.
				maxima[y][x] = Math.min(wr.getSample(x, y, 0) - wr.getSample(x-1, y, 0), wr.getSample(x, y, 0) - wr.getSample(x+1, y, 0));
			}
		}
		
		//For Y axis, idem
		for(int x=0; x<wid; x++){
			for(int y=1; y<hei-1; y++){
				min = Math.min(wr.getSample(x, y, 0) - wr.getSample(x, y-1, 0), wr.getSample(x, y, 0) - wr.getSample(x, y+1, 0));
				// The value is the smallest rise over the four neighbours. For example, 100 with
				// neighbours 90, 95, 80 and 97 gives 3, so only isolated peaks score high.
				maxima[y][x] = Math.min(maxima[y][x], min);
			}
		}
	}
	
	/**
	 * Replace the bright pixel with the mean of its non-background neighborhood, of size 3x3,
	 * clipped to the image rows.
	 * @param source
	 * @param x pixel coordinate		
	 * @param y pixel coordinate	
	 */
	private void CorrectSalt(BufferedImage source, int x, int y){
		WritableRaster wr = source.getRaster();
		double mean = 0.0;
		int nb = 0;
		
		for(int i=-1; i<=1; i++){
			for(int j=-1; j<=1; j++){
				if(i==0 && j==0) continue;
				// Maxima never flags columns 0 and width-1, but it does flag the first and last
				// rows, so neighbours on rows outside the image are skipped.
				else if(y+i >= 0 && y+i < source.getHeight() && wr.getSample(x+j, y+i, 0) > 0){
					mean += wr.getSampleDouble(x+j, y+i, 0);
					nb++;
				}
			}
		}
		
		// Zero-valued neighbours are excluded from the mean. If all eight are zero, mean/nb is
		// NaN, and the int cast of NaN yields 0.
		wr.setSample(x, y, 0, (int)(mean/nb + 0.5));
	}
	
	/**
	 * Replace the non numeric value NaN of the double[][] passed with the mean of its positive neighborhood, of size 3x3.
	 * 
	 * @param tab target
	 * @param x pixel x coordinate
	 * @param y pixel y coordinate
	 */
	private void CorrectNan(double[][] tab, int x, int y){
		double mean = 0.0;
		int nb = 0;
		
		for(int i=-1; i<=1; i++){
			for(int j=-1; j<=1; j++){
				// The centre cell is NaN and so skipped. Only positive neighbours count; if there
				// are none, the cell stays NaN (0/0).
				if(!Double.isNaN(tab[y+i][x+j]) && tab[y+i][x+j] > 0.0){
					mean += tab[y+i][x+j];
					nb++;
				}
			}
		}
		
		tab[y][x] = mean/nb;
	}
	
	
	
	
	
	
	/**
	 * Compute mean and standard deviation around each pixel of the image (only if the pixel is non-background in [workzone]).
	 * 
	 * @param workzone Image telling which pixels are computed (only its non-background pixels)
	 * 
	 * @param data Image on which we actually compute mean and standard deviation (only its non-background pixels are counted)
	 * 
	 * @param mu  [size(mu)=size(data)] contains the mean of neighborhood of size (2size+1)x(2size+1).
	 * @param sigma [size(sigma)=size(data)] contains the standard deviation of neighborhood of size (2size+1)x(2size+1).
	 * 
	 * @param size Size of the neighborhood for statistics
	 * @param nbCPU number of CPU
	 */
	public void Statistics(BufferedImage workzone, BufferedImage data, double mu[][], double sigma[][],  int size, int nbCPU){		
		// Worker threads are created once and reused across calls; they are rebuilt only when the
		// CPU count changes. Each new worker reports itself free before its first wait, so this
		// method blocks until all nbCPU workers are parked.
		if(threads == null || threads.length != nbCPU){
			nbFreeThreads = 0;
			if(threads != null) for(int i=0; i<threads.length; i++) threads[i].interrupt();
			threads = null; //cleaning
			threads = new StatisticThread[nbCPU];
			
			for(int i=0; i<nbCPU; i++){
				threads[i] = new StatisticThread();
				threads[i].setDaemon(true);
				threads[i].start();
			}
			
			synchronized(this){
				//Tests if all threads are ready for working
				while(nbFreeThreads != nbCPU){
					try {wait();}catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		}
		// The counter is reset before dispatch so that it counts finished jobs. A worker
		// increments it again when it loops back to wait, so reaching nbCPU means every band is
		// done.
		nbFreeThreads = 0;
		
		int i;
		
		switch(nbCPU){
			case 1 :
				threads[0].setConditions(workzone, data, mu, sigma, size, 0, workzone.getHeight());
				synchronized(threads[0].lock){
				threads[0].lock.notify();
				}
				break;
			default :
				// Rows are split into bands and the last band takes the remainder. For example,
				// height 10 with nbCPU 3 gives step 3 and bands [0,3), [3,6) and [6,10).
				int step = workzone.getHeight()/nbCPU;
				
				for(i=0; i<nbCPU-1; i++){
					threads[i].setConditions(workzone, data, mu, sigma, size, (i*step), ((i+1)*step));
					synchronized(threads[i].lock){
						threads[i].lock.notify();
					}
				}
				
				threads[i].setConditions(workzone, data, mu, sigma, size, (i*step), workzone.getHeight());
				synchronized(threads[i].lock){
					threads[i].lock.notify();
				}
				break;
		}
		
		synchronized(this){
			//Tests if all threads finished their job
			while(nbFreeThreads != nbCPU){
				try {wait();}catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}
	
	//One or multiple threads with their respective synchronized status (wait or notify)
	private StatisticThread[] threads = null;
	private int nbFreeThreads = 0;
	
	/**
	 * Worker recording in [mu] local mean, and in [sigma] local standard deviation, for the lines [starty, endy). [mu] and [sigma] have to have the same dimensions.
	 */
	private class StatisticThread extends Thread{
		private double[][] mu = null;
		private double[][] sigma = null;
		private int starty;
		private int endy;
		private int size;
		private byte[] data;
		private byte[] work;
		
		public Object lock = new Object();
		
		public StatisticThread(){
		}
		
		/**
		 * Inputs of "Statistics"
		 * @param workzone
		 * @param data
		 * @param mu
		 * @param sigma
		 * @param size
		 * @param starty
		 * @param endy
		 */
		public void setConditions(BufferedImage workzone, BufferedImage data, double[][] mu, double[][] sigma, int size, int starty, int endy){
			// Both images are read as raw byte arrays indexed y*width+x. This requires a
			// single-band byte raster, which is what the channel images passed in provide.
			this.data = ((DataBufferByte)data.getRaster().getDataBuffer()).getData();
			work = ((DataBufferByte)workzone.getRaster().getDataBuffer()).getData();
			this.mu = mu;
			this.sigma = sigma;
			this.starty = starty;
			this.endy = endy;
			this.size = size;
			// These assign the enclosing ImageEnhancer's width and height fields, which the loops
			// below use as the image bounds.
			width = workzone.getRaster().getWidth();
			height = workzone.getRaster().getHeight();
		}
		
		@Override
		public void run(){
			while(true){
				// The worker holds its own lock while it increments the free counter and until it
				// enters wait. The dispatcher must take that same lock to notify, so a notify
				// cannot arrive before the worker is waiting.
				synchronized(lock){
					try {
						addFreeThread();
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				
				int xm, ym, xM, yM, sum, nb;
				
				//Mean
				for(int y=starty, poswork=starty*width; y<endy; y++, poswork+=width){
					for(int x=0; x<width; x++){
						//We calculate only for the pixels that are non-background in the working zone
						if((work[poswork+x]&0xFF)>0){
							// The window is clipped at the image borders. Edge pixels therefore
							// average over fewer samples, and nb varies with position.
							xm = (x-size<0) ? 0 : (x-size);
							ym = (y-size<0) ? 0 : (y-size);
							xM = (x+size<width) ? (x+size) : (width-1);
							yM = (y+size<height) ? (y+size) : (height-1);
							sum = 0;
							nb = 0;
							
							for(int i=ym, posdata=ym*width; i<=yM; i++, posdata+=width){
								for(int j=xm; j<=xM; j++){
									if((data[posdata+j]&0xFF)>0){
										sum += (data[posdata+j]&0xFF);
										nb++;
									}
								}
							}
							
							// If no pixel in the window is non-zero, nb is 0 and this gives 0/0 =
							// NaN for both mu and sigma. The callers repair those values
							// afterwards with CorrectNan.
							mu[y][x] = (double)sum/nb;
							sigma[y][x] = 0.0;
							for(int i=ym, posdata=ym*width; i<=yM; i++, posdata+=width){
								for(int j=xm; j<=xM; j++){
									if((data[posdata+j]&0xFF)>0){
										sigma[y][x] += Math.pow((data[posdata+j]&0xFF)-mu[y][x], 2);									}
								}
							}
							
							// This is the population standard deviation, dividing by nb rather
							// than nb-1.
							sigma[y][x] /= nb;
							sigma[y][x] = Math.sqrt(sigma[y][x]);
						}
					}
				}
			}
		}
	}
	
	
	protected synchronized void addFreeThread(){
		nbFreeThreads++;
		notify();
	}
}
