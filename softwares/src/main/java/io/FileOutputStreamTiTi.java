package io;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputStreamTiTi extends FileOutputStream
{
    public FileOutputStreamTiTi(String FileName) throws IOException
    {
        super(FileName);
    }
    
     /**
     * Permet d' ecrire une chaine dans le fichier.
     *
     * @param data la chaine à rajouter
     */
    public void Put(String data) throws IOException
    {
        // getBytes uses the platform default charset.
        this.write(data.getBytes());
    }
    
  /**
     * Permet d' ecrire des données brutes dans le fichier.
     *
     * @param data le tableaux de data à rajouter
     */
    public void Put(byte data[]) throws IOException
    {
        this.write(data);
    }
    
}
