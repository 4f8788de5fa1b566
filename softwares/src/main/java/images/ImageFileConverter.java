package images;

import filesAndFolders.FilesFolders;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

import lists.ListTools;

import utils.strings.StringToolsImageDV;

/**
 * File-level conversions. The output name is the destination folder (or the source's folder), then
 * the source name, then the extension for Type.
 */
public class ImageFileConverter 
{
 
 FileSaver fs = null;
 
 /**
  * Type is an extension string, converted to a type code by ImageIO.ExtensionToType.
  */
 public boolean Convert(String source, String destination, String Type)throws FileNotFoundException,IOException
 {
  return Convert(source,destination,images.ImageIO.ExtensionToType(Type));
 }
 
 /**
  * Convert an image regarding the extension of source file.
  * If destination is null, then destination=source(path)  
  */
 
 public boolean Convert(String source, String destination, int Type)throws FileNotFoundException,IOException
 {
  String dest = null;
  
  System.out.print(source + " " + destination + " => "); 
  
  String path = utils.strings.StringToolsImageDV.FindPath(source);

  String name = utils.strings.StringToolsImageDV.FindName(source);
  String ext = ImageIO.TypeToExtension(Type);
   
  System.out.println((path==null)||(name==null)||(ext==null));
  
  // Returns false without writing anything if the path, name or extension for Type can't be found.
  if ((path==null)||(name==null)||(ext==null))
	return false;
  
  if(destination==null)
    dest = path;
  else
    dest = destination;
   
  // Output path is dest/name.ext; an existing file with that name is written over.
  ImageIO.Write(ImageIO.Read(source),dest+"/"+name+"."+ext,Type);

  ext = null;
  name = null;
  path = null;
   
  return true;	
 }
 
 public boolean ConvertFrom16BitsSpecial(String source, String destination, String Type)throws FileNotFoundException,IOException
 {
  return ConvertFrom16BitsSpecial(source,destination,images.ImageIO.ExtensionToType(Type));
 }
 
 
 /**
  * Convert a specially read 16 bits image to any image type.
  * If destination is null, then destination=source(path)  
  */
 
 public boolean ConvertFrom16BitsSpecial(String source, String destination, int Type)throws FileNotFoundException,IOException
 {
  String dest = null;
  
  String path = utils.strings.StringToolsImageDV.FindPath(source);

  String name = utils.strings.StringToolsImageDV.FindName(source);
  String ext = ImageIO.TypeToExtension(Type);
   
  if ((path==null)||(name==null)||(ext==null))
	return false;
  
  if(destination==null)
    dest = path;
  else
    dest = destination;
   
  // Reads through the special 16-bit reader instead of the general one; otherwise the same as
  // Convert.
  ImageIO.Write(ImageIO.Read16BitsSpecial(source),dest+"/"+name+"."+ext,Type);

  ext = null;
  name = null;
  path = null;
   
  return true;	
 }
 
 
 /**
  * Convert an image read through ImageJ and save it as PNG.
  */
 public boolean ConvertUsingImageJ(String source, String destination, String Type)throws FileNotFoundException, IOException
 {
  return ConvertUsingImageJ(source,destination,images.ImageIO.ExtensionToType(Type));
 }
 
 
 /**
  * Convert an image read through ImageJ and save it as PNG.
  * If destination is null, then destination=source(path)  
  */
 public boolean ConvertUsingImageJ(String source, String destination, int Type)throws FileNotFoundException,IOException
 {
  String dest = null;
  
  String path = utils.strings.StringToolsImageDV.FindPath(source);

  // Uses FindName2 where the other converters use FindName, so the output name may differ.
  String name = utils.strings.StringToolsImageDV.FindName2(source);
  String ext = ImageIO.TypeToExtension(Type);
  
  if(destination==null)
    dest = path;
  else
    dest = destination;

  // The file is always saved as PNG whatever Type is; ext only sets the name suffix. There is no
  // null check on path or name here.
  ImagePlus imp = ImageIO.ReadImagePlus(source);

  // The saver is kept in the field, so the instance holds the last saver used.
  fs = new FileSaver(imp);

  //Save as PNG
  fs.saveAsPng(dest+"/"+name+"."+ext);

  ext = null;
  name = null;
  path = null;
   
  return true;	
 }
 
 
 /** Convert some files regarding their extensions
  */
 
 public boolean ConvertFolder(String source, String destination, List<String> extensions, int Type)throws FileNotFoundException,IOException
 {
  boolean res = true;

  String ext;
  
  // listFiles returns null when source is not a readable folder, and then the loop throws
  // NullPointerException.
  File[] folder = new File(source).listFiles();
  
  for(int i=0;i<folder.length;i++)
   if(((ext=utils.strings.StringToolsImageDV.FindExtension(folder[i].getName()))!=null)&&(lists.ListTools.isInList(extensions,ext)))
	res&=Convert(folder[i].getAbsolutePath(),destination,Type);
  
  folder = null;
  
  return res;
 }
 
 
 /** Convert some files regarding their extensions, using ImageJ
  */
 public boolean ConvertFolderUsingImageJ(String source, String destination, List<String> extensions, int Type)throws FileNotFoundException,IOException
 {
  boolean res = true;

  String ext;
  
  File[] folder = new File(source).listFiles();
  
  for(int i=0;i<folder.length;i++)
   if(((ext=utils.strings.StringToolsImageDV.FindExtension(folder[i].getName()))!=null)&&(lists.ListTools.isInList(extensions,ext)))
	res&=ConvertUsingImageJ(folder[i].getAbsolutePath(),destination,Type);
  
  folder = null;
  
  return res;
 }
 
 /** Convert some files using filename filtering, using ImageJ
  */
 public boolean ConvertFolderUsingImageJ(String source, String destination, FilenameFilter fnf, int Type)throws FileNotFoundException,IOException
 {
  boolean res = true;

  File[] folder = new File(source).listFiles(fnf);
  
  // Here a missing or unreadable folder gives false instead of an exception.
  if(folder==null)
	return false;
  
  for(int i=0;i<folder.length;i++)
	res&=ConvertUsingImageJ(folder[i].getAbsolutePath(),destination,Type);
  
  folder = null;
  
  return res;
 }
 
 
 /** Convert an image and delete old one (regarding the extension of source file)
  * If destination is null, then destination=source(path)  
  */
 
 public boolean ConvertAndDelete(String source, String destination, String Type)throws FileNotFoundException,IOException
 {
  return ConvertAndDelete(source,destination,images.ImageIO.ExtensionToType(Type));
 }
 
 /**Convert an image and delete old one (regarding the extension of source file) 
  * If destination is null, then destination=source(path)  
  */
 
 public boolean ConvertAndDelete(String source, String destination, int Type)throws FileNotFoundException,IOException
 {
  // Unlike Convert, destination is a subfolder relative to the source's folder, and null means the
  // folder itself.
  String dest = null;
  
  if(destination==null)
    dest = "";
  else
    dest = destination;
   
  // The source is deleted only after Write returns; if reading or writing throws, the source is
  // kept.
  String output = utils.strings.StringToolsImageDV.FindPath(source)+"/"+dest+"/"+
		        utils.strings.StringToolsImageDV.FindName(source)+"."+ImageIO.TypeToExtension(Type);
  ImageIO.Write(ImageIO.Read(source), output, Type);

  // Delete the source, unless the output was written to the same file
  if(!new File(output).getCanonicalFile().equals(new File(source).getCanonicalFile()))
   FilesFolders.Delete(new File(source));
  
  return true;	
 }
 
}
