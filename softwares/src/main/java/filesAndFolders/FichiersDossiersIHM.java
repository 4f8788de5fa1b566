package filesAndFolders;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

/**
 * FichiersDossiersIHM class<br>
 * Proposes dialog choosers to choose files and/or folders.
 *
 *
 */
public class FichiersDossiersIHM {
    /**
     * Values accepted by the Type argument of FilesChooser; any other value throws an Error.
     */
    public static final int Fichiers = 0, Dossiers = 1, FichiersDossiers = 2;

    /**
     * Return the selected folder or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param ChoixObligatoire true to force a choice.
     *
     * @return the selected folder or null.
     */
    public static File ChoisirDossier(String Depart, boolean ChoixObligatoire) {
        JFileChooser ChoixDossier;
        if (Depart != null) {
            ChoixDossier = new JFileChooser(Depart);
        } else {
            ChoixDossier = new JFileChooser();
        }
        // Only directories can be picked, and only one of them.
        ChoixDossier.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        ChoixDossier.setMultiSelectionEnabled(false);
        if (ChoixObligatoire) {
            // Loops until the user approves; cancelling or closing just reopens the dialog, so
            // this call never returns null.
            while (ChoixDossier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            }
        } else if (ChoixDossier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return ChoixDossier.getSelectedFile();
    }

    /**
     * Return the selected folders or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param ChoixObligatoire true to force a choice.
     *
     * @return the selected folders or null.
     */
    public static File[] ChoisirDossiers(String Depart, boolean ChoixObligatoire) {
        JFileChooser ChoixDossier;
        if (Depart != null) {
            ChoixDossier = new JFileChooser(Depart);
        } else {
            ChoixDossier = new JFileChooser();
        }
        ChoixDossier.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        ChoixDossier.setMultiSelectionEnabled(true);

        // Same forced-choice loop as ChoisirDossier, but several folders may be approved at once.
        if (ChoixObligatoire) {
            while (ChoixDossier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            }
        } else if (ChoixDossier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // Returns every approved folder in one array.
        return ChoixDossier.getSelectedFiles();
    }

    /**
     * Return the selected file or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param ChoixObligatoire true to force a choice.
     *
     * @return the selected file or null.
     */
    public static File ChoisirFichier(String Depart, boolean ChoixObligatoire) {
        JFileChooser ChoixFichier;
        if (Depart != null) {
            ChoixFichier = new JFileChooser(Depart);
        } else {
            ChoixFichier = new JFileChooser();
        }
        ChoixFichier.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Cancel reopens the dialog while ChoixObligatoire is true; otherwise cancel returns null.
        if (ChoixObligatoire) {
            while (ChoixFichier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            }
        } else if (ChoixFichier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return ChoixFichier.getSelectedFile();
    }

    /**
     * Return the selected files or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param ChoixObligatoire true to force a choice.
     *
     * @return the selected files or null.
     */
    public static File[] ChoisirFichiers(String Depart, boolean ChoixObligatoire) {
        JFileChooser ChoixFichiers;
        if (Depart != null) {
            ChoixFichiers = new JFileChooser(Depart);
        } else {
            ChoixFichiers = new JFileChooser();
        }
        // Multi-selection is set here, so the result comes from getSelectedFiles rather than
        // getSelectedFile.
        ChoixFichiers.setMultiSelectionEnabled(true);
        ChoixFichiers.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (ChoixObligatoire) {
            while (ChoixFichiers.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            }
        } else if (ChoixFichiers.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return ChoixFichiers.getSelectedFiles();
    }

    /**
     * Return the selected file(s) or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param Type see {@link #Fichiers}, {@link #Dossiers}, {@link #FichiersDossiers}
     * @param Filtre the word the file names must contain.<br>
     * null for no filter.
     * @param ChoixObligatoire true to force a choice.
     * @param ChoixMultiple true to enable a multiple choice.
     *
     * @return the selected file(s) or null.
     */
    public static File[] FilesChooser(String Depart, int Type, final String Filtre, boolean ChoixObligatoire, boolean ChoixMultiple) {
        return FilesChooser(Depart, Type, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // A null word accepts every name; the description text still prints the word.
                if (Filtre == null) {
                    return true;
                }
                // Case-sensitive substring match on the name only, not on the full path.
                return pathname.getName().contains(Filtre);
            }

            @Override
            public String getDescription() {
                return "Les fichiers doivent contenir uniquement le mot : \"" + Filtre + "\"";
            }
        }, ChoixObligatoire, ChoixMultiple);
    }

    /**
     * Return the selected file(s) or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param Type see {@link #Fichiers}, {@link #Dossiers}, {@link #FichiersDossiers}
     * @param Filtre the FileFilter (null for no filter).
     * @param ChoixObligatoire true to force a choice.
     * @param ChoixMultiple true to enable a multiple choice.
     *
     * @return the selected file(s) or null.
     */
    public static File[] FilesChooser(String Depart, int Type, FileFilter Filtre, boolean ChoixObligatoire, boolean ChoixMultiple) {
        JFileChooser ChoixFichiers;
        if (Depart != null) {
            ChoixFichiers = new JFileChooser(Depart);
        } else {
            ChoixFichiers = new JFileChooser();
        }
        // The chooser returns getSelectedFiles only when ChoixMultiple is true.
        ChoixFichiers.setMultiSelectionEnabled(ChoixMultiple);
        switch (Type) {
            case Fichiers:
                ChoixFichiers.setFileSelectionMode(JFileChooser.FILES_ONLY);
                break;
            case Dossiers:
                ChoixFichiers.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                break;
            case FichiersDossiers:
                ChoixFichiers.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                break;
            default:
                // Rejects unknown Type values before any dialog opens.
                throw new Error("Type non gere : " + Type);
        }
        // A null filter keeps the chooser's default accept-all filter.
        if (Filtre != null) {
            ChoixFichiers.setFileFilter(Filtre);
        }
        if (ChoixObligatoire) {
            while (ChoixFichiers.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            }
        } else if (ChoixFichiers.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return ChoixMultiple ? ChoixFichiers.getSelectedFiles() : new File[]{ChoixFichiers.getSelectedFile()};
    }

    /**
     * Return the selected file/folder or null.
     *
     * @param Depart the beginning path.<br>
     * null resort to the personal tree structure.
     * @param ChoixObligatoire true to force a choice.
     *
     * @return the selected file/folder or null.
     */
    public static File Choisir(String Depart, boolean ChoixObligatoire) {
        JFileChooser ChoixFichier;
        if (Depart != null) {
            ChoixFichier = new JFileChooser(Depart);
        } else {
            ChoixFichier = new JFileChooser();
        }
        // Both files and folders can be picked, one at a time.
        ChoixFichier.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (ChoixObligatoire) {
            while (ChoixFichier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            }
        } else if (ChoixFichier.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return ChoixFichier.getSelectedFile();
    }
}
