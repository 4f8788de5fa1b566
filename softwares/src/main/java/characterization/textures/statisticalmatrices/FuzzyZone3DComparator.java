/*
 * Sorts FuzzyZone3D records with the highest Probability first, then the largest Size. Its
 * two-argument equals compares every field except Zone and Counter.
 */
package characterization.textures.statisticalmatrices;

import java.util.Comparator;

public class FuzzyZone3DComparator implements Comparator<FuzzyZone3D>{
    
    /**
     * Example: Probability 0.8 against 0.5 returns -1, so the 0.8 zone sorts first. A NaN
     * Probability fails both tests and falls through to Size.
     */
    public int compare(FuzzyZone3D fz1, FuzzyZone3D fz2){
        if (fz1.Probability<fz2.Probability)
            return 1;
        if (fz2.Probability<fz1.Probability)
            return -1;
        if (fz1.Size<fz2.Size)
            return 1;
        if (fz2.Size<fz1.Size)
            return -1;
        // Zones with equal Probability and Size give 0 even at different positions, so a TreeSet
        // keeps only one of them.
        return 0;
    }
    
    public boolean equals (FuzzyZone3D fz){
        return false;
    }
    
    public boolean equals (FuzzyZone3D fz1, FuzzyZone3D fz2){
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
        if (fz1.Z != fz2.Z)
            return false;
        return fz1.Pos == fz2.Pos;
    }
  
}
