/*
 * Changes the canvas of an image without scaling: Agrandir places the source on a larger canvas
 * filled with a background colour, and Reduire cuts a rectangle out of it. The overloads that take
 * only a size centre the content and delegate to the versions with explicit offsets. Each result
 * keeps the source's image type or, for custom types, its colour model and raster layout.
 */
package processing.transformations;

import java.awt.image.BufferedImage;

public class ModifierCanvas {

      public BufferedImage Agrandir(BufferedImage Source, int newWidth, int newHeight, int CouleurFond){
          // The offset is halved and truncated, so an odd leftover goes to the right or bottom: a
          // width of 5 placed in 10 gives a left margin of 2 and a right margin of 3.
          return Agrandir(Source, (int) ((newWidth-Source.getWidth())/2.0), (int) ((newHeight
                  -Source.getHeight())/2.0), newWidth, newHeight, CouleurFond);
      }
      
      public BufferedImage Agrandir(BufferedImage Source, int MargeX, int MargeY, 
              int newWidth, int newHeight, int CouleurFond){
          // The source plus margin must fit within the new size, so a right or
          // bottom margin of zero is accepted.
          if(MargeX+Source.getWidth()>newWidth) throw new IllegalArgumentException("Marge en X + nouvelle largeur > Largeur.");
          if(MargeY+Source.getHeight()>newHeight) throw new IllegalArgumentException("Marge en Y + nouvelle hauteur > Hauteur.");
          // The BufferedImage constructor that takes a type rejects TYPE_CUSTOM, so such images
          // are rebuilt from their colour model and a compatible raster.
          BufferedImage Resultat=Source.getType()==BufferedImage.TYPE_CUSTOM
                  ? new BufferedImage(Source.getColorModel(), Source.getRaster().createCompatibleWritableRaster(newWidth, newHeight), Source.isAlphaPremultiplied(), null)
                  : new BufferedImage(newWidth, newHeight, Source.getType());
          // CouleurFond is a packed default-RGB int, converted through the result's colour model.
          for(int y=0;y<newHeight;y++)
            for(int x=0;x<newWidth;x++)
              Resultat.setRGB(x,y,CouleurFond);
          for(int y=0;y<Source.getHeight();y++)
            for(int x=0;x<Source.getWidth();x++)
              Resultat.setRGB(MargeX+x,MargeY+y,Source.getRGB(x,y));
          return Resultat;
      }

      public BufferedImage Reduire(BufferedImage Source, int newWidth, int newHeight){
          // Same truncated centring as in Agrandir: cutting 5 out of 10 starts at offset 2.
          return Reduire(Source, (int) ((Source.getWidth()-newWidth)/2.0), (int) ((Source.getHeight()-newHeight)/2.0), newWidth, newHeight);
      }
      
      public BufferedImage Reduire(BufferedImage Source, int MargeX, int MargeY, int newWidth, int newHeight){
          // The crop must fit within the source size, so it may touch the right or
          // bottom edge.
          if(MargeX+newWidth>Source.getWidth()) throw new IllegalArgumentException("Marge en X + nouvelle largeur > Largeur.");
          if(MargeY+newHeight>Source.getHeight()) throw new IllegalArgumentException("Marge en Y + nouvelle hauteur > Hauteur.");
          BufferedImage Resultat=Source.getType()==BufferedImage.TYPE_CUSTOM
                  ? new BufferedImage(Source.getColorModel(), Source.getRaster().createCompatibleWritableRaster(newWidth, newHeight), Source.isAlphaPremultiplied(), null)
                  : new BufferedImage(newWidth, newHeight, Source.getType());
          // The raster of getSubimage starts at 0,0, so setData copies the cut region to the
          // result's origin.
          Resultat.setData(Source.getSubimage(MargeX, MargeY, newWidth, newHeight).getRaster());
          return Resultat;
      }
    
}
