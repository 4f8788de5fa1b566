/*
 * String helpers for file names and image type codes. The file-name methods scan from the end for
 * the last '.' and the last '/' or '\' and slice around them. FindExtension, DeleteExtension,
 * FindName and FindPath return null when the name has no dot. The type methods map BufferedImage,
 * DataBuffer and dv.DV codes to short display names and throw IllegalArgumentException for codes
 * they do not list.
 */
package utils.strings;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

public class StringToolsImageDV
{
    /**
     * FindExtension of the FileName. ('.' is not part of the extension)
     * @param name
     * @return
     */
    public static String FindExtension(String name)
    {
        int pos;
        
        // Empty loop body: pos stops on the last '.', or at -1 if there is none. So "photo.tar.gz"
        // gives "gz", "name." gives the empty string, and "README" or "" gives null.
        for(pos = name.length()-1; 0<=pos && name.charAt(pos) != '.'; pos--);
        if(pos<0)
            return null;
        else return name.substring(pos+1);
    }
    
    public static String DeleteExtension(String name)
    {
        int pos;
        
        // Same backward scan; everything before the last dot is kept, so "photo.tar.gz" becomes
        // "photo.tar" and a name without a dot gives null.
        for(pos = name.length()-1; 0<=pos && name.charAt(pos) != '.'; pos--);
        if(pos<0)
            return null;
        else return name.substring(0, pos);
    }
    
    /**
     * 
     * @param FileName Name of the file with the extension.
     * @return
     */
    public static String FindName(String FileName)
    {
          // Returns the text between the last separator and the last dot: "dir/img.tif" and
          // "img.tif" both give "img", and a name with no dot gives null. The dot is searched for
          // before any separator, so in "a.b/c" the dot at index 1 is used and the result is "a".
          int point=FileName.length()-1, sep;
        
        while(point>=0 && FileName.charAt(point) != '.') point--; //Skip the extension.
        if(point<0)
        {
            return null;
        }
        
        // The separator search starts left of the dot, so separators are only looked for in the
        // part before the extension.
        sep=point-1;
        while(sep>=0 && FileName.charAt(sep) != '/' && FileName.charAt(sep) != '\\') sep--;
        
        if(sep<0)
        {
            return FileName.substring(0, point);
        }
        else return FileName.substring(sep+1, point);
    }
    
    //find the name, but without being worried about an extension at the end
    public static String FindName2(String FileName)
    {
        String result;
        int sep;
        
        // A non-null answer means a dot was found; only dotless names reach the fallback below.
        result = FindName(FileName);
        
        if(result!=null) return result;
        
        // Without a dot, the name is everything after the last '/' or '\', or the whole string
        // when neither occurs, as in "scan".
        sep = FileName.length()-1;
        
        while(sep>=0 && FileName.charAt(sep) != '/' && FileName.charAt(sep) != '\\') sep--;
        
        if(sep<0)
        {
            // With no dot, the whole text after the last separator is the name, so "dir/name"
            // gives "name".
            return FileName.substring(0, FileName.length());
        }
        else return FileName.substring(sep+1, FileName.length());
    }
    
    
    /**
     * 
     * @param FileName Name of the file with the extension.
     * @return
     */
    public static String FindPath(String FileName)
    {
        // Returns the directory part up to and including the last separator before the last dot.
        // For example, "dir/img.tif" gives "dir/", "img.tif" gives the empty string, and a dotless
        // name gives null.
        int point = FileName.length() -1, sep;
        
        while(point>=0 && FileName.charAt(point) != '.') point--; //Skip the extension.
        if(point<0)
        {
            return null;
        }
        
        sep = point -1;
        while(sep>=0 && FileName.charAt(sep) != '/' && FileName.charAt(sep) != '\\') sep--;
        
        if(sep<0)
        {
            return "";
        }
        else return FileName.substring(0, sep+1);
    }
    
    /**
     * 
     * @param FileName Name of the file with the extension.
     * @return
     */
    public static String StringBeforeExtension(String FileName)
    {
        String str;
        int i;
        
        // DeleteExtension gives null when FileName has no dot, so the name must contain one.
        str = StringToolsImageDV.DeleteExtension(FileName);
        
        // Returns the text after the last '_' in the extension-less name, so "scan_0042.tif" gives
        // "0042"; with no underscore the result is null.
        i = str.length()-1;
        while(i>=0 && str.charAt(i)!='_') i--;
        
        if(i<0) return null;
        else return str.substring(i+1, str.length());
    }
    
    /**
     * Gives the type of an image from java.awt.image.BufferedImage
     * @param type
     * @return
     */
    public static String NameOfType(int type)
    {
        // Maps each predefined BufferedImage type constant to its name without the TYPE_ prefix;
        // TYPE_CUSTOM gives "CUSTOM".
        switch(type)
        {
            case BufferedImage.TYPE_3BYTE_BGR:
                return "3BYTE_BGR";
            case BufferedImage.TYPE_4BYTE_ABGR:
                return "4BYTE_ABGR";
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                return "4BYTE_ABGR_PRE";
            case BufferedImage.TYPE_BYTE_BINARY:
                return "BYTE_BINARY";
            case BufferedImage.TYPE_BYTE_GRAY:
                return "BYTE_GRAY";
            case BufferedImage.TYPE_BYTE_INDEXED:
                return "BYTE_INDEXED";
            case BufferedImage.TYPE_CUSTOM:
                return "CUSTOM";
            case BufferedImage.TYPE_INT_ARGB:
                return "INT_ARGB";
            case BufferedImage.TYPE_INT_ARGB_PRE:
                return "INT_ARGB_PRE";
            case BufferedImage.TYPE_INT_BGR:
                return "INT_BGR";
            case BufferedImage.TYPE_INT_RGB:
                return "INT_RGB";
            case BufferedImage.TYPE_USHORT_555_RGB:
                return "USHORT_555_RGB";
            case BufferedImage.TYPE_USHORT_565_RGB:
                return "USHORT_565_RGB";
            case BufferedImage.TYPE_USHORT_GRAY:
                return "USHORT_GRAY";
            default:
                throw new IllegalArgumentException("Default: unknow image type.");
        }
    }
    
    
    public static String NameOfTypeDV(int type)
    {
        // Names the five dv.DV gray type codes; any other value throws.
        switch(type)
        {
            case dv.DV.TYPE_FLOAT_GRAY:
                return "FLOAT_GRAY";
            case dv.DV.TYPE_BYTE_GRAY:
                return "BYTE_GRAY";
            case dv.DV.TYPE_SHORT_GRAY:
                return "SHORT_GRAY";
            case dv.DV.TYPE_INT_GRAY:
                return "INT_GRAY";
            case dv.DV.TYPE_DOUBLE_GRAY:
                return "DOUBLE_GRAY";
            default:
                throw new IllegalArgumentException("Default: unknow DV type.");
        }
    }
    
    /**
     * Gives the type of a DataBuffer from java.awt.image.BufferedImage
     * @param image
     * @return
     */
    public static String NameOfDataBufferType(BufferedImage image)
    {
        // Custom images are named by their DataBuffer data type; predefined image types are named
        // by the storage their type code implies.
        switch(image.getType())
        {
            case BufferedImage.TYPE_CUSTOM:
                // Every inner case returns or throws, so a custom image never falls through into
                // the byte cases below.
                switch(image.getRaster().getDataBuffer().getDataType())
                {
                    case DataBuffer.TYPE_BYTE :
                        return "Byte";
                    case DataBuffer.TYPE_SHORT :
                        return "Short";
                    case DataBuffer.TYPE_INT :
                        return "Int";
                    case DataBuffer.TYPE_USHORT :
                        return "UShort";
                    case DataBuffer.TYPE_FLOAT :
                        return "Float";
                    case DataBuffer.TYPE_DOUBLE :
                        return "Double";
                    case DataBuffer.TYPE_UNDEFINED :
                        return "Undefined";
                    default:
                        throw new IllegalArgumentException("Default: unknow type of DataBuffer.");
                }
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                return "Byte";
                
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_RGB:
                return "Int";
            
            // The three USHORT image types report "Short", whereas a custom image with a
            // TYPE_USHORT buffer reports "UShort".
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_GRAY:
                    return "Short";
                
            default:
                throw new IllegalArgumentException("Default: unknow type of image.");
        }
    }
    
    /**
     * Gives the name of a DataBuffer type from java.awt.image.DataBuffer
     * @param type
     * @return
     */
    public static String NameOfDataBufferType(int type)
    {
        // Same naming as the custom-image branch above, applied to a bare DataBuffer type code.
        switch(type)
        {
            case DataBuffer.TYPE_BYTE :
                return "Byte";
            case DataBuffer.TYPE_SHORT :
                return "Short";
            case DataBuffer.TYPE_INT :
                return "Int";
            case DataBuffer.TYPE_USHORT :
                return "UShort";
            case DataBuffer.TYPE_FLOAT :
                return "Float";
            case DataBuffer.TYPE_DOUBLE :
                return "Double";
            case DataBuffer.TYPE_UNDEFINED :
                return "Undefined";
            default:
                throw new IllegalArgumentException("Default: unknow type of DataBuffer.");
        }
    }

   
} // end of class
