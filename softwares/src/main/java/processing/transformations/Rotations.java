package processing.transformations;

import java.awt.image.BufferedImage;

public class Rotations {

  /**
   * Rotates about the center into an image just large enough to hold the rotated bounds; uncovered
   * pixels keep their default zero value.
   */
  public BufferedImage Rotate(BufferedImage in, double degree){
    BufferedImage out = null;
    // The angle is negated so the matrix below maps each destination pixel back into the source.
    double angle_radian=-(degree*Math.PI)/180;
    double tcos=Math.cos(angle_radian);
    double tsin=Math.sin(angle_radian);
    // Multiples of 90 degrees are exact: cos(90) computes as 6e-17, which would add a column.
    if(Math.abs(tcos)<1e-12) tcos=0; if(Math.abs(tsin)<1e-12) tsin=0;
    // Bounding box of the rotated rectangle: at 90 degrees, a 100 by 50 image gives 50 by 100.
    int largeurdest=(int)Math.ceil(in.getWidth()*Math.abs(tcos)+in.getHeight()*Math.abs(tsin));
    int hauteurdest=(int)Math.ceil(in.getWidth()*Math.abs(tsin)+in.getHeight()*Math.abs(tcos));
    out = new BufferedImage(largeurdest, hauteurdest,
        in.getType()==BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : in.getType());
    // Centres at (size-1)/2, so that 180 degrees maps x to width-1-x also for even sizes.
    double mxdest=(out.getWidth()-1)/2.0;
    double mydest=(out.getHeight()-1)/2.0;
    double mx=(in.getWidth()-1)/2.0;
    double my=(in.getHeight()-1)/2.0;
    //First sweep through the destination image
    //so that we cannot pass over the same pixel
    for (int y=0;y<hauteurdest;y++){
      for(int x=0; x<largeurdest; x++){
        // Each destination pixel takes one source pixel (nearest, rounded up), so there is no
        // interpolation and no holes.
        int bx=(int)Math.ceil((tcos*(x-mxdest)+tsin*(y-mydest))+mx);
        int by=(int)Math.ceil((-tsin*(x-mxdest)+tcos*(y-mydest))+my);
        if((bx>=0)&&(bx<in.getWidth())&&(by>=0)&&(by<in.getHeight())){
          out.setRGB(x,y,in.getRGB(bx, by));
        }
      }
    }
    return out;
  }

  /**
   * Same rotation for a row-major array; in[0] sets the width, so an empty array throws.
   */
  public double[][] Rotate(double[][] in, double degree){
    double angle_radian=-(degree*Math.PI)/180;
    double tcos=Math.cos(angle_radian);
    double tsin=Math.sin(angle_radian);
    // Multiples of 90 degrees are exact: cos(90) computes as 6e-17, which would add a column.
    if(Math.abs(tcos)<1e-12) tcos=0; if(Math.abs(tsin)<1e-12) tsin=0;
    int largeurdest=(int)Math.ceil(in[0].length*Math.abs(tcos)+in.length*Math.abs(tsin));
    int hauteurdest=(int)Math.ceil(in[0].length*Math.abs(tsin)+in.length*Math.abs(tcos));
    double[][] out = new double[hauteurdest][largeurdest];
    double mxdest=(out[0].length-1)/2.0;
    double mydest=(out.length-1)/2.0;
    double mx=(in[0].length-1)/2.0;
    double my=(in.length-1)/2.0;
    //First sweep through the destination image
    //so that we cannot pass over the same pixel
    for (int y=0;y<hauteurdest;y++){
      for(int x=0; x<largeurdest; x++){
        int bx=(int)Math.ceil((tcos*(x-mxdest)+tsin*(y-mydest))+mx);
        int by=(int)Math.ceil((-tsin*(x-mxdest)+tcos*(y-mydest))+my);
        if((bx>=0)&&(bx<in[0].length)&&(by>=0)&&(by<in.length)){
          out[y][x]=in[by][bx];
        }
      }
    }
    return out;
  }

}
