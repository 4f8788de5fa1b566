/*
 * Builds distance descriptions made of a base of weighted integer vectors and generates from that
 * base, by mirror symmetries, the half and full neighbourhood masks stored in a Distance. A base
 * comes from a text file (Read), from an int table (CreateChamferDistance) or from the directions
 * visible inside a radius (CreateMontanariDistance). Each of these builders, and Clone, ends by
 * calling GenerateMasksFromBase, which dispatches on the dimension to the 2D or 3D generator. The
 * remaining helpers rewrite mask weights or deep-copy vectors and masks. Some error paths print a
 * message and call System.exit(0), while others throw Error.
 */
package measures.hedgehop;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

import mathematics.matriciel.VectorInt;
import mathematics.metrics.Euclidian;
import mathematics.metrics.Metric;

/**
 * Only static methods live here, so the class keeps no state of its own; every result is held in
 * the Distance objects passed in or returned.
 */
public class DistanceTools {

    /*
        Format d'une base de distance
        Nom quelquechose
        Type de distance  Chamfrein
        Dimension 2/3
        NombreDeMasque masque x y
        X Y Poids
        ...
     */
    public static Distance Read(String Nom) {
        // Read returns a new Distance filled from the file; a missing file prints the stack trace
        // and exits with status 0.
        Distance Dist = new Distance();
        Scanner entree = null;
        try {
            entree = new Scanner(new FileInputStream(Nom));
        } catch (FileNotFoundException E) {
            E.printStackTrace();
            System.exit(0);
        }

        // The first token of the file becomes the name, and the rest of that first line is
        // discarded.
        Dist.setName(entree.next());
        entree.nextLine();
        // Each pass dispatches on the first token of a line, and the nextLine at the end of the
        // pass drops the rest of that line, so a line starting with no known keyword is skipped
        // whole. Matching uses StrCmp, so keywords are exact and case-sensitive.
        while (entree.hasNext()) {
            String keyword = entree.next();
            // A Distance line has the form "Distance <ignored> <type>". The Dimension line must
            // come earlier in the file, because the mask readers size each vector and decide
            // whether to read a Z coordinate from getDimension.
            if (StrCmp(keyword, "Distance")) { // Distance   Chamfrein
                keyword = entree.next();
                keyword = entree.next();
                if (StrCmp(keyword, "Chamfrein")) {
                    Dist.setChamfer(true);
                    // One more token and the rest of the line are discarded, so the mask count
                    // starts on the next line; after the rows, this next plus the nextLine at the
                    // end of the pass drop one further line.
                    keyword = entree.next();
                    keyword = entree.nextLine();
                    ReadChamferMask(entree, Dist);
                    keyword = entree.next();
                } else // Montanari
                if (StrCmp(keyword, "Montanari")) {
                    System.err.println("Attention, les distances Montanari ne sont pas encore lue, ea va planter.");
                    System.err.println("3...2...1...Error!!!");
                    Dist.setChamfer(false);
                    keyword = entree.next();
                    keyword = entree.nextLine();
                    ReadMontanariMask(entree, Dist);
                    keyword = entree.next();
                } else { // Erreur
                    System.err.println("Erreur, OutilsDistances/Lire, type de distance non gere : " + keyword);
                    System.exit(0);
                }
            } else // Norme
                if (StrCmp(keyword, "isNorme")) { // Norme  TRUE / FALSE
                    keyword = entree.next();
                    keyword = entree.next();
                    if (StrCmp(keyword, "TRUE")) {
                        Dist.setNorme(true);
                    } else if (StrCmp(keyword, "FALSE")) {
                        Dist.setNorme(false);
                    } else {
                        System.err.println("Erreur, OutilsDistances/Lire, booleen incorrecte pour la norme : " + keyword);
                        System.exit(0);
                    }
                } else // Dimension
                    if (StrCmp(keyword, "Dimension")) {
                        // The token after Dimension is skipped and the following integer becomes
                        // the dimension, which GenerateMasksFromBase later accepts only as 2 or 3.
                        keyword = entree.next();
                        Dist.setDimension(entree.nextInt());
                    }
            keyword = entree.nextLine();
        }

        // Masks are generated once, after the whole file has been read, so they are built from the
        // final dimension and base.
        GenerateMasksFromBase(Dist);
        return (Dist);
    }

    private static void ReadChamferMask(Scanner stream, Distance dist) {
        // Expects the mask count followed by count rows of "X Y Weight Name". When the dimension
        // is 3, a Z coordinate follows Y on each row.
        dist.AllouerBase(stream.nextInt(), dist.getDimension());
        // The count passed to AllouerBase sets Base.length, so exactly that many rows are read; a
        // non-integer where a number is expected makes the Scanner throw InputMismatchException.
        for (int i = 0; i < dist.Base.length; i++) {
            dist.Base[i].vecteur.set(0, stream.nextInt());
            dist.Base[i].vecteur.set(1, stream.nextInt());
            if (dist.getDimension() == 3) {
                dist.Base[i].vecteur.set(2, stream.nextInt());
            }
            dist.Base[i].setPoids(stream.nextInt());
            dist.Base[i].setNom(stream.next());
        }
    }

    /**
     * Same row layout as ReadChamferMask, except that the weight is read as a float into Weight
     * and Poids is left as AllouerBase set it. nextFloat parses decimals with the Scanner's
     * default locale.
     */
    private static void ReadMontanariMask(Scanner stream, Distance dist) {
        dist.AllouerBase(stream.nextInt(), dist.getDimension());
        for (int i = 0; i < dist.Base.length; i++) {
            dist.Base[i].vecteur.set(0, stream.nextInt());
            dist.Base[i].vecteur.set(1, stream.nextInt());
            if (dist.getDimension() == 3) {
                dist.Base[i].vecteur.set(2, stream.nextInt());
            }
            // This debug print only tests the next token and does not consume it, so the
            // nextFloat below reads the weight.
            System.out.println("next = " + stream.hasNextDouble() + " " + stream.hasNextFloat());
            dist.Base[i].setWeight(stream.nextFloat());
            dist.Base[i].setNom(stream.next());
        }
    }

    public static void Write(Distance Dist, String Nom) {
        throw new Error("Not implemented... (yet).");
    }

    /**
     * *
     * Cree une distance Chamfrein
     *
     * @param base
	 *
     */
    public static Distance CreateChamferDistance(int[][] base) {
        // Every row is read with the column count of the first row: 3 columns mean 2D and 4 mean
        // 3D, with the weight in the last column. For example {{1,0,3},{1,1,4}} gives dimension 2
        // with (1,0) weighted 3 and (1,1) weighted 4, named "0" and "1". An empty table fails on
        // base[0].
        Distance dist = new Distance();
        switch (base[0].length - 1) {
            case 2:
            case 3:
                dist.AllouerBase(base.length, base[0].length - 1);
                dist.AllouerMasques();
                for (int i = 0; i < base.length; i++) {
                    // le poids est la derniere colonne
                    dist.Base[i].setPoids(base[i][base[0].length - 1]);
                    // The same integer also goes into the float Weight, so both weight fields
                    // agree from the start.
                    dist.Base[i].setWeight(base[i][base[0].length - 1]);
                    dist.Base[i].setNom(String.valueOf(i));
                }
                switch (base[0].length - 1) {
                    case 2:
                        for (int i = 0; i < base.length; i++) {
                            dist.Base[i].vecteur.set(0, base[i][0]);
                            dist.Base[i].vecteur.set(1, base[i][1]);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < base.length; i++) {
                            dist.Base[i].vecteur.set(0, base[i][0]);
                            dist.Base[i].vecteur.set(1, base[i][1]);
                            dist.Base[i].vecteur.set(2, base[i][2]);
                        }
                        break;
                    default:
                        throw new Error("Forme de la base incoherentes. Attendu : X Y Poids ou X Y Z Poids.");
                }
                // The dimension-based dispatcher picks the 2D or 3D generator.
                GenerateMasksFromBase(dist);
                break;
            default:
                throw new Error("Forme de la base incoherentes. Attendu : \"X Y Poids\" ou \"X Y Z Poids\".");
        }
        return (dist);
    }

    /**
     * *
     * Genere les masques a partir de la base donnee
     *
     * @param Dist
     */
    public static void GenerateMasksFromBase(Distance Dist) {
        // Only dimensions 2 and 3 are handled; any other value prints the dimension and exits with
        // status 0, so the dimension must be set before this call.
        switch (Dist.getDimension()) {
            case 2:
                GenerateMasksFromBase2D(Dist);
                break;
            case 3:
                GenerateMasksFromBase3D(Dist);
                break;
            default:
                System.err.println("Default, OutilsDistances/GenererMasquesFromBase, Aie, c'est la merde : " + Dist.getDimension());
                System.exit(0);
        }
    }

    public static void GenerateMasksFromBase2D(Distance Dist) {
        // QuartMasque holds one quarter, the base plus its x<->y swapped images. halfmask then
        // adds the x-negated images of that quarter, and mask adds the y-negated images of
        // halfmask, each step skipping images already present.
        Mask[] QuartMasque;
        VectorInt v = new VectorInt(2);
        int nb;
        boolean Ajout;
        // With n base vectors, d of them on the diagonal, the diagonal mirror adds n-d new
        // vectors, so 2n-d slots are used. For example, base {(1,0),(1,1)} gives QuartMasque
        // {(1,0),(1,1),(0,1)}. The (1,1) entry maps onto itself and is dropped.
        nb = 0;
        for (int i = 0; i < Dist.Base.length; i++) {
            if (Dist.Base[i].vecteur.get(0) == Dist.Base[i].vecteur.get(1)) {
                nb++;
            }
        }
        QuartMasque = new Mask[2 * Dist.Base.length - nb];

        Dist.AllouerMasques();
        for (int i = 0; i < QuartMasque.length; i++) {
            QuartMasque[i] = new Mask(2);
        }
        // **********************************************
        //   Recopie
        // **********************************************
        for (int i = 0; i < Dist.Base.length; i++) {
            // The first Base.length slots of mask, halfmask and QuartMasque reference the Base
            // objects themselves, not copies, so a later write through mask[i] for such i, as in
            // SqrtAndNearestInt, also changes Base[i].
            Dist.mask[i] = Dist.Base[i];
            Dist.halfmask[i] = Dist.Base[i];
            QuartMasque[i] = Dist.Base[i];
        }
        // **********************************************
        //   Symetrie X et Y de la base
        // **********************************************
        nb = 0;
        for (int i = 0; i < Dist.Base.length; i++) {
            Ajout = true;
            // Only QuartMasque[0..i] is searched, that is earlier base vectors and Base[i] itself,
            // so a diagonal vector such as (1,1) matches itself and is not added twice.
            for (int j = 0; j <= i && Ajout; j++) {
                v.set(0, Dist.Base[i].vecteur.get(1));
                v.set(1, Dist.Base[i].vecteur.get(0));
                if (v.Equal(QuartMasque[j].vecteur)) {
                    Ajout = false;
                }
            }
            if (Ajout) {

                // New images go after the base, at Base.length + nb, in all three arrays at once;
                // the slots of halfmask and mask must already hold Mask objects from
                // AllouerMasques.
                QuartMasque[nb + Dist.Base.length].vecteur.set(0, Dist.Base[i].vecteur.get(1));
                QuartMasque[nb + Dist.Base.length].vecteur.set(1, Dist.Base[i].vecteur.get(0));
                QuartMasque[nb + Dist.Base.length].setPoids(Dist.Base[i].getPoids());
                QuartMasque[nb + Dist.Base.length].setWeight(Dist.Base[i].getWeight());
                QuartMasque[nb + Dist.Base.length].setNom(String.valueOf(nb + Dist.Base.length));

                Dist.halfmask[nb + Dist.Base.length].vecteur.set(0, Dist.Base[i].vecteur.get(1));
                Dist.halfmask[nb + Dist.Base.length].vecteur.set(1, Dist.Base[i].vecteur.get(0));
                Dist.halfmask[nb + Dist.Base.length].setPoids(Dist.Base[i].getPoids());
                Dist.halfmask[nb + Dist.Base.length].setWeight(Dist.Base[i].getWeight());
                Dist.halfmask[nb + Dist.Base.length].setNom(String.valueOf(nb + Dist.Base.length));

                Dist.mask[nb + Dist.Base.length].vecteur.set(0, Dist.Base[i].vecteur.get(1));
                Dist.mask[nb + Dist.Base.length].vecteur.set(1, Dist.Base[i].vecteur.get(0));
                Dist.mask[nb + Dist.Base.length].setPoids(Dist.Base[i].getPoids());
                Dist.mask[nb + Dist.Base.length].setWeight(Dist.Base[i].getWeight());
                Dist.mask[nb + Dist.Base.length].setNom(String.valueOf(nb + Dist.Base.length));
                nb++;
            }
        }
        // **********************************************
        //   Symetrie X
        // **********************************************
        nb = 0;
        // Negating x on every quarter entry fills the y >= 0 half. With the quarter
        // {(1,0),(1,1),(0,1)}, the images (-1,0) and (-1,1) are appended at 3 and 4, while (0,1)
        // maps onto itself and is skipped.
        for (int i = 0; i < QuartMasque.length; i++) { // TODO : pourquoi c'est pas Dist.Base.Length ???
            Ajout = true;
            for (int j = 0; j <= i && Ajout; j++) {
                v.set(0, -QuartMasque[i].vecteur.get(0));
                v.set(1, QuartMasque[i].vecteur.get(1));
                // Comparing with halfmask[0..i] works because the first QuartMasque.length entries
                // of halfmask hold the same vectors as the quarter.
                if (v.Equal(Dist.halfmask[j].vecteur)) {
                    Ajout = false;
                }
            }
            if (Ajout) {
                Dist.halfmask[nb + QuartMasque.length].vecteur.set(0, -QuartMasque[i].vecteur.get(0));
                Dist.halfmask[nb + QuartMasque.length].vecteur.set(1, QuartMasque[i].vecteur.get(1));
                Dist.halfmask[nb + QuartMasque.length].setPoids(QuartMasque[i].getPoids());
                Dist.halfmask[nb + QuartMasque.length].setWeight(QuartMasque[i].getWeight());
                Dist.halfmask[nb + QuartMasque.length].setNom(String.valueOf(nb + QuartMasque.length));

                Dist.mask[nb + QuartMasque.length].vecteur.set(0, -QuartMasque[i].vecteur.get(0));
                Dist.mask[nb + QuartMasque.length].vecteur.set(1, QuartMasque[i].vecteur.get(1));
                Dist.mask[nb + QuartMasque.length].setPoids(QuartMasque[i].getPoids());
                Dist.mask[nb + QuartMasque.length].setWeight(QuartMasque[i].getWeight());
                Dist.mask[nb + QuartMasque.length].setNom(String.valueOf(nb + QuartMasque.length));
                nb++;
            }
        }
        // **********************************************
        //   Symetrie Y
        // **********************************************
        nb = 0;
        // Negating y on each halfmask entry completes the mask. Continuing the example, (1,-1),
        // (0,-1) and (-1,-1) are appended while (1,0) and (-1,0) map onto themselves, which gives
        // the eight neighbours.
        for (int i = 0; i < Dist.halfmask.length; i++) {
            Ajout = true;
            for (int j = 0; j <= i && Ajout; j++) {
                v.set(0, Dist.halfmask[i].vecteur.get(0));
                v.set(1, -Dist.halfmask[i].vecteur.get(1));
                if (v.Equal(Dist.mask[j].vecteur)) {
                    Ajout = false;
                }
            }
            if (Ajout) {
                Dist.mask[nb + Dist.halfmask.length].vecteur.set(0, Dist.halfmask[i].vecteur.get(0));
                Dist.mask[nb + Dist.halfmask.length].vecteur.set(1, -Dist.halfmask[i].vecteur.get(1));
                Dist.mask[nb + Dist.halfmask.length].setPoids(Dist.halfmask[i].getPoids());
                Dist.mask[nb + Dist.halfmask.length].setWeight(Dist.halfmask[i].getWeight());
                Dist.mask[nb + Dist.halfmask.length].setNom(String.valueOf(nb + Dist.halfmask.length));
                nb++;
            }
        }

        QuartMasque = null;
    }

    /**
     * Adds the image (X, Y, Z) of source at target[nb], with the weights of source and its index as
     * name, unless it equals one of target[0..nb], and returns the new count. The scan includes slot
     * nb, which still holds an empty Mask(3) with a zero vector, so it never matches a non-zero image.
     */
    private static int AddIfNew(Mask[] target, int nb, Mask source, VectorInt v, int X, int Y, int Z) {
        v.set(0, X);
        v.set(1, Y);
        v.set(2, Z);
        for (int j = 0; j <= nb; j++) {
            if (v.Equal(target[j].vecteur)) {
                return nb;
            }
        }
        target[nb].vecteur.set(0, X);
        target[nb].vecteur.set(1, Y);
        target[nb].vecteur.set(2, Z);
        target[nb].setPoids(source.getPoids());
        target[nb].setWeight(source.getWeight());
        target[nb].setNom(String.valueOf(nb));
        return nb + 1;
    }

    /**
     * Builds the 3D masks from a base given in one sector. First, sign flips on x and y are
     * combined with the swaps x<->y, y<->z and x<->z, which fills Demi with the z >= 0 half. Then
     * Demi is mirrored in z to fill Complet. Demi holds the 24 images of each base vector and
     * Complet twice as many, and only the first nb entries are kept.
     */
    private static void GenerateMasksFromBase3D(Distance Dist) {
        Mask[] Demi;
        Mask[] Complet;
        VectorInt v = new VectorInt(3);
        int nb;

        // **********************************************
        //  Rot + Sym sur les 4 octants z >= 0
        // **********************************************

        Demi = new Mask[24 * Dist.Base.length];
        for (int i = 0; i < Demi.length; i++) {
            Demi[i] = new Mask(3);
        }
        Complet = new Mask[2 * Demi.length];
        for (int i = 0; i < Complet.length; i++) {
            Complet[i] = new Mask(3);
        }

        nb = 0;
        // x and y each take -1 and 1, four sign pairs, and every base vector yields six images per
        // pair, so at most 24 per base vector and Demi cannot overflow. The z coordinate of an
        // image never gets a sign here; negative z comes from the later mirror.
        for (int y = -1; y <= 1; y++) {
            if (y != 0) {
                for (int x = -1; x <= 1; x++) {
                    if (x != 0) {
                        for (int i = 0; i < Dist.Base.length; i++) {
                            Mask b = Dist.Base[i];
                            int b0 = b.vecteur.get(0), b1 = b.vecteur.get(1), b2 = b.vecteur.get(2);
                            // These first two images keep the base z and swap x and y: for base
                            // (1,0,0) with x = y = 1 they give (1,0,0) and (0,1,0).
                            nb = AddIfNew(Demi, nb, b, v, x * b0, y * b1, b2);
                            nb = AddIfNew(Demi, nb, b, v, y * b1, x * b0, b2);
                            // The images with y or x moved onto z are added for every sign of the
                            // two other axes, with those two axes in both orders.
                            nb = AddIfNew(Demi, nb, b, v, x * b0, y * b2, b1);
                            nb = AddIfNew(Demi, nb, b, v, y * b2, x * b0, b1);
                            nb = AddIfNew(Demi, nb, b, v, x * b2, y * b1, b0);
                            nb = AddIfNew(Demi, nb, b, v, y * b1, x * b2, b0);
                        }
                    }
                }
            }
        }
        // halfmask is rebuilt from deep copies of the first nb Demi entries, so it shares no Mask
        // with Demi, while the first nb slots of Complet reference the Demi objects directly.
        Dist.halfmask = null;
        Dist.halfmask = new Mask[nb];
        for (int i = 0; i < nb; i++) {
            Dist.halfmask[i] = new Mask(3);
        }
        for (int i = 0; i < nb; i++) {
            Dist.halfmask[i] = CloneMask(Demi[i]);
        }
        for (int i = 0; i < nb; i++) {
            Complet[i] = Demi[i];
        }
        // **********************************************
        //  Sym en Z sur les 8 octants
        // **********************************************
        for (int i = 0; i < Demi.length; i++) {
            nb = AddIfNew(Complet, nb, Demi[i], v, Demi[i].vecteur.get(0), Demi[i].vecteur.get(1), -Demi[i].vecteur.get(2));
        }

        // mask is rebuilt with exactly the nb distinct vectors found.
        Dist.mask = null;
        Dist.mask = new Mask[nb];
        for (int i = 0; i < nb; i++) {
            Dist.mask[i] = new Mask(3);
        }
        for (int i = 0; i < nb; i++) {
            Dist.mask[i] = CloneMask(Complet[i]);
        }

        Demi = null;
        Complet = null;
    }

    public static Distance CreateMontanariDistance(int Dimension, int Radius) {
        // Dispatches on the dimension; any value other than 2 or 3 prints it and exits with status
        // 0.
        switch (Dimension) {
            case 2:
                return CreateMontanariDistance2D(Radius);
            case 3:
                return CreateMontanariDistance3D(Radius);
            default:
                System.err.println("Default, OutilsDistances/CreerDistance, Dimension incorrecte : " + Dimension);
                System.exit(0);
                break;
        }
        return null;
    }

    private static Distance CreateMontanariDistance2D(int Radius) {
        final double Epsilon = 0.0001;
        // visible is indexed [y][x] and covers 0..Radius-1 on each axis, so Radius itself is never
        // reached; a Radius of 0 or 1 leaves no candidate and yields an empty base.
        boolean[][] visible = new boolean[Radius][Radius];
        int i;
        Distance dist = new Distance();
        Metric distances = new Euclidian();

        dist.setChamfer(false);
        dist.setDimension(2);

        for (int y = 0; y < Radius; y++) {
            for (int x = 0; x < Radius; x++) {
                // Only the octant x >= y is kept, and a point whose distance from the origin under
                // the Euclidian metric exceeds Radius + Epsilon is cleared; Epsilon keeps points
                // lying on the radius despite floating-point rounding.
                visible[y][x] = (x >= y);
                if (distances.Distance(0.0, 0.0, 0.0, x, y, 0.0) > Radius + Epsilon) {
                    visible[y][x] = false;
                }
            }
        }
        // do masking 
        int nb = 0;

        // Directions are visited by increasing x, and every multiple (i*x, i*y) with i >= 2 has a
        // larger x, so it is cleared before its turn and only the first point of each ray is
        // counted. With Radius 3 the candidates are (1,0), (1,1), (2,0), (2,1), (2,2); (1,0)
        // clears (2,0) and (1,1) clears (2,2), leaving three.
        for (int x = 1; x < Radius; x++) {
            for (int y = 0; y <= x; y++) {
                if (visible[y][x]) {
                    // this direction is visible : add a neighbour
                    nb++;
                    // mask every farther pixel in this direction
                    for (i = 2; (i * y < Radius) && (i * x < Radius); i++) {
                        visible[i * y][i * x] = false;
                    }
                }
            }
        }
        dist.AllouerBase(nb, dist.getDimension());

        nb = 0;
        // The grid no longer changes, so this second pass finds exactly the nb points counted
        // above. Poids gets the squared length and Weight the float length: in the Radius 3
        // example, Poids 1, 2, 5 and Weight 1, about 1.414, about 2.236.
        for (int x = 1; x < Radius; x++) {
            for (int y = 0; y <= x; y++) {
                if (visible[y][x]) {
                    dist.Base[nb].vecteur.set(0, x);
                    dist.Base[nb].vecteur.set(1, y);
                    dist.Base[nb].setPoids(x * x + y * y);
                    dist.Base[nb].setWeight((float) Math.sqrt(x * x + y * y));
                    dist.Base[nb].setNom(String.valueOf(nb));
                    nb++;
                }
            }
        }
        GenerateMasksFromBase(dist);
        return dist;
    }

    private static Distance CreateMontanariDistance3D(int Radius) {
        final double Epsilon = 0.0001;
        boolean[][][] visible = new boolean[Radius][Radius][Radius];
        int i;
        Distance dist = new Distance();
        Metric distances = new Euclidian();

        dist.setChamfer(false);
        dist.setDimension(3);

        for (int z = 0; z < Radius; z++) {
            for (int y = 0; y < Radius; y++) {
                for (int x = 0; x < Radius; x++) {
                    // Only the sector x >= y >= z is kept, with the same radius test, and visible
                    // is indexed [z][y][x]. With Radius 2 the grid spans 0..1 and the base is
                    // (1,0,0), (1,1,0), (1,1,1) with Poids 1, 2, 3.
                    visible[z][y][x] = (x >= y) && (y >= z);
                    if (distances.Distance(0.0, 0.0, 0.0, x, y, z) > Radius + Epsilon) {
                        visible[z][y][x] = false;
                    }
                }
            }
        }

        // do masking 
        int nb = 0;

        for (int x = 1; x < Radius; x++) {
            for (int y = 0; y <= x; y++) {
                for (int z = 0; z <= y; z++) {
                    if (visible[z][y][x]) {
                        // this direction is visible : add a neighbour
                        nb++;
                        // mask every farther voxel in this direction
                        for (i = 2; (i * z < Radius) && (i * y < Radius) && (i * x < Radius); i++) {
                            visible[i * z][i * y][i * x] = false;
                        }
                    }
                }
            }
        }
        dist.AllouerBase(nb);

        nb = 0;
        for (int x = 1; x < Radius; x++) {
            for (int y = 0; y <= x; y++) {
                for (int z = 0; z <= y; z++) {
                    if (visible[z][y][x]) {
                        dist.Base[nb].vecteur.set(0, x);
                        dist.Base[nb].vecteur.set(1, y);
                        dist.Base[nb].vecteur.set(2, z);
                        dist.Base[nb].setPoids(x * x + y * y + z * z);
                        dist.Base[nb].setWeight((float) Math.sqrt(x * x + y * y + z * z));
                        dist.Base[nb].setNom(String.valueOf(nb));
                        nb++;
                    }
                }
            }
        }

        GenerateMasksFromBase(dist);
        return dist;
    }

    /**
     * *
     * Les poids entiers des masques passent en sqrt et sont arrondis a
     * l'entier le plus proche.
     *
     * @param Dist
     */
    public static void SqrtAndNearestInt(Distance Dist) {
        // Adding 0.5 before the int cast rounds these non-negative roots to the nearest integer:
        // Poids 5 gives 2.236 and becomes 2, Poids 8 gives 2.828 and becomes 3. After the 2D
        // generator, the first Base.length entries of mask are the Base objects, so their Poids
        // change too.
        for (int i = 0; i < Dist.mask.length; i++) {
            Dist.mask[i].setPoids((int) (Math.sqrt(Dist.mask[i].getPoids()) + 0.5));
        }
    }

    /**
     * *
     * Les poids flottants des masques deviennent la sqrt des poids entiers, et
     * la distance n'est plus marquee Chamfrein.
     *
     * @param Dist
     */
    public static void ChamferToMontanari(Distance Dist) {
        // Poids is left unchanged and Weight becomes its square root, so a chamfer weight of 3
        // gives a float weight of about 1.732. Only entries reachable through mask are updated.
        for (int i = 0; i < Dist.mask.length; i++) {
            Dist.mask[i].setWeight((float) Math.sqrt(Dist.mask[i].getPoids()));
        }
        Dist.setChamfer(false);
    }

    public static Distance Clone(Distance dist) {
        // The distance name and the base entry names are not copied from dist.
        Distance clone = new Distance();

        clone.setDimension(dist.getDimension());
        clone.setNorme(dist.isNorme());
        clone.setChamfer(dist.isChamfer());

        // All coordinates and both weights are copied. The masks are then regenerated
        // from this base and not copied from dist.
        clone.AllouerBase(dist.Base.length);
        for (int i = 0; i < dist.Base.length; i++) {
            clone.Base[i].vecteur = DupliquerVecteurEntier(dist.Base[i].vecteur);
            clone.Base[i].setPoids(dist.Base[i].getPoids());
            clone.Base[i].setWeight(dist.Base[i].getWeight());
        }
        GenerateMasksFromBase(clone);

        return (clone);
    }

    public static Mask CloneMask(Mask mask) {
        // The vector is deep-copied, so changing the clone's coordinates never touches the source;
        // a null name is not copied, leaving whatever name the Mask constructor set.
        Mask clone = new Mask(mask.vecteur.Dimension());
        clone.vecteur = DupliquerVecteurEntier(mask.vecteur);
        clone.setPoids(mask.getPoids());
        clone.setWeight(mask.getWeight());
        if (mask.getNom() != null) {
            clone.setNom(mask.getNom());
        }
        return (clone);
    }

    public static VectorInt DupliquerVecteurEntier(VectorInt v) {
        // Copies each coordinate into a new VectorInt of the same dimension, so the result shares
        // no storage with v.
        VectorInt clone = new VectorInt(v.Dimension());
        for (int i = 0; i < v.Dimension(); i++) {
            clone.set(i, v.get(i));
        }
        return (clone);

    }

    private static boolean StrCmp(String str1, String str2) {
        // Lengths are compared first, then each char in turn; for non-null strings this gives the
        // same result as equals, and a null argument throws NullPointerException.
        if (str1.length() != str2.length()) {
            return false;
        } else {
            for (int i = 0; i < str1.length(); i++) {
                if (str1.charAt(i) != str2.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

}
