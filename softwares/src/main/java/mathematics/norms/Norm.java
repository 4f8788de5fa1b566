package mathematics.norms;

import mathematics.matriciel.Vector;
import mathematics.matriciel.VectorI;

/**
 * <p>Project : MathematicsAndStatistics</p>
 * 
 * <p>Description : Interface des méthodes servant à calculer les normes</p>
 */
public interface Norm {
		/**
		 * Each norm handles both vector kinds and returns a double for either.
		 */
		public double Norm(Vector v);
		public double Norm(VectorI v);
}
