package processing.noises;

import images.ImageNew;
import images.ImageTools;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

/**
 * Class for adding some random noise to a (low scale) binary image.<br>
 * 
 * Given the number of "bomb" and the size of the bomb, this method randomly
 * choose the center of the bomb to add some randomness for morphological
 * simulation of lots of short term phenomenons.
 */
public class BinaryDeformation {
	/**
	 * Run the Deformation from random seeds for short term deformations. Only
	 * works of binary or gray level images.
	 * 
	 * @param image
	 *            Binary (gray level) image.
	 * @param nbBombe
	 *            Number of seeds in the image.
	 * @param taille
	 *            Size of the spherical deformation.
	 * @return Binary image after deformation.
	 * @throws IllegalArgumentException
	 */
	public static BufferedImage Compute(BufferedImage image, int nbBombe, int taille) {
		if (ImageTools.isColored(image))
			throw new IllegalArgumentException("Only gray level or binary images supported.");

		int largeur = image.getWidth();
		int hauteur = image.getHeight();
		// Epsilon keeps pixels at exactly distance taille inside the disc despite rounding. For
		// example, with taille 2 the pixel (x+2, y) is at distance 2.0 and is kept.
		double Epsilon = 1E-3;
		BufferedImage result = ImageNew.Clone(image);
		Metric distances = new Euclidian();
		WritableRaster wrr = result.getRaster();

		int nb = 0;
		int i, j, nbn, nbb;
		int x, y;

		if (nbBombe <= 0 || taille <= 0) {
			throw new IllegalArgumentException();
		}

		// A seed counts only when its disc holds both zero and nonzero pixels, so bombs land on
		// region borders. The loop repeats until nbBombe such seeds are accepted, or until the
		// image no longer holds both zero and nonzero pixels, so no seed can qualify.
		if (!hasBothLevels(wrr))
			return result;
		do {
			nbn = 0;
			nbb = 0;
			// Math.random() is below 1.0, so x stays in [0, largeur-1]; the modulo only guards
			// that range.
			x = (int) (Math.random() * largeur) % largeur;
			y = (int) (Math.random() * hauteur) % hauteur;
			// Test du degré de randomness
			// Plutot que de prendre un point du bord? non, c'mieux
			// Pour avoir des erosions sur les bords
			for (i = -taille; i <= taille; i++)
				for (j = -taille; j <= taille; j++)
					if ((x + j >= 0) && (x + j < largeur) && (y + i >= 0) && (y + i < hauteur))
						if (distances.Distance(x, y, 0, x + j, y + i, 0) < (taille + Epsilon))
							if (wrr.getSample(x + j, y + i, 0) == 0)
								nbn++;
							else
								nbb++;
			// Every pixel of an accepted disc is set to 255, so each bomb can only grow the
			// nonzero region.
			if ((nbn > 0) && (nbb > 0)) {
				nb++;

				for (i = -taille; i <= taille; i++)
					for (j = -taille; j <= taille; j++)
						if ((x + j >= 0) && (x + j < largeur) && (y + i >= 0) && (y + i < hauteur))
							if (distances.Distance(x, y, 0, x + j, y + i, 0) < (taille + Epsilon))
								wrr.setSample(x + j, y + i, 0, 255);
				if (!hasBothLevels(wrr))
					break;
			}
		} while (nb < nbBombe); // Evite de faire des bids en trop...

		wrr = null;
		return result;
	}

	private static boolean hasBothLevels(WritableRaster wrr) {
		boolean zero = false, nonZero = false;
		for (int v = 0; v < wrr.getHeight(); v++)
			for (int u = 0; u < wrr.getWidth(); u++) {
				if (wrr.getSample(u, v, 0) == 0)
					zero = true;
				else
					nonZero = true;
				if (zero && nonZero)
					return true;
			}
		return false;
	}
}
