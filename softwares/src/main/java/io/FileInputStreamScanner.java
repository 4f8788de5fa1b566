package io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * Reads the same file through two independent cursors: the inherited byte stream and the public
 * scanner, so reading from one never advances the other.
 */
public class FileInputStreamScanner extends FileInputStream 
{
    public Scanner scanner=null;
    
    /**
     * Initialise le flux en fonction du fichier
     * @param FileName
     */
    public FileInputStreamScanner(String FileName) throws FileNotFoundException
    {
        super(FileName); 
        // The scanner reads the file content through its own stream, independent of the inherited
        // one.
        scanner=new Scanner(new FileInputStream(FileName));
    }

    /**
     * Closes the inherited stream and the scanner's own stream.
     */
    @Override
    public void close() throws IOException
    {
        scanner.close();
        super.close();
    }
     /**
     * Aceeder au MagicNumber du fichier
     */
     public boolean MagicNumber(String MagicNumber) throws IOException
    {
        boolean ok;
        byte buf[]=new byte[MagicNumber.length()];
        
        // A single read may return fewer bytes than requested; the unfilled tail stays zero and
        // then the comparison fails.
        this.read(buf,0,MagicNumber.length());
        String s=new String(buf);
        // The bytes are decoded with the platform default charset, so only single-byte magic
        // numbers compare reliably.
        ok=MagicNumber.compareTo(s)==0;
        buf=null;s=null;
        return ok;
    }
   
    /**
     * lecture d'un char en Throws IOException
     */
    public char ReadChar() throws IOException
    {
        // At end of file read() returns -1, which this cast turns into the char 0xFFFF instead of
        // signalling the end.
        return (char)this.read();
    }
   
    /**
     * lecture d'un int en Throws IOException
     */
    public int ReadInt() throws IOException
    {
        // Skips leading spaces, tabs and newlines, then reads decimal digits until a separator or
        // end of file; a sign or any other character throws.
        int val;
        
        StringBuffer s=new StringBuffer(13);
        int input;
        //On attend un debut de X
        do
        {
           // At end of file read() returns -1, which falls to the default branch, so an exhausted
           // stream throws rather than looping.
           input=this.read();//On peut lancer une exception !!!!!
           switch(input)
           {
           case '1':
               s.append('1');
               break;
           case '2':
               s.append('2');
               break;
           case '3':
               s.append('3');
               break;
           case '4':
               s.append('4');
               break;
           case '5':
               s.append('5');
               break;
           case '6':
               s.append('6');
               break;
           case '7':
               s.append('7');
               break;
           case '8':
               s.append('8');
               break;
           case '9':
               s.append('9');
               break;
           case '0':
               s.append('0');
               break;
           case ' ':
           case '\t':
           case '\n':
               break;
           default:
               throw(new IOException("The next element is not an Integer."));
           }
        }while(s.length()==0);
        
        //On attend une fin en ' ','\n','\t' ou fin de fichier
        while(true)
        {
            input=this.read();//On peut lancer une exception !!!!!
            // The first non-digit is consumed here, so the separator after the number is already
            // gone when this returns.
            if('0'<= input && input<='9') s.append((char)input);
            else break;
        }
        if(input==' ' || input=='\n' || input=='\t' || input==-1)
        {
            // More than ten digits, or a value above Integer.MAX_VALUE, makes parseInt throw
            // NumberFormatException.
            val=Integer.parseInt(s.toString());
        }else{
            throw(new IOException("The next element is not an Integer."));
        }
        s=null;
        return val;
    }

    /**
     * Consumes everything up to and including the next '\n', or up to end of file.
     */
    public void skipLine() throws IOException
    {
        int r;
        while((r=this.read())!='\n' && r!=-1);
    }
    
      public byte[] LoadData(int size) throws IOException
    {
        byte data[]=new byte[size];
        // The return value of read is ignored, so near end of file the array tail stays zero.
        this.read(data, 0,size);
        return data;
    }   
}
