/*
 * Sorts FuzzyZone3D records by Color, highest value first, then by Probability, highest first.
 * Equal Color and Probability give 0 whatever the size or position.
 */
package characterization.textures.statisticalmatrices;

import java.util.Comparator;

public class FuzzyZone3DComparatorColor implements Comparator<FuzzyZone3D>{
    
    /**
     * Example: Color 5 against 3 returns -1, so the color 5 zone sorts first. Probability decides
     * only when the colors match.
     */
    public int compare(FuzzyZone3D fz1, FuzzyZone3D fz2){
        if (fz1.Color<fz2.Color)
            return 1;
        if (fz2.Color<fz1.Color)
            return -1;
        if (fz1.Probability<fz2.Probability)
            return 1;
        if (fz2.Probability<fz1.Probability)
            return -1;
        return 0;
    }
    
    /**
     * Takes a FuzzyZone3D rather than an Object, so it overloads Object.equals instead of
     * overriding it, and always returns false.
     */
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
