/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Transform, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public class Transform {

    /** Row-major 4x4 matrix. */
    float[] m = affine(1, 1, 1, 0, 0, 0);

    /** Multiplies each 4-component vector in the array by this matrix, in place. */
    public void transform(float[] vectors) {
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i];
            float y = vectors[i + 1];
            float z = vectors[i + 2];
            float w = vectors[i + 3];
            for (int row = 0; row < 4; row++) {
                vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z
                        + m[row * 4 + 3] * w;
            }
        }
    }

    /** this = this * b. */
    void post(float[] b) {
        float[] p = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    p[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
                }
            }
        }
        m = p;
    }

    /** A scale followed by a translation. */
    static float[] affine(float sx, float sy, float sz, float tx, float ty, float tz) {
        return new float[] {sx, 0, 0, tx, 0, sy, 0, ty, 0, 0, sz, tz, 0, 0, 0, 1};
    }
}
