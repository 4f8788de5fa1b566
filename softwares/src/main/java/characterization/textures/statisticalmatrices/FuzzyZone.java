/*
 * Plain record for one 2D zone: its coordinates X, Y and Pos, a Color, a Size, a Probability, a
 * Counter and an optional BufferedImage. The comparators in this package sort and compare these
 * records.
 */
package characterization.textures.statisticalmatrices;

import java.awt.image.BufferedImage;

public class FuzzyZone {
    
    public FuzzyZone(){
        
    }
        
    /**
     * Leaves Zone null; use the longer constructor to attach an image.
     */
    public FuzzyZone(int X, int Y, int Pos, int Color, int Size, double Probability, int Counter){
        this.X = X;
        this.Y = Y;
        this.Pos = Pos;
        this.Color = Color;
        this.Size = Size;
        this.Probability = Probability;
        this.Counter = Counter;
    }
    
    public FuzzyZone(int X, int Y, int Pos, int Color, int Size, double Probability, int Counter, BufferedImage Zone){
        this.X = X;
        this.Y = Y;
        this.Pos = Pos;
        this.Color = Color;
        this.Size = Size;
        this.Probability = Probability;
        this.Zone = Zone;
        this.Counter = Counter;
    }
    
    /**
     * Use -1 to mark a value as unset. X, Y and Pos have no initializer and default to 0. Under
     * the descending comparators, a zone at -1 sorts after any zone with a higher value.
     */
    public int Color = -1;
    public int Size = -1;
    public double Probability = -1;
    public int X, Y, Pos;
    public BufferedImage Zone = null;
    public int Counter = -1;
}
