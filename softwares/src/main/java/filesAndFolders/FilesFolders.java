package filesAndFolders;

import arrays.ArrayOperations;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

/**
 * FilesFolders class<br>
 * Static functions to copy, move, delete and find files and/or folders.
 *
 *
 */
public class FilesFolders {
    public static final int CONTAINS = 0, EQUALS = 1;

    /**
     * Copy Source file to Destination file.<br>
     * Destination must have a name (new File(...) or a total path (path+name) (String).
     *
     * @param Source the Source file object
     * @param Destination the Destination file object
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean CopyFile(File Source, File Destination) {
        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(Source).getChannel();
            // A directory destination gets the source's own name inside it; any other path is
            // taken as the target file name.
            if (Destination.isDirectory()) {
                out = new FileOutputStream(Destination.getAbsolutePath() + "/" + Source.getName()).getChannel();
            } else {
                out = new FileOutputStream(Destination).getChannel();
            }
            // Copies the whole source starting at offset 0, repeating until every byte is written.
            long pos = 0, size = in.size();
            while (pos < size) {
                pos += in.transferTo(pos, size - pos, out);
            }
            in.close();
            out.close();

            return true;
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        }
    }

    /**
     * Move source file to destination filder.<br>
     *
     * @param source source file
     * @param destination destination file
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean MoveFile(File source, File destination) {
        // Refuses to overwrite an existing destination.
        if (destination.exists()) {
            throw new UnsupportedOperationException("'" + source.getAbsolutePath() + "' already exists in '" + destination.getAbsolutePath() + "'.");
        } else {
            // Tries a plain rename first; if that fails, copies and then deletes the source.
            if (source.renameTo(destination)) {
                return true;
            } else {
                boolean result = CopyFile(source, destination);
                if (result) {
                    // The source is deleted only after a successful copy, so a failed copy leaves
                    // it in place.
                    result &= source.delete();
                }
                return result;
            }
        }
    }

    /**
     * Move source folder to destination filder.<br>
     * If destination already exists, its content is simply copied to this destination.
     *
     * @param source source folder
     * @param destination destination folder
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean MoveFolder(File source, File destination) {
        if (!destination.exists()) {
            destination.mkdirs();
        }
        // CopyFolder puts a folder named after the source inside destination, so the result is
        // destination/sourceName.
        boolean result = CopyFolder(source, destination);
        if (result) {
            // The source is removed only when the copy reported success.
            result &= Delete(source);
        }
        return result;
    }

    /**
     * Delete path file or folder (recursively)
     *
     * @param path the pathname of the file to delete
     *
     * @return true if and only if the file or directory is successfully deleted; false otherwise
     */
    public static boolean Delete(File path) {
        boolean result = true;
        // Children are deleted before the folder itself, because a folder can only be removed once
        // empty.
        if (path.exists() && path.isDirectory()) {
            File[] files = path.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    result &= Delete(file);
                } else {
                    // Plain files are removed here; subfolders are removed by Delete above.
                    result &= file.delete();
                }
            }
            files = null;
        }
        // Non-short-circuit & so path.delete() always runs, even after a child failure.
        return result & path.delete();
    }

    /**
     * Find a file or folder and delete it (recursively).<br>
     *
     * @param CurrentPath the current folder to search for
     * @param Action {@link #CONTAINS} Name must contain
     * or {@link #EQUALS} Name must equals
     * @param Name the name to find
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean FindAndDelete(File CurrentPath, int Action, String Name) {
        if (!CurrentPath.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = CurrentPath.listFiles();
        boolean result = true;
        for (File file : files) {
            // CONTAINS is case-sensitive while EQUALS ignores case; any other Action value deletes
            // nothing.
            if ((Action == CONTAINS && file.getName().contains(Name)) || (Action == EQUALS && file.getName().equalsIgnoreCase(Name))) {
                // A matching folder is removed whole and not searched further; this delete result
                // does not affect the return value.
                Delete(file.getAbsoluteFile());
            } else if (file.isDirectory()) {
                result &= FindAndDelete(file.getAbsoluteFile(), Action, Name);
            }
        }
        files = null;
        return result;
    }

    /**
     * Find a file or folder and delete it (recursively).<br>
     *
     * @param CurrentPath the current folder to search for
     * @param Name1 a first part the name must contain
     * @param Name2 a second part the name must contain
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean FindAndDelete(File CurrentPath, String Name1, String Name2) {
        if (!CurrentPath.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = CurrentPath.listFiles();
        boolean result = true;
        for (File file : files) {
            // Both parts must appear in the name, in any order.
            if (file.getName().contains(Name1) && file.getName().contains(Name2)) {
                Delete(file.getAbsoluteFile());
            } else if (file.isDirectory()) {
                result &= FindAndDelete(file.getAbsoluteFile(), Name1, Name2);
            }
        }
        files = null;
        return result;
    }

    /**
     * Copy a folder to another as a new folder in the latter folder.<br>
     * Wrapper for recursivity.
     *
     * @param Source the Source folder
     * @param Destination the Destination folder
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean CopyFolder(File Source, File Destination) {
        if (!Source.isDirectory()) {
            throw new IllegalArgumentException("Source file is not a directory.");
        }
        if (!Destination.isDirectory()) {
            throw new IllegalArgumentException("Destination file is not a directory.");
        }

        // The copy goes into Destination/SourceName, created if missing.
        File tmp = new File(Destination.getAbsolutePath() + "/" + Source.getName());
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        return CopyFolder(Source, Source.getAbsoluteFile(), tmp);
    }

    /**
     * Copy a folder to another as a new folder in the latter folder.<br>
     * Recursive function
     *
     * @param Source the Source folder
     * @param CurrentPath the current folder to search for
     * @param Destination the Destination folder.
     *
     * @return true if Succeeded, false otherwise
     */
    private static boolean CopyFolder(File Source, File CurrentPath, File Destination) {
        if (!CurrentPath.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = CurrentPath.listFiles();
        File tmp = null;
        boolean result = true;
        try {
            for (File file : files) {
                if (file.isDirectory()) {
                    tmp = null;
                    // Rebuilds the subfolder's relative path by cutting the source root prefix off
                    // CurrentPath.
                    tmp = new File(Destination.getAbsolutePath() + "/" + CurrentPath.getAbsolutePath().substring(Source.getAbsolutePath().length()) + "/" + file.getName() + "/");
                    if (!tmp.exists()) {
                        tmp.mkdirs();
                    }
                    // Recurses with the same root and destination; the return value of the nested
                    // call is counted in the result.
                    result &= CopyFolder(Source, file.getAbsoluteFile(), Destination);
                } else {
                    if (!CurrentPath.exists()) {
                        CurrentPath.mkdir();
                    }
                    tmp = null;
                    // Target folder mirroring CurrentPath; CopyFile adds the file name because the
                    // folder exists.
                    tmp = new File(Destination.getAbsolutePath() + "/" + CurrentPath.getAbsolutePath().substring(Source.getAbsolutePath().length()));
                    result &= CopyFile(file.getAbsoluteFile(), tmp);
                }
            }
            // True means no exception was thrown and every copy reported by CopyFile succeeded.
            return result;
        } catch (Exception E) {
            E.printStackTrace();
            return false;
        }
    }

    /**
     * Copy the files accepted by ff from inputfolder to outputfolder, keeping the subfolder structure.<br>
     * Recursive function
     *
     * @param inputfolder the Source folder (full path)
     * @param outputfolder the Destination folder (full path)
     * @param ff the file filter to use.
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean CopySpecificallyTo(String inputfolder, String outputfolder, FileFilter ff) {
        boolean result = true;
        File out = new File(outputfolder);
        if (!out.exists()) {
            out.mkdirs();
        }
        File[] files = new File(inputfolder).listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                // Recurses into every subfolder, whether or not the filter accepts it, so the tree
                // shape is kept.
                result &= CopySpecificallyTo(inputfolder + "/" + file.getName() + "/", outputfolder + "/" + file.getName() + "/", ff);
            }
        }
        // The filter applies only to the files copied at this level.
        files = new File(inputfolder).listFiles(ff);
        for (File file : files) {
            // out is a folder, so CopyFile keeps each file's name; the copy result is not checked.
            CopyFile(file, out);
        }
        out = null;
        return result;
    }

    /**
     * Find a file and rename it (recursively)
     *
     * @param CurrentPath the current folder to search for
     * @param Action {@link #CONTAINS} or {@link #EQUALS}
     * @param OldName the name to replace
     * @param NewName the new name for the file
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean FindAndRenameFiles(File CurrentPath, int Action, String OldName, String NewName) {
        if (!CurrentPath.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = CurrentPath.listFiles();
        boolean result = true;
        for (File file : files) {
            if (file.isDirectory()) {
                result &= FindAndRenameFiles(file.getAbsoluteFile(), Action, OldName, NewName);
            } else if (((Action == CONTAINS) && (file.getName().contains(OldName))) || ((Action == EQUALS) && (file.getName().equalsIgnoreCase(OldName)))) {
                result &= file.renameTo(new File(file.getParentFile().getAbsolutePath() + "/" + NewName));
            }
        }
        files = null;
        return result;
    }

    /**
     * Find a folder and rename it (recursively)
     *
     * @param CurrentPath the current folder to search
     * @param Action {@link #CONTAINS} or {@link #EQUALS}
     * @param OldName the name to replace
     * @param NewName the new name for the folder
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean FindAndRenameFolders(File CurrentPath, int Action, String OldName, String NewName) {
        if (!CurrentPath.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = CurrentPath.listFiles();
        boolean result = true;
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are handled before the folder itself is renamed, so the path used to
                // reach them stays valid.
                result &= FindAndRenameFolders(file.getAbsoluteFile(), Action, OldName, NewName);
                if (((Action == CONTAINS) && (file.getName().contains(OldName))) || ((Action == EQUALS) && (file.getName().equalsIgnoreCase(OldName)))) {
                    // The whole folder name is replaced by NewName, not just the matched part.
                    result &= file.renameTo(new File(file.getParentFile().getAbsolutePath() + "/" + NewName));
                }
            }
        }
        files = null;
        return result;
    }

    /**
     * Find all occurrences of OldPartOfName in all files and folders (recursively) and replace by NewPartOfName
     *
     * @param CurrentPath the current folder to search for
     * @param OldPartOfName the part of the name to find
     * @param NewPartOfName the new part of the name
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean FindAndReplace(File CurrentPath, String OldPartOfName, String NewPartOfName) {
        if (!CurrentPath.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = CurrentPath.listFiles();
        boolean result = true;
        for (File file : files) {
            if (file.isDirectory()) {
                // Recurse before renaming this entry so the folder path stays valid during the
                // walk.
                result &= FindAndReplace(file.getAbsoluteFile(), OldPartOfName, NewPartOfName);
            }
            if (file.getName().contains(OldPartOfName)) {
                // Every occurrence of the part in the name is replaced.
                result &= file.renameTo(new File(file.getParentFile().getAbsolutePath() + "/" + file.getName().replace(OldPartOfName, NewPartOfName)));
            }
        }
        files = null;
        return result;
    }

    /**
     * When several files are present in a folder named : {0,1,2,...}{n | n in N}.[a-z A-Z], if the number of
     * chars changes from a file to an other, we add as many zeros as necessary to always get files with the same number of chars.
     *
     * @param path the Folder containing the files to rename
     */
    public static void AddZeros(File path) {
        if (path == null) {
            throw new Error("path = null.");
        }
        if (!path.exists()) {
            throw new Error("Fichier inexistant.");
        }

        File[] files = path.listFiles();
        String Parent = path.getAbsolutePath();
        String Nom = null;
        String Suffixe = null;
        String zeros = null;
        int p, z, max = 0;

        for (File file : files) {
            // .DS_Store is skipped; every other file must be number.extension.
            if (file.isFile() && !file.getName().equals(".DS_Store")) {
                Nom = file.getName();
                // Finds the last dot; the part before it must parse as an integer.
                for (p = Nom.length() - 1; p >= 0 && Nom.charAt(p) != '.'; p--);
                if (p < 0) {
                    throw new Error("Aucune extension detectee dans le nom : " + Nom);
                }
                Suffixe = Nom.substring(0, p);
                // Throws NumberFormatException if the name part is not an integer.
                if (Integer.valueOf(Suffixe) > max) {
                    max = Integer.valueOf(Suffixe);
                }
            }
        }

        // Example: a maximum of 120 gives 3 digits, so 7.png becomes 007.png.
        int nbChiffres = String.valueOf(max).length();
        int nbzeros;

        for (File file : files) {
            if (file.isFile() && !file.getName().equals(".DS_Store")) {
                Nom = file.getName();
                for (p = Nom.length() - 1; p >= 0 && Nom.charAt(p) != '.'; p--);
                Suffixe = Nom.substring(0, p);
                nbzeros = nbChiffres - Suffixe.length();
                zeros = null;
                zeros = "";
                for (z = 0; z < nbzeros; z++) {
                    zeros += "0";
                }
                // Zeros are prepended to the full name; rename failures are ignored.
                file.renameTo(new File(Parent + "/" + zeros + file.getName()));
            }
        }
    }

    /**
     * Rename Name in NewName + the number of the file (ascending).<br>
     *
     * @param Folder the folder to search for files
     * @param Name the name to replace
     * @param NewName the new name
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean RenameAndEnumerate(File Folder, String Name, String NewName, String Extension) {
        if (!Folder.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = Folder.listFiles();
        boolean result = true;
        int i = 0, zeros, nb = 10, count = 0;
        StringBuilder prefixe = new StringBuilder(4);

        // Sorting by path sets the numbering order.
        Arrays.sort(files);

        for (File file : files) {
            if (file.isFile() && file.getName().contains(Name)) {
                count++;
            }
        }
        // Leading zeros for the first number; example: 250 matches gives 2, so numbering starts at
        // 001.
        zeros = (int) Math.log10(count);
        count = 0;
        while (i++ < zeros) {
            prefixe.append("0");
        }

        count = 1;
        for (File file : files) {
            if (file.isFile() && file.getName().contains(Name)) {
                result &= file.renameTo(new File(file.getParentFile().getAbsolutePath() + "/" + NewName + prefixe.toString() + count + "." + Extension));
                count++;
                // On reaching 10, 100, ... one zero is dropped to keep the width fixed; example: 9
                // → 009, 10 → 010.
                if (count == nb) {
                    if (prefixe.length() > 0) {
                        prefixe.deleteCharAt(0);
                    }
                    nb *= 10;
                }
            }
        }
        files = null;
        return result;
    }

    /**
     * Rename Name in NewName + the number of the file (descending).<br>
     *
     * @param Folder the folder to search for
     * @param Name the name to replace
     * @param NewName the new name
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean RenameAndInverseEnumerate(File Folder, String Name, String NewName, String Extension) {
        if (!Folder.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = Folder.listFiles();
        File f = null;
        boolean result = true;
        int i = 0, zeros, nb = 10, count = 0;
        StringBuilder prefixe = new StringBuilder(5);

        Arrays.sort(files);

        // On les met dans l'ordre decroissant
        for (i = 0; i < files.length >> 1; i++) {
            f = files[i];
            files[i] = files[files.length - i - 1];
            files[files.length - i - 1] = f;
        }

        for (i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().contains(Name)) {
                count++;
            }
        }
        // Same width rule as RenameAndEnumerate: floor(log10(count)) leading zeros at the start.
        zeros = (int) Math.log10(count);
        i = 0;
        while (i++ < zeros) {
            prefixe.append("0");
        }
        nb = 10;

        count = 1;
        for (i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().contains(Name)) {
                result &= (files[i].renameTo(new File(files[i].getParentFile().getAbsolutePath() + "/" + NewName + prefixe.toString() + count + "." + Extension)));
                count++;
                if (count == nb) {
                    if (prefixe.length() > 0) {
                        prefixe.deleteCharAt(0);
                    }
                    nb *= 10;
                }
            }
        }
        files = null;
        return result;
    }

    /**
     * Recursive function Replace in all files and subfolders Name in NewName<br>
     *
     * @param Folder the root folder to search for
     * @param Name the string to replace in files name
     * @param NewName the string to replace Name in files name
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean ReplaceInNameRec(File Folder, String Name, String NewName) {
        if (!Folder.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = Folder.listFiles();
        boolean result = true;
        for (File file : files) {
            if (file.isDirectory()) {
                // The subfolder result is ignored, so only renames at this level affect the return
                // value.
                ReplaceInNameRec(file, Name, NewName);
            } else if (file.isFile() && file.getName().contains(Name)) {
                // Renames files only; folder names are left unchanged.
                result &= (file.renameTo(new File(file.getParentFile().getAbsolutePath() + "/" + file.getName().replace(Name, NewName))));
            }
        }
        files = null;
        return result;
    }

    /**
     * Replace in all files name, Name by NewName<br>
     *
     * @param Folder the Folder to search for
     * @param Name the string to replace in files name
     * @param NewName the string to replace Name in files name
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean ReplaceInName(File Folder, String Name, String NewName) {
        if (!Folder.isDirectory()) {
            throw new IllegalArgumentException("CurrentPath is not a directory.");
        }
        File[] files = Folder.listFiles();
        boolean result = true;
        // Only this folder; subfolders are not entered.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().contains(Name)) {
                result &= (files[i].renameTo(new File(files[i].getParentFile().getAbsolutePath() + "/" + files[i].getName().replace(Name, NewName))));
            }
        }
        files = null;
        return result;
    }

    /**
     * Count the number of files satisfying the ff filter from file (recursively).
     *
     * @param file the starting folder
     * @param ff the file filter to use.
     *
     * @return the number of files satisfying the ff filter from file
     * @throws Exception if file does not exist or is not a directory
     */
    public static int Count(File file, FileFilter ff) throws Exception {
        if (!file.exists()) {
            throw new Exception("This file does not exist.");
        }
        if (!file.isDirectory()) {
            throw new Exception("This file is not a directory.");
        }
        int count = 0;
        File[] files = (new File(file.getAbsolutePath())).listFiles();
        for (File file1 : files) {
            if (file1.isDirectory()) {
                // Recurses into all subfolders whatever the filter, then adds the filtered entries
                // at this level.
                count += Count(file1, ff);
            }
        }
        files = null;
        files = (new File(file.getAbsolutePath())).listFiles(ff);
        // Folders accepted by ff are counted as well.
        count += files.length;
        files = null;
        return count;
    }

    /**
     * Add "ext" as an extension to file.
     *
     * @param path the full path of the file to rename
     * @param ext the extension to add to path
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean AddExtension(String path, String ext) {
        File file = new File(path);
        boolean result = AddExtension(file, ext);
        file = null;
        return result;
    }

    /**
     * Add "ext" as an extension to file.
     *
     * @param file the file to rename
     * @param ext the extension to add
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean AddExtension(File file, String ext) {
        if (!file.exists()) {
            return false;
        }
        // ext is appended as given, so it must include its own dot.
        File newfile = new File(file.getAbsolutePath() + ext);
        // The rename result is ignored; true only means the file existed.
        file.renameTo(newfile);
        newfile = null;
        return true;
    }

    /**
     * Add "ext" as an extension to several files defined by fnf in path.
     *
     * @param path the full path of the folder containing the files to rename
     * @param fnf the FilenameFilter to select the files
     * @param ext the extension to add.
     *
     * @return true if Succeeded, false otherwise
     */
    public static boolean AddExtension(String path, FilenameFilter fnf, String ext) {
        File[] file = (new File(path)).listFiles(fnf);
        // null from listFiles means path is not a readable folder.
        if (file == null) {
            return false;
        }
        boolean success = true;
        for (File file1 : file) {
            success &= AddExtension(file1, ext);
        }
        file = null;
        return success;
    }

    /**
     * Returns a Comparator of File objects, comparing their AbsolutePath's length.
     *
     * @return a Comparator of File objects, comparing their AbsolutePath's length.
     */
    public static Comparator<File> ComparatorLength() {
        return (f1, f2) -> {
            if (f1.getAbsolutePath().length() > f2.getAbsolutePath().length()) {
                return 1;
            }
            if (f1.getAbsolutePath().length() < f2.getAbsolutePath().length()) {
                return -1;
            }
            // Equal lengths fall back to the natural path order so distinct files never compare as
            // 0.
            return f1.compareTo(f2);
        };
    }

    /**
     * Returns a Comparator of String objects, comparing their length.
     *
     * @return a Comparator of String objects, comparing their length.
     */
    public static Comparator<String> StrComparatorLength() {
        return (s1, s2) -> {
            if (s1.length() > s2.length()) {
                return 1;
            }
            if (s1.length() < s2.length()) {
                return -1;
            }
            // Equal lengths fall back to lexical order, consistent with equals.
            return s1.compareTo(s2);
        };
    }

    /**
     * Copy NB randomly chosen files defined by a FilenameFilter fnf, from srcdir to destdir
     *
     * @param srcdir the folder where files are located
     * @param fnf the FilenameFilter to select the files
     * @param NB the number of files to copy
     * @param destdir the folder where to copy the files
     */
    public static void RandomCopy(File srcdir, FilenameFilter fnf, int NB, File destdir) {
        if (!destdir.exists()) {
            destdir.mkdirs();
        }
        if (!destdir.isDirectory()) {
            throw new IllegalArgumentException("The destination file is not a directory.");
        }
        File[] files = srcdir.listFiles(fnf);
        // Shuffling first makes the first NB entries a random sample; NB beyond the file count
        // throws ArrayIndexOutOfBoundsException.
        ArrayOperations.Shuffle(files);
        for (int i = 0; i < NB; i++) {
            CopyFile(files[i], destdir);
        }
        Arrays.fill(files, null);
        files = null;
    }

    /**
     * Split the fnf filtrered files of srcdir in two different folder, NB1 in the first one, NB2 in the second one.
     *
     * @param srcdir the folder where files are located
     * @param fnf the FilenameFilter to select the files
     * @param NB1 the number of files to copy in the destdir1
     * @param destdir1 the folder where to copy the NB1 files in srcdir
     * @param NB2 the number of files to copy in the destdir2
     * @param destdir2 the folder where to copy the NB2 files in srcdir
     */
    public static void RandomSplit(File srcdir, FilenameFilter fnf, int NB1, File destdir1, int NB2, File destdir2) {
        if (!destdir1.exists()) {
            destdir1.mkdirs();
        }
        if (!destdir1.isDirectory()) {
            throw new IllegalArgumentException("The first destination file is not a directory.");
        }

        if (!destdir2.exists()) {
            destdir2.mkdirs();
        }
        if (!destdir2.isDirectory()) {
            throw new IllegalArgumentException("The second destination file is not a directory.");
        }

        File[] files = srcdir.listFiles(fnf);
        ArrayOperations.Shuffle(files);
        // The two groups take disjoint ranges [0, NB1) and [NB1, NB1+NB2) of the shuffled array,
        // so no file is copied into both folders; NB1+NB2 must not exceed the file count.
        int sum = NB1;
        for (int i = 0; i < NB1; i++) {
            CopyFile(files[i], destdir1);
        }
        sum += NB2;
        for (int i = NB1; i < sum; i++) {
            CopyFile(files[i], destdir2);
        }

        Arrays.fill(files, null);
        files = null;
    }
}
