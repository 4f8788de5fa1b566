/*
 * Every method ignores its arguments and throws an Error with the same message, so no call returns
 * a DV or image; a catch of Exception does not stop it, because Error is not an Exception.
 */
package dv;

import java.awt.image.BufferedImage;

public class VolumeSousNappe {

    public static DV CreerNiveaux(BufferedImage image, int Marge){
        throw new Error("Must be updated.");
    }

    public static DV Creer(BufferedImage image, int Marge ) {
        throw new Error("Must be updated.");
    }

    public static DV CreerMax(BufferedImage image, int Marge) {
        throw new Error("Must be updated.");
    }

    public static void Fusion (DV dv1, DV dv2 ){
        throw new Error("Must be updated.");
    }

    public static void Fusion ( DV dv1, DV dv2, DV dv3) {
        throw new Error("Must be updated.");
    }

    public static BufferedImage VolumeToBufferedImage(DV source){
        throw new Error("Must be updated.");
    }
}
