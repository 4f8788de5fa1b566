/*
 * Tests the binary taboo search in Taboo and in its single-threaded form TabooSimple, on small
 * subset problems whose best answer can be worked out by hand. The first test maximises the number
 * of positions that agree with an 8-variable target. It then reuses the same Taboo object for a
 * rejected call, a two-thread run and another one-thread run, and a second object fixes the subset
 * size at three. The other two tests score subsets by a weighted sum and check
 * MonoVariableEfficiency and the best cost when the direction flag is switched.
 */
package metaheuristics.taboo;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import metaheuristics.EvaluationFunctionBinary;

class TabooTest {

	@Test
	void findsTheBestSubset() {
		final boolean[] target = {true, false, true, true, false, false, true, false};
		// Scores a solution by how many positions equal target, so 8 is reached only by target
		// itself.
		EvaluationFunctionBinary matches = new EvaluationFunctionBinary() {
			public double Evaluate(boolean[] values) {
				int n = 0;
				for(int i=0; i<values.length; i++) if(values[i]==target[i]) n++;
				return n;
			}
			public double[] getImportanceVariable() { return new double[target.length]; }
			public double getCost() { return 0; }
		};
		Taboo taboo = new Taboo();
		taboo.setIterationMax(200);
		// Arguments are the variable count, an all-false start, one evaluation function, true for
		// the direction that reaches 8 here, and a thread count of 1; the two-thread run below
		// passes two functions.
		taboo.Launch(target.length, new boolean[target.length], new EvaluationFunctionBinary[]{matches}, true, 1);
		assertEquals(8.0, taboo.getBestSolution().Cost);
		assertArrayEquals(target, taboo.getBestSolution().Result);
		// A null start, with two threads but only one function, must be refused with
		// IllegalArgumentException rather than run.
		assertThrows(IllegalArgumentException.class, () -> taboo.Launch(target.length, null, new EvaluationFunctionBinary[]{matches}, true, 2));
		// Launched again with two threads, then with one.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			taboo.Launch(target.length, new boolean[target.length], new EvaluationFunctionBinary[]{matches, matches}, true, 2);
			taboo.Launch(target.length, new boolean[target.length], new EvaluationFunctionBinary[]{matches}, true, 1);
		});
		// The object was launched three times and must still report the optimum of the last run.
		assertEquals(8.0, taboo.getBestSolution().Cost);
		// Equal size bounds leave only exchanges: the best subset of three variables.
		Taboo sized = new Taboo();
		sized.setIterationMax(200);
		sized.setConstraintSizeMin(3);
		sized.setConstraintSizeMax(3);
		// Starting from exactly three selected variables keeps the size at three: choosing three
		// of target's four true positions gives 3 agreeing trues plus 4 agreeing falses, 7.
		final boolean[] three = {true, true, true, false, false, false, false, false};
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> sized.Launch(three.length, three, new EvaluationFunctionBinary[]{matches}, true, 1));
		assertEquals(7.0, sized.getBestSolution().Cost);
	}

	/** The sum of the weights of the selected variables. */
	private static EvaluationFunctionBinary Sum(double... w) {
		return new EvaluationFunctionBinary() {
			public double Evaluate(boolean[] values) {
				double s = 0;
				for(int i=0; i<values.length; i++) if(values[i]) s += w[i];
				return s;
			}
			public double[] getImportanceVariable() { return new double[w.length]; }
			public double getCost() { return 0; }
		};
	}

	@Test
	void ratesSingleVariablesByTheDirectionAndSignOfTheCosts() {
		Taboo taboo = new Taboo();
		taboo.setIterationMax(100);
		taboo.Launch(3, new boolean[3], new EvaluationFunctionBinary[]{Sum(1, 2, 4)}, false, 1);
		// The expected values are the smallest weight over each weight: 1/1, 1/2, 1/4.
		assertArrayEquals(new double[]{1, 0.5, 0.25}, taboo.MonoVariableEfficiency, 1e-9);
		taboo.Launch(3, new boolean[]{true, true, true}, new EvaluationFunctionBinary[]{Sum(-1, -2, -4)}, true, 1);
		// With -1, -2, -4 the expected values are (w+4)/3: 3/3, 2/3, 0/3, so the rating follows
		// the sign of the weights and the direction flag.
		assertArrayEquals(new double[]{1, 2/3., 0}, taboo.MonoVariableEfficiency, 1e-9);
		// The negative costs are compared, not taken for solutions not yet found.
		assertEquals(-1.0, taboo.getBestSolution().Cost);
	}

	@Test
	void simpleRatesSingleVariablesByTheDirectionAndSignOfTheCosts() {
		TabooSimple taboo = new TabooSimple();
		taboo.setIterationMax(100);
		taboo.Launch(3, new boolean[3], Sum(1, 2, 4), false);
		assertArrayEquals(new double[]{1, 0.5, 0.25}, taboo.MonoVariableEfficiency, 1e-9);
		taboo.Launch(3, new boolean[]{true, true, true}, Sum(-1, -2, -4), true);
		assertArrayEquals(new double[]{1, 2/3., 0}, taboo.MonoVariableEfficiency, 1e-9);
		// The same expectations as for Taboo, for the variant without a thread count or function
		// array.
		assertEquals(-1.0, taboo.getBestSolution().Cost);
	}
}
