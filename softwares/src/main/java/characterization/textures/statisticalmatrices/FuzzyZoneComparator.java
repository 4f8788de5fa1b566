package characterization.textures.statisticalmatrices;

import java.util.Comparator;

/**
 * Sorts 2D FuzzyZone records with the highest Probability first, then the largest Size. The
 * two-argument equals compares every field except Zone and Counter.
 */
public class FuzzyZoneComparator implements Comparator<FuzzyZone>{
    
    /**
     * Example: Probabilities 0.3 and 0.3 tie, so Size decides: Size 9 against 4 returns -1,
     * putting the size 9 zone first.
     */
    public int compare(FuzzyZone fz1, FuzzyZone fz2){
        if (fz1.Probability<fz2.Probability)
            return 1;
        if (fz2.Probability<fz1.Probability)
            return -1;
        if (fz1.Size<fz2.Size)
            return 1;
        if (fz2.Size<fz1.Size)
            return -1;
        return 0;
    }
    
    /**
     * Takes a FuzzyZone rather than an Object, so it does not override Object.equals, and it
     * always returns false.
     */
    public boolean equals (FuzzyZone fz){
        return false;
    }
    
    public boolean equals (FuzzyZone fz1, FuzzyZone fz2){
        if (fz1.Color != fz2.Color)
            return false;
        if (fz1.Size != fz2.Size)
            return false;
        if (Double.compare(fz1.Probability, fz2.Probability)!=0)
            return false;
        if (fz1.X != fz2.X)
            return false;
        if (fz1.Y != fz2.Y)
            return false;
        return fz1.Pos == fz2.Pos;
    }
  
}
