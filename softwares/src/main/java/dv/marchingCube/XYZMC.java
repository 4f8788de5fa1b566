package dv.marchingCube;

/**
 * XYZMC class<br>
 * A vertex of the marching cubes: its x, y and z coordinates.
 *
 * @see TriangleMC
 */
public class XYZMC {
    /**
     * Public, mutable coordinates; a new instance holds 0 in each, the float default.
     */
    public float x, y, z;

    /**
     * Creates an XYZMC at (0, 0, 0).
     */
    public XYZMC() {
    }
}
