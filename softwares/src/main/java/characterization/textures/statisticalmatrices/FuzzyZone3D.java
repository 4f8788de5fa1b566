/*
 * Three-dimensional counterpart of FuzzyZone. It adds a Z coordinate and carries its optional Zone
 * as a DV instead of a BufferedImage. The FuzzyZone3D comparators order these records and test
 * them for equality.
 */
package characterization.textures.statisticalmatrices;

import dv.DV;

public class FuzzyZone3D {
    
    public FuzzyZone3D(){
        
    }
    
    /**
     * Leaves Zone null; use the longer constructor to attach one.
     */
    public FuzzyZone3D(int X, int Y, int Z, int Pos, int Color, int Size, double Probability, int Counter){
        this.X = X;
        this.Y = Y;
        this.Z = Z;
        this.Pos = Pos;
        this.Color = Color;
        this.Size = Size;
        this.Probability = Probability;
        this.Counter = Counter;
    }
    
    public FuzzyZone3D(int X, int Y, int Z, int Pos, int Color, int Size, double Probability, int Counter, DV Zone){
        this.X = X;
        this.Y = Y;
        this.Z = Z;
        this.Pos = Pos;
        this.Color = Color;
        this.Size = Size;
        this.Probability = Probability;
        this.Zone = Zone;
        this.Counter = Counter;
    }
    
    /**
     * Use -1 to mark an unset value. X, Y, Z and Pos default to 0, and Zone stays null unless
     * passed in.
     */
    public int Color = -1;
    public int Size = -1;
    public double Probability = -1;
    public int X, Y, Z, Pos;
    public DV Zone = null;
    public int Counter = -1;
}
