/*
 * Turns per-image detection lists stored as XML text into label images, and brings manual
 * annotation images into a common cote-square frame. Process walks every visit subfolder of
 * imagespath twice. The first pass reads all vertex risk values to find the largest. The second
 * pass, for each annotation PNG, marks detection centres in a binary image and draws disks whose
 * gray level is risk divided by that maximum, then writes both plus a normalised annotation under
 * outpath. NormalisationImage rescales by a factor picked from the annotation's size and crops
 * around the original image's centroid, which chercherCentreGravite leaves in ci and cj.
 */
package softwares.cmm.teleOphta;

import images.ImageComparator;
import images.ImageDrawer;
import images.ImageIO;
import images.ImageOperations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

public class GiancardoFromLatimToImage
{
  /**
   * Counts second-pass failures and unrecognised annotation sizes; it is never reset, so it
   * accumulates over repeated calls on one instance.
   */
  private int nbErrors;
  /**
   * Side length in pixels of every output image, set to 780 in the constructor.
   */
  private int cote;
  private ImageDrawer drawer;
  /**
   * ci and cj hold the centroid column and row written by chercherCentreGravite and rescaled in
   * NormalisationImage; they are meaningful only between those two steps.
   */
  private int ci;
  private int cj;

  public GiancardoFromLatimToImage()
  {
    drawer=new ImageDrawer();
    cote=780;
  }
 
  /**
   * For a visit folder "V" holding "img.png", the XML is xmlpath/"V_img.jpg.ex.xml" (or .JPG) and
   * the original image is originalpath/V/img.jpg (or .JPG).
   */
  public void Process( String imagespath, String xmlpath, String originalpath, String outpath )
  {
    double max=0;

    // Resultat.
    BufferedImage resbin=new BufferedImage(cote,cote,BufferedImage.TYPE_BYTE_BINARY);
    BufferedImage resgray=new BufferedImage(cote,cote,BufferedImage.TYPE_BYTE_GRAY);

    // Etablissement de la liste des visites.
    File[] visits=(new File(imagespath)).listFiles();
    BufferedImage annotations;
    BufferedImage original;
    File xmlfile=null;
    File folderout=null;
    File originalfile=null;
    Scanner xmlreader=null;
    String suffix=".ex.xml";
    float[] color=null;
    
    // Une première passe pour trouver le risque max.
    for(int v=0; v<visits.length; v++)
    if(visits[v].isDirectory())
    {
      File[] images=visits[v].listFiles();
      String namevisit=visits[v].getName();
      
      for(int i=0; i<images.length; i++)
      if(images[i].isFile()&&images[i].getName().toLowerCase().contains(".png"))
      try
      {
        // Drops the last four characters, the ".png" extension, so "img.png" gives "img".
        String nameimage=images[i].getName().substring(0,images[i].getName().length()-4);

        // Lire le fichier XML.
        xmlfile=new File(xmlpath+"/"+namevisit+"_"+nameimage+".jpg"+suffix);
        if(!xmlfile.exists()) xmlfile=new File(xmlpath+"/"+namevisit+"_"+nameimage+".JPG"+suffix);
        // Lower-case ".jpg" is tried before ".JPG"; if neither exists the image is skipped through
        // the catch blocks.
        if(!xmlfile.exists()) throw new IOException("Unknown file: "+xmlpath+"/"+namevisit+"_"+nameimage+".*"+suffix);
        xmlreader=new Scanner(new FileInputStream(xmlfile));
        String line;
        // Lines are read until one equals "</selection>", ignoring case; if the file ends first,
        // nextLine throws and the image is skipped.
        do
        {
          line=xmlreader.nextLine();
          if(line.contains("<vertex "))
          {
            int start,end;
            // Extraction is plain text search: start lands just past the opening quote, and end
            // advances to the closing quote, so the attribute must sit on the same line as
            // "<vertex ".
            start=end=line.indexOf("ty=\"")+4;
            while(line.charAt(end)!='"') end++;
            double risk=Double.valueOf(line.substring(start,end));
            if(max<risk) max=risk;
          }
        }  
        while(!line.equalsIgnoreCase("</selection>"));
      }
      catch(Exception e)
      {
        System.out.flush();
        e.printStackTrace();
        System.err.flush();
      }
      catch(Error e)
      {
        System.out.flush();
        e.printStackTrace();
        System.err.flush();
      }
    }
    
    // Parcourir chaque image entree 
    for(int v=0; v<visits.length; v++)
    if(visits[v].isDirectory())
    {
      File[] images=visits[v].listFiles();
      String namevisit=visits[v].getName();
      
      for(int i=0; i<images.length; i++)
      if(images[i].isFile()&&images[i].getName().toLowerCase().contains(".png"))
      try
      {
        // Ouvrir l'annotation.
        annotations=ImageIO.Read(images[i].getAbsolutePath());
        
        // Ouvrir l'image originale.
        String nameimage=images[i].getName().substring(0,images[i].getName().length()-4);
        originalfile=new File(originalpath+"/"+namevisit+"/"+nameimage+".jpg");
        if(!originalfile.exists()) originalfile=new File(originalpath+"/"+namevisit+"/"+nameimage+".JPG");
        if(!originalfile.exists()) throw new IOException("Unknown image: "+originalpath+"/"+namevisit+"_"+nameimage+".*");
        original=ImageIO.Read(originalfile.getAbsolutePath());
        
        // Remplir une image noire.
        ImageOperations.Fill(resbin,0);
        ImageOperations.Fill(resgray,0);

        // Lire le fichier XML et dessiner les detections.
        xmlfile=new File(xmlpath+"/"+namevisit+"_"+nameimage+".jpg"+suffix);
        if(!xmlfile.exists()) xmlfile=new File(xmlpath+"/"+namevisit+"_"+nameimage+".JPG"+suffix);
        if(!xmlfile.exists()) throw new IOException("Unknown file: "+xmlpath+"/"+namevisit+"_"+nameimage+".*"+suffix);
        xmlreader=new Scanner(new FileInputStream(xmlfile));
        String line;
        do
        {
          line=xmlreader.nextLine(); 
          if(line.contains("<vertex "))
          {
            int start,end;
            start=end=line.indexOf("x=\"")+3;
            while(line.charAt(end)!='"') end++;
            int x=Integer.valueOf(line.substring(start,end));
            start=end=line.indexOf("y=\"")+3;
            while(line.charAt(end)!='"') end++;
            int y=Integer.valueOf(line.substring(start,end));
            start=end=line.indexOf("ty=\"")+4;
            while(line.charAt(end)!='"') end++; 
            double risk=Double.valueOf(line.substring(start,end));
            start=end=line.indexOf("a=\"")+3;
            while(line.charAt(end)!='"') end++;
            int area=Integer.valueOf(line.substring(start,end));

            // Rayon du disque a partir de l'aire.
            int radius=(int)(Math.sqrt(area/Math.PI)+0.5);
            radius=radius==0?1:radius;
            // Gray level risk/max goes in all three colour entries, so the highest-risk detection
            // over the whole run is drawn at 1.0.
            color=new float[]{(float)risk/(float)max,(float)risk/(float)max,(float)risk/(float)max};

            // Marquer le centre pour les labels.
            resbin.getRaster().setSample(x,y,0,1);

            // Dessiner le disque avec un niveau de gris proportionnel au risque.
            drawer.Disk(resgray,x,y,radius,0,color);
          }
        }
        while(!line.equalsIgnoreCase("</selection>"));
        
        // Creer un repertoire si besoin.
        // Ecrire les images.
        folderout=new File(outpath+"/Delmare/Bin/"+namevisit+"/");
        if(!folderout.exists()) folderout.mkdirs();
        ImageIO.Write(resbin,folderout.getAbsolutePath()+"/"+nameimage+".png",ImageIO.PNG);
        folderout=new File(outpath+"/Delmare/Gray/"+namevisit+"/");
        if(!folderout.exists()) folderout.mkdirs();
        ImageIO.Write(resgray,folderout.getAbsolutePath()+"/"+nameimage+".png",ImageIO.PNG);
        folderout=new File(outpath+"/Annotations/"+namevisit+"/");
        if(!folderout.exists()) folderout.mkdirs();
        ImageIO.Write(NormalisationImage(annotations,original),folderout.getAbsolutePath()+"/"+nameimage+".png",ImageIO.PNG);
      }
      catch(Exception e)
      {
        System.out.flush();
        e.printStackTrace();
        System.err.flush();
        nbErrors++;
      }
      catch(Error e)
      {
        System.out.flush();
        e.printStackTrace();
        System.err.flush();
        nbErrors++;
      }
    }
    System.err.println("Program finished with "+nbErrors+" errors.");
    System.err.println("Max risk = "+max);
  }

  /**
   * Rescales the annotation by a factor chosen from its known size, then crops a cote-square
   * around the original image's centre of gravity, scaled by the same factor, and binarises it.
   */
  private BufferedImage NormalisationImage( BufferedImage entree, BufferedImage original )
  {
    // Normalisation d'echelle.
    BufferedImage redimensionne=null;
    double facteurEchelle;
    
    // The factor is chosen from the height; a known height with an unexpected width throws an
    // Error, which Process catches and counts. An unknown size keeps factor 1 and is logged and
    // counted.
    switch(entree.getHeight())
    {
      case 960:
        if(entree.getWidth()!=1440) throw new Error("Souci");
        facteurEchelle=0.81;
      break;
      case 1000:
        if(entree.getWidth()!=1504) throw new Error("Souci");
        facteurEchelle=0.78;
      break;    
      case 1288:
        if(entree.getWidth()!=1936) throw new Error("Souci");
        facteurEchelle=0.60;
      break;      
      case 1360:
        if(entree.getWidth()!=2048) throw new Error("Souci");
        facteurEchelle=0.58;
      break;      
      case 1696:
        if(entree.getWidth()!=2544) throw new Error("Souci");
        facteurEchelle=0.46;
      break;      
      case 1880:
        if(entree.getWidth()!=2816) throw new Error("Souci");
        facteurEchelle=0.40;
      break;
      default:
    
    facteurEchelle=1.0;
        nbErrors++;
        System.out.println("Unknown: "+entree.getWidth()+" "+entree.getHeight());
      break;
    }
    // Resampling runs only for the listed factors below 1; factor 1 keeps the image as it is.
    if(facteurEchelle<0.9999)
    {
      // The output size is the input size times the factor, truncated: 1440×960 at 0.81 gives
      // 1166×777. Output pixel i reads source position I = i/factor, built up by adding
      // invFacteurEchelle at each step.
      double invFacteurEchelle=1/facteurEchelle;
      int m=(int)(entree.getWidth()*facteurEchelle);
      int n=(int)(entree.getHeight()*facteurEchelle);
      redimensionne=new BufferedImage(m,n,entree.getType());
      int I0,J0,I1,J1;
      double I=0;
      for(int i=0; i<m; i++, I+=invFacteurEchelle)
      {
        double J=0;
        for(int j=0; j<n; j++, J+=invFacteurEchelle)
        {
          // Inter Bilineaire.
          I0=(int)I;
          J0=(int)J;
          // The right and lower neighbours are clamped to the last column or row, so edge samples
          // reuse the edge pixel instead of reading outside the raster.
          I1=I0+1;
          I1=(I1==entree.getWidth())?I1-1:I1;
          J1=J0+1;
          J1=(J1==entree.getHeight())?J1-1:J1;
          // x and y are the fractional offsets used as bilinear weights; e.g. I=1.2346 gives I0=1,
          // weight 0.765 on column 1 and 0.235 on column 2.
          double x=I-I0;
          double y=J-J0;
          redimensionne.getRaster().setSample(i,j,0,(1-x)*(1-y)*entree.getRaster().getSample(I0,J0,0)+
                                                        x*(1-y)*entree.getRaster().getSample(I1,J0,0)+
                                                     (1-x)*  y *entree.getRaster().getSample(I0,J1,0)+
                                                        x*  y *entree.getRaster().getSample(I1,J1,0));
        }
      }
    }
    else redimensionne=entree;
       
    // Centrage sur un centre de gravité.
    chercherCentreGravite(original);
    ci=(int)Math.round(ci*facteurEchelle);
    cj=(int)Math.round(cj*facteurEchelle);
    
    // Creation image resultat.
    BufferedImage sortie=new BufferedImage(cote,cote,BufferedImage.TYPE_BYTE_GRAY);
    
    // Recopie de l'entree dans la sortie.
    int i0=ci-cote/2;
    int j0=cj-cote/2;

    for(int i=0; i<cote; i++)
    for(int j=0; j<cote; j++)
    if((i0+i)>=0 && (i0+i)<redimensionne.getWidth() &&
       (j0+j)>=0 && (j0+j)<redimensionne.getHeight()) 
    sortie.getRaster().setSample(i,j,0,redimensionne.getRaster().getSample(i0+i,j0+j,0));
    else sortie.getRaster().setSample(i,j,0,0);
    
    // Binarisation de la sortie.
    ImageComparator.Compare(sortie,"!=",0,255,0,sortie);
    
    return sortie;
  }

  private void chercherCentreGravite(BufferedImage image) 
  {
    long sommeOrdonnees = 0, sommeAbscisses = 0, nbPixels = 0;

    // Averages the coordinates of pixels whose band 0 exceeds 10; sommeOrdonnees sums column
    // indices i and sommeAbscisses row indices j, so ci is the mean column and cj the mean row.
    for(int i=0; i<image.getWidth(); i++)
    for(int j=0; j<image.getHeight(); j++)
    if(image.getRaster().getSample(i,j,0)>10)
    {
      sommeOrdonnees += i;
      sommeAbscisses += j;
      nbPixels++;
    }
    
    // With no pixel above 10 the division is 0/0.0, which is NaN, and Math.round(NaN) returns 0,
    // so the centre falls back to the top-left corner.
    ci = (int)Math.round(sommeOrdonnees / (double) nbPixels);
    cj = (int)Math.round(sommeAbscisses / (double) nbPixels);
  }
}
