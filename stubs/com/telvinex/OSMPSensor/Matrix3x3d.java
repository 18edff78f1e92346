// Stand-in for the OSMP player SDK's 3x3 matrix (the SDK is not served).
package com.telvinex.OSMPSensor;

/** A 3x3 matrix of doubles, stored row by row. */
public class Matrix3x3d {
    private final double[] m = new double[9];

    public Matrix3x3d() {
    }

    public Matrix3x3d(double m00, double m01, double m02,
                      double m10, double m11, double m12,
                      double m20, double m21, double m22) {
        m[0] = m00; m[1] = m01; m[2] = m02;
        m[3] = m10; m[4] = m11; m[5] = m12;
        m[6] = m20; m[7] = m21; m[8] = m22;
    }

    public void setIdentity() {
        for (int i = 0; i < 9; i++) {
            m[i] = (i % 4 == 0) ? 1.0 : 0.0;
        }
    }

    /** The nine values as floats, row by row. */
    public float[] getArrayF() {
        float[] result = new float[9];
        for (int i = 0; i < 9; i++) {
            result[i] = (float) m[i];
        }
        return result;
    }

    /** result = a * b; result may be a or b. */
    public static void mult(Matrix3x3d a, Matrix3x3d b, Matrix3x3d result) {
        double[] product = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                product[row * 3 + col] = a.m[row * 3] * b.m[col]
                        + a.m[row * 3 + 1] * b.m[3 + col]
                        + a.m[row * 3 + 2] * b.m[6 + col];
            }
        }
        System.arraycopy(product, 0, result.m, 0, 9);
    }

    /** result = a * v; result may be v. */
    public static void mult(Matrix3x3d a, Vector3d v, Vector3d result) {
        double x = a.m[0] * v.x + a.m[1] * v.y + a.m[2] * v.z;
        double y = a.m[3] * v.x + a.m[4] * v.y + a.m[5] * v.z;
        double z = a.m[6] * v.x + a.m[7] * v.y + a.m[8] * v.z;
        result.x = x;
        result.y = y;
        result.z = z;
    }
}
