package measures.hedgehop;

/**
 *
 * Vector distance: genrate a set of vector orthogonal for Hedgehog computation. <br>
 * Algorithm from: <br>
 * A Fast Algorithm for Computing the Euclidean Distance Transform of N-D Binary Images. <br>
 */
public class Distance {

    /**
     * Orthogonal vectors base.
     */
    public Mask[] Base = null;
    /**
     * Mask to use.
     */
    public Mask[] mask = null;
    /**
     * North mask.
     */
    public Mask[] halfmask = null;

    private int Dimension = 0;

    /**
     * if true = chamfer, else Montanari
     */
    private boolean Chamfer = true;

    private boolean Norm;
    
    private String name = null;

    public Distance() {
    }

    /**
     * Reuses the current dimension, which must already be 2 or 3 or setDimension throws.
     */
    public void AllouerBase(int taille) {
        AllouerBase(taille, Dimension);
    }

    /**
     *
     * @param taille nombre de vecteurs de la base
     * @param Dimension Dimension 2 ou 3.
     */
    public void AllouerBase(int taille, int Dimension) {
        if (taille < 1) {
            throw new Error("Taille incorrecte : " + taille);
        }

        setDimension(Dimension);

        Base = new Mask[taille];
        for (int i = 0; i < taille; i++) {
            Base[i] = new Mask(Dimension);
        }
    }

    /**
     * Allouer deux masques
     */
    public void AllouerMasques() {
        switch (Dimension) {
        case 2:
            // In 2D the mask sizes follow from the base size and from the diagonal and axis
            // vectors, which mirror onto themselves: with 3 base vectors, one on the diagonal and
            // one on the axis, halfmask has 2*(2*3-1)-1 = 9 entries and mask has 2*9-2*1 = 16.
            int i, diagonal = 0, axis = 0;
            for (i = 0; i < Base.length; i++) {
                if (Base[i].vecteur.get(0) == Base[i].vecteur.get(1)) {
                    diagonal++;
                }
                if (Base[i].vecteur.get(1) == 0) {
                    axis++;
                }
            }
            halfmask = new Mask[2 * (2 * Base.length - diagonal) - axis];
            for (i = 0; i < halfmask.length; i++) {
                halfmask[i] = new Mask(2);
            }

            mask = new Mask[2 * halfmask.length - 2 * axis];
            for (i = 0; i < mask.length; i++) {
                mask[i] = new Mask(2);
            }
            break;

        case 3:

            // In 3D the sizes come from counting visible lattice vectors inside a ball, so Base
            // must already hold vectors with three components.
            TrouverTailles();
            break;

        default:
            throw new Error("Default, Dimension incorrecte : " + Dimension);
        }

    }

    /**
     * Calcule la taille des masques a partir de la base.
     */
    private void TrouverTailles()
    {
        double distance;
        // d'abord on calcule l'encombrement en dimension
        double max = Math.max(Base[0].vecteur.get(0),
                Math.max(Base[0].vecteur.get(1), Base[0].vecteur.get(2)));

        int i;
        for (i = 1; i < Base.length; i++) {
            distance = Math.max(Base[i].vecteur.get(0), Math.max(
                    Base[i].vecteur.get(1), Base[i].vecteur.get(2)));
            if (distance > max) {
                max = distance;
            }
        }

        // taille du voisinage
        int Taille = (int) max + 1;
        int size = (Taille << 1) + 1;
        boolean[][][] visible = new boolean[size][size][size];
        // on trouve la boule
        for (int z = -Taille; z < Taille; z++) {
            for (int y = -Taille; y < Taille; y++) {
                for (int x = -Taille; x < Taille; x++) {
                    visible[z + Taille][y + Taille][x + Taille] = (Math
                            .sqrt(x * x + y * y + z * z) < Taille);
                }
            }
        }

        // le centre n'est pas un vecteur
        visible[Taille][Taille][Taille] = false;

        // on cache les multiples des vecteurs visibles
        for (int z = -Taille; z < Taille; z++) {
            for (int y = -Taille; y < Taille; y++) {
                for (int x = -Taille; x < Taille; x++) {
                    if (visible[z + Taille][y + Taille][x + Taille]) {
                        for (i = 2; i * z + Taille < size
                                && i * y + Taille < size
                                && i * x + Taille < size
                                && i * z + Taille >= 0
                                && i * y + Taille >= 0
                                && i * x + Taille >= 0; i++) {
                            visible[i * z + Taille][i * y + Taille][i * x
                                    + Taille] = false;
                        }
                    }
                }
            }
        }
        int nbd = 0;
        int nb = 0;

        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (visible[z][y][x]) {
                        nb++;
                        // The half mask counts only visible points with z at or past the centre
                        // plane.
                        if (z - Taille >= 0) {
                            nbd++;
                        }
                    }
                }
            }
        }

        halfmask = new Mask[nbd];
        for (i = 0; i < nbd; i++) {
            halfmask[i] = new Mask(3);
        }

        mask = new Mask[nb];
        for (i = 0; i < nb; i++) {
            mask[i] = new Mask(3);
        }
    }

    public void Display() {
        System.out.println("Affichage de la distance : Chamfrein = " + Chamfer);

        System.out.println("Base = " + Base.length + " vecteurs");
        int i;
        for (i = 0; i < Base.length; i++) {
            Base[i].Afficher();
            System.out.println();
        }
        System.out.println("Masque = " + mask.length + " vecteurs");
        for (i = 0; i < mask.length; i++) {
            mask[i].Afficher();
            System.out.println();
        }
    }

    public boolean isNorme() {
        return Norm;
    }

    public void setNorme(boolean Norm) {
        this.Norm = Norm;
    }

    public boolean isChamfer() {
        return Chamfer;
    }
    
    public boolean isMontanari() {
        return !Chamfer;
    }

    public void setChamfer(boolean Chamfrein) {
        this.Chamfer = Chamfrein;
    }

    public int getDimension() {
        return Dimension;
    }

    /**
     *
     * @param Dimension Dimension 2 ou 3.
     */
    public void setDimension(int Dimension) {
        // Only 2 and 3 are accepted; the mask sizing relies on this.
        if (Dimension != 2 && Dimension != 3) {
            throw new IllegalArgumentException("Dimension different of 2 or 3: " + Dimension);
        }
        this.Dimension = Dimension;
    }
        
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        // Returns null until setName is called.
        return name;
    }
}
