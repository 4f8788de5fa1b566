package dv.marchingCube;

/**
 * TriangleMC class<br>
 * Condenses 3 XYZMCs as a triangle.
 *
 * @see XYZMC
 *
 */
public class TriangleMC {
    public XYZMC[] p;
    public float coul;

    /**
     * Creates a TriangleMC, p = new XYZMCs.
     */
    public TriangleMC() {
        // Always three vertices, each a fresh XYZMC, so callers can write p[0..2] without null
        // checks.
        this.p = new XYZMC[3];
        for (int i = 0; i < 3; i++) {
            this.p[i] = new XYZMC();
        }
    }
}
