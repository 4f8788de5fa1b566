package morphology.segmentation.watershed.others;

import arrays.ArrayFeatures;
import arrays.ArrayTools;

import images.ImageConverter;
import images.ImageFeatures;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import mathematics.primitives.pointsTiTi.Coordinates;
import mathematics.primitives.pointsTiTi.CoordinatesWeighted;

// Transformée en ligne de partage des eaux par propagation avec file de priorité.
@Deprecated
public class WatershedOld
{    
	private final ArrayFeatures AF;
	private final ImageFeatures IF;
	
	private int width;	// Largeur de l'image
	private int height;	// Hauteur de l'image
	private int size;	// Taille de l'image (width * height)
	
	private class WatershedPoint extends CoordinatesWeighted implements Comparable<WatershedPoint>
	{
		public WatershedPoint(int x,int y)
		{
			super(x, y, -1);
		}
		
		public WatershedPoint(int x,int y,int w)
		{
			super(x, y, -1, 0, w);
		}
		
		@Override
		public int compareTo(WatershedPoint p)
		{
			// Ordre décroissant : la file rend d'abord le poids le plus fort
			return (p.Wi - Wi);
		}
	}	// END " class WatershedPoint"
	
	private int maxlevel = -1;
	private PriorityQueue<WatershedPoint> queue;
	private List<Coordinates> edges;
	private int pixels[];	// copie des valeurs des pixels
	private int oldpixels[];	// old pixel values
	private int nouv2pixel[];	// étiquette courante de chaque pixel
	private int labels[] = null;	// pixels labeling
	private int areas[];	// regions area
	private int outlines[];	// regions outlines
	private int grayscale[];	// Valeurs niveaux de gris
	
	public WatershedOld()
	{
		queue = new PriorityQueue<WatershedPoint>();
		edges = new ArrayList<Coordinates>(517);
		AF = new ArrayFeatures();
		IF = new ImageFeatures();
	}
	
	public void Process(BufferedImage image,List<CoordinatesWeighted> markersin,List<CoordinatesWeighted> markersout,boolean EightConnex)
	{
		int nbLabels;
		int nbNobg=0;
		CoordinatesWeighted p=null;
		
		// Image
		Initializations(image);
		
		// Points intérieurs
		for(int i=0;i<markersin.size();i++)
		{
			p = markersin.get(i);
			addPoint(p.X,p.Y,p.Wi);
			// Background label is one more than the largest internal label, so every internal
			// label keeps its own number.
			if(nbNobg<p.Wi)
				nbNobg=p.Wi;
		}

		// Arrière plan
		for(int i=0;i<markersout.size();i++)
		{
			p = markersout.get(i);
			addPoint(p.X,p.Y,nbNobg+1);
		}
		
		// Nombre de labels (inclus le fond)
		if(0<markersout.size())
		{
			// nbLabels counts labels 1..nbLabels; arrays sized nbLabels are indexed by label - 1.
			nbLabels=nbNobg+2;	// marqueurs internes + background
		}
		else
			nbLabels=nbNobg+1;
		
		// Initialisations des stats et des arcs
		Initialization2(nbLabels);
		
		// Watershed
		Process(EightConnex ? 8 : 4,nbLabels,nbLabels==nbNobg+2);
	}	// END "Process"
	
	public void Process(BufferedImage image,BufferedImage markersin,BufferedImage markersout,boolean EightConnex)
	{
		int nbLabels;
		
		// Image
		Initializations(image);
		
		// Points intérieurs
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++)
				if(markersin.getRaster().getSample(x,y,0)!=0)
					addPoint(x,y,markersin.getRaster().getSample(x,y,0));
		// Maximum is taken over the whole image, so an unused largest label still reserves a slot
		// in the statistics.
		int nbNobg=(int)IF.Maximum(markersin);

		// Arrière plan
		if(!ImageTools.isBlack(markersout))
		{
			for(int y=0;y<height;y++)
				for(int x=0;x<width;x++)
					if(markersout.getRaster().getSample(x,y,0)!=0)
						addPoint(x,y,nbNobg+1);
			nbLabels=nbNobg+2;	// marqueurs internes + background
		}
		else
			nbLabels=nbNobg+1;
		
		// Initialisations des stats et des arcs
		Initialization2(nbLabels);
		
		// Watershed
		Process(EightConnex ? 8 : 4,nbLabels,nbLabels==nbNobg+2);
	}	// END "Process"
	
	public void Process(BufferedImage image,int[] markersin,int[] markersout,boolean EightConnex)
	{
		int nbLabels;
		
		if(!(markersout == null
			|| ArrayTools.areDimensionsEqual(markersin, markersout)))
			throw new IllegalArgumentException("Arrays have different dimensions.");
		// markersin is row-major, position y * width + x, matching the scan order below.
		if(image.getWidth() * image.getHeight() != markersin.length)
			throw new IllegalArgumentException("Image and array(s) have different dimensions.");

		// Image
		Initializations(image);

		// Points intérieurs
		int pos = 0;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
			{
				if(markersin[pos] != 0)
					addPoint(x, y, markersin[pos]);
				++pos;
			}
		int nbNobg = AF.Maximum(markersin);
		
		// Arrière plan
		if(markersout != null
			&& !ArrayTools.isEqual(markersout, 0))
		{
			pos = 0;
			for(int y = 0; y < height; y++)
				for(int x = 0; x < width; x++)
				{
					if(markersout[pos] != 0)
						addPoint(x, y, nbNobg + 1);
					++pos;
				}
			nbLabels = nbNobg + 2;	// marqueurs internes + background
		}
		else
			nbLabels = nbNobg + 1;
		
		// Initialisations des stats et des arcs
		Initialization2(nbLabels);

		// Watershed
		Process(EightConnex ? 8 : 4, nbLabels, nbLabels == nbNobg + 2);
	}	// END "Process"
	
	public void Process(BufferedImage image,int[][] markersin,int[][] markersout,boolean EightConnex)
	{
		int nbLabels;
		
		if(!(markersout == null
			|| ArrayTools.areDimensionsEqual(markersin, markersout)))
			throw new IllegalArgumentException("Arrays have different dimensions.");
		// markersin is indexed [y][x]; its row count must be height and its first row length
		// width.
		if(!(image.getWidth() == markersin[0].length
			&& image.getHeight() == markersin.length))
			throw new IllegalArgumentException("Image and array(s) have different dimensions.");

		// Image
		Initializations(image);

		// Points intérieurs
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
			{
				if(markersin[y][x] != 0)
				{
					addPoint(x, y, markersin[y][x]);
				}
			}
		int nbNobg = AF.Maximum(markersin);
		
		// Arrière plan
		if(markersout != null
			&& !ArrayTools.isEqual(markersout, 0))
		{
			for(int y = 0; y < height; y++)
				for(int x = 0; x < width; x++)
				{
					if(markersout[y][x] != 0)
					{
						addPoint(x, y, nbNobg + 1);
					}
				}
			nbLabels = nbNobg + 2;	// marqueurs internes + background
		}
		else
			nbLabels = nbNobg + 1;
		
		// Initialisations des stats et des arcs
		Initialization2(nbLabels);
		
		// Watershed
		Process(EightConnex ? 8 : 4, nbLabels, nbLabels == nbNobg + 2);
	}	// END "Process"
	
	private void Process(int connexity,int nbLabels,boolean background)
	{
		int pos;
		int index=0,index2;
		int posnew,X,Y;	// coordonnées du voisin
		WatershedPoint p=null;
		
		// Propagation
		while(!queue.isEmpty())
		{
			p=queue.poll();
			int x=p.X;
			int y=p.Y;
			pos=(y*width)+x;
			index=nouv2pixel[pos];
			
			// Traite les autres points en 4 ou 8 -connexité selon "connexity"
			for(int i=0;i<connexity;i++)
			{
				switch(i)
				{
					case 0:
						X=x-1; Y=y;
						break;
					case 1: // Y-1
						X=x; Y=y-1;
						break;
					case 2: // X+1
						X=x+1; Y=y;
						break;
					case 3: // Y+1
						X=x; Y=y+1;
						break;
					case 4: // (X+1)(Y+1)
						X=x+1; Y=y+1;
						break;
					case 5: // (X-1)(Y+1)
						X=x-1; Y=y+1;
						break;
					case 6: // (X-1)(Y-1)
						X=x-1; Y=y-1;
						break;
					case 7: // (X+1)(Y-1)
						X=x+1; Y=y-1;
						break;
					default:
						throw new Error("Bug! Must not occured.");
				}
				
				// Si le point est dans l'image...
				if((0<=X && X<width) && (0<=Y && Y<height))
				{
					switch(i)
					{
						case 0:
							posnew=pos-1;
							break;
						case 1: // Y-1
							posnew=pos-width;
							break;
						case 2: // X+1
							posnew=pos+1;
							break;
						case 3: // Y+1
							posnew=pos+width;
							break;
						case 4: // (X+1)(Y+1)
							posnew=pos+width+1;
							break;
						case 5: // (X-1)(Y+1)
							posnew=pos+width-1;
							break;
						case 6: // (X-1)(Y-1)
							posnew=pos-width-1;
							break;
						case 7: // (X+1)(Y-1)
							posnew=pos-width+1;
							break;
						default:
							throw new Error("Bug! Must not occured.");
					}
					
					// Continue si le point n'a pas encore été traité
					index2=nouv2pixel[posnew];
					if(index2==0)	// Not already processed
					{
						// A neighbour takes the label of the point that first reaches it and is
						// never relabelled; with no marker at all every pixel keeps 0.
						queue.add(new WatershedPoint(X,Y,maxlevel-pixels[posnew]));
						nouv2pixel[posnew]=index;
					}
				}	// if dans l'image
			}	// Pour tous les pixels voisins selon la connexité
		}	// Tant que la file n'est pas vide (propagation)
		
		// Triage des pixels
		int nb=nbLabels-1;
		// When the background marker exists its label nbLabels - 1 is mapped to 0; without
		// background markers every internal label is kept.
		for(int i=0;i<size;i++)
		{
			if(background && nouv2pixel[i]==nb)
				labels[i]=0;
			else
				labels[i]=nouv2pixel[i];
		}
		
		// Constitue les lignes de partage (non connexes en 8-connexité)
		edges.clear();
		
		int i=0;
		// surface et region area
		for(int x, y=0;y<height;y++)
			for(x=0;x<width;x++,i++)
			{
				// Requires every pixel to be labelled, i.e. at least one marker in each connected
				// image; a 0 label would index -1.
				areas[nouv2pixel[i]-1]++;	// surface
				grayscale[nouv2pixel[i]-1]+=oldpixels[i];	// grey scale
				
				// compte les voisins du point actuel
				if(x!=width-1 && nouv2pixel[i]!=nouv2pixel[i+1])
				{
					outlines[nouv2pixel[i]-1]++;
					outlines[nouv2pixel[i+1]-1]++;
					edges.add(new Coordinates(x, y));
				}
				if(y!=height-1 && nouv2pixel[i]!=nouv2pixel[i+width])
				{
					outlines[nouv2pixel[i]-1]++;
					outlines[nouv2pixel[i+width]-1]++;
					edges.add(new Coordinates(x, y));
				}
			}
	}	// END "Process"
	
	private void Initializations(BufferedImage image)
	{
		// Types d'image supportés
		switch(image.getType())
		{
		 case BufferedImage.TYPE_BYTE_GRAY:
		 	maxlevel=255;
		 	break;
		 case BufferedImage.TYPE_USHORT_GRAY:
		 	maxlevel=65535;
		 	break;
		 case BufferedImage.TYPE_BYTE_BINARY:
		 	maxlevel=1;
		 	break;
		 default:
			throw new IllegalArgumentException("Image type not supported.");
		}
		
		// Dimensions
		width=image.getWidth();
		height=image.getHeight();
		size=width*height;
		queue.clear();
		
		// initialize data structure
		if(oldpixels !=null && size==oldpixels.length)	// memory already allocated
		{
			ImageConverter.ImageToArray1D(image,oldpixels);
			// pixels is a separate copy read for priorities, while oldpixels feeds the gray-level
			// sums.
			System.arraycopy(oldpixels,0,pixels,0,oldpixels.length);
			Arrays.fill(nouv2pixel,0);
		}
		else	// reallocate memory
		{
			oldpixels=ImageConverter.ImageToIntArray1D(image);
			pixels=Arrays.copyOf(oldpixels,oldpixels.length);
			nouv2pixel=new int[pixels.length];
			labels  =new int[pixels.length];
		}
	}	// END "Initializations"
	
	private void Initialization2(int nbLabels)
	{
		// initialize data structure
		if(areas !=null && areas .length==nbLabels)
		{
			Arrays.fill(areas ,0);
			Arrays.fill(outlines,0);
			Arrays.fill(grayscale,0);
		}
		else	// reallocate memory
		{
			areas =null;
			areas =new int[nbLabels];
			outlines=null;
			outlines=new int[nbLabels];
			grayscale=null;
			grayscale=new int[nbLabels];
		}
	}	// END "Initialization2"
	
	private void addPoint(int x,int y,int lab)
	{
		int index;
		
		if(lab<=0)	// les étiquettes doivent être strictement positives
			throw new IllegalArgumentException("Bad label value of an internal marker: "+lab+" <= 0.");

		// Overwrites any earlier label at this pixel but still queues it again, so a pixel may be
		// polled twice.
		index=y*width+x;
		nouv2pixel[index]=lab;
		queue.add(new WatershedPoint(x,y,maxlevel-pixels[index]));
	}	// END "addPoint"
	
	public int[] Labels()
	{
		return labels;
	}
	
	public int[] Areas()
	{
		return areas;	//surface
	}
	
	public List<Coordinates> Edges()
	{
		return edges;
	}
	
	public BufferedImage Contour()
	{
		// Contours of the watershed
		BufferedImage Contour=new BufferedImage(width,height,BufferedImage.TYPE_BYTE_BINARY);
		WritableRaster wr=Contour.getRaster();
		for(int i=0;i<edges.size();i++)
		{
			Coordinates p=edges.get(i);
			wr.setSample(p.X,p.Y,0,1);
		}
		wr=null;
		
		return Contour;
	}	// END "Contour"
}
