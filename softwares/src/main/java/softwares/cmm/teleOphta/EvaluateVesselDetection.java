/*
 * Scores binary vessel-detection PNGs against manual vessel tracings inside a field-of-view mask,
 * for two different folder layouts. Each evaluation method lists a source folder and derives each
 * case name from a file name. It loads the detection, tracing and mask, counts true and false
 * positives and negatives pixel by pixel inside the mask, and writes a colour difference image
 * next to the detections. It also appends one line per image to a timestamped text report in the
 * detection folder, ending with a summary line. Images that throw while loading or comparing are
 * skipped and tallied in nbErrors, which each method resets.
 */
package softwares.cmm.teleOphta;

import images.ImageIO;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** Use the groundtruth of DRIVE to generate detailed evaluations of vessel detection.
  */
public class EvaluateVesselDetection
{
  /**
   * Number of images skipped in the latest evaluation because an Exception or Error was thrown;
   * set to 0 at the start of each method and printed at its end.
   */
  private int nbErrors;

  public EvaluateVesselDetection()
  {
  }

  /**
   * detectionpath must hold files named "<case>"+Extension+".png", and drivepath must contain
   * test/1st_manual and test/mask folders; the report and difference images are written back into
   * detectionpath.
   */
  public void EvaluateOnDrive( String detectionpath, String Extension, String drivepath ) throws Exception
  {
    // Getting the list of files to process from groundtruth.
    File[] images=new File(drivepath+"/test/1st_manual/").listFiles();

    // Builds a "MM DD at HHhMMmSSs" stamp, each field zero-padded to two digits, so successive
    // runs write separate reports; Calendar.MONTH counts from 0, hence the +1.
    Calendar cal=Calendar.getInstance();
    int month=cal.get(Calendar.MONTH)+1;
    int day=cal.get(Calendar.DAY_OF_MONTH);
    int hour=cal.get(Calendar.HOUR_OF_DAY);
    int minute=cal.get(Calendar.MINUTE);
    int second=cal.get(Calendar.SECOND);
    String time=(month<10?"0":"")+month+" "+(day<10?"0":"")+day+" at "
                +(hour<10?"0":"")+hour+"h"+(minute<10?"0":"")+minute+"m"+(second<10?"0":"")+second+"s";
    
    // Writing result.
    DataOutputStream out=new DataOutputStream(new FileOutputStream(detectionpath+"/EvaluationVesselDetection"+Extension+" "+time+".txt"));
    out.write(("detection "+detectionpath+"\n").getBytes("ISO-8859-1"));
    out.write(("groundtruth "+drivepath+"/test/1st_manual/"+"\n").getBytes("ISO-8859-1"));
    out.write(("Extension '"+Extension+"'\n\n").getBytes("ISO-8859-1"));
    // Column meanings: TP% is tp/(tp+fn), FP% is fp/(fp+tn), and AC is (tp+tn) over the number of
    // mask pixels.
    out.write("TP TN FP FN => TP% FP% AC Images\n".getBytes("ISO-8859-1"));
    
    // Process each image.
    int nb=0;
    // nb counts only images that finished, so the final mean accuracy divides by successful cases
    // rather than by images.length.
    nbErrors=0;
    int FalseNegative=0;
    int FalsePositive=0;
    int TrueNegative=0;
    int TruePositive=0;
    double accuracy=0;
    // Cases come from the tracing folder, so a case whose detection, tracing or mask cannot be
    // read ends up in the catch blocks below instead of stopping the run.
    for(int v=0; v<images.length; v++)
    {
      try
      {
        // Loading image.
        String name=images[v].getName().substring(0,2)+"_test";
        // The case name is the first two characters of the tracing file name plus "_test", e.g.
        // "01_manual1.gif" gives "01_test"; the mask name then uses all seven characters of it,
        // "01_test_mask.gif".
        BufferedImage detections=ImageIO.Read(detectionpath+"/"+name+Extension+".png");
        BufferedImage groundtruth=ImageIO.Read(drivepath+"/test/1st_manual/"+name.substring(0,2)+"_manual1.gif");
        BufferedImage roi=ImageIO.Read(drivepath+"/test/mask/"+name.substring(0,7)+"_mask.gif");
    
        // Allocate a result image.
        int width=detections.getWidth();
        int height=detections.getHeight();
        // For this image type band 0 is red, band 1 green and band 2 blue; pixels never set stay
        // black, which covers true negatives and everything outside the mask, while hits become
        // white, misses red and false detections green.
        BufferedImage differences=new BufferedImage(width,height,BufferedImage.TYPE_3BYTE_BGR);
        
        // Compare.
        int size=0;
        int fn,fp,tn,tp;
        fn=fp=tn=tp=0;
        for(int y=0; y<height; y++)
        for(int x=0; x<width; x++)
        if(roi.getRaster().getSample(x,y,0)!=0)
        {
          size++;
          // The first else binds to the inner if and handles a traced vessel with no detection;
          // the second else pairs with this outer if and handles background pixels.
          if(groundtruth.getRaster().getSample(x,y,0)!=0)
          if(detections.getRaster().getSample(x,y,0)!=0)
          {
            tp++;
            differences.getRaster().setSample(x,y,0,255);
            differences.getRaster().setSample(x,y,1,255);
            differences.getRaster().setSample(x,y,2,255);
          }
          else
          {
            fn++;
            differences.getRaster().setSample(x,y,0,255);
            differences.getRaster().setSample(x,y,1,0);
            differences.getRaster().setSample(x,y,2,0);
          }
          else
          if(detections.getRaster().getSample(x,y,0)!=0)
          {
            fp++;
            differences.getRaster().setSample(x,y,0,0);
            differences.getRaster().setSample(x,y,1,255);
            differences.getRaster().setSample(x,y,2,0);
          }
          else tn++;
        }
        
        TruePositive+=tp;
        TrueNegative+=tn;
        FalsePositive+=fp;
        FalseNegative+=fn;
        // Per-image accuracy is summed and later divided by nb, so the summary AC is a mean of
        // ratios, not pooled: 0.9 over 100 pixels and 0.5 over 10 pixels give 0.7, while pooled
        // (90+5)/110 is about 0.864.
        accuracy+=(tp+tn)/(double)size;
        nb++;
        
        // Writing differences.
        ImageIO.Write(differences,detectionpath+"/"+name+Extension+" - Differences.png",ImageIO.PNG);

        // These are double divisions, so an image with no traced pixels in the mask prints NaN for
        // TP% instead of throwing; an empty mask likewise gives NaN accuracy, which then carries
        // into the summed accuracy.
        out.write((tp+" "+tn+" "+fp+" "+fn+" => "+tp/(double)(tp+fn)+" "+fp/(double)(fp+tn)+" "+(tp+tn)/(double)size+" "+name+"\n").getBytes("ISO-8859-1"));
      }
      catch(Exception e)
      {
        // Flushing stdout first keeps earlier normal output ahead of the stack trace; catching
        // Error as well means an out-of-memory on one large image only skips that case.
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
    
    // Summary TP% and FP% come from counts summed over successful images; if none succeeded, nb is
    // 0 and accuracy/nb prints NaN.
    out.write(("\n\n"+TruePositive+" "+TrueNegative+" "+FalsePositive+" "+FalseNegative+" => "+TruePositive/(double)(TruePositive+FalseNegative)+" "+FalsePositive/(double)(FalsePositive+TrueNegative)+" "+accuracy/nb+"\n").getBytes("ISO-8859-1"));
    out.close();
    
    System.err.println("Program finished with "+nbErrors+" error(s).");
  }

  /**
   * Same counting and output as EvaluateOnDrive: cases come from starepath/Images, tracings from a
   * labels folder as "<name>.ah.ppm", and masks from starepath/Background as "<name>.png".
   */
  public void EvaluateOnStare( String detectionpath, String Extension, String starepath ) throws Exception
  {
    // Getting the list of files to process.
    File[] images=new File(starepath+"/Images/").listFiles();

    Calendar cal=Calendar.getInstance();
    int month=cal.get(Calendar.MONTH)+1;
    int day=cal.get(Calendar.DAY_OF_MONTH);
    int hour=cal.get(Calendar.HOUR_OF_DAY);
    int minute=cal.get(Calendar.MINUTE);
    int second=cal.get(Calendar.SECOND);
    String time=(month<10?"0":"")+month+" "+(day<10?"0":"")+day+" at "
                +(hour<10?"0":"")+hour+"h"+(minute<10?"0":"")+minute+"m"+(second<10?"0":"")+second+"s";
    
    // Writing result.
    DataOutputStream out=new DataOutputStream(new FileOutputStream(detectionpath+"/EvaluationVesselDetection"+Extension+" "+time+".txt"));
    out.write(("detection "+detectionpath+"\n").getBytes("ISO-8859-1"));
    out.write(("groundtruth "+starepath+"/test/1st_manual/"+"\n").getBytes("ISO-8859-1"));
    out.write(("Extension '"+Extension+"'\n\n").getBytes("ISO-8859-1"));
    out.write("TP TN FP FN => TP% FP% AC Images\n".getBytes("ISO-8859-1"));
    
    // Process each image.
    int nb=0;
    nbErrors=0;
    int FalseNegative=0;
    int FalsePositive=0;
    int TrueNegative=0;
    int TruePositive=0;
    double accuracy=0;
    for(int v=0; v<images.length; v++)
    {
      try
      {
        // Loading image.
        String name=images[v].getName().substring(0,6);
        BufferedImage detections=ImageIO.Read(detectionpath+"/"+name+Extension+".png");
        BufferedImage groundtruth=ImageIO.Read(starepath+"/Labels - Lee Carter/"+name.substring(0,6)+".ah.ppm");
        BufferedImage roi=ImageIO.Read(starepath+"/Background/"+name+".png");
    
        // Allocate a result image.
        int width=detections.getWidth();
        int height=detections.getHeight();
        BufferedImage differences=new BufferedImage(width,height,BufferedImage.TYPE_3BYTE_BGR);
        
        // Compare.
        int size=0;
        int fn,fp,tn,tp;
        fn=fp=tn=tp=0;
        for(int y=0; y<height; y++)
        for(int x=0; x<width; x++)
        if(roi.getRaster().getSample(x,y,0)!=0||roi.getRaster().getSample(x,y,1)!=0||roi.getRaster().getSample(x,y,2)!=0)
        {
          size++;
          if(groundtruth.getRaster().getSample(x,y,0)!=0)
          if(detections.getRaster().getSample(x,y,0)!=0)
          {
            tp++;
            differences.getRaster().setSample(x,y,0,255);
            differences.getRaster().setSample(x,y,1,255);
            differences.getRaster().setSample(x,y,2,255);
          }
          else
          {
            fn++;
            differences.getRaster().setSample(x,y,0,255);
            differences.getRaster().setSample(x,y,1,0);
            differences.getRaster().setSample(x,y,2,0);
          }
          else
          if(detections.getRaster().getSample(x,y,0)!=0)
          {
            fp++;
            differences.getRaster().setSample(x,y,0,0);
            differences.getRaster().setSample(x,y,1,255);
            differences.getRaster().setSample(x,y,2,0);
          }
          else tn++;
        }
        
        TruePositive+=tp;
        TrueNegative+=tn;
        FalsePositive+=fp;
        FalseNegative+=fn;
        // As in the other method, accuracy is a running sum of per-image ratios averaged over nb
        // at the end.
        accuracy+=(tp+tn)/(double)size;
        nb++;
        
        // Writing differences.
        ImageIO.Write(differences,detectionpath+"/"+name+Extension+" - Differences.png",ImageIO.PNG);

        out.write((tp+" "+tn+" "+fp+" "+fn+" => "+tp/(double)(tp+fn)+" "+fp/(double)(fp+tn)+" "+(tp+tn)/(double)size+" "+name+"\n").getBytes("ISO-8859-1"));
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
    
    out.write(("\n\n"+TruePositive+" "+TrueNegative+" "+FalsePositive+" "+FalseNegative+" => "+TruePositive/(double)(TruePositive+FalseNegative)+" "+FalsePositive/(double)(FalsePositive+TrueNegative)+" "+accuracy/nb+"\n").getBytes("ISO-8859-1"));
    out.close();
    
    System.err.println("Program finished with "+nbErrors+" error(s).");
  }
}
