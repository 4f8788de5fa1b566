package arrays;

public class ArrayFeaturesWindow
{
/**
 * Calcule et retourne le nombre de points dont la valeur est différente de celle passée en paramètre (ForbiddenValue)
 * @param source Tableau à compter
 * @param minx Point en haut à gauche du rectangle
 * @param miny Point en haut à gauche du rectangle
 * @param maxx Point en bas à droite du rectangle
 * @param maxy Point en bas à droite du rectangle
 * @param ForbiddenValue Valeur à ne pas compter
 * @return Retourne le nombre de points dont la valeur est différente de celle passée en paramètre (ForbiddenValue)
 */
  public static int Counter (final double source[][],
                             final int minx, final int miny,
                             final int maxx, final int maxy,
                             final double ForbiddenValue)
  {
    // Bounds are inclusive on both ends; source is indexed [y][x]; an empty rectangle returns 0.
    int nb = 0;

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (source[y][x] != ForbiddenValue)
          nb++;

    return nb;
  }

  public static double Integral (final double source[][],
                                 final int minx, final int miny,
                                 final int maxx, final int maxy)
  {
    return Sum (source, minx, miny, maxx, maxy);
  }

  public static double Sum (final double source[][],
                            final int minx, final int miny,
                            final int maxx, final int maxy)
  {
    double sum = .0;

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        sum += source[y][x];

    return sum;
  }

  public static double Integral (final double source[][],
                                 final int minx, final int miny,
                                 final int maxx, final int maxy,
                                 final double ForbiddenValue)
  {
    return Sum (source, minx, miny, maxx, maxy, ForbiddenValue);
  }

  public static double Sum (final double source[][],
                            final int minx, final int miny,
                            final int maxx, final int maxy,
                            final double ForbiddenValue)
  {
    double sum = .0;

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (source[y][x] != ForbiddenValue)
          sum += source[y][x];

    return sum;
  }

  public static double Average (final double image[][],
                                final int minx, final int miny,
                                final int maxx, final int maxy)
  {
    // Inclusive size, e.g. minx 2, maxx 4, miny 0, maxy 1 gives 3 * 2 = 6 cells.
    int size = (maxx - minx + 1) * (maxy - miny + 1);

    return Sum (image, minx, miny, maxx, maxy) / (double)size;
  }

  public static double Average (final double image[][],
                                final int minx,
                                final int miny,
                                final int maxx,
                                final int maxy,
                                final double ForbiddenValue)
  {
    // When every cell equals ForbiddenValue this is 0/0, giving NaN.
    return Integral (image, minx, miny, maxx, maxy, ForbiddenValue) / Counter (image, minx, miny, maxx, maxy, ForbiddenValue);
  }

  /**
   *  Calcule la moyenne des carrés des écarts à la moyenne (les points valant -1 sont ignorés)
   */
  public static double StandardDeviation (final double image[][],
                                          final int minx, final int miny,
                                          final int maxx, final int maxy)
  {
    // -1 is the default ignored value, so cells holding -1 are excluded.
    return StandardDeviation (image, minx, miny, maxx, maxy, -1.);
  }

  public static double StandardDeviation (final double image[][],
                                          final int minx, final int miny,
                                          final int maxx, final int maxy,
                                          final double ForbiddenValue)
  {
    // Returns the population variance (divided by the count, not count - 1), despite the method
    // name.
    double sd = 0;
    double average = Average (image, minx, miny, maxx, maxy, ForbiddenValue);
    int size = 0;

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (image[y][x] != ForbiddenValue)
        {
          sd += Math.pow (image[y][x] - average, 2.);
          size++;
        }

    // size counts only the cells kept, matching the averaged set; zero kept cells gives NaN.
    return sd / size;
  }

  public static double Variance (final double image[][], int minx, int miny, int maxx, int maxy)
  {
    // Square root of the variance, so this returns the standard deviation; cells equal to -1 are
    // ignored here.
    return Math.sqrt (StandardDeviation (image, minx, miny, maxx, maxy));
  }

  public static double Variance (final double image[][],
                                 final int minx, final int miny,
                                 final int maxx, final int maxy,
                                 final int ForbiddenValue)
  {
    return Math.sqrt (StandardDeviation (image, minx, miny, maxx, maxy, ForbiddenValue));
  }

  /**
   * Calcule l'obliquité de la distribution des valeurs dans la section de l'image s'étendant entre l'abscisse minx et l'abscisse maxx, et des ordonnées miny et maxy.
   * minx, miny, maxx, maxy sont des coordonnées de pixels
   * La fonction retourne l'obliquité calculée
   * Le résultat calculé est une valeur généralement comprise entre -2 et +2.
   * si > 0 : Allongement des petites valeurs
   * si < 0 : Allongement des grandes valeurs
   * = 0 : symétrique
   * Dans le cas d'une distribution obéissant à une loi normale, on obtient une valeur de 0.
   */
  public static double Skewness (final double image[][],
                                 final int minx, final int miny,
                                 final int maxx, final int maxy)
  {
    double skewness = .0;
    double average = Average (image, minx, miny, maxx, maxy, -1.);
    // Cells equal to -1 are ignored here, as in Variance, so the two use the same set.
    int size = Counter (image, minx, miny, maxx, maxy, -1.);

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (image[y][x] != -1.)
          skewness += Math.pow (image[y][x] - average, 3.);

    // Third central moment divided by the cube of the deviation; a constant rectangle gives 0/0,
    // NaN.
    return skewness / (double)size / Math.pow (Variance (image, minx, miny, maxx, maxy), 3.);
  }

  /**
   * Calcule le degré d'aplatissement de la distribution des valeurs dans la section de l'image s'étendant entre l'abscisse minx et l'abscisse maxx, et des ordonnées miny et maxy. Une valeur supérieure à 3 traduit une distribution des valeurs étalée, une valeur inférieure à 3 traduit une distribution des valeurs concentrée.
   */
  public static double Kurtosis (final double image[][],
                                 final int minx, final int miny,
                                 final int maxx, final int maxy)
  {
    double kurtosis = 0;
    double average = Average (image, minx, miny, maxx, maxy, -1.);
    int size = Counter (image, minx, miny, maxx, maxy, -1.);

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (image[y][x] != -1.)
          kurtosis += Math.pow (image[y][x] - average, 4.);

    // Non-excess kurtosis, so a normal distribution gives 3; a constant rectangle gives NaN.
    return kurtosis / (double)size / Math.pow (Variance (image, minx, miny, maxx, maxy), 4);
  }

  /**
   * Cette fonction retourne la valeur minimum de l'image source dans le rectangle passé en paramètre.
   */
  public static double Minimum (final double image[][],
                                final int minx, final int miny,
                                final int maxx, final int maxy)
  {
    // Seeded from the first cell of the rectangle; an empty rectangle returns image[0][0] without
    // looping.
    double min = (maxy >= miny && maxx >= minx) ? image[miny][minx] : image[0][0];

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (min > image[y][x])
          min = image[y][x];

    return min;
  }

  /**
   * Cette fonction retourne la valeur maximum de l'image source dans le rectangle passé en paramètre.
   */
  public static double Maximum (final double image[][],
                                final int minx, final int miny,
                                final int maxx, final int maxy)
  {
    double max = (maxy >= miny && maxx >= minx) ? image[miny][minx] : image[0][0];

    for (int y = miny; y <= maxy; y++)
      for (int x = minx; x <= maxx; x++)
        if (max < image[y][x])
          max = image[y][x];

    return max;
  }

  /**
   * Calcule le contraste (l'étalage de l'histogramme, l'amplitude de l'histogramme)
   */
  public static double Contrast (final double image[][],
                                 final int minx, final int miny,
                                 final int maxx, final int maxy)
  {
    // Range divided by the mean, e.g. min 10, max 30, mean 20 gives 1; a zero mean gives infinity
    // or NaN.
    return (Maximum (image, minx, miny, maxx, maxy) - Minimum (image, minx, miny, maxx, maxy)) / Average (image, minx, miny, maxx, maxy);
  }

  public static double Michelson (final double image[][],
                                  final int minx, final int miny,
                                  final int maxx, final int maxy)
  {
    final double min = Minimum (image, minx, miny, maxx, maxy);
    final double max = Maximum (image, minx, miny, maxx, maxy);

    // Michelson contrast, e.g. min 10, max 30 gives 20/40 = 0.5; max + min of 0 divides by zero.
    return (max - min) / (max + min);
  }

}
