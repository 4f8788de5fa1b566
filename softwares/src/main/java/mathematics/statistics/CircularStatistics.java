/*
 * Computes circular statistics of angles. The mean of their unit vectors gives the mean direction
 * and Length. Each angle's shortest arc to that mean feeds the variance, standard deviation,
 * skewness and kurtosis. Dispersion comes from each unit vector's gap to the mean's unit vector.
 * Results live in fields read by the getters, so ComputeRadians or ComputeDegres must run first,
 * and each call overwrites them.
 */
package mathematics.statistics;

/**
*Outils statistiques appliques essentiellement aux distributions circulaires.
*/

public class CircularStatistics
    {
    /**
     * Degrees-to-radians factor, used in both directions by ComputeDegres.
     */
    final public double CSTE = Math.PI/180.0;
    private double Epsilon = 0.000001;
    /**
    *Valeurs locales.
    */
    protected double Average= 0.0, Length= 0.0, Variance= 0.0, StandardDeviation= 0.0, Kurtosis= 0.0, Skewness= 0.0, Dispersion= 0.0;

    /**
     * Lance les calculs sur des angles exprimes en degres.
     * @param Tab double[] : tableau des angles en degres.
    */
    public void ComputeDegres(double[] Tab)
        {
        int size = Tab.length;
        int i;
        // Converts in place so ComputeRadians reads the same array; the last loop restores degrees
        // within rounding, while the results stay in radians.
        for (i=0;i<size;i++) Tab[i]*=CSTE;
        ComputeRadians(Tab);
        for (i=0;i<size;i++) Tab[i]/=CSTE;
        }
    /**
     * Methode lancant les calculs.
     * @param Tab double[] : tableau de valeur double representant les donnees.
    */
    public void ComputeRadians(double[] Tab)
        {
        int size = Tab.length;
        int i;
        // Reset because the loops below accumulate into these fields.
        Skewness=0.0;
        Kurtosis=0.0;
        Variance=0.0;
        double sumx=0.0,sumy=0.0;
        for (i=0;i<size;i++)
            {
            sumx+=Math.cos(Tab[i]);
            sumy+=Math.sin(Tab[i]);
            }
        sumx/=(double)size;
        sumy/=(double)size;
        // Length is 1 when all angles agree and near 0 when they cancel out.
        Length  =   Math.sqrt(sumx*sumx+sumy*sumy);

        // Picks the quadrant by hand. Example: sumx=-0.5, sumy=0.5 gives atan(-1)=-π/4, plus π, so
        // 3π/4. A resultant within Epsilon of zero has no direction and yields NaN.
        if ((Math.abs(sumx)<Epsilon && Math.abs(sumy)<Epsilon)) Average=Double.NaN;
        else if (Math.abs(sumx)<Epsilon && sumy>0.0) Average=Math.PI/2.0;
        else if (Math.abs(sumx)<Epsilon && sumy<0.0) Average=3.0*Math.PI/2.0;
        else if ((sumx>0.0) && Math.abs(sumy)<Epsilon) Average=0.0;
        else if ((sumx<0.0) && Math.abs(sumy)<Epsilon) Average=Math.PI;
        else if ((sumx<0)&&(sumy>0)) Average=Math.PI+Math.atan(sumy/sumx);
        else if ((sumx>0)&&(sumy<0)) Average=2.0*Math.PI+Math.atan(sumy/sumx);
        else if ((sumx<0)&&(sumy<0)) Average=Math.PI+Math.atan(sumy/sumx);
        else Average=Math.atan(sumy/sumx);

        // Keeps Average within [0, 2π).
        if (Average<0) Average+=2.0*Math.PI;
        double v1,v2,v3,v4,val;
        for (i=0;i<size;i++)
            {
            //Calcul de la distance de Tab[i] a la moyenne.
            v1 = Average-Tab[i];
            v2 = Tab[i]-Average;
            v3 = 2.0*Math.PI-Average+Tab[i];
            v4 = 2.0*Math.PI-Tab[i]+Average;
            // Starting at 2π, val ends as the smallest non-negative candidate, the shortest arc.
            // Example: Average 0.1 and angle 6.2 give v4 = 2π-6.2+0.1 ≈ 0.183. A NaN start stays
            // NaN because Math.min propagates it.
            val = Double.isNaN(Average) ? Double.NaN : 2.0*Math.PI;
            if (v1>=0) val = Math.min(val,v1);
            if (v2>=0) val = Math.min(val,v2);
            if (v3>=0) val = Math.min(val,v3);
            if (v4>=0) val = Math.min(val,v4);
            Variance+=Math.pow(val,2);
            // val is never negative, so Skewness never goes below zero.
            Skewness+=Math.pow(val,3);
            Kurtosis+=Math.pow(val,4);
            }
        Variance/=(double)size;
        StandardDeviation   =   Math.sqrt(Variance);
        // Identical angles give Variance 0, so these divide 0 by 0 and become NaN.
        Skewness/=size*Math.pow(StandardDeviation,3);
        Kurtosis/=size*Math.pow(Variance,2);

        double cosave   =   Math.cos(Average);
        double sinave   =   Math.sin(Average);
        sumx    =   0.0;
        sumy    =   0.0;
        for (i=0;i<size;i++)
            {
            sumx+=Math.pow(Math.cos(Tab[i])-cosave,2);
            sumy+=Math.pow(Math.sin(Tab[i])-sinave,2);
            }
        // Root mean square of the straight-line distance between each angle's unit vector and the
        // mean's.
        Dispersion = Math.sqrt((sumx+sumy)/(double)size);
        }
        
        public double getAverage()
            {
            return this.Average;
            }
        public double getLength()
            {
            return this.Length;
            }
        public double getVariance()
            {
            return this.Variance;
            }
        public double getStandardDeviation()
            {
            return this.StandardDeviation;
            }
        public double getKurtosis()
            {
            return this.Kurtosis;
            }
        public double getSkewness()
            {
            return this.Skewness;
            }
        public double getDispersion()
            {
            return this.Dispersion;
            }
        public void Precision(double Precision)
            {
            // Epsilon only affects the zero tests in later calls.
            if (Precision<=0) throw new IllegalArgumentException("Precision must be positive.");
            this.Epsilon = Precision;
            }
    }
