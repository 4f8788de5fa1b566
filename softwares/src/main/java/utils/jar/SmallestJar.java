/*
 * Copies from a source tree only the .java files that some target files reach, following import
 * lines and same-folder class names, into an output tree with the same relative folders.
 * FindClasses fills classes and classpath in parallel, and Initializations sizes processed from
 * them, so both must run first. The private Process drains the toprocess worklist, marking each
 * file and queuing what it uses; the public Process then copies every marked file.
 */
package utils.jar;

import arrays.ArrayFeatures;

import filesAndFolders.FilesFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class SmallestJar {

    private final List<String> classes = new LinkedList<>();
    private final List<String> classpath = new LinkedList<>();
    /**
     * Root-relative paths taken from the head. Duplicates may appear, and the processed flags stop
     * repeated work.
     */
    private final List<String> toprocess = new LinkedList<>();
    private boolean[] processed=null;

    private final ArrayFeatures AF=new ArrayFeatures();
    
    public void Process(List<String> targets, String rootpath, String output) throws IOException
    {
        
        classes.clear();
        classpath.clear();
        
        FindClasses(rootpath);
        Initializations();
       
        
        toprocess.clear();
        for(int t=0; t<targets.size(); t++)
        {
            toprocess.add(targets.get(t));
        }

        while( 0<toprocess.size())
        {
            // Splits the entry back into name and parent folder to match the records made by
            // FindClasses.
            File f=new File(rootpath+"/"+toprocess.get(0));
            toprocess.remove(0);
            Process(f.getName(), f.getParent(), rootpath);
            f=null;
        }
        
        
        System.out.println("Analyze done, "+AF.Integral(processed)+" classes found.");
        
        for(int c=0;c<processed.length;c++)
        {
            if(processed[c])
            {
                 // Cuts the rootpath prefix off the recorded parent: root /src with parent
                 // /src/utils gives /utils, so the copy goes to output/utils/name.
                 String str=classpath.get(c).substring(rootpath.length());
                File f=new File(output+"/"+str);
                if(!f.exists())
                {
                    f.mkdirs();
                }
                f=null;
                
                f = new File(output + "/" + str + "/" + classes.get(c));
                if (!f.exists()) {
                    f.createNewFile();
                }

                FilesFolders.CopyFile(new File(rootpath+"/"+str + "/" +classes.get(c)),f);
                
                str=null;f=null;
            }
        }
    }
   
    private void Process(String target, String path, String rootpath)
    {

        // Files not under rootpath, such as library imports, return silently. A file is flagged
        // before it is read, so import cycles end, and a file that fails to open stays flagged.
        int pos=FindPosition(target, path);
        if(pos==-1)
        {
            return;
        }
        if(processed[pos])
        {
            return;
        }

        processed[pos]=true;
        
        System.out.print("Processing '"+path+"/"+target+"'... ");
        System.out.flush();
        try {
            List<String> neighbors= FindNeighbors(target, path);
            
            Scanner input=new Scanner(new FileInputStream(new File(path+"/"+target)));
            while(input.hasNext())
            {
                String line=input.nextLine();
                
                String subline;
                
                if(line.contains("import "))
                {
                    // Drops the 7 characters of "import " and the trailing ';', then maps dots to
                    // slashes: "import arrays.ArrayFeatures;" queues arrays/ArrayFeatures.java.
                    // Any line containing "import " takes this branch and skips the neighbour
                    // check.
                    subline=line.substring(7, line.length()-1);
                    subline=subline.replace('.', '/');
                    toprocess.add(subline+".java");
                }
                else
                {
                    // classes of the same folder are used without import
                    for(int n=0;n<neighbors.size()
                    ;)
                    {
                        // Plain substring test, so a name inside a comment or a longer identifier
                        // also counts. A matched neighbour is removed so it is queued at most once
                        // per file.
                        if(line.contains(neighbors.get(n)))
                        {
                            int p=FindPosition(neighbors.get(n)+".java", path);
                            String str=classpath.get(p);
                            pos=str.indexOf(rootpath);
                            if(0<=pos) str=str.substring(rootpath.length());
                            toprocess.add(str+"/"+classes.get(p));
                            neighbors.remove(n);
                        }
                        else
                        {
                            n++;
                        }
                    }
                }
                
            }
            input.close();
            
        } catch (FileNotFoundException ex) {
            
            System.out.println("FAIL!");
            System.out.flush();
            System.err.println("Unable to read: '"+path+"/"+target+"'");
            System.err.flush();
            return;
        
        }
        System.out.println("successfully.");
        System.out.flush();
    }
    
    /**
     * Other .java files in the same folder, without the 5-character extension; the target is
     * excluded case-insensitively. A non-folder path throws IllegalArgumentException, which the
     * caller's catch does not handle.
     */
    private List<String> FindNeighbors(String name, String path)
    {
        File f=new File(path);
        
        if(! f.isDirectory())
        {
            throw new IllegalArgumentException("This path is not a folder: '"+path+"'.");
        }
            
        File[] files=f.listFiles();
        
        List<String> neighbors=new LinkedList<>();
        
        for(int f2=0; f2<files.length;f2++)
        {
            if(files[f2].isFile() && files[f2].getName().endsWith(".java") && ! files[f2].getName().equalsIgnoreCase(name))
            {
                
                neighbors.add(files[f2].getName().substring(0, files[f2].getName().length()-5));
            }
        }
        
        return neighbors;
    }
    
    /**
     * Linear, case-insensitive on both name and folder; returns the first match, or -1 if there is
     * none.
     */
    private int FindPosition(String name, String path)
    {
        for(int pos=0; pos<classes.size();pos++)
        {
            if(classes.get(pos).equalsIgnoreCase(name) && classpath.get(pos).equalsIgnoreCase(path))
            {
                return pos;
            }
        }
        
        return -1;
    }

    private void Initializations() {
        processed=new boolean[classes.size()];
        Arrays.fill(processed, false);
    }

    /**
     * Recursive; any file whose name contains ".java" anywhere is recorded, together with its
     * parent folder.
     */
    private void FindClasses(String rootpath) {
        File f=new File(rootpath);
        File[] files=f.listFiles();
        
        for(File file:files)
        {
            if(file.isDirectory())
            {
                FindClasses(file.getPath());
            }
            else if(file.isFile() && file.getName().contains(".java"))
            {
                classes.add(file.getName());
                classpath.add(file.getParent());
            }
        }
    }


}
