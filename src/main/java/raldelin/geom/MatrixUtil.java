/*
 * Inverts a 4x4 matrix by Gauss-Jordan elimination with partial pivoting on four scratch rows,
 * each holding a source row followed by the matching identity row. invert loads the rows,
 * eliminates below each pivot, back-substitutes only the right halves and copies them into
 * inverse.e, returning null when a pivot is exactly zero. The scratch arrays are instance fields,
 * so one MatrixUtil must not run two inversions at once.
 */
package raldelin.geom;

public class MatrixUtil {

    float[] r0 = new float[8];
    float[] r1 = new float[8];
    float[] r2 = new float[8];
    float[] r3 = new float[8];

    public MatrixUtil() {
    }


//Gauss-Jordan_elimination

    public Matrix invert(Matrix src, Matrix inverse) {
        // MAT(src,0,j) is e[j], so r0 holds e[0..3], and the result is written back in the same
        // layout; since inverting commutes with transposing, this holds whether e is read
        // row-major or column-major.
        r0[0] = MAT(src,0, 0); r0[1] = MAT(src,0, 1);
        r0[2] = MAT(src,0, 2); r0[3] = MAT(src,0, 3);
        r0[4] = 1.0f; r0[5] = r0[6] = r0[7] = 0.0f;

        r1[0] = MAT(src,1, 0); r1[1] = MAT(src,1, 1);
        r1[2] = MAT(src,1, 2); r1[3] = MAT(src,1, 3);
        r1[5] = 1.0f; r1[4] = r1[6] = r1[7] = 0.0f;

        r2[0] = MAT(src,2, 0); r2[1] = MAT(src,2, 1);
        r2[2] = MAT(src,2, 2); r2[3] = MAT(src,2, 3);
        r2[6] = 1.0f; r2[4] = r2[5] = r2[7] = 0.0f;

        r3[0] = MAT(src,3, 0); r3[1] = MAT(src,3, 1);
        r3[2] = MAT(src,3, 2); r3[3] = MAT(src,3, 3);
        r3[7] = 1.0f; r3[4] = r3[5] = r3[6] = 0.0f;

        /* choose pivot - or die */
        if (fabs(r3[0]) > fabs(r2[0])) SWAP_ROWS(r3, r2);
        // The three compares bubble the row with the largest absolute first entry up to r0.
        if (fabs(r2[0]) > fabs(r1[0])) SWAP_ROWS(r2, r1);
        if (fabs(r1[0]) > fabs(r0[0])) SWAP_ROWS(r1, r0);
        // Only an exactly zero pivot is rejected; inverse is left untouched on every null return,
        // since it is written only at the end.
        if (0.0f == r0[0]) return null;

        /* eliminate first variable     */
        float m1 = r1[0]/r0[0];
        float m2 = r2[0]/r0[0];
        float m3 = r3[0]/r0[0];
        // Each column of r0, scaled by m1..m3, is subtracted from the lower rows; the right-half
        // columns are skipped where r0 holds zero, which is common since they start as identity.
        float s = r0[1];
        r1[1] -= m1 * s;
        r2[1] -= m2 * s;
        r3[1] -= m3 * s;
        s = r0[2];
        r1[2] -= m1 * s;
        r2[2] -= m2 * s;
        r3[2] -= m3 * s;
        s = r0[3];
        r1[3] -= m1 * s;
        r2[3] -= m2 * s;
        r3[3] -= m3 * s;
        s = r0[4];
        if (s != 0.0) {
            r1[4] -= m1 * s;
            r2[4] -= m2 * s;
            r3[4] -= m3 * s;
        }
        s = r0[5];
        if (s != 0.0) {
            r1[5] -= m1 * s;
            r2[5] -= m2 * s;
            r3[5] -= m3 * s;
        }
        s = r0[6];
        if (s != 0.0) {
            r1[6] -= m1 * s;
            r2[6] -= m2 * s;
            r3[6] -= m3 * s;
        }
        s = r0[7];
        if (s != 0.0) {
            r1[7] -= m1 * s;
            r2[7] -= m2 * s;
            r3[7] -= m3 * s;
        }

        /* choose pivot - or die */
        if (fabs(r3[1]) > fabs(r2[1])) SWAP_ROWS(r3, r2);
        if (fabs(r2[1]) > fabs(r1[1])) SWAP_ROWS(r2, r1);
        // The second pivot is chosen only among r1..r3, since r0 is already finished.
        if (0.0f == r1[1]) return null;

        /* eliminate second variable */
        m2 = r2[1]/r1[1]; m3 = r3[1]/r1[1];
        r2[2] -= m2 * r1[2]; r3[2] -= m3 * r1[2];
        r2[3] -= m2 * r1[3]; r3[3] -= m3 * r1[3];
        s = r1[4];
        if (0.0f != s) { r2[4] -= m2 * s; r3[4] -= m3 * s; }
        s = r1[5];
        if (0.0f != s) { r2[5] -= m2 * s; r3[5] -= m3 * s; }
        s = r1[6];
        if (0.0f != s) { r2[6] -= m2 * s; r3[6] -= m3 * s; }
        s = r1[7];
        if (0.0f != s) { r2[7] -= m2 * s; r3[7] -= m3 * s; }

        /* choose pivot - or die */
        if (fabs(r3[2]) > fabs(r2[2])) SWAP_ROWS(r3, r2);
        if (0.0f == r2[2]) return null;

        /* eliminate third variable */
        m3 = r3[2]/r2[2];
        r3[3] -= m3 * r2[3]; r3[4] -= m3 * r2[4];
        r3[5] -= m3 * r2[5]; r3[6] -= m3 * r2[6];
        r3[7] -= m3 * r2[7];
        // A zero here means the last pivot vanished after elimination, so the matrix is singular.
        if (0.0f == r3[3]) return null;

        // Back substitution from r3 upward touches only columns 4..7: each row subtracts the
        // already solved lower rows times its own upper entries, then divides by its pivot.
        s = 1.0f /r3[3];
        r3[4] *= s; r3[5] *= s; r3[6] *= s; r3[7] *= s;

        m2 = r2[3];
        s = 1.0f/r2[2];
        r2[4] = s * (r2[4] - r3[4] * m2); r2[5] = s * (r2[5] - r3[5] * m2);
        r2[6] = s * (r2[6] - r3[6] * m2); r2[7] = s * (r2[7] - r3[7] * m2);
        m1 = r1[3];
        r1[4] -= r3[4] * m1; r1[5] -= r3[5] * m1;
        r1[6] -= r3[6] * m1; r1[7] -= r3[7] * m1;
        float m0 = r0[3];
        r0[4] -= r3[4] * m0; r0[5] -= r3[5] * m0;
        r0[6] -= r3[6] * m0; r0[7] -= r3[7] * m0;
        m1 = r1[2];
        s = 1.0f/r1[1];
        r1[4] = s * (r1[4] - r2[4] * m1); r1[5] = s * (r1[5] - r2[5] * m1);
        r1[6] = s * (r1[6] - r2[6] * m1); r1[7] = s * (r1[7] - r2[7] * m1);
        m0 = r0[2];
        r0[4] -= r2[4] * m0; r0[5] -= r2[5] * m0;
        r0[6] -= r2[6] * m0; r0[7] -= r2[7] * m0;
        m0 = r0[1];
        s = 1.0f/r0[0];
        r0[4] = s * (r0[4] - r1[4] * m0); r0[5] = s * (r0[5] - r1[5] * m0);
        r0[6] = s * (r0[6] - r1[6] * m0); r0[7] = s * (r0[7] - r1[7] * m0);

        float[] f = inverse.e;
        f[0] = r0[4]; f[1] = r0[5];
        f[2] = r0[6]; f[3] = r0[7];

        f[4] = r1[4]; f[5] = r1[5];
        f[6] = r1[6]; f[7] = r1[7];

        f[8] = r2[4]; f[9] = r2[5];
        f[10] = r2[6]; f[11] = r2[7];

        f[12] = r3[4]; f[13] = r3[5];
        f[14] = r3[6]; f[15] = r3[7];

        return inverse;
    }

    /**
     * Reads entry c*4+r of the flat 16-float e array.
     */
    static float MAT(Matrix m, int c, int r) {
        return m.e[c*4+r];
    }

    /**
     * Swaps all eight entries in place rather than the references, so r0..r3 keep naming the same
     * arrays.
     */
    static void SWAP_ROWS(float[] a, float[] b) {
        for (int l=0; l < a.length; l++) {
            float tmp = a[l];
            a[l] = b[l];
            b[l] = tmp;
        }
    }
    static float fabs(float f) {
        return Math.abs(f);
    }

}
