/*
 * Wraps ImageScience operations for BufferedImages and adds a pure-Java bounding-box crop. Embed
 * and Decalage convert the source to an ImagePlus, run an ImageScience Embed or Translate on it,
 * and convert the result's processor back. The integer option constants are passed to those
 * library calls unchanged. Embed also copies calibration, colour model and display range, and when
 * the Image5D classes can be loaded it builds a channel map for multi-channel or multi-frame
 * results. Adjust crops a grey or binary image to its non-background pixels plus a margin.
 */
package processing.transformations;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import imageJ.IJInterfacor;

import images.ImageTools;

import imagescience.image.ColorImage;
import imagescience.image.Coordinates;
import imagescience.image.Dimensions;
import imagescience.image.Image;
import imagescience.transform.Embed;
import imagescience.transform.Translate;
import imagescience.utility.I5DResource;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class Transformations {

  // Interpolation options
  public static final int NEAREST=0;
  public static final int LINEAR=1;
  public static final int CUBIC=2;
  public static final int BSPLINE3=3;
  public static final int OMOMS3=4;
  public static final int BSPLINE5=5;

  // Filling options for Embed
  public static final int ZERO=0;
  public static final int MINIMUM=1;
  public static final int MAXIMUM=2;
  public static final int REPEAT=3;
  public static final int MIRROR=4;
  public static final int CLAMP=5;

  
  public BufferedImage Rotations(BufferedImage source, double xangle, double yangle, double zangle, 
          int Option, boolean Adjust, boolean Antialias){
    throw new UnsupportedOperationException("This method requires an upgrade.");
  }

  public BufferedImage Affine(BufferedImage source, double[][] matrix, int Option, double bgvalue, boolean Adjust, boolean Antialias){
    throw new UnsupportedOperationException("This method requires an upgrade.");
  }
  
  public BufferedImage Embed(BufferedImage source, int newxdim, int newydim, int newzdim,
               int newtdim, int newcdim, int xpos, int ypos, int zpos, int tpos, int cpos, int Filling, boolean Adopt){

    ImagePlus imp=IJInterfacor.BufferedImageToImagePlus(source);
    Image img=Image.wrap(imp);
    Embed embedder=new Embed();
    Image newimg;

    switch(Filling){
       case ZERO:
       case MINIMUM:
       case MAXIMUM:
       case REPEAT:
       case MIRROR:
       case CLAMP: break;
       default: throw new Error("Option (filling) incorrecte : "+Filling);
    }

    if(newxdim<1) throw new Error("Zero or negative x-size for new image : "+newxdim);
    if(newydim<1) throw new Error("Zero or negative y-size for new image : "+newydim);
    if(newzdim<1) throw new Error("Zero or negative z-size for new image : "+newzdim);
    if(newtdim<1) throw new Error("Zero or negative t-size for new image : "+newtdim);
    if(newcdim<1) throw new Error("Zero or negative ch-size for new image : "+newcdim);
        
    Dimensions newdims=new Dimensions(newxdim, newydim, newzdim, newtdim, newcdim);
    // x and y offsets are passed as given, while z, t and channel positions are taken as 1-based
    // and shifted to 0-based for ImageScience.
    Coordinates inpos=new Coordinates(xpos, ypos, zpos-1, tpos-1, cpos-1);
    newimg=embedder.run(img, newdims, inpos, Filling);
  
    ImagePlus newimp=newimg.imageplus();
    // The calibration is copied, so the new image does not share the source's calibration object.
    newimp.setCalibration(imp.getCalibration().copy());

    ImageProcessor ip=imp.getProcessor();
    ImageProcessor newip=newimp.getProcessor();
    // The source colour model goes on both the processor and the stack, so every slice displays
    // with the same lookup table.
    ColorModel cm=ip.getColorModel();
    newip.setColorModel(cm);
    newimp.getStack().setColorModel(cm);
    double[] minmax=newimg.extrema();
    // With Adopt the source's display range is kept; otherwise the range spans the embedded
    // image's own extrema.
    if(Adopt) newip.setMinAndMax(ip.getMin(), ip.getMax());
    else newip.setMinAndMax(minmax[0], minmax[1]);

    //Is i5d present ?
    boolean i5dinstalled=false;
    // Probes for Image5D by class name; any failure to load it leaves the flag false.
    try{
        Class.forName("i5d.Image5D");
        i5dinstalled=true;
    } catch(Exception e){}

    // Channel mapping is only done for non-colour results with more than one frame or channel.
    if(i5dinstalled && !(newimg instanceof ColorImage) && (newdims.t>1 || newdims.c>1)){
      //Convert to i5d
      if(I5DResource.instance(imp)){
          newimp=I5DResource.convert(newimp, false);
          // idx[0] holds, for each target channel, the 1-based source channel to copy; idx[1]
          // holds the matching 1-based target channel.
          int[][] idx=new int[2][];
          Dimensions indims=img.dimensions();
          int i,i0;
          switch(Filling){
            case ZERO:
            case MINIMUM:
            case MAXIMUM:
              // Zero, minimum and maximum filling map only the source channels, shifted by the
              // channel offset.
              idx[0]=new int[indims.c];
              idx[1]=new int[indims.c];
              for(i=0;i<indims.c;i++){
                idx[0][i]=i+1;
                idx[1][i]=inpos.c+i+1;
              }
            break;
            case REPEAT: // repeat
              idx[0]=new int[newdims.c];
              idx[1]=new int[newdims.c];
              for(i=0;i<indims.c;i++)
                idx[0][inpos.c+i]=i+1;
              for(i=0;i<newdims.c;i++)
                idx[1][i]=i+1;
              // Repeat filling copies whole periods outwards. With 2 source channels at offset 1
              // in 5, idx[0] goes from 0,1,2,0,0 to 2,1,2,1,2.
              for(i=inpos.c-1, i0=inpos.c+indims.c-1;i>=0;--i, --i0)
                idx[0][i]=idx[0][i0];
              for(i=inpos.c+indims.c, i0=inpos.c;i<newdims.c;++i, ++i0)
                idx[0][i]=idx[0][i0];
            break;
            case MIRROR: // mirror
              idx[0]=new int[newdims.c];
              idx[1]=new int[newdims.c];
              for(i=0;i<indims.c;i++)
                idx[0][inpos.c+i]=i+1;
              for(i=0;i<newdims.c;i++)
                idx[1][i]=i+1;
              int ifs=2;
              int indimssm1=indims.c-1;
              // A single channel would make the period zero, so it is set to 1, and every outer
              // channel then copies channel 1.
              if(indims.c==1){
                 indimssm1++;
                 ifs=1;
              }
              // Mirror filling reflects without repeating the edge channels. With 3 source
              // channels at offset 1 in 6, idx[0] becomes 2,1,2,3,2,1. Java's truncating division
              // keeps the negative side symmetric.
              for(i=inpos.c-1;i>=0;--i){
                int idiff=i-inpos.c;
                i0=idiff/indimssm1;
                i0+=i0%ifs;
                idx[0][i]=idx[0][inpos.c+Math.abs(idiff-i0*indimssm1)];
              }
              for(i=inpos.c+indims.c;i<newdims.c;++i){
                int idiff=i-inpos.c;
                i0=idiff/indimssm1;
                i0+=i0%ifs;
                idx[0][i]=idx[0][inpos.c+Math.abs(idiff-i0*indimssm1)];
              }
            break;
            case CLAMP: // clamp
              idx[0]=new int[newdims.c];
              idx[1]=new int[newdims.c];
              for(i=0;i<indims.c;i++)
                idx[0][inpos.c+i]=i+1;
              for(i=0;i<newdims.c;i++)
                idx[1][i]=i+1;
              // Clamp filling repeats the first source channel before the offset and the last one
              // after it.
              int b=idx[0][inpos.c];
              int e=idx[0][inpos.c+indims.c-1];
              for(i=inpos.c-1;i>=0;--i)
                idx[0][i]=b;
              for(i=inpos.c+indims.c;i<newdims.c;++i)
                idx[0][i]=e;
          }
          I5DResource.transfer(imp, newimp, idx);
        } else newimp=I5DResource.convert(newimp, true);
        if(Adopt) I5DResource.minmax(newimp, minmax[0], minmax[1]);
    }
    return IJInterfacor.ImageProcessorToBufferedImage(newimg.imageplus().getProcessor());
  }

  public BufferedImage Decalage(BufferedImage source, double xshift, double yshift, double zshift, 
          int Option, double bg){

      ImagePlus imp=IJInterfacor.BufferedImageToImagePlus(source);
      Image img=Image.wrap(imp);
      Translate shifter=new Translate();
      Image newimg;
      // The background is set on the shifter before run, so the translation uses it.
      shifter.background=bg;

      // Only the six interpolation codes are accepted; they reach Translate unchanged.
      switch(Option){
          case NEAREST: break;
          case LINEAR: break;
          case CUBIC: break;
          case BSPLINE3: break;
          case OMOMS3: break;
          case BSPLINE5: break;
        default: throw new Error("Option incorrecte : "+Option);
      }
      newimg=shifter.run(img, xshift, yshift, zshift, Option);

      return IJInterfacor.ImageProcessorToBufferedImage(newimg.imageplus().getProcessor());
  }

  public BufferedImage Adjust(BufferedImage source, int Fond, int Marge){
      if(source==null) throw new NullPointerException("BufferedImage source == null");
      if(!ImageTools.isGrayLevel(source) && source.getType()!=BufferedImage.TYPE_BYTE_BINARY) throw new IllegalArgumentException("Only gray level or binary image required.");
      if(Marge<0) throw new Error("Valeur incorrecte de la marge : "+Marge+", attendu >= 0.");

      int largeur=source.getWidth(), hauteur=source.getHeight();
      WritableRaster wr=source.getRaster();
      int minx, miny, maxx, maxy, NewLargeur, NewHauteur;
      // Minima start at the image size and maxima at 0, so the first non-background pixel replaces
      // both.
      minx=largeur;miny=hauteur;maxy=0;maxx=0;
      
      //1) Recherche des min/max
      for(int y=0;y<hauteur;y++)
          for(int x=0;x<largeur;x++)
              if(wr.getSample(x,y,0)!=Fond){
                  if(y<miny) miny=y;
                  if(x<minx) minx=x;
                  if(y>maxy) maxy=y;
                  if(x>maxx) maxx=x;
              }
      // If no pixel differs from Fond the bounds stay inverted, and the whole image is kept.
      if(maxx<minx || maxy<miny){
          minx=0;miny=0;maxx=largeur-1;maxy=hauteur-1;
      }
      // Example: foreground in columns 3 to 5 with Marge 2 gives a width of 2*2+5-3+1 = 7.
      NewLargeur=2*Marge+maxx-minx+1;
      NewHauteur=2*Marge+maxy-miny+1;

      BufferedImage result=source.getType()==BufferedImage.TYPE_CUSTOM
              ? new BufferedImage(source.getColorModel(), source.getRaster().createCompatibleWritableRaster(NewLargeur, NewHauteur), source.isAlphaPremultiplied(), null)
              : new BufferedImage(NewLargeur, NewHauteur, source.getType());
      WritableRaster wrr=result.getRaster();

      for(int y=0;y<NewHauteur;y++)
          for(int x=0; x<NewLargeur; x++){
              // Result pixels map back to the source, shifted by the bounds minus the margin, and
              // positions outside the source get Fond. Only band 0 is read and written.
              int sx=minx-Marge+x, sy=miny-Marge+y;
              wrr.setSample(x,y,0,(sx<0 || sy<0 || sx>=largeur || sy>=hauteur) ? Fond : wr.getSample(sx,sy,0));
          }
      wr=null;wrr=null;
      return result;
  }

}
