/*
 * Turns a fuzzy size-zone description of a 2D image or 3D volume into sixteen texture features:
 * zone-size and gray-level emphases, non-uniformities, zone percentage, barycenters, spreads and
 * an orientation angle. Each public Compute overload first calls an inherited FillMatrix variant
 * and then ComputeFeatures with the dimension. That step reads the inherited FillMatrix flag to
 * pick a source. When the flag is set it reads the inherited matrix; otherwise it walks the
 * reducer's fuzzy zone list. Results go into the shared Features array and Sum field, which every
 * call overwrites, and names are built from the mode and reducer ID.
 */
package characterization.textures.statisticalmatrices.thibaultmatrices.szm;

import characterization.ComputableFeatures;
import characterization.textures.statisticalmatrices.FuzzyZone;
import characterization.textures.statisticalmatrices.FuzzyZone3D;
import characterization.textures.statisticalmatrices.FuzzyZone3DComparatorColor;
import characterization.textures.statisticalmatrices.FuzzyZone3DComparatorSize;
import characterization.textures.statisticalmatrices.FuzzyZoneComparatorColor;
import characterization.textures.statisticalmatrices.FuzzyZoneComparatorSize;

import dv.DV;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import mathematics.functions.Function;

import processing.reducer.ColorReducer;
import processing.reducer.FuzzyGLR;

/**
 *
 * This object computes the features related to the FuzzySZM.
 *
*/
public class FuzzySZMfeatures extends FuzzySZM implements ComputableFeatures {

	/**
	 * Sixteen slots, written by ComputeFeatures in the same order as FeaturesNames; Features()
	 * hands out this very array, so a later Compute changes what earlier callers hold.
	 */
	private double[] Features = new double[16] ;
	/**
	 * Total weight of all zones (or of all matrix cells), the denominator of nearly every feature;
	 * it is recomputed on each Compute.
	 */
	private double Sum = 0D ;
	/**
	 * The order here must stay aligned with the indices written in ComputeFeatures, since
	 * FeaturesNames() pairs them by position.
	 */
	private String[] FeaturesNames = { "SZE" , "LZE" , "LGZE" , "HGZE" , "SZLGE" , "SZHGE" , "LZLGE" , "LZHGE" , "GLNU" , "SZNU" , "ZPC" , "BARYGL" , "BARYS" , "VARGL" , "VARS" , "ORIE" } ;

	/**
	 * Set the fields to null.
	 */
	@Override
	public synchronized void Kill() {
		// After these fields are nulled the object cannot be reused: a later Compute would write
		// into a null array and FeaturesNames() would fail on its length.
		super.Kill() ;
		Features = null ;
		FeaturesNames = null ;
	}
	/**
	 * Computes the FuzzySZM features for the given 2D image.
	 */
	public void Compute(BufferedImage image, BufferedImage mask, int mode, FuzzyGLR fuzzyglr, int ForbiddenValue, boolean EightConnex, int nbCPU) {
		// FillMatrix must run first, because ComputeFeatures reads the matrix or zone list and the
		// FillMatrix flag that this call leaves behind.
		FillMatrix(image, mask, mode, fuzzyglr, ForbiddenValue, EightConnex, nbCPU) ;
		ComputeFeatures(2) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 2D image concerning the given FuzzyZones.
	 */
	public void Compute(BufferedImage image, List<FuzzyZone> list, int mode) {
		FillMatrix(image, list, mode) ;
		ComputeFeatures(2) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 2D image.
	 */
	public void Compute(BufferedImage image, BufferedImage mask, boolean FixedSize, int nbSizes, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, Function function, int radius, boolean EightConnex, int nbCPU) {
		FillMatrix(image, mask, FixedSize, nbSizes, reducer, nbGrayLevel, ForbiddenValue, function, radius, EightConnex, nbCPU) ;
		ComputeFeatures(2) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 2D image.
	 */
	@Override
	public void Compute(BufferedImage image, BufferedImage mask, int ForbiddenValue, int nbCPU) {
		// Mode, Reducer and EightConnex come from inherited state, so they must already be set
		// before this overload is used.
		FillMatrix(image, mask, Mode, Reducer, ForbiddenValue, EightConnex, nbCPU) ;
		ComputeFeatures(2) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 3D image.
	 */
	public void Compute(DV dv, int mode, FuzzyGLR fuzzyglr, int ForbiddenValue, boolean TwentySixConnex, int nbCPU) {
		FillMatrix(dv, mode, fuzzyglr, ForbiddenValue, TwentySixConnex, nbCPU) ;
		ComputeFeatures(3) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 3D image concerning the given FuzzyZones.
	 */
	public void Compute(DV dv, List<FuzzyZone3D> list, int mode) {
		FillMatrix(dv, list, mode) ;
		ComputeFeatures(3) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 3D image.
	 */
	public void Compute(DV dv, boolean FixedSize, int nbSizes, ColorReducer reducer, int nbGrayLevel, int ForbiddenValue, Function function, int radius, boolean TwentySixConnex, int nbCPU) {
		FillMatrix(dv, FixedSize, nbSizes, reducer, nbGrayLevel, ForbiddenValue, function, radius, TwentySixConnex, nbCPU) ;
		ComputeFeatures(3) ;
	}
	/**
	 * Computes the FuzzySZM features for the given 3D image.
	 */
	@Override
	public void Compute(DV dv, int nbCPU) {
		// Like the 2D interface overload, this relies on Mode, Reducer, ForbiddenValue and
		// TwentySixConnex already being set on the inherited state.
		FillMatrix(dv, Mode, Reducer, ForbiddenValue, TwentySixConnex, nbCPU) ;
		ComputeFeatures(3) ;
	}
	/**
	 * Get ForbiddenValue.
	 */
	@Override
	public int ForbiddenValue() {
		return ForbiddenValue ;
	}
	/**
	 * Compute the features.
	 * @param dim Dimension of the data (2 or 3).
	 */
	private void ComputeFeatures(int dim) {
		// The flag chooses the source: false reads the reducer's fuzzy zones, true reads the
		// filled matrix, where row n is a gray level and column s a zone size.
		if ( FillMatrix == false ) {
			switch ( dim ) {
				case 2 :
					ComputeFeaturesFromFZ() ;
					break ;
				case 3 :
					ComputeFeaturesFromFZ3D() ;
					break ;
				default :
					// Only 2 and 3 are passed by the Compute overloads of this class.
					throw new Error( "Must not occur." ) ;
			}
		} else {
			// Sum has to be set before the feature methods below, since each of them divides by
			// it.
			Sum = AF.Sum( matrix ) ;

			Features[0] = SZE() ;
			Features[1] = LZE() ;
			Features[2] = LGZE() ;
			Features[3] = HGZE() ;
			Features[4] = SZLGE() ;
			Features[5] = SZHGE() ;
			Features[6] = LZLGE() ;
			Features[7] = LZHGE() ;
			Features[8] = GLNU() ;
			Features[9] = SZNU() ;
			Features[10] = ZPC() ;
			Features[11] = BARYGL() ;
			Features[12] = BARYS() ;
			// The spreads and the orientation reuse the barycenters in slots 11 and 12, so those
			// two lines must run before these.
			Features[13] = VARGL( Features[11] ) ;
			Features[14] = VARS( Features[12] ) ;
			Features[15] = ORIE( Features[11] , Features[12] ) ;
		}
	}
	/**
	 * Compute the FuzzySZM features from the FuzzyZones.
	 */
	private void ComputeFeaturesFromFZ() {

		double coef = 1 ;

		// Two orderings of the same zones are kept, one by color and one by size, so that zones
		// sharing a value can be grouped later for GLNU and SZNU.
		PriorityQueue<FuzzyZone> pqcolor = new PriorityQueue<> ( Reducer.FuzzyZones().size() + 13 , new FuzzyZoneComparatorColor() ) ;
		PriorityQueue<FuzzyZone> pqsize = new PriorityQueue<> ( Reducer.FuzzyZones().size() + 13 , new FuzzyZoneComparatorSize() ) ;

		double barys=0D , barygl=0D , zpc=0D , lzhge=0D , lzlge=0D , szhge=0D , szlge=0D , hgze=0D , lgze=0D , lze=0D , sze=0D ;
		// Sum is accumulated in the loop below, so it is cleared here; with an empty zone list it
		// stays 0 and the ratios come out as NaN.
		Sum = 0D ;

		Iterator<FuzzyZone> iter = Reducer.FuzzyZones().iterator() ;
		while ( iter.hasNext() ) {
			FuzzyZone fz = iter.next() ;
			pqcolor.add( fz ) ;
			pqsize.add( fz ) ;
			// In AllPossibleFuzzyZones mode each zone counts Counter times; for example Counter 3
			// and Probability 0.5 give val = 1.5, while other modes weight each zone by its
			// Probability alone.
			coef = (Mode == FuzzySZM.AllPossibleFuzzyZones) ? fz.Counter : 1 ;

			double val = coef * fz.Probability ;
			// Colors and sizes are shifted by one so that index 0 never divides by zero. For
			// example, Color 2 and Size 0 give n2 = 9 and s2 = 1.
			double n2 = (double)( fz.Color + 1 ) * ( fz.Color + 1 ) ;
			double s2 = (double)( fz.Size + 1 ) * ( fz.Size + 1 ) ;

			Sum += val ;
			// Dividing twice by Size+1 equals dividing by s2; Size 1 with val 2 adds 2/4 = 0.5.
			sze += val / ( fz.Size + 1 ) / ( fz.Size + 1 ) ;
			lze += val * s2 ;
			lgze += val / n2 ;
			hgze += val * n2 ;
			szlge += val / n2 / ( fz.Size + 1 ) / ( fz.Size + 1 ) ;
			double v = (double)( fz.Color + 1 ) / (double)( fz.Size + 1 ) ;
			szhge += val * v * v ;
			v = (double)( fz.Size + 1 ) / (double)( fz.Color + 1 ) ;
			lzlge += val * v * v ;
			lzhge += val * n2 * s2 ;
			zpc += val * ( fz.Size + 1 ) ;
			barygl += val * ( fz.Color + 1 ) ;
			barys += val * ( fz.Size + 1 ) ;

			fz = null ;
		}
		iter = null ;

		Features[0] = sze / Sum ;
		Features[1] = lze / Sum ;
		Features[2] = lgze / Sum ;
		Features[3] = hgze / Sum ;
		Features[4] = szlge / Sum ;
		Features[5] = szhge / Sum ;
		Features[6] = lzlge / Sum ;
		Features[7] = lzhge / Sum ;
		// Zone percentage is total weight over size-weighted weight, so one zone of weight 2 at
		// Size 3 gives 2 / (2·4) = 0.25.
		Features[10] = Sum / zpc ;

		double mn = barygl / Sum ;
		double ms = barys / Sum ;
		Features[11] = mn ;
		Features[12] = ms ;

		double v = 0D , glnu = 0D ;
		FuzzyZone fz ;
		// Polling yields zones in comparator order; weights are summed while the next zone has the
		// same Color, and the group total is squared when the Color changes or the queue empties.
		// The grouping assumes equal Colors come out next to each other.
		while ( pqcolor.isEmpty() == false ) {
			fz = pqcolor.poll() ;
			v += fz.Probability * (( Mode == FuzzySZM.AllPossibleFuzzyZones ) ? fz.Counter : 1) ;
			if ( pqcolor.peek() == null || pqcolor.peek().Color != fz.Color ) {
				glnu += v * v ;
				v = 0D ;
			}
		}
		// Dividing by Sum keeps this on the same scale as the matrix-path GLNU.
		Features[8] = glnu / Sum ;

		v = 0D ;
		double sznu = 0D ;
		while ( pqsize.isEmpty() == false ) {
			fz = pqsize.poll() ;
			v += fz.Probability * (( Mode == FuzzySZM.AllPossibleFuzzyZones ) ? fz.Counter : 1) ;
			// Same grouping as for GLNU, keyed on Size; for example sizes 0, 0, 1 with weights 1,
			// 2, 4 give 3² + 4² = 25 before division by Sum.
			if ( pqsize.peek() == null || pqsize.peek().Size != fz.Size ) {
				sznu += v * v ;
				v = 0D ;
			}
		}
		Features[9] = sznu / Sum ;

		double vars=0D , vargl=0D ;
		// A second pass is needed because the deviations require the means mn and ms, which are
		// known only after the first loop.
		iter = Reducer.FuzzyZones().iterator() ;
		while ( iter.hasNext() ) {
			fz = iter.next() ;
			coef = (Mode == FuzzySZM.AllPossibleFuzzyZones) ? fz.Counter : 1 ;

			double val = coef * fz.Probability ;
			// The squared deviation of Color+1 from the mean is weighted by the zone's weight. The
			// matrix path uses the same convention, so both paths give the same values.
			v = ( fz.Color + 1 ) - mn ;
			vargl += val * v * v ;
			v = ( fz.Size + 1 ) - ms ;
			vars += val * v * v ;

			fz = null ;
		}
		iter = null ;

		// The square root of the weighted mean squared deviation is stored, matching VARGL and
		// VARS on the matrix path.
		Features[13] = Math.sqrt(vargl / Sum) ;
		Features[14] = Math.sqrt(vars / Sum) ;

		double m02=0 , m20=0 , m11=0 ;
		iter = Reducer.FuzzyZones().iterator() ;
		while ( iter.hasNext() ) {
			fz = iter.next() ;
			coef = (Mode == FuzzySZM.AllPossibleFuzzyZones) ? fz.Counter : 1 ;

			double val = coef * fz.Probability ;
			m11 += (double)( fz.Color + 1 ) * ( fz.Size + 1 ) * val ;
			m02 += (double)( fz.Color + 1 ) * ( fz.Color + 1 ) * val ;
			m20 += (double)( fz.Size + 1 ) * ( fz.Size + 1 ) * val ;

			fz = null ;
		}
		iter = null ;

		double a , b , c ;
		// a is the weighted variance of Size+1, c that of Color+1 and b their covariance, each
		// taken as a raw moment minus the product of means.
		a = m20 / Sum - (ms * ms) ;
		b = m11 / Sum - (mn * ms) ;
		c = m02 / Sum - (mn * mn) ;

		// For example a = 4, c = 1 and b = 1 give atan(2/3)/2 ≈ 0.294; when a equals c the
		// quotient is infinite and the result is ±π/4, so results lie within [-π/4, π/4], or NaN
		// when a equals c and b is 0.
		Features[15] = Math.atan( ( 2 * b ) / ( a - c ) ) / 2 ;
	}
	/**
	 * Compute the FuzzySZM features from the FuzzyZones3D.
	 */
	private void ComputeFeaturesFromFZ3D() {

		// Mirrors ComputeFeaturesFromFZ step by step, reading Reducer.FuzzyZones3D() and the 3D
		// comparators instead, so a change to one formula must be made in both methods.
		double coef = 1 ;

		PriorityQueue<FuzzyZone3D> pqcolor = new PriorityQueue<> ( Reducer.FuzzyZones3D().size() + 13 , new FuzzyZone3DComparatorColor() ) ;
		PriorityQueue<FuzzyZone3D> pqsize = new PriorityQueue<> ( Reducer.FuzzyZones3D().size() + 13 , new FuzzyZone3DComparatorSize() ) ;

		double barys=0D , barygl=0D , zpc=0D , lzhge=0D , lzlge=0D , szhge=0D , szlge=0D , hgze=0D , lgze=0D , lze=0D , sze=0D ;
		Sum = 0D ;

		Iterator<FuzzyZone3D> iter = Reducer.FuzzyZones3D().iterator() ;
		while ( iter.hasNext() ) {
			FuzzyZone3D fz = iter.next() ;
			pqcolor.add( fz ) ;
			pqsize.add( fz ) ;
			coef = (Mode == FuzzySZM.AllPossibleFuzzyZones) ? fz.Counter : 1 ;

			double val = coef * fz.Probability ;
			// Color and Size are shifted by one here as in the 2D path, so index 0 never divides
			// by zero.
			double n2 = (double)( fz.Color + 1 ) * ( fz.Color + 1 ) ;
			double s2 = (double)( fz.Size + 1 ) * ( fz.Size + 1 ) ;

			Sum += val ;
			sze += val / ( fz.Size + 1 ) / ( fz.Size + 1 ) ;
			lze += val * s2 ;
			lgze += val / n2 ;
			hgze += val * n2 ;
			szlge += val / n2 / ( fz.Size + 1 ) / ( fz.Size + 1 ) ;
			double v = (double)( fz.Color + 1 ) / (double)( fz.Size + 1 ) ;
			szhge += val * v * v ;
			v = (double)( fz.Size + 1 ) / (double)( fz.Color + 1 ) ;
			lzlge += val * v * v ;
			lzhge += val * n2 * s2 ;
			zpc += val * ( fz.Size + 1 ) ;
			barygl += val * ( fz.Color + 1 ) ;
			barys += val * ( fz.Size + 1 ) ;

			fz = null ;
		}
		iter = null ;

		Features[0] = sze / Sum ;
		Features[1] = lze / Sum ;
		Features[2] = lgze / Sum ;
		Features[3] = hgze / Sum ;
		Features[4] = szlge / Sum ;
		Features[5] = szhge / Sum ;
		Features[6] = lzlge / Sum ;
		Features[7] = lzhge / Sum ;
		Features[10] = Sum / zpc ;

		double mn = barygl / Sum ;
		double ms = barys / Sum ;
		Features[11] = mn ;
		Features[12] = ms ;

		double v = 0D , glnu = 0D ;
		FuzzyZone3D fz ;
		// Groups consecutive equal Colors from the color-ordered queue and squares each group's
		// weight, as in the 2D path.
		while ( pqcolor.isEmpty() == false ) {
			fz = pqcolor.poll() ;
			v += fz.Probability * (( Mode == FuzzySZM.AllPossibleFuzzyZones ) ? fz.Counter : 1) ;
			if ( pqcolor.peek() == null || pqcolor.peek().Color != fz.Color ) {
				glnu += v * v ;
				v = 0D ;
			}
		}
		Features[8] = glnu / Sum ;

		v = 0D ;
		double sznu = 0D ;
		while ( pqsize.isEmpty() == false ) {
			fz = pqsize.poll() ;
			v += fz.Probability * (( Mode == FuzzySZM.AllPossibleFuzzyZones ) ? fz.Counter : 1) ;
			if ( pqsize.peek() == null || pqsize.peek().Size != fz.Size ) {
				sznu += v * v ;
				v = 0D ;
			}
		}
		Features[9] = sznu / Sum ;

		double vars=0D , vargl=0D ;
		iter = Reducer.FuzzyZones3D().iterator() ;
		while ( iter.hasNext() ) {
			fz = iter.next() ;
			coef = (Mode == FuzzySZM.AllPossibleFuzzyZones) ? fz.Counter : 1 ;

			double val = coef * fz.Probability ;
			v = ( fz.Color + 1 ) - mn ;
			vargl += val * v * v ;
			v = ( fz.Size + 1 ) - ms ;
			vars += val * v * v ;

			fz = null ;
		}
		iter = null ;

		Features[13] = Math.sqrt(vargl / Sum) ;
		Features[14] = Math.sqrt(vars / Sum) ;

		double m02=0 , m20=0 , m11=0 ;
		iter = Reducer.FuzzyZones3D().iterator() ;
		while ( iter.hasNext() ) {
			fz = iter.next() ;
			coef = (Mode == FuzzySZM.AllPossibleFuzzyZones) ? fz.Counter : 1 ;

			double val = coef * fz.Probability ;
			m11 += (double)( fz.Color + 1 ) * ( fz.Size + 1 ) * val ;
			m02 += (double)( fz.Color + 1 ) * ( fz.Color + 1 ) * val ;
			m20 += (double)( fz.Size + 1 ) * ( fz.Size + 1 ) * val ;

			fz = null ;
		}
		iter = null ;

		double a , b , c ;
		a = m20 / Sum - (ms * ms) ;
		b = m11 / Sum - (mn * ms) ;
		c = m02 / Sum - (mn * mn) ;

		// Same orientation formula as the 2D path, with the same range and the same special case
		// when a equals c.
		Features[15] = Math.atan( ( 2 * b ) / ( a - c ) ) / 2 ;
	}
	/**
	 * Short Zone Emphasis.
	 */
	private double SZE() {
		double val = 0D ;
		// Cells at 0 are skipped; a cell of weight 3 at size index 2 adds 3/9 ≈ 0.333 before
		// division by Sum.
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[n].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) val += matrix[n][s] / ( s + 1 ) / ( s + 1 ) ;
		return val / Sum ;
	}
	/**
	 * Long Zone Emphasis.
	 */
	private double LZE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[n].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) val += matrix[n][s] * ( ( s + 1 ) * ( s + 1 ) ) ;
		return val / Sum ;
	}
	/**
	 * Low Grey-level Zone Emphasis.
	 */
	private double LGZE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			double n2 = (double)( n + 1 ) * ( n + 1 ) ;
			// Row length is read from matrix[0], which assumes every row has the same number of
			// size columns.
			for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) val += matrix[n][s] / n2 ;
		}
		return val / Sum ;
	}
	/**
	 * High Grey-level Zone Emphasis.
	 */
	private double HGZE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			double n2 = (double)( n + 1 ) * ( n + 1 ) ;
			// No zero check is made here; zero cells add nothing, so the result matches the other
			// methods.
			for ( int s = 0 ; s < matrix[0].length ; s++ ) val += matrix[n][s] * n2 ;
		}
		return val / Sum ;
	}
	/**
	 * Short Zone Low Grey-level Emphasis.
	 */
	private double SZLGE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			double n2 = (double)( n + 1 ) * ( n + 1 ) ;
			for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) val += matrix[n][s] / n2 / ( s + 1 ) / ( s + 1 ) ;
		}
		return val / Sum ;
	}
	/**
	 * Short Zone High Grey-level Emphasis.
	 */
	private double SZHGE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) {
				// The ratio is squared, so gray index 3 at size index 1 gives (4/2)² = 4 times the
				// cell weight.
				double v = (double)( n + 1 ) / (double)( s + 1 ) ;
				val += matrix[n][s] * v * v ;
			}
		}
		return val / Sum ;
	}
	/**
	 * Long Zone Low Grey-level Emphasis.
	 */
	private double LZLGE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) {
				// The inverse of the SZHGE ratio: gray index 1 at size index 3 gives (4/2)² = 4.
				double v = (double)( s + 1 ) / (double)( n + 1 ) ;
				val += matrix[n][s] * v * v ;
			}
		}
		return val / Sum ;
	}
	/**
	 * Long Zone High Grey-level Emphasis.
	 */
	private double LZHGE() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			double n2 = (double)( n + 1 ) * ( n + 1 ) ;
			for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) val += matrix[n][s] * n2 * ( s + 1 ) * ( s + 1 ) ;
		}
		return val / Sum ;
	}
	/**
	 * Grey Level Non-Uniformity.
	 */
	private double GLNU() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) {
			double v = 0D ;
			// Each row total is the whole weight of one gray level; squaring and summing grows as
			// weight gathers in fewer gray levels.
			for ( int s = 0 ; s < matrix[n].length ; s++ ) v += matrix[n][s] ;
			val += v * v ;
		}
		return val / Sum ;
	}
	/**
	 * Size Zone Non-Uniformity.
	 */
	private double SZNU() {
		double val = 0D ;
		// The column version of GLNU: totals per zone size, squared and summed.
		for ( int s = 0 ; s < matrix[0].length ; s++ ) {
			double v = 0D ;
			for ( int n = 0 ; n < matrix.length ; n++ ) v += matrix[n][s] ;
			val += v * v ;
		}
		return val / Sum ;
	}
	/**
	 * Zone Percentage.
	 */
	private double ZPC() {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[n].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) val += ( s + 1 ) * matrix[n][s] ;
		// Sum over the size-weighted total, the same quantity as slot 10 on the zone path.
		return Sum / val ;
	}
	/**
	 * Barycenter on each color.
	 */
	private double BARYGL() {
		double mean = 0D ;
		// The gray-level barycenter uses the shifted index n+1, so an image whose zones all lie in
		// row 0 gives 1, not 0.
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) mean += ( n + 1 ) * matrix[n][s] ;
		return mean / Sum ;
	}
	/**
	 * Barycenter on each size.
	 */
	private double BARYS() {
		double mean = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[n].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) mean += ( s + 1 ) * matrix[n][s] ;
		return mean / Sum ;
	}
	/**
	 * Variance on each color.
	 */
	private double VARGL(double mean) {
		double val = 0D ;
		// The result is the square root of the weighted mean squared deviation from the given
		// mean, matching slot 13 of the zone path.
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) {
			double v = ( n + 1 ) - mean ;
			val += matrix[n][s] * v * v ;
		}
		return Math.sqrt( val / Sum ) ;
	}
	/**
	 * Variance on each zone size.
	 */
	private double VARS(double mean) {
		double val = 0D ;
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[0].length ; s++ ) if ( Double.compare( matrix[n][s] , 0D ) != 0 ) {
			double v = ( s + 1 ) - mean ;
			val += matrix[n][s] * v * v ;
		}
		return Math.sqrt( val / Sum ) ;
	}
	/**
	 * Orientation (Theta2).
	 */
	private double ORIE(double bgl , double bs) {
		double m11=0 , m02=0 , m20=0 , a , b , c ;
		for ( int n = 0 ; n < matrix.length ; n++ ) for ( int s = 0 ; s < matrix[0].length ; s++ ) {
			double m = matrix[n][s] ;
			if ( Double.compare( m , 0D ) != 0 ) {
				m11 += (double)( n + 1 ) * ( s + 1 ) * m ;
				m02 += (double)( n + 1 ) * ( n + 1 ) * m ;
				m20 += (double)( s + 1 ) * ( s + 1 ) * m ;
			}
		}
		a = m20 / Sum - ( bs * bs ) ;
		b = m11 / Sum - ( bgl * bs ) ;
		c = m02 / Sum - ( bgl * bgl ) ;
		// bgl and bs must be the barycenters from slots 11 and 12, otherwise a, b and c are not
		// central moments.
		return Math.atan( ( 2 * b ) / ( a - c ) ) / 2 ;
	}
	/**
	 * Get the features.
	 */
	@Override
	public double[] Features() {
		// The live array is returned, so the values change on the next Compute and the result is
		// null after Kill.
		return Features ;
	}
	/**
	 * Get the i<sup>th</sup> feature.
	 */
	@Override
	public double Feature(int i) {
		// Valid indices are 0 to 15, in FeaturesNames order; any other index throws
		// ArrayIndexOutOfBoundsException.
		return Features[i] ;
	}
	/**
	 * Get the names of the features.
	 */
	@Override
	public String[] FeaturesNames() {
		String id = ID() ;
		String[] names = new String[FeaturesNames.length] ;
		// Each name is prefixed with the ID, for example "FuzzySZM_All_" + reducer ID + "_SZE".
		for ( int i = 0 ; i < FeaturesNames.length ; i++ ) names[i] = id +"_"+ FeaturesNames[i] ;
		id = null ;
		return names ;
	}
	/**
	 * Get the ID.
	 */
	@Override
	public String ID() {
		String id = "FuzzySZM_" ;
		// The three handled modes map to "All", "Un" and "Best"; any other Mode value throws,
		// which makes FeaturesNames() throw too.
		switch ( Mode ) {
			case FuzzySZM.AllPossibleFuzzyZones :
				id += "All" ;
				break ;
			case FuzzySZM.AllUniqueFuzzyZones :
				id += "Un" ;
				break ;
			case FuzzySZM.BestFuzzyTexture :
				id += "Best" ;
				break ;
			default :
				throw new IllegalStateException( "Must not occur." ) ;
		}
		// Appending the reducer ID keeps names distinct for the same mode used with different
		// reducers.
		return id + "_" + Reducer.ID() ;
	}
}
