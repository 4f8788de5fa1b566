package dv;

import mathematics.Interpolations;

public class DvTransformations {
    /*
     * Dv scaling (resampling) + multi-channel multi-type.
     */

    /**
     * Create a new dv corresponding to the source dv
     * scaled up or down by the same {@code ratio} on each axis.
     * If the ratio is greater than one, then the dv is enlarged,
     * otherwise it is reduced.
     * @param source The dv to scale.
     * @param ratio The ratio scaling factor.
     * @param interpolation The interpolation algorithm used to fill the dv.
     * @return The scaled dv.
     */
    public static DV Scale(DV source, double ratio, Interpolations.Methods3D interpolation) {
        return Scale(source, ratio, ratio, ratio, interpolation);
    }

    /**
     * Create a new dv on three dimensions corresponding to the source dv
     * scaled up or down by the ratios {@code xratio}, {@code yratio} and {@code zratio}.
     * If a ratio is greater than one, then the dv is enlarged along that axis,
     * otherwise it is reduced.
     * @param source The dv to scale.
     * @param xratio, yratio, zratio The ratios scaling factors.
     * @param interpolation The interpolation algorithm used to fill the dv.
     * @return The scaled dv.
     */
    public static DV Scale(DV source, double xratio, double yratio, double zratio, Interpolations.Methods3D interpolation) {
        // Each new size is rounded to the nearest integer, e.g. 10 * 0.25 + 0.5 = 3.
        DV result = new DV((int)(source.SizeX * xratio + 0.5), (int)(source.SizeY * yratio + 0.5), (int)(source.SizeZ * zratio + 0.5), source.Channel, source.Type);
        Scale(source, interpolation, result);
        return result;
    }

    /**
     * Scale a source dv into an existing result dv.
     * The ratios are deduced from the dimensions of both dvs.
     * @param source The dv to scale.
     * @param interpolation The interpolation algorithm used to fill the dv.
     * @param result Result dv.
     */
    public static void Scale(DV source, Interpolations.Methods3D interpolation, DV result){
        // Ratios map a result coordinate back into the source, e.g. source 10 and result 20 give
        // 0.5, so result x = 7 samples source x = 3.5.
        double xratio = (double)source.SizeX / result.SizeX;
        double yratio = (double)source.SizeY / result.SizeY;
        double zratio = (double)source.SizeZ / result.SizeZ;
        switch(source.Type) {
        case DV.TYPE_FLOAT_GRAY:
            for (int c = 0; c < source.Channel; c++) {
                float[] src = source.getDataBufferFloat(c);
                float[] res = result.getDataBufferFloat(c);
                // pos walks the result buffer in x-fastest, then y, then z order, which must match
                // the voxel layout of the DV.
                for (int pos = 0, z = 0; z < result.SizeZ; z++)
                    for (int y = 0; y < result.SizeY; y++)
                        for (int x = 0; x < result.SizeX; x++, pos++)
                            res[pos] = Interpolations.Dispatch(x * xratio, y * yratio, z * zratio, interpolation, src, source.SizeX, source.SizeY, source.SizeZ, source.LayerSize);
                res = null;
                src = null;
            }
            break;
        case DV.TYPE_BYTE_GRAY:
            for (int c = 0; c < source.Channel; c++) {
                byte[] src = source.getDataBufferByte(c);
                byte[] res = result.getDataBufferByte(c);
                for (int pos = 0, z = 0; z < result.SizeZ; z++)
                    for (int y = 0; y < result.SizeY; y++)
                        for (int x = 0; x < result.SizeX; x++, pos++)
                            res[pos] = Interpolations.Dispatch(x * xratio, y * yratio, z * zratio, interpolation, src, source.SizeX, source.SizeY, source.SizeZ, source.LayerSize);
                res = null;
                src = null;
            }
            break;
        case DV.TYPE_SHORT_GRAY:
            for (int c = 0; c < source.Channel; c++) {
                short[] src = source.getDataBufferShort(c);
                short[] res = result.getDataBufferShort(c);
                for (int pos = 0, z = 0; z < result.SizeZ; z++)
                    for (int y = 0; y < result.SizeY; y++)
                        for (int x = 0; x < result.SizeX; x++, pos++)
                            res[pos] = Interpolations.Dispatch(x * xratio, y * yratio, z * zratio, interpolation, src, source.SizeX, source.SizeY, source.SizeZ, source.LayerSize);
                res = null;
                src = null;
            }
            break;
        case DV.TYPE_INT_GRAY:
            for (int c = 0; c < source.Channel; c++) {
                int[] src = source.getDataBufferInt(c);
                int[] res = result.getDataBufferInt(c);
                for (int pos = 0, z = 0; z < result.SizeZ; z++)
                    for (int y = 0; y < result.SizeY; y++)
                        for (int x = 0; x < result.SizeX; x++, pos++)
                            res[pos] = Interpolations.Dispatch(x * xratio, y * yratio, z * zratio, interpolation, src, source.SizeX, source.SizeY, source.SizeZ, source.LayerSize);
                res = null;
                src = null;
            }
                    break;
        case DV.TYPE_DOUBLE_GRAY:
            for (int c = 0; c < source.Channel; c++) {
                double[] src = source.getDataBufferDouble(c);
                double[] res = result.getDataBufferDouble(c);
                for (int pos = 0, z = 0; z < result.SizeZ; z++)
                    for (int y = 0; y < result.SizeY; y++)
                        for (int x = 0; x < result.SizeX; x++, pos++)
                            res[pos] = Interpolations.Dispatch(x * xratio, y * yratio, z * zratio, interpolation, src, source.SizeX, source.SizeY, source.SizeZ, source.LayerSize);
                res = null;
                src = null;
            }
            break;
        // Unknown voxel types leave the result untouched without any error.
        default: break;
        }
    }


    /*
     * Adaptive resizing (whithout resampling)
     */

    /**
     * Reshape a source dv to a new one whose dimensions are at least {@code minimum}.
     * @param source The source dv to copy inside.
     * @param minimum int. Each new dimension is {@code Math.max(source dimension, minimum)}.
     * @return DV instance.
     */
    public static DV ReshapeGreatter(DV source, int minimum) {
        // Dimensions smaller than minimum are grown to it; larger ones are kept.
        DV result = new DV(Math.max(source.SizeX, minimum), Math.max(source.SizeY, minimum),
                Math.max(source.SizeZ, minimum), source.Channel, source.Type);
        ReshapeGreatter(source, result);
        return result;
    }

    /**
     * Reshape a source dv to an existing larger one, the source being centered inside.
     * @param source The source dv to copy inside.
     * @param result DV instance. Its dimensions must be larger than the source dv.
     */
    public static void ReshapeGreatter(DV source, DV result) {
        if (result.SizeX < source.SizeX) throw new IllegalArgumentException("result.SizeX < source.SizeX");
        if (result.SizeY < source.SizeY) throw new IllegalArgumentException("result.SizeY < source.SizeY");
        if (result.SizeZ < source.SizeZ) throw new IllegalArgumentException("result.SizeZ < source.SizeZ");
        // Offsets centre the source; an odd margin puts the extra voxel after it, e.g. 10 into 13
        // gives offset 1.
        int sx = (result.SizeX - source.SizeX) >> 1;
        int sy = (result.SizeY - source.SizeY) >> 1;
        int sz = (result.SizeZ - source.SizeZ) >> 1;
        DvNew.CopyIntoBigger(source, result, sx, sy, sz);
    }
}
