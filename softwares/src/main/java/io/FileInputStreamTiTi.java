package io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @brief Permet la lecture d'un fichier en Java.<br>
 * Ressemble au read() en c++.
 */
public class FileInputStreamTiTi extends FileInputStream {

    /**
     * One-character lookahead shared by every reader method; it stays '\0' until the first
     * ReadChar, and end of file leaves it as (char)-1.
     */
    private char c;

    /**
     * Ressemble au read() en c++.
     *
     * @param FileName le filename du stream.
     */
    public FileInputStreamTiTi(String FileName) throws FileNotFoundException {
        super(FileName);
    }

    /**
     * @brief Lit le magic number a la position courante du fichier.
     *
     * @param MagicNumber le petit mot attendu, on doit penser à le connaitre.
     */
    public boolean MagicNumber(String MagicNumber) throws IOException {
        boolean ok;
        byte buf[] = new byte[MagicNumber.length()];

        this.read(buf, 0, MagicNumber.length());
        String s = new String(buf);
        ok = MagicNumber.compareTo(s) == 0;
        buf = null;
        s = null;
        return ok;
    }

    /**
     * @brief Lit un char en throws IOException et le stock dans «c»
     *
     */
    public void ReadChar() throws IOException {
        // End of file stores (char)-1 (0xFFFF) rather than -1, which skipLine checks for
        // explicitly.
        c = (char) this.read();
    }

    /**
     * @brief Lit un int en throws IOException.
     *
     * @note Le contenu est convertit en int
     * @return int
     */
    public int ReadInt() throws IOException {
        // Starts from the current lookahead c, so ReadChar or skipComment must be called first; on
        // return c holds the character that ended the number.
        int val;

        StringBuffer s = new StringBuffer(13);
        //Pour eviter de s occuper des espaces
        while (c != '\n' && (Character.isSpaceChar(c) || Character.isWhitespace(c))) {
            this.ReadChar();
        }
        //On rajoute le caractere si c est utilisable
        while (c != '\n' && c != (char) -1 && !Character.isSpaceChar(c) && !Character.isWhitespace(c)) {
            s.append(c);
            this.ReadChar();
        }
        // An empty token, for example when c is '\n' or at end of file, or any non-digit text,
        // makes parseInt throw NumberFormatException.
        val = Integer.parseInt(s.toString());
        s = null;
        return val;
    }

    /**
     *
     * @brief Permet de sauter à la ligne suivante du fichier...
     *
     */
    public void skipLine() throws IOException {
        // Stops with c equal to '\n', leaving the newline as the current character; skipEnter
        // moves past it.
        while (c != '\n' && c != (char) -1) {
            this.ReadChar();
        }
    }

    /**
     *
     * @brief Permet de sauter le saut de ligne si le caractere courant est '\n'.
     *
     */
    public void skipEnter() throws IOException {
        if (c == '\n') {
            this.ReadChar();
        }
    }

    /**
     * @brief Permet de sauter les lignes de commentaires commence par le
     * caractere souhaite.
     *
     * @param code le caractere qui indique une ligne à ne pas lire!
     */
    public void skipComment(char code) throws IOException {
        // Leaves c as the first character of the first line that does not start with code.
        this.ReadChar();
        while (c == code) {
            this.skipLine();
            this.ReadChar();
        }
    }

    public byte[] LoadData(int size) throws IOException {
        byte data[] = new byte[size];
        // The return value of read is ignored, so a short read leaves zeros at the end of the
        // array.
        this.read(data, 0, size);
        return data;
    }
}
