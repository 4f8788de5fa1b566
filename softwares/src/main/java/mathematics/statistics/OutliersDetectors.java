package mathematics.statistics;

import arrays.ArrayArithmetic;
import arrays.ArrayComparator;
import arrays.ArrayFeatures;
import arrays.ArrayIO;
import arrays.ArrayOperations;

import flanagan.analysis.Outliers;

import java.util.ArrayList;
import java.util.Arrays;

import utils.sorts.QuickSort;

/**
 * Numerous set of tests for the detection of outliers.
 */

public final class OutliersDetectors {


  /**
   * Separator for the display of outliers, votes and traces (no display when null).
   */
  public static String separator = null;


  /**
   * <font color="#AA0000">Voting mechanism.</font><br>
   * The goal of this method is to detect outliers of a vector. The idea of the method is to run a big set of tests for the detection of outliers.<br>
   * A list of tests is run (the "voters", see method Detection()), the number of implemented tests depends on the size of the vector considered.<br>
   * The outliers are the ones pointed by at least the specified percentage of the number of tests (by all of them when only one or two tests have been performed).<br>
   * For instance, if 8 tests has been performed and the percentage specified is 50, then the outliers are pointed by at least 4 tests.<br>
   * <strong>In double : </strong><code>OutliersDetectors.Detection(double[] values, int MaxOutliers, double alpha, boolean fastmode, int percentage, boolean[] outliers);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect
   * @param  alpha threshold for the tests
   * @param  fastmode boolean to only run limited tests suite
   * @param  percentage  percentage for the majority the outliers rules (between 1 and 100)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */


  public static void Detection(double[] values, int MaxOutliers, double alpha, boolean fastmode, int percentage, boolean[] outliers) {


    // Both checks throw rather than return, so a mismatched output array or a percentage outside
    // 1..100 is never silently ignored.
    if (values.length == outliers.length) {
      if (percentage > 0 && 100 >= percentage) {

        int[] votes = new int[values.length];

        int threshold = 0;
        int nbtests;

        // Fills votes and returns how many tests counted; Dixon-Q may add votes without raising
        // nbtests, so a value can hold more votes than nbtests.
        nbtests = Detection(values, MaxOutliers, alpha, fastmode, votes);

        switch (nbtests)  {

          // With one or two tests a percentage rule would allow a single vote to decide, so every
          // counted test must agree.
          case 1:
          case 2:
            threshold = nbtests;
            break;
          default:
            // Rounds up, so the majority never drops below the percentage: 50% of 7 tests gives
            // 3.5 + 0.999 = 4.499, truncated to 4 votes. Adding 0.999 rather than using Math.ceil
            // keeps an exact product from rising, as 50% of 8 gives 4.999, truncated to 4.
            threshold = (int)(((double)percentage / 100.0 * (double)nbtests) + 0.999);


        }


        // A value is an outlier when its vote count reaches the threshold.
        ArrayComparator.Compare(votes, ">=", threshold, true, false, outliers);

        if (separator != null) {
          ArrayIO.Display(outliers, "Outliers     ", separator);
        }


        votes = null;



        return;
      }


      throw new IllegalArgumentException("Wrong value for the percentage.");
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#AA0000">None</font><br>
   * The goal of this method is to detect outliers of a vector. The idea of the method is to run a big set of tests for the detection of outliers.
   * This is the core method which is called by the previous method(s).<br>
   * The outlier rules implemented are :<br>
   * <ul style="list-style-type:disc;">
   * <li>Detection of outliers using the box plot rule (method BoxPlot)</li>
   * <li>Discordance test</li>
   * <li>Dixon test</li>
   * <li>Dixon-Q test (votes, but is not counted in the number of tests)</li>
   * <li>ESD test</li>
   * <li>Grubbs test</li>
   * <li>Rosner test</li>
   * <li>TietjenMoore test</li>
   * <li>Walsh test</li>
   * </ul>
   * <strong>In double : </strong><code>OutliersDetectors.Detection(double[] values, int MaxOutliers, double alpha, boolean fastmode, int[] votes);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  alpha threshold for the tests
   * @param  fastmode boolean to only run limited tests suite (useful for big vectors)
   * @param  votes vector containing the votes of the outliers detection rules
   * @return number of tests performed.
   */

  public static int Detection(double[] values, int MaxOutliers, double alpha, boolean fastmode, int[] votes) {


    if (values.length == votes.length) {

      int N = values.length;

      // One scratch array is shared by every test; each test refills it, so votes must be added
      // right after each test and before the next test runs.
      boolean[] outliers = new boolean[N];
      int count = 0;

      // Votes are accumulated with Add, so they must start from zero on every call.
      Arrays.fill(votes, 0);


      // The box plot always runs and always counts, so the returned count is at least 1.
      BoxPlot(values, MaxOutliers, outliers);

      ArrayArithmetic.Add(votes, outliers, votes);
      count++;

      if (separator != null) {
        ArrayIO.Display(outliers, "Box-Plot     ", separator);
      }


      // A test that returns false (size out of range, data not normal) neither votes nor counts.
      if (Discordance(values, MaxOutliers, alpha, outliers)) {

        ArrayArithmetic.Add(votes, outliers, votes);
        count++;

        if (separator != null) {
          ArrayIO.Display(outliers, "Discordance  ", separator);
        }
      }


      if (Dixon(values, MaxOutliers, alpha, outliers)) {

        ArrayArithmetic.Add(votes, outliers, votes);
        count++;

        if (separator != null) {
          ArrayIO.Display(outliers, "Dixon        ", separator);
        }
      }


      // Fast mode skips Dixon-Q, ESD, Grubbs and Tietjen-Moore, which run the external Outliers
      // class, some of them once per detected outlier.
      if (fastmode == false) {

        // Dixon-Q adds votes without incrementing count, so it can push a value over the threshold
        // without raising the threshold.
        if (DixonQ(values, MaxOutliers, outliers)) {

          // Dixon-Q votes but is not counted as a test
          ArrayArithmetic.Add(votes, outliers, votes);

          if (separator != null) {
            ArrayIO.Display(outliers, "Dixon-Q      ", separator);
          }
        }
      }


      if (fastmode == false) {

        if (ESD(values, MaxOutliers, outliers)) {

          ArrayArithmetic.Add(votes, outliers, votes);
          count++;

          if (separator != null) {
            ArrayIO.Display(outliers, "ESD          ", separator);
          }
        }
      }


      if (fastmode == false) {

        if (Grubbs(values, MaxOutliers, outliers)) {

          ArrayArithmetic.Add(votes, outliers, votes);
          count++;

          if (separator != null) {
            ArrayIO.Display(outliers, "Grubbs       ", separator);
          }
        }
      }


      if (Rosner(values, MaxOutliers, alpha, outliers)) {

        ArrayArithmetic.Add(votes, outliers, votes);
        count++;

        if (separator != null) {
          ArrayIO.Display(outliers, "Rosner       ", separator);
        }
      }


      if (fastmode == false) {

        if (TietjenMoore(values, MaxOutliers, outliers)) {

          ArrayArithmetic.Add(votes, outliers, votes);
          count++;

          if (separator != null) {
            ArrayIO.Display(outliers, "Tietjen-Moore", separator);
          }
        }
      }


      if (Walsh(values, MaxOutliers, alpha, outliers)) {

        ArrayArithmetic.Add(votes, outliers, votes);
        count++;

        if (separator != null) {
          ArrayIO.Display(outliers, "Walsh        ", separator);
        }
      }


      if (separator != null) {
        ArrayIO.Display(votes, "Votes        ", separator);
      }

      outliers = null;


      return count;
    }


    throw new IllegalArgumentException("values.length != votes.length");
  }


  /**
   * <font color="#AA0000">None</font><br>
   * This is a very classical rule which will identify data points lying outside [Q1 - 1.5 * IQR, Q3 + 1.5 * IQR].<br>
   * The outliers are set to true.<br>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (no limit when MaxOutliers <= 0)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */

  public static void BoxPlot(double[] values, int MaxOutliers, boolean[] outliers) {
    BoxPlot(values, MaxOutliers, 1.5, outliers);
  }


  /**
   * <font color="#AA0000">None</font><br>
   * This is a very classical rule which will identify data points lying outside [Q1 - alpha * IQR, Q3 + alpha * IQR].<br>
   * When more than MaxOutliers are found, the ones closest to the margins are released.<br>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (no limit when MaxOutliers <= 0)
   * @param  alpha multiplier of the interquartile range (commonly 1.5)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */

  public static void BoxPlot(double[] values, int MaxOutliers, double alpha, boolean[] outliers) {

    if (alpha >= 0.0) {
      if (values.length == outliers.length) {

        ArrayFeatures AF = new ArrayFeatures();
        AF.Ranks(values);

        int i;
        int v;
        int pos;
        double max;
        double min;
        int index;
        int nb;
        int[] indexes;
        double[] distances;

        double Q1 = AF.Rank25();
        double Q3 = AF.Rank75();
        double QI = Q3 - Q1;

        min = Q1 - alpha * QI;
        max = Q3 + alpha * QI;

        Arrays.fill(outliers, false);
        for (v = 0; v < values.length; v++) {
          if (values[v] < min || max < values[v]) {
            outliers[v] = true;
          }

        }


        // Integral is used here as the count of true flags in outliers.
        nb = AF.Integral(outliers);

        // The cap applies only when MaxOutliers is positive; zero or negative keeps every flagged
        // value.
        if (0 < MaxOutliers && MaxOutliers < nb) {

          distances = new double[nb];
          indexes = new int[nb];
          pos = 0;
          for (i = 0; i < values.length; i++) {
            if (outliers[i] == true) {

              // Distance to the violated margin; the values nearest the fence are the weakest
              // outliers and are released first.
              distances[pos] = values[i] < min ? Math.abs(values[i] - min) : Math.abs(values[i] - max);
              indexes[pos] = i;
              pos++;

            }

          }        do {
            // Each pass takes the current smallest distance and sets it to MAX_VALUE so it is not
            // picked again; the loop runs nb - MaxOutliers times, e.g. 7 flagged with a cap of 4
            // releases 3.
            index = AF.MinimumIndex(distances);
            distances[index] = Double.MAX_VALUE;
            outliers[indexes[index]] = false;

          }
          while (--nb > MaxOutliers);

          distances = null;
          indexes = null;


        }

        AF = null;
      }


      else {
        throw new IllegalArgumentException("values.length != outliers.length");
      }


    }

    else {
      throw new IllegalArgumentException("alpha < 0");
    }


  }


  /**
   * <font color="#AA0000">None</font><br>
   * This is a very classical rule which will identify data points lying outside [Q1 - 1.5 * IQR, Q3 + 1.5 * IQR].<br>
   * The outliers are set to true.<br>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (no limit when MaxOutliers <= 0)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */

  public static void BoxPlot(float[] values, int MaxOutliers, boolean[] outliers) {
    BoxPlot(values, MaxOutliers, 1.5, outliers);
  }


  /**
   * <font color="#AA0000">None</font><br>
   * This is a very classical rule which will identify data points lying outside [Q1 - alpha * IQR, Q3 + alpha * IQR].<br>
   * When more than MaxOutliers are found, the ones closest to the margins are released.<br>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (no limit when MaxOutliers <= 0)
   * @param  alpha multiplier of the interquartile range (commonly 1.5)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */

  public static void BoxPlot(float[] values, int MaxOutliers, double alpha, boolean[] outliers) {

    if (alpha >= 0.0) {
      if (values.length == outliers.length) {

        ArrayFeatures AF = new ArrayFeatures();
        AF.Ranks(values);

        int i;
        int v;
        int pos;
        int index;
        int nb;
        int[] indexes;
        double[] distances;

        float max;
        float min;

        double Q1 = AF.Rank25();
        double Q3 = AF.Rank75();
        double QI = Q3 - Q1;

        // Margins are computed in double and then narrowed to float to match the values they are
        // compared with.
        min = (float)(Q1 - alpha * QI);
        max = (float)(Q3 + alpha * QI);

        Arrays.fill(outliers, false);
        for (v = 0; v < values.length; v++) {
          if (values[v] < min || max < values[v]) {
            outliers[v] = true;
          }

        }


        nb = AF.Integral(outliers);

        if (0 < MaxOutliers && MaxOutliers < nb) {

          distances = new double[nb];
          indexes = new int[nb];
          pos = 0;
          for (i = 0; i < values.length; i++) {
            if (outliers[i] == true) {

              distances[pos] = values[i] < min ? Math.abs(values[i] - min) : Math.abs(values[i] - max);
              indexes[pos] = i;
              pos++;

            }

          }

          do {
            index = AF.MinimumIndex(distances);
            distances[index] = Double.MAX_VALUE;
            outliers[indexes[index]] = false;

          }
          while (--nb > MaxOutliers);

          distances = null;
          indexes = null;


        }

        AF = null;
      }


      else {
        throw new IllegalArgumentException("values.length != outliers.length");
      }


    }

    else {
      throw new IllegalArgumentException("alpha < 0");
    }


  }


  /**
   * <font color="#AA0000">None</font><br>
   * This is a very classical rule which will identify data points lying outside [Q1 - 1.5 * IQR, Q3 + 1.5 * IQR].<br>
   * The outliers are set to true.<br>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (no limit when MaxOutliers <= 0)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */

  public static void BoxPlot(int[] values, int MaxOutliers, boolean[] outliers) {
    BoxPlot(values, MaxOutliers, 1.5, outliers);
  }


  /**
   * <font color="#AA0000">None</font><br>
   * This is a very classical rule which will identify data points lying outside [Q1 - alpha * IQR, Q3 + alpha * IQR] (margins rounded to integers).<br>
   * When more than MaxOutliers are found, the ones closest to the margins are released.<br>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (no limit when MaxOutliers <= 0)
   * @param  alpha multiplier of the interquartile range (commonly 1.5)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   */

  public static void BoxPlot(int[] values, int MaxOutliers, double alpha, boolean[] outliers) {

    if (alpha >= 0.0) {
      if (values.length == outliers.length) {

        ArrayFeatures AF = new ArrayFeatures();
        AF.Ranks(values);

        int i;
        int v;
        int pos;
        int max;
        int min;
        int index;
        int nb;
        int[] indexes;
        double[] distances;

        double Q1 = AF.Rank25();
        double Q3 = AF.Rank75();
        double QI = Q3 - Q1;

        // Margins are rounded to the nearest integer, so a value exactly on a rounded margin is
        // not flagged; with Q1 = 10, Q3 = 20 and alpha 1.5 the bounds are -5 and 35.
        min = (int) Math.round(Q1 - alpha * QI);
        max = (int) Math.round(Q3 + alpha * QI);

        Arrays.fill(outliers, false);
        for (v = 0; v < values.length; v++) {
          if (values[v] < min || max < values[v]) {
            outliers[v] = true;
          }

        }


        nb = AF.Integral(outliers);

        if (0 < MaxOutliers && MaxOutliers < nb) {

          distances = new double[nb];
          indexes = new int[nb];
          pos = 0;
          for (i = 0; i < values.length; i++) {
            if (outliers[i] == true) {

              distances[pos] = values[i] < min ? Math.abs((double) values[i] - (double) min) : Math.abs((double) values[i] - (double) max);
              indexes[pos] = i;
              pos++;

            }

          }        do {
            index = AF.MinimumIndex(distances);
            distances[index] = Double.MAX_VALUE;
            outliers[indexes[index]] = false;

          }
          while (--nb > MaxOutliers);

          distances = null;
          indexes = null;


        }

        AF = null;
      }


      else {
        throw new IllegalArgumentException("values.length != outliers.length");
      }


    }

    else {
      throw new IllegalArgumentException("alpha < 0");
    }


  }


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, double alpha, boolean[] outliers</font><br>
   * Dixon test, only applied for sample sizes between 3 and 25 (false is returned otherwise).<br>
   * If the data left once the outliers are removed are not normal, the test is run again on the BoxCox transform of the data, and false is returned if they are still not normal.<br>
   * Supported alpha values : 0.1, 0.05 and 0.01.<br>
   * In double : <code>OutliersDetectors.Dixon(double[] values, int MaxOutliers, double alpha, boolean[] outliers);</code>
   * @param  values vector for testing (values.length >= 1)
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  alpha threshold for the test and the test of normality
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Dixon tests
   */

  public static boolean Dixon(double[] values, int MaxOutliers, double alpha,  boolean[] outliers) {

    if (values.length == outliers.length) {


      if (MaxOutliers > 0) {


        // The sort happens on a copy with a permutation so the caller's array keeps its order and
        // the flags can be mapped back.
        double[] clone = values.clone();
        double[] array;
        int[] positions;
        boolean res;
        int N = values.length;
        int nbout;
        int iter;

        int from;
        int to;
        int nb;
        int v;


        ArrayFeatures AF;


        // Critical values exist only for 3 to 25 values; outside that range the test does not
        // vote.
        if (3 <= clone.length && 25 >= clone.length) {


          positions = new int[clone.length];
          ArrayOperations.FillIncreasingly(positions);

          // Sorts clone and carries each value's original index in positions.
          QuickSort.Sort(clone, positions, 0, clone.length-1);


          Arrays.fill(outliers, false);
          from = 0;
          to = N;

          iter = 0;

          // Each round tests the current extremes of the sorted window [from, to) and narrows it
          // past the value just flagged; at most MaxOutliers rounds run. The flags stay in sorted
          // order until the end.
          do  {

            res = DixonTest(clone, from, to, alpha, outliers);

            iter++;
            // DixonTest keeps at most one end flagged per round, so only one of these bounds
            // moves.
            if (outliers[from] == true) {
              from += 1;
            }


            if (outliers[to - 1] == true) {
              to -= 1;
            }


          } while (res == true && iter < MaxOutliers);

          // The values left once the flagged ones are removed are checked for normality at the
          // same alpha.
          AF = new ArrayFeatures();
          nbout = AF.Integral(outliers);
          array = new double[N-nbout];

          nb = 0;
          for (v = 0; v < N;v++) {
            if (outliers[v] == false) {
              array[nb++] = clone[v];
            }


          }

          if (!Normality.Normality(array, alpha)) {

            // The test is repeated from scratch on the transformed data with a fresh window and
            // flags; the flags found on the raw data are discarded.
            double[] normal = ToNormality.BoxCox(clone, true);

            Arrays.fill(outliers, false);
            from = 0;
            iter = 0;
            to = N;

            do  {

              res = DixonTest(normal, from, to, alpha, outliers);

              iter++;
              if (outliers[from] == true) {
                from += 1;
              }


              if (outliers[to - 1] == true) {
                to -= 1;
              }


            } while (res == true && iter < MaxOutliers);

            nbout = AF.Integral(outliers);
            array = null;
            array = new double[N-nbout];

            int nb1 = 0;
            for (v = 0; v < N;v++) {
              if (outliers[v] == false) {
                array[nb1++] = normal[v];
              }


            }
            normal = null;

            // Returning here leaves outliers in sorted order and not mapped back, but the caller
            // ignores them when false is returned.
            if (!Normality.Normality(array, alpha)) {

              return false;
            }


          }

          // Sorting positions back to ascending order moves each flag from its sorted slot to the
          // index of the value in the caller's array.
          QuickSort.Sort(positions, outliers, 0, clone.length-1);
          clone = null;
          array = null;
          AF = null;


          return true;
        }


        return false;
      }


      throw new IllegalArgumentException("MaxOutliers <= 0");
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#00AA00">Unique test for the minimum and the maximum of the sorted vector 'clone' between from and to.</font><br>
   * When both are outliers, only the one with the higher statistic is kept.<br>
   * In double : <code>OutliersDetectors.DixonTest(double[] clone, int from, int to, double alpha, boolean[] outliers);</code>
   * @param  clone sorted vector for test
   * @param  from starting position of the test
   * @param  to end position of the test (excluded)
   * @param  alpha threshold of the test (0.1, 0.05 or 0.01)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean hypothesis about the presence of one outlier
   */

  private static boolean DixonTest(double[] clone, int from, int to, double alpha, boolean[] outliers) {

    // N is the size of the current window; the ratio form changes at sizes 8, 11 and 14, and each
    // form skips one or two neighbours on the other end.
    int N = to - from;
    int row;


    double Cmax = 0.0;
    double Cmin = 0.0;
    if (3 <= N && N <= 7) {
      // The minimum's gap to its neighbour divided by the window range; a window of identical
      // values divides zero by zero and gives NaN, which never beats a critical value.
      Cmin = (clone[from+1] - clone[from]) / (clone[to-1] - clone[from]);

    }


    else if (8 <= N && N <= 10) {
      Cmin = (clone[from+1] - clone[from]) / (clone[to-2] - clone[from]);

    }


    else if (11 <= N && N <= 13) {
      Cmin = (clone[from+2] - clone[from]) / (clone[to-2] - clone[from]);

    }


    else if (14 <= N && N <= 25) {
      Cmin = (clone[from+2] - clone[from]) / (clone[to-3] - clone[from]);

    }


    else {
      throw new IllegalArgumentException("Must not occur.");
    }


    if (3 <= N && N <= 7) {

      Cmax = (clone[to - 1] - clone[to - 2]) / (clone[to-1] - clone[from]);

    }


    else if (8 <= N && N <= 10) {

      Cmax = (clone[to - 1] - clone[to - 2]) / (clone[to-1] - clone[from+1]);

    }


    else if (11 <= N && N <= 13) {

      Cmax = (clone[to - 1] - clone[to - 3]) / (clone[to-1] - clone[from+1]);

    }


    else if (14 <= N && N <= 25) {

      Cmax = (clone[to - 1] - clone[to - 3]) / (clone[to-1] - clone[from+2]);

    }




    row = 0;
    // Alpha is compared exactly, so only the literal values 0.1, 0.05 and 0.01 are accepted.
    if (alpha == 0.1) {
      row = 0;
    }


    else if (alpha == 0.05) {
      row = 1;

    }


    else if (alpha == 0.01) {
      row = 2;
    }


    else {
      throw new IllegalArgumentException("Alpha value not supported.");
    }


    // The column is N - 3 because the table starts at a window of 3 values.
    outliers[from] = DixonCriticalValues[row][N - 3] < Cmin;
    outliers[to - 1] = DixonCriticalValues[row][N - 3] < Cmax;


    if (outliers[from] == false && outliers[to - 1] == false) {
      return false;
    }


    if (outliers[from] == true && outliers[to - 1] == true) {

      // When both ends exceed the critical value, only the end with the larger statistic stays
      // flagged, so at most one outlier is removed per round.
      if (Cmax < Cmin) {

        outliers[to - 1] = false;
      }


      else {

        outliers[from] = false;
      }


    }


    // True means one end was flagged and the window can shrink for another round.
    return true;}


  /**
   * <font color="#00AA00">Critical values for Dixon test.</font><br>
   * In double : <code>OutliersDetectors.DixonCriticalValues[][];</code>
   * dimension1=row : alpha (0.1, 0.05, 0.01)
   * dimension2=column : sample size minus 3
   */

  public static double[][]  DixonCriticalValues = {{

    0.886, 0.679, 0.557, 0.482, 0.434, 0.479, 0.441, 0.409, 0.517, 0.490,
    0.467, 0.492, 0.472, 0.454, 0.438, 0.424, 0.412, 0.401, 0.391, 0.382,
    0.374, 0.367, 0.360
  },{


    0.941, 0.765, 0.642, 0.560, 0.507, 0.554, 0.512, 0.477, 0.576, 0.546,
    0.521, 0.546, 0.525, 0.507, 0.490, 0.475, 0.462, 0.450, 0.440, 0.430,
    0.421, 0.413, 0.406
  },{


    0.988, 0.889, 0.780, 0.698, 0.637, 0.683, 0.635, 0.597, 0.679, 0.642,
    0.615,
	0.641, 0.616, 0.595, 0.577, 0.561, 0.547, 0.535,
    0.524, 0.514, 0.505, 0.497, 0.489
  }};





  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, double alpha, boolean[] outliers</font><br>
   * The Discordance is a variation of the student test for detection of outliers.<br>
   * It only handles normal data.<br>
   * If the vector is not normally distributed, a BoxCox transform is applied, if the test of normality still fails, the outliers detection phase is skipped and the method returns false.<br>
   * For vector lengths above 50, the test is skipped and the method returns false.<br>
   * Supported alpha values : 0.01 and 0.05.<br>
   * In double : <code>OutliersDetectors.Discordance(double[] values, int MaxOutliers, double alpha, boolean[] outliers);</code>
   * @param  values vector for test values.length >= 1
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  alpha threshold for the test and the test of normality
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Discordance tests
   */

  public static boolean Discordance(double[] values, int MaxOutliers, double alpha, boolean[] outliers) {

    if (values.length == outliers.length) {

      // The critical value table covers 3 to 50 values, so other sizes do not vote.
      if (50 < values.length || values.length < 3) {
        return false;
      }


      if (MaxOutliers > 0) {

        boolean res;
        double[] clone;
        int[] positions;
        int N = values.length;

        int from;
        int to;
        int iter;


        // Normal data is tested as is; otherwise the Box-Cox transform is used, and the data must
        // pass the normality check afterwards.
        if (Normality.Normality(values, alpha)) {
          clone = values.clone();
        }


        else {

          clone = ToNormality.BoxCox(values, true);

        }


        positions = new int[clone.length];
        ArrayOperations.FillIncreasingly(positions);
        QuickSort.Sort(clone, positions, 0, clone.length-1);


        // Sorting does not change normality; this check rejects data whose transform still failed.
        if (!Normality.Normality(clone, alpha)) {
          clone = null;
          positions = null;
          return false;
        }


        Arrays.fill(outliers, false);
        from = 0;
        to = N;

        iter = 0;

        // Same shrinking window as the Dixon loop: one end is removed per round, up to MaxOutliers
        // rounds.
        do  {

          res = DiscordanceTest(clone, from, to, alpha, outliers);

          iter++;
          if (outliers[from] == true) {
            from += 1;
          }


          if (outliers[to - 1] == true) {
            to -= 1;
          }


        } while (res == true && iter < MaxOutliers && to - from >= 3);


        QuickSort.Sort(positions, outliers, 0, clone.length-1);
        clone = null;
        positions = null;


        return true;
      }


      throw new IllegalArgumentException("MaxOutliers <= 0");
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#00AA00">Unique test for the minimum and the maximum of the sorted vector 'clone' between from and to.</font><br>
   * When both are outliers, only the one with the higher statistic is kept.<br>
   * In double : <code>OutliersDetectors.DiscordanceTest(double[] clone, int from, int to, double alpha, boolean[] outliers);</code>
   * @param  clone sorted vector for test
   * @param  from starting position of the test
   * @param  to end position of the test (excluded)
   * @param  alpha threshold of the test (0.01 or 0.05)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean hypothesis about the presence of one outlier
   */

  private static boolean DiscordanceTest(double[] clone, int from, int to, double alpha, boolean[] outliers) {

    int N = to - from;
    int row;

    double Dmin;
    double Dmax;
    ArrayFeatures AF = new ArrayFeatures();
    // Mean and sample deviation are taken over the current window only, so removed extremes no
    // longer pull them.
    AF.Moments(clone, from, to);

    // Distances of each extreme from the mean in sample standard deviations; the column index N -
    // 3 needs a window of at least 3 and at most 50.
    Dmin = (AF.Average() - clone[from]) / AF.SampleStandardDeviation();
    Dmax = (clone[to - 1] - AF.Average()) / AF.SampleStandardDeviation();

    row = 0;
    if (alpha == 0.01) {
      row = 0;
    }


    else if (alpha == 0.05) {
      row = 1;

    }


    else {
      throw new IllegalArgumentException("Alpha value not supported.");
    }


    outliers[from] = DiscordanceCriticalValues[row][N - 3] < Dmin;
    outliers[to - 1] = DiscordanceCriticalValues[row][N - 3] < Dmax;


    if (outliers[from] == false && outliers[to - 1] == false) {
      return false;
    }


    if (outliers[from] == true && outliers[to - 1] == true) {

      if (Dmax < Dmin) {

        outliers[to - 1] = false;
      }


      else {

        outliers[from] = false;
      }


    }


    AF = null;


    return true;}


  /**
   * <font color="#00AA00">Critical values for Discordance test.</font><br>
   * In double : <code>OutliersDetectors.DiscordanceCriticalValues[][];</code>
   * dimension1=row : alpha (0.01, 0.05)
   * dimension2=column : sample size minus 3
   */

  public static double[][]  DiscordanceCriticalValues = {{

    1.155, 1.492, 1.749, 1.944, 2.097, 2.221, 2.323, 2.410, 2.485, 2.550,
    2.607, 2.659, 2.705, 2.747, 2.785, 2.821, 2.854, 2.884, 2.912, 2.939,
    2.963, 2.987, 3.009, 3.029, 3.049, 3.068, 3.085, 3.103, 3.119, 3.135,
    3.15, 3.164, 3.178, 3.191, 3.204, 3.216, 3.228, 3.240, 3.251, 3.261,
    3.271, 3.282, 3.292, 3.302, 3.310, 3.319, 3.329, 3.336
  },{

    1.153, 1.463, 1.672, 1.822, 1.938, 2.032,
	2.110, 2.176, 2.234, 2.285, 2.331, 2.371, 2.409, 2.443, 2.475, 2.504, 2.532,
	2.557, 2.580, 2.603, 2.624, 2.644, 2.663, 2.681, 2.698, 2.714, 2.730, 2.745,
	2.759, 2.773, 2.786, 2.799, 2.811, 2.823, 2.835, 2.846, 2.857, 2.866,
	2.877, 2.887, 2.896, 2.905, 2.914, 2.923, 2.931, 2.940, 2.948, 2.956
  }};


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, double alpha, boolean[] outliers</font><br>
   * The Rosner test is adapted from Grubbs test, it avoids the masking effect.<br>
   * The test is allowed for detecting at most 10 outliers, and is skipped (false returned) for vectors with less than 25 values.<br>
   * Supported alpha values : 0.01 and 0.05.<br>
   * In double : <code>OutliersDetectors.Rosner(double[] values, int MaxOutliers, double alpha, boolean[] outliers);</code>
   * @param  values vector for testing (values.length >= 25)
   * @param  MaxOutliers maximum number of outliers to detect (between 1 and 10)
   * @param  alpha threshold of the test
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Rosner tests
   */

  public static boolean Rosner(double[] values, int MaxOutliers, double alpha, boolean[] outliers) {

    if (values.length == outliers.length) {

      // Rosner's table starts at 25 values; shorter vectors do not vote.
      if (values.length < 25) {
        return false;
      }


      // The table has columns for r up to 10 only, hence the upper bound on MaxOutliers.
      if (MaxOutliers > 0 && 10 >= MaxOutliers) {

        int r;
        Arrays.fill(outliers, false);
        double[] clone = values.clone();
        ArrayFeatures AF;
        int[] positions;

        positions = new int[clone.length];
        ArrayOperations.FillIncreasingly(positions);
        QuickSort.Sort(clone, positions, 0, clone.length-1);


        int from = 0;
        double ave;
        int to = clone.length;
        double[] X = new double[MaxOutliers];
        double[] S = new double[MaxOutliers];
        int[] Y = new int[MaxOutliers];

        AF = new ArrayFeatures();

        // successively remove the value farthest from the mean
        for (r = 0; r < MaxOutliers; r++)  {

          AF.Moments(clone, from, to);
          X[r] = AF.Average();
          S[r] = AF.StandardDeviation();

          ave = X[r];

          // On a tie the lower end is removed.
          if (Math.abs(ave - clone[from]) < Math.abs(ave - clone[to - 1])) {

            Y[r] = --to;
          }


          else {

            Y[r] =  from++;
          }


        }


        // Scans from the last candidate back; the first r whose statistic exceeds its critical
        // value flags that candidate and every earlier one, so an early outlier masked by later
        // ones is still caught.
        for (r = MaxOutliers - 1; r >= 0; r--) {

          // The statistic for step r uses the mean and deviation taken before that candidate was
          // removed; N stays the full length.
          if (RosnerTest(Math.abs(clone[Y[r]] - X[r]) / S[r], values.length, r+1, alpha)) {

            for (int i = r; i >= 0; i--) {
              outliers[Y[i]] = true;
            }

            break;
          }


        }


        QuickSort.Sort(positions, outliers, 0, clone.length-1);
        S = null;
        X = null;
        clone = null;
        Y = null;
        positions = null;
        AF = null;


        return true;
      }


      throw new IllegalArgumentException("MaxOutliers <= 0 || 10 < MaxOutliers");
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  private static boolean RosnerTest(double R, int N, int r, double alpha) {

    int rpos = 0;
    int Npos = 0;
    int apos = 0;


    // Values of r from 6 to 10 share one column.
    switch (r) {

      case 1 :
        rpos = 0;
        break;
      case 2 :
        rpos  = 1;
        break;
      case 3 :
        rpos  = 2;
        break;
      case 4 :
        rpos  = 3;
        break;
      case 5 :
        rpos  = 4;
        break;
      case 6 :
      case 7 :
      case 8 :
      case 9 :
      case 10 :
        rpos  = 5;
        break;
      default :
        throw new IllegalArgumentException("r value not supported.");
    }


    if (alpha == 0.01) {
      apos = 0;

    }


    else if (alpha == 0.05) {
      apos = 1;

    }


    else {
      throw new IllegalArgumentException("Alpha value not supported.");
    }


    // Exact sizes 25..50 and the listed sizes above 50 have their own rows; any other size above
    // 50 falls to the last row, so e.g. N = 55 uses the same row as N = 500.
    switch (N) {

      case 25 :
        Npos = 0;
        break;
      case 26 :
        Npos = 1;
        break;
      case 27 :
        Npos = 2;
        break;
      case 28 :
        Npos = 3;
        break;
      case 29 :
        Npos = 4;
        break;
      case 30 :
        Npos = 5;
        break;
      case 31 :
        Npos = 6;
        break;
      case 32 :
        Npos = 7;
        break;
      case 33 :
        Npos = 8;
        break;
      case 34 :
        Npos = 9;
        break;
      case 35 :
        Npos = 10;
        break;
      case 36 :
        Npos = 11;
        break;
      case 37 :
        Npos = 12;
        break;
      case 38 :
        Npos = 13;
        break;
      case 39 :
        Npos = 14;
        break;
      case 40 :
        Npos = 15;
        break;
      case 41 :
        Npos = 16;
        break;
      case 42 :
        Npos = 17;
        break;
      case 43 :
        Npos = 18;
        break;
      case 44 :
        Npos = 19;
        break;
      case 45 :
        Npos = 20;
        break;
      case 46 :
        Npos = 21;
        break;
      case 47 :
        Npos = 22;
        break;
      case 48 :
        Npos = 23;
        break;
      case 49 :
        Npos = 24;
        break;
      case 50 :
        Npos = 25;
        break;


      case 60:
        Npos = 26;
        break;
      case 70:
        Npos = 27;
        break;
      case 80:
        Npos = 28;
        break;
      case 90:
        Npos = 29;
        break;
      case 100:
        Npos = 30;
        break;
      case 150:
        Npos = 31;
        break;
      case 200:
        Npos = 32;
        break;
      case 250:
        Npos = 33;
        break;
      case 300:
        Npos = 34;
        break;
      case 350:
        Npos = 35;
        break;
      case 400:
        Npos = 36;
        break;
      case 450:
        Npos = 37;
        break;
      default :
        // Only sizes from 25 to 50 reach this branch, and those are already matched by their own
        // cases, so the result does not change.
        if (N <= 50) {

          Npos = N - 25;
        }


        else {
          Npos = 38;
        }


    }


    return RosnerCriticalValues[Npos][apos][rpos] < R;
  }


  /**
   * <font color="#00AA00">Critical values for Rosner test.</font><br>
   * In double : <code>OutliersDetectors.RosnerCriticalValues;</code>
   * dimension1=N (25-50,60,70,80,90,100,150,200,250,300,350,400,450, then any other size)
   * dimension2=alpha (0.01, 0.05)
   * dimension3=r (1 to 5, then 6 to 10)
   */

  public static double[][][]  RosnerCriticalValues = {{

    {
      2.82, 2.80, 2.78, 2.76, 2.73, 2.59
    }, {
      3.14, 3.11, 3.09, 3.06, 3.03, 2.85
    }
  }, {

    {
      2.84, 2.82, 2.80, 2.78, 2.76, 2.62
    }, {
      3.16, 3.14, 3.11, 3.09, 3.06, 2.89
    }
  }, {

    {
      2.86, 2.84, 2.82, 2.80, 2.78, 2.65
    }, {
      3.18, 3.16, 3.14, 3.11, 3.09, 2.93
    }
  }, {

    {
      2.88, 2.86, 2.84, 2.82, 2.80, 2.68
    }, {
      3.20, 3.18, 3.16, 3.14, 3.11, 2.97
    }
  }, {

   {
      2.89, 2.88, 2.86, 2.84, 2.82, 2.71
    },
	{
      3.22, 3.20, 3.18, 3.16, 3.14, 3.0
    }
  }, {

    {
      2.91, 2.89, 2.88, 2.86, 2.84, 2.73
    }, {
      3.24, 3.22, 3.2, 3.18, 3.16, 3.03
    }
  }, {

   {
      2.92, 2.91, 2.89, 2.88, 2.86, 2.76
    }, {
      3.25, 3.24, 3.22, 3.2, 3.18, 3.06
    }
  }, {

    {
      2.94, 2.92, 2.91, 2.89, 2.88, 2.78
    },
	{
      3.27, 3.25, 3.24, 3.22, 3.20, 3.09
    }
  }, {

    {
      2.95, 2.94, 2.92, 2.91, 2.89, 2.80
    }, {
      3.29, 3.27, 3.25, 3.24, 3.22, 3.11
    }
  }, {

   {
      2.97, 2.95, 2.94, 2.92, 2.91, 2.82
    }, {
      3.30, 3.29, 3.27, 3.25, 3.24, 3.14
    }
  }, {
   {
      2.98, 2.97, 2.95, 2.94, 2.92, 2.84
    }, {
      3.32, 3.30, 3.29, 3.27, 3.25, 3.16
    }
  }, {
    {
      2.99, 2.98, 2.97, 2.95, 2.94, 2.86
    },
	{
      3.33, 3.32, 3.30, 3.29, 3.27, 3.18
    }
  }, {

    {
      3.00, 2.99, 2.98, 2.97, 2.95, 2.88
    }, {
      3.34, 3.33, 3.32, 3.30, 3.29, 3.20
    }
  }, {

    {
      3.01, 3.00, 2.99, 2.98, 2.97, 2.91
    },
	{
      3.36, 3.34, 3.33, 3.32, 3.30, 3.22
    }
  }, {

    {
      3.03, 3.01, 3.00, 2.99, 2.98, 2.91
    }, {
      3.37, 3.36, 3.34, 3.33, 3.32, 3.24
    }
  }, {

    {
      3.04, 3.03, 3.01, 3.00, 2.99, 2.92
    }, {
      3.38, 3.37, 3.36, 3.34, 3.33, 3.25
    }
  }, {
    {
      3.05, 3.04, 3.03, 3.01, 3.00, 2.94
    }, {
      3.39, 3.38, 3.37, 3.36, 3.34, 3.27
    }
  }, {
   {
      3.06, 3.05, 3.04, 3.03, 3.01, 2.95
    },
	{
      3.40, 3.39, 3.38, 3.37, 3.36, 3.29
    }
  }, {
    {
      3.07, 3.06, 3.05, 3.04, 3.03, 2.97
    }, {
      3.41, 3.40, 3.39, 3.38, 3.37, 3.30
    }
  }, {

    {
      3.08, 3.07, 3.06, 3.05, 3.04, 2.98
    }, {
      3.43, 3.41, 3.40, 3.39, 3.38, 3.32
    }
  }, {
   {
      3.09, 3.08, 3.07, 3.06, 3.05, 2.99
    },
	{
      3.44, 3.43, 3.41, 3.40, 3.39, 3.33
    }
  }, {

    {
      3.09, 3.09, 3.08, 3.07, 3.06, 3.0
    }, {
      3.45, 3.44, 3.43, 3.41, 3.40, 3.34
    }
  }, {
   {
      3.10, 3.09, 3.09, 3.08, 3.07, 3.01
    }, {
      3.46, 3.45, 3.44, 3.43, 3.41, 3.36
    }
  }, {

    {
      3.11, 3.10, 3.09, 3.09, 3.08, 3.03
    },
	{
      3.46, 3.46, 3.45, 3.44, 3.43, 3.37
    }
  }, {

    {
      3.12, 3.11, 3.10, 3.09, 3.09, 3.04
    },
	{
      3.47, 3.46, 3.46, 3.45, 3.44, 3.38
    }
  }, {

    {
      3.13, 3.12, 3.11, 3.10, 3.09, 3.05
    },
	{
      3.48, 3.47, 3.46, 3.46, 3.45, 3.39
    }
  }, {

    {
      3.20, 3.19, 3.19, 3.18, 3.17, 3.14
    },
	{
      3.56, 3.55, 3.55, 3.54, 3.53, 3.49
    }
  }, {

   {
      3.26, 3.25, 3.25, 3.24, 3.24, 3.21
    },
	{
      3.62, 3.62, 3.61, 3.60, 3.60, 3.57
    }
  }, {

    {
      3.31, 3.30, 3.30, 3.29, 3.29, 3.26
    },
	{
      3.67, 3.67, 3.66, 3.66, 3.65, 3.63
    }
  }, {

    {
      3.35, 3.34, 3.34, 3.34, 3.33, 3.31
    },
	{
      3.72, 3.71, 3.71, 3.70, 3.70, 3.68
    }
  }, {

    {
      3.38, 3.38, 3.38, 3.37, 3.37, 3.35
    },
	{
      3.75, 3.75, 3.75, 3.74, 3.74, 3.72
    }
  }, {

    {
      3.52, 3.51, 3.51, 3.51, 3.51, 3.50
    },
	{
      3.89, 3.89, 3.89, 3.88, 3.88, 3.87
    }
  }, {

    {
      3.61, 3.60, 3.60, 3.60, 3.60, 3.59
    },
	{
      3.98, 3.98, 3.97, 3.97, 3.97, 3.96
    }
  }, {

    {
      3.67, 3.67, 3.67, 3.67, 3.67, 3.66
    },
	{
      4.04, 4.04, 4.04, 4.04, 4.04, 4.03
    }
  }, {

    {
      3.72, 3.72, 3.72, 3.72, 3.72, 3.71
    },
	{
      4.09, 4.09, 4.09, 4.09, 4.09, 4.09
    }
  }, {

    {
      3.77, 3.76, 3.76, 3.76, 3.76, 3.76
    },
	{
      4.14, 4.13, 4.13, 4.13, 4.13, 4.13
    }
  }, {

    {
      3.80, 3.80, 3.80, 3.80, 3.80, 3.80
    },
	{
      4.17, 4.17, 4.17, 4.17, 4.17, 4.16
    }
  }, {

    {
      3.84, 3.83, 3.83, 3.83, 3.83, 3.83
    },
	{
      4.20, 4.20, 4.20, 4.20, 4.20, 4.20
    }
  }, {

    {
      3.86, 3.86, 3.86, 3.86, 3.86, 3.86
    },
	{
      4.23, 4.23, 4.23, 4.23, 4.23, 4.22
    }
  }};


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, double alpha, boolean[] outliers</font><br>
   * The Walsh gives asymetric test (upper/lower).<br>
   * It is only run for N > 60, with alpha = 0.1 when N <= 220 and alpha = 0.05 when N > 220 (false is returned otherwise).<br>
   * In double : <code>OutliersDetectors.Walsh(double[] values, int MaxOutliers, double alpha, boolean[] outliers);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  alpha threshold of the test
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Walsh tests
   */

  public static boolean Walsh(double[] values, int MaxOutliers, double alpha, boolean[] outliers) {

    if (values.length == outliers.length) {

      double[] clone;
      int[] positions;
      int N = values.length;
      int r;
      int r_;


      if (MaxOutliers <= 0) {
        throw new IllegalArgumentException("MaxOutliers <= 0");
      }


      // Walsh needs more than 60 values; each alpha is accepted only in its own size band, 0.1 up
      // to 220 and 0.05 above, and any other alpha returns false.
      if (values.length <= 60) {
        return false;
      }


      if (alpha != 0.05 && 220 < values.length) {
        return false;
      }


      if (alpha != 0.1 && values.length <= 220) {
        return false;
      }


      Arrays.fill(outliers, false);
      clone = values.clone();

      positions = new int[N];
      ArrayOperations.FillIncreasingly(positions);

      // Like the other sorts, the upper bound is the last index, N - 1.
      QuickSort.Sort(clone, positions, 0, N-1);

      double eps = 1.0/alpha;
      double a;
      // c is roughly sqrt(2N): for N = 100, c = (int)14.14 + 1 = 15. With alpha 0.1, eps = 10, so
      // a = (1 + sqrt(5/14 * 10)) / 4, about 0.72.
      int c = (int)Math.sqrt(2*N)+1;
      a = (1.0 + Math.sqrt((c-eps)/(c-1.0)*eps)) / (c-eps-1.0);

      // lower outliers
      for (r = MaxOutliers; r >= 1; r--) {

        r_ = r + c;
        double s = (clone[r-1] - (1.0+a)*clone[r] + a*clone[r_]);

        if (s < 0.0) {

          Arrays.fill(outliers, 0, r, true);

          break;
        }


      }


      // upper outliers
      for (r = 1; r <= MaxOutliers; r++) {

        r_ = r + c;
        double s = (clone[N-r] - (1.0+a)*clone[N-r-1] + a*clone[N-r_]);

        if (s > 0.0) {

          Arrays.fill(outliers, N-r, N, true);

          break;
        }


      }


      // The flags are still in sorted order; this maps them back to the caller's indices.
      QuickSort.Sort(positions, outliers, 0, clone.length-1);
      clone = null;
      positions = null;


      return true;
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, boolean[] outliers</font><br>
   * The Grubbs test may suffer from masking (several outliers may mask the effect of the first) and swamping (the presence of an outlier may mask another non-outlier).<br>
   * The lower and upper Grubbs tests are repeated, removing the detected outliers, until none is found or MaxOutliers is reached.<br>
   * In double : <code>OutliersDetectors.Grubbs(double[] values, int MaxOutliers, boolean[] outliers);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Grubbs tests
   */

  public static boolean Grubbs(double[] values, int MaxOutliers, boolean[] outliers) {

    if (values.length == outliers.length) {
      if (MaxOutliers <= 0) {
        throw new IllegalArgumentException("MaxOutliers <= 0");
      }


      Arrays.fill(outliers, false);
      double[] clone = values.clone();
      int[] positions = new int[clone.length];
      ArrayOperations.FillIncreasingly(positions);
      QuickSort.Sort(clone, positions, 0, clone.length-1);
      double[] pointer = clone;
      Outliers out;
      int outlierscount = 0;
      int index;
      int from = 0;
      boolean reslow;
      boolean resup;
      int to = values.length;

      // Each round runs the lower then the upper Grubbs test on the remaining values, and the next
      // test uses the shortened array the library returns.
      do  {
        out = new Outliers(pointer);
        out.suppressDisplay();

        ArrayList<Object> resultlow = out.lowerOutlierGrubbs();
        reslow = (boolean)resultlow.get(0);

        if (reslow == true) {
          index = (int)resultlow.get(2);


          // A lower outlier of sorted data must be at index 0; anything else would break the
          // from/to mapping, so it stops with an Error.
          if (index != 0) {
            throw new Error("Souci");
          }


          // From and to track how many values have been removed at each end of the sorted copy.
          outliers[from++] = true;
          pointer = (double[])resultlow.get(3);
          outlierscount++;
        }


        resultlow.clear();
        resultlow = null;
        out = null;

        out = new Outliers(pointer);
        out.suppressDisplay();

        ArrayList<Object> resultup = out.upperOutlierGrubbs();
        resup = (boolean)resultup.get(0);

        if (resup == true) {
          index = (int)resultup.get(2);


          if (index != pointer.length-1) {
            throw new Error("Souci");
          }


          outliers[--to] = true;
          pointer = (double[])resultup.get(3);
          outlierscount++;
        }


        resultup.clear();
        resultup = null;
        out = null;


      } while (outlierscount < MaxOutliers && (reslow || resup));





      QuickSort.Sort(positions, outliers, 0, clone.length-1);
      clone = null;
      pointer = null;
      positions = null;


      return true;
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, boolean[] outliers</font><br>
   * Find a limit beyond (interval between some sorted values in the increasing order and some sorted values in the decreasing order) which all data are considered as outliers or none.<br>
   * In double : <code>OutliersDetectors.TietjenMoore(double[] values, int MaxOutliers, boolean[] outliers);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Tietjen-Moore tests
   */

  public static boolean TietjenMoore(double[] values, int MaxOutliers, boolean[] outliers) {

    if (values.length == outliers.length) {
      if (MaxOutliers <= 0) {
        throw new IllegalArgumentException("MaxOutliers <= 0");
      }


      Arrays.fill(outliers, false);
      double[] clone = values.clone();
      int[] positions = new int[clone.length];
      ArrayOperations.FillIncreasingly(positions);
      QuickSort.Sort(clone, positions, 0, clone.length-1);
      Outliers out = new Outliers(clone);
      out.suppressDisplay();

      // The returned indexes refer to the sorted copy, which is why the flags are mapped back
      // through positions afterwards.
      ArrayList<Object> result = out.outliersTietjenMoore(MaxOutliers);
      boolean res = (boolean)result.get(0);

      if (res == true) {
        int[] indexes = (int[])result.get(2);


        for (int i = 0; i < indexes.length; i++) {
          outliers[indexes[i]] = true;
        }


      }


      result.clear();
      result = null;

      QuickSort.Sort(positions, outliers, 0, clone.length-1);
      out = null;
      clone = null;
      positions = null;


      return true;
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, boolean[] outliers</font><br>
   * ESD test a developpement of the Grubbs test for several rounds.<br>
   * In double : <code>OutliersDetectors.ESD(double[] values, int MaxOutliers, boolean[] outliers);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the ESD tests
   */

  public static boolean ESD(double[] values, int MaxOutliers, boolean[] outliers) {

    if (values.length == outliers.length) {
      if (MaxOutliers <= 0) {
        throw new IllegalArgumentException("MaxOutliers <= 0");
      }


      Arrays.fill(outliers, false);
      double[] clone = values.clone();
      int[] positions = new int[clone.length];
      ArrayOperations.FillIncreasingly(positions);
      QuickSort.Sort(clone, positions, 0, clone.length-1);
      Outliers out = new Outliers(clone);
      out.suppressDisplay();

      // Same mapping as Tietjen-Moore: the indexes are into the sorted copy passed to the library.
      ArrayList<Object> result = out.outliersESD(MaxOutliers);
      boolean res = (boolean)result.get(0);

      if (res == true) {
        int[] indexes = (int[])result.get(2);


        for (int i = 0; i < indexes.length; i++) {
          outliers[indexes[i]] = true;
        }


      }


      result.clear();
      result = null;

      QuickSort.Sort(positions, outliers, 0, clone.length-1);
      out = null;
      clone = null;
      positions = null;


      return true;
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


  /**
   * <font color="#AA0000">double[] values, int MaxOutliers, boolean[] outliers</font><br>
   * The Dixon Q test compares the gap between the assumed outlier and its nearest number with the range of the data.<br>
   * The test is repeated, removing the detected outlier, until none is found or MaxOutliers is reached.<br>
   * In double : <code>OutliersDetectors.DixonQ(double[] values, int MaxOutliers, boolean[] outliers);</code>
   * @param  values vector for testing
   * @param  MaxOutliers maximum number of outliers to detect (typically a log just to limit the number of empty tests)
   * @param  outliers boolean array with outliers pointed as true (it is not allocated inside the method and must be)
   * @return boolean true/false about the success of the resolution of the Dixon tests
   */

  public static boolean DixonQ(double[] values, int MaxOutliers, boolean[] outliers) {

    if (values.length == outliers.length) {
      if (MaxOutliers <= 0) {
        throw new IllegalArgumentException("MaxOutliers <= 0");
      }


      Arrays.fill(outliers, false);
      double[] clone = values.clone();
      int[] positions = new int[clone.length];

      ArrayOperations.FillIncreasingly(positions);
      QuickSort.Sort(clone, positions, 0, clone.length-1);


      double[] pointer = clone;
      Outliers out;
      int outlierscount = 0;
      int index;
      int from = 0;
      boolean res;
      int to = values.length;


      do  {
        out = new Outliers(pointer);
        out.suppressDisplay();

        ArrayList<Object> result = out.outlierDixon();
        res = (boolean)result.get(0);


        if (res == true) {
          index = (int)result.get(2);


          // The outlier found is either the minimum or the maximum of the remaining sorted values;
          // it is flagged at the matching end of the sorted copy.
          if (index == 0) {

            outliers[from++] = true;
          }


          else if (index == pointer.length-1) {

            outliers[--to] = true;
          }


          else {
            throw new Error("Souci");
          }


          pointer = (double[])result.get(3);
          outlierscount++;
        }


        result.clear();
        result = null;
        out = null;


      } while (outlierscount < MaxOutliers && res);





      QuickSort.Sort(positions, outliers, 0, clone.length-1);
      clone = null;
      pointer = null;
      positions = null;


      return true;
    }


    throw new IllegalArgumentException("values.length != outliers.length");
  }


}
