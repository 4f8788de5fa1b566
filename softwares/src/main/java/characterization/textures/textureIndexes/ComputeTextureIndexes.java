package characterization.textures.textureIndexes;

import java.awt.image.BufferedImage;

import measures.Measures2D;
import measures.cclh.ConnectedComponentLabeling;
import measures.cclh.UnionFindCcl;

import processing.filters.Invert;
import processing.thresholding.Binary;

/**
 * Runs every configured texture index over the components of both phases of the image, thresholded
 * at each level 1..254. Indexes left null are skipped at every stage.
 */
public class ComputeTextureIndexes
{

	// Description des indices de texture

	/** Elongation 1 texture */
	private final AllongementAxePrincipal AllAP0 = null;

	/** Elongation 2 textures */
	private final AllongementAxePrincipal AllAP1 = null;

	/** Circularity 1 texture */
	private final Circularite Circu0 = null;

	/** Circularity 2 textures */
	private final Circularite Circu1 = null;
	
	/**
	 * Surfacic convexity  1 texture
	 * */
	private final ConvexiteSurfacique ConvSurf0 = null;
	
	/**
	 * Surfacic convexity  2 textures
	 * */
	private final ConvexiteSurfacique ConvSurf1 = null;
	
	/**
	 * Isoperimetric deficit 1 texture
	 * */
	private final DeficitIsoPerimetrique DefIsoP0 = null;
	
	/**
	 * Isoperimetric deficit 2 textures
	 * */
	private final DeficitIsoPerimetrique DefIsoP1 = null;
	
	/**
	 * Spreading of Morton 1 texture
	 * */
	private final EtalementMorton Morton0 = null;
	
	/**
	 * Spreading of Morton 2 textures
	 * */
	private final EtalementMorton Morton1 = null;

	/**
	 * Irregularity of the contour 1 texture
	 */
	private Irregularite Irreg0 = null;

	/**
	 * Irregularity of the contour 2 textures
	 */
	private Irregularite Irreg1 = null;
	
	/**
	 * Number of connected components 1 texture
	 * */
	private NombreDeComposantes Noc0 = null;
	
	/**
	 * Number of connected components 2 textures
	 * */
	private NombreDeComposantes Noc1 = null;
	
	/**
	 * Ellipse radii 1 texture
	 * */
	private final TiTiEllipseRayons TiTiEllipseR0 = null;
	
	/**
	 * Ellipse radii 2 textures
	 * */
	private final TiTiEllipseRayons TiTiEllipseR1 = null;
	
	/**
	 * NCCE 1 texture
	 * */
	private final TiTiNcce TiTiNcce0 = null;
	
	/**
	 * NCCE 2 textures
	 * */
	private final TiTiNcce TiTiNcce1 = null;

	// Accumulations des resultats de toutes les vignettes et de tous les seuils

	/** Elongation 1 texture */
	public ResultatsIndiceDeTextures AllAPResults0 = null;

	/** Elongation 2 textures */
	public ResultatsIndiceDeTextures AllAPResults1 = null;

	/** Circularity 1 texture */
	public ResultatsIndiceDeTextures CircuResults0 = null;

	/** Circularity 2 textures */
	public ResultatsIndiceDeTextures CircuResults1 = null;
	
	/**
	 * Surfacic convexity 1 texture
	 * */
	public ResultatsIndiceDeTextures ConvSurfResults0 = null;
	
	/**
	 * Surfacic convexity 2 textures
	 * */
	public ResultatsIndiceDeTextures ConvSurfResults1 = null;

	/**
	 * Isoperimetric deficit 1 texture
	 * */
	public ResultatsIndiceDeTextures DefIsoPResults0 = null;
	
	/**
	 * Isoperimetric deficit 2 textures
	 * */
	public ResultatsIndiceDeTextures DefIsoPResults1 = null;
	
	/**
	 * Irregularity of the contour 1 texture
	 */
	public ResultatsIndiceDeTextures IrregulariteResults0 = null;

	/**
	 * Irregularity of the contour 2 textures
	 */
	public ResultatsIndiceDeTextures IrregulariteResults1 = null;
	
	/**
	 * Spreading of Morton 1 texture
	 * */
	public ResultatsIndiceDeTextures MortonResults0 =null;
	
	/**
	 * Spreading of Morton 2 textures
	 * */
	public ResultatsIndiceDeTextures MortonResults1 =null;
	
	/**
	 * Number of connected components 1 texture
	 * */
	public ResultatsIndiceDeTextures NocResults0 = null;
	
	/**
	 * Number of connected components 2 textures
	 * */
	public ResultatsIndiceDeTextures NocResults1 = null;
	
	/**
	 * Ellipse radii 1 texture
	 * */
	public ResultatsIndiceDeTextures TiTiEllipseResults0 = null;

	/** 
	 * Ellipse radii 2 textures
	 * */
	public ResultatsIndiceDeTextures TiTiEllipseResults1 = null;
	
	/**
	 * NCCE 1 texture
	 * */
	public ResultatsIndiceDeTextures TiTiNcceResults0 = null;

	/** 
	 * NCCE 2 textures
	 * */
	public ResultatsIndiceDeTextures TiTiNcceResults1 = null;

	/**
	 * 
	 * Overall calculation method
	 **/
	public void Compute(BufferedImage image)
	{
		// Liste1 holds the components of the thresholded image and Liste0 those of its inverse.
		BufferedImage[] Liste0, Liste1;
		Binary binary = new Binary();
		Invert comp = new Invert();
		ConnectedComponentLabeling ccl = new UnionFindCcl();
		int i2, seuil;
		BufferedImage Vignette, ImageSeuillee, ImageSeuilleeInverse;
		Measures2D mesures;
		// Creates fresh indexes and clears old results, so repeated Compute calls do not carry
		// values over from a previous image.
		this.InstancierIndices(); // Instanstiation
		// 254 thresholds, each followed by one ComputeForThisAlpha per index. Since indexes start
		// at alpha 1, slots 1..254 are filled in threshold order.
		for (seuil = 1; seuil <= 254; seuil++)
		{
			// Thresholding at seuil and labelling of both phases
			binary.setThreshold(seuil);
			ImageSeuillee = binary.Filter(image, 0);
			// The inverse is taken before ccl.Label relabels anything, so both phases come from
			// the same binary image.
			ImageSeuilleeInverse = comp.Filter(ImageSeuillee, 0);
			ccl.Label(ImageSeuillee, 0, false);
			Liste1 = ccl.SeparateAllComponents(ImageSeuillee, 1, 0);
			ccl.Label(ImageSeuilleeInverse, 0, false);
			Liste0 = ccl.SeparateAllComponents(ImageSeuilleeInverse, 1, 0);
			// Fvalues of 1 ccl
			for (i2 = 1; i2 < Liste1.length; i2++)
			{
				Vignette = Liste1[i2];
				mesures = new Measures2D(Vignette);
				// The measurements run in this order before the indexes read surface, radii and
				// the convex hull from mesures.
				mesures.Basics(false, false);// First order measures of
				// surface and perimeter
				mesures.EuclidianRadii();// Tackling the largest circle and
				// the smallest one which are
				// included within the surface
				mesures.ConvexHull(true, 1);
				this.ComputeFTCC1(mesures);
				Vignette = null;
				mesures = null;
			}
			// Fvalues of 0 ccl
			for (i2 = 1; i2 < Liste0.length; i2++)
			{
				Vignette = Liste0[i2];
				mesures = new Measures2D(Vignette);
				mesures.Basics(false, false);// First order measures
												// of surface and
				// perimeter
				mesures.EuclidianRadii();// Tackling the largest circle and
				// the smallest one which are
				// included within the surface
				mesures.ConvexHull(true, 1);
				ComputeFTCC0(mesures);
				mesures = null;
				Vignette = null;
			}
			// Computing of of 0 ccl segmentations at seuil alpha
			this.ComputeFTA0();
			// Computing of of 1 ccl segmentations at seuil alpha
			this.ComputeFTA1();
			ImageSeuilleeInverse = null;
			ImageSeuillee = null;
		}
		// Computing final values over all alphas
		// 0 ccl segmentations
		ComputeFV0();
		// 1 ccl segmentations
		ComputeFV1();
	}

	// Initial values

	/**
	 * Method instanctiate textures indexes
	 **/
	private void InstancierIndices()
	{
		// Instanciation des classes
		
		// Instantiation du Irregularity of the contour 0-1
		this.Irreg0 = null;
		this.Irreg0 = new Irregularite();
		this.Irreg0.NewTexture();
		this.IrregulariteResults0 = null;
		
		// Instantiation du Irregularity of the contour 1-1
		this.Irreg1 = null;
		this.Irreg1 = new Irregularite();
		this.Irreg1.NewTexture();
		this.IrregulariteResults1 = null;
		
		// Instantiation du Number of connected components
		this.Noc0 = null;
		this.Noc0 = new NombreDeComposantes();
		this.Noc0.NewTexture();
		this.NocResults0 = null;
		
		// Instantiation du Number of connected components
		this.Noc1 = null;
		this.Noc1 = new NombreDeComposantes();
		this.Noc1.NewTexture();
		this.NocResults1 = null;
	}

	// connected components values

	/**
	 * Method launched when the connected components measures are obtained
	 **/
	private void ComputeFTCC0(Measures2D mesures)
	{
		if (this.AllAP0 != null)
			this.AllAP0.ComputeForThisConnectedComponent(mesures);

		if (this.Circu0 != null)
			this.Circu0.ComputeForThisConnectedComponent(mesures);
		
		if (this.ConvSurf0 != null)
			this.ConvSurf0.ComputeForThisConnectedComponent(mesures);

		if (this.DefIsoP0 != null)
			this.DefIsoP0.ComputeForThisConnectedComponent(mesures);

		if (this.Irreg0 != null)
			this.Irreg0.ComputeForThisConnectedComponent(mesures);

		if (this.Morton0 != null)
			this.Morton0.ComputeForThisConnectedComponent(mesures);
		
		if (this.Noc0 != null)
			this.Noc0.ComputeForThisConnectedComponent(mesures);

		if (this.TiTiEllipseR0 != null)
			this.TiTiEllipseR0.ComputeForThisConnectedComponent(mesures);
		
		if (this.TiTiNcce0 != null)
			this.TiTiNcce0.ComputeForThisConnectedComponent(mesures);
	}

	/**
	 * Method launched when the connected components measures are obtained
	 **/
	private void ComputeFTCC1(Measures2D mesures)
	{
		if (this.AllAP1 != null)
			this.AllAP1.ComputeForThisConnectedComponent(mesures);

		if (this.Circu1 != null)
			this.Circu1.ComputeForThisConnectedComponent(mesures);
		
		if (this.ConvSurf1 != null)
			this.ConvSurf1.ComputeForThisConnectedComponent(mesures);

		if (this.DefIsoP1 != null)
			this.DefIsoP1.ComputeForThisConnectedComponent(mesures);

		if (this.Irreg1 != null)
			this.Irreg1.ComputeForThisConnectedComponent(mesures);

		if (this.Morton1 != null)
			this.Morton1.ComputeForThisConnectedComponent(mesures);
		
		if (this.Noc1 != null)
			this.Noc1.ComputeForThisConnectedComponent(mesures);
		
		if (this.TiTiEllipseR1 != null)
			this.TiTiEllipseR1.ComputeForThisConnectedComponent(mesures);
		
		if (this.TiTiNcce1 != null)
			this.TiTiNcce1.ComputeForThisConnectedComponent(mesures);
	}

	// Segmentation at seuil alpha

	/**
	 * Method launched when the segmentation at seuil alpha is terminated
	 **/
	private void ComputeFTA0()
	{
		if (this.AllAP0 != null)
			this.AllAP0.ComputeForThisAlpha();

		if (this.Circu0 != null)
			this.Circu0.ComputeForThisAlpha();
		
		if (this.ConvSurf0 != null)
			this.ConvSurf0.ComputeForThisAlpha();

		if (this.DefIsoP0 != null)
			this.DefIsoP0.ComputeForThisAlpha();

		if (this.Irreg0 != null)
			this.Irreg0.ComputeForThisAlpha();
		
		if (this.Morton0 != null)
			this.Morton0.ComputeForThisAlpha();
		
		if (this.Noc0 != null)
			this.Noc0.ComputeForThisAlpha();
		
		if (this.TiTiEllipseR0 != null)
			this.TiTiEllipseR0.ComputeForThisAlpha();
		
		if (this.TiTiNcce0 != null)
			this.TiTiNcce0.ComputeForThisAlpha();
	}

	/**
	 * Method launched when the segmentation at seuil alpha is terminated
	 **/
	private void ComputeFTA1()
	{
		if (this.AllAP1 != null)
			this.AllAP1.ComputeForThisAlpha();

		if (this.Circu1 != null)
			this.Circu1.ComputeForThisAlpha();
		
		if (this.ConvSurf1 != null)
			this.ConvSurf1.ComputeForThisAlpha();
		
		if (this.DefIsoP1 != null)
			this.DefIsoP1.ComputeForThisAlpha();
		
		if (this.Irreg1 != null)
			this.Irreg1.ComputeForThisAlpha();
		
		if (this.Morton1 != null)
			this.Morton1.ComputeForThisAlpha();
		
		if (this.Noc1 != null)
			this.Noc1.ComputeForThisAlpha();
		
		if (this.TiTiEllipseR1 != null)
			this.TiTiEllipseR1.ComputeForThisAlpha();
		
		if (this.TiTiNcce1 != null)
			this.TiTiNcce1.ComputeForThisAlpha();
	}

	// Final values at the end of a segmentation

	/**
	 * Method called when the segmentation is terminated
	 **/
	private void ComputeFV0()
	{
		// 0 CCL
		this.AllAPResults0 = null;
		this.CircuResults0 = null;
		this.ConvSurfResults0 = null;
		this.DefIsoPResults0 = null;
		this.IrregulariteResults0 = null;
		this.MortonResults0 = null;
		this.NocResults0 = null;
		this.TiTiEllipseResults0 = null;
		this.TiTiNcceResults0 = null;
		
		if (this.AllAP0 != null)
		{
			this.AllAPResults0 = this.AllAP0.ComputeFinalValues();
		}

		if (this.Circu0 != null)
			this.CircuResults0 = this.Circu0.ComputeFinalValues();
		
		if (this.ConvSurf0 != null)
			this.ConvSurfResults0 = this.ConvSurf0.ComputeFinalValues();
		
		if (this.DefIsoP0 != null)
			this.DefIsoPResults0 = this.DefIsoP0.ComputeFinalValues();
		
		if (this.Irreg0 != null)
			this.IrregulariteResults0 = this.Irreg0.ComputeFinalValues();
		
		if (this.Morton0 != null)
			this.MortonResults0 = this.Morton0.ComputeFinalValues();
		
		if (this.Noc0 != null)
			this.NocResults0 = this.Noc0.ComputeFinalValues();
		
		if (this.TiTiEllipseR0 != null)
			this.TiTiEllipseResults0 = this.TiTiEllipseR0.ComputeFinalValues();
		
		if (this.TiTiNcce0 != null)
			this.TiTiNcceResults0 = this.TiTiNcce0.ComputeFinalValues();
	}

	/**
	 * Method called when the segmentation is terminated
	 **/
	private void ComputeFV1()
	{
		// 1 CCL
		AllAPResults1 = null;
		CircuResults1 = null;
		ConvSurfResults1 = null;
		DefIsoPResults1 = null;
		IrregulariteResults1 = null;
		MortonResults1 = null;
		NocResults1 = null;
		TiTiEllipseResults1 = null;
		TiTiNcceResults1 = null;
		
		if (this.AllAP1 != null)
		{
			this.AllAPResults1 = this.AllAP1.ComputeFinalValues();
		}

		if (this.Circu1 != null)
			this.CircuResults1 = this.Circu1.ComputeFinalValues();
		
		if (this.ConvSurf1 != null)
			this.ConvSurfResults1 = this.ConvSurf1.ComputeFinalValues();
		
		if (this.DefIsoP1 != null)
			this.DefIsoPResults1 = this.DefIsoP1.ComputeFinalValues();
		
		if (this.Irreg1 != null)
			this.IrregulariteResults1 = this.Irreg1.ComputeFinalValues();
		
		if (this.Morton1 != null)
			this.MortonResults1 = this.Morton1.ComputeFinalValues();
		
		if (this.Noc1 != null)
			this.NocResults1 = this.Noc1.ComputeFinalValues();
		
		if (this.TiTiEllipseR1 != null)
			this.TiTiEllipseResults1 = this.TiTiEllipseR1.ComputeFinalValues();
		
		if (this.TiTiNcce1 != null)
			this.TiTiNcceResults1 = this.TiTiNcce1.ComputeFinalValues();
	}

	/**
	 * Prints the same string that LastValues builds, separated by car.
	 */
	public void DisplaylastValues(String car)
	{
		System.out.println(this.LastValues(car));
	}

	/**
	 * Joins the non-null results with car, in index order, with phase 0 before phase 1. Null
	 * results are skipped, so column positions depend on which indexes exist.
	 */
	public String LastValues(String car)
	{
		String Chaine = "";
		if (this.AllAPResults0 != null)
			Chaine = Chaine + this.AllAPResults0.Valeurs(car) + car;
		if (this.AllAPResults1 != null)
			Chaine = Chaine + this.AllAPResults1.Valeurs(car) + car;
		if (this.CircuResults0 != null)
			Chaine = Chaine + this.CircuResults0.Valeurs(car) + car;
		if (this.CircuResults1 != null)
			Chaine = Chaine + this.CircuResults1.Valeurs(car) + car;
		
		if (this.ConvSurfResults0 != null)
			Chaine = Chaine + this.ConvSurfResults0.Valeurs(car) + car;
		if (this.ConvSurfResults1 != null)
			Chaine = Chaine + this.ConvSurfResults1.Valeurs(car) + car;
		
		if (this.DefIsoPResults0 != null)
			Chaine = Chaine + this.DefIsoPResults0.Valeurs(car) + car;
		if (this.DefIsoPResults1 != null)
			Chaine = Chaine + this.DefIsoPResults1.Valeurs(car) + car;
		
		if (this.IrregulariteResults0 != null)
			Chaine = Chaine + this.IrregulariteResults0.Valeurs(car) + car;
		if (this.IrregulariteResults1 != null)
			Chaine = Chaine + this.IrregulariteResults1.Valeurs(car) + car;
		
		if (this.MortonResults0 != null)
			Chaine = Chaine + this.MortonResults0.Valeurs(car) + car;
		if (this.MortonResults1 != null)
			Chaine = Chaine + this.MortonResults1.Valeurs(car) + car;
		
		if (this.NocResults0 != null)
			Chaine = Chaine + this.NocResults0.Valeurs(car) + car;
		if (this.NocResults1 != null)
			Chaine = Chaine + this.NocResults1.Valeurs(car) + car;
		
		if (this.TiTiEllipseResults0 != null)
			Chaine = Chaine + this.TiTiEllipseResults0.Valeurs(car) + car;
		if (this.TiTiEllipseResults1 != null)
			Chaine = Chaine + this.TiTiEllipseResults1.Valeurs(car) + car;
		
		if (this.TiTiNcceResults0 != null)
			Chaine = Chaine + this.TiTiNcceResults0.Valeurs(car) + car;
		// The last item gets no trailing separator, but an earlier one ends with car when the NCCE
		// results are null.
		if (this.TiTiNcceResults1 != null)
			Chaine = Chaine + this.TiTiNcceResults1.Valeurs(car);
		return Chaine;
	}

}
