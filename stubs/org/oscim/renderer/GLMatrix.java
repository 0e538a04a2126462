/*
 * Stand-in for org.oscim.renderer.GLMatrix of org.mapsforge:vtm 0.21.0, whose matrix operations are
 * native methods implemented in vtm's JNI libraries, built for Android's processors only. The class
 * of the same name in the vtm jar fails on its first use without them (UnsatisfiedLinkError in
 * Viewport's constructor, so no org.oscim.map.Map can be built). This one keeps the same public API
 * and does the same 4x4 float arithmetic in Java; this source root comes before the vtm jar on the
 * class path, so vtm's Viewport and ViewController use it. Matrices are column-major, as OpenGL
 * takes them.
 */
package org.oscim.renderer;

import org.oscim.backend.GLAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLMatrix {

    private final float[] mat = new float[16];

    /** Buffer handed to GL by setAsUniform. */
    private final FloatBuffer buffer = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    private final float[] tmp = new float[16];

    /**
     * A new identity matrix.
     */
    public GLMatrix() {
        setIdentity();
    }

    /**
     * Sets this matrix from a column-major array of 16 values.
     */
    public void set(float[] m) {
        if (m == null || m.length != 16)
            throw new IllegalArgumentException("Bad Array!");
        System.arraycopy(m, 0, mat, 0, 16);
    }

    /**
     * Copies this matrix into a column-major array of 16 values.
     */
    public void get(float[] m) {
        if (m == null || m.length != 16)
            throw new IllegalArgumentException("Bad Array!");
        System.arraycopy(mat, 0, m, 0, 16);
    }

    /**
     * this = m
     */
    public void copy(GLMatrix m) {
        System.arraycopy(m.mat, 0, mat, 0, 16);
    }

    /**
     * Projects the point vec[0..2] (w = 1) and divides by w, in place.
     */
    public void prj(float[] vec) {
        if (vec == null || vec.length < 3)
            throw new IllegalArgumentException("Bad Array!");
        project3(vec, 0, vec, 0);
    }

    /**
     * Projects cnt points of three values each, starting at index offset of vec, in place.
     */
    public void prj3D(float[] vec, int offset, int cnt) {
        if (vec == null || offset < 0 || offset + cnt * 3 > vec.length)
            throw new IllegalArgumentException("Bad Array!");
        for (int i = 0; i < cnt; i++)
            project3(vec, offset + i * 3, vec, offset + i * 3);
    }

    /**
     * Projects cnt points of two values each (z = 0), starting at index offset of vec, in place.
     */
    public void prj2D(float[] vec, int offset, int cnt) {
        prj2D(vec, offset, vec, offset, cnt);
    }

    /**
     * Projects cnt points of two values each (z = 0) from src into dst.
     */
    public void prj2D(float[] src, int src_offset, float[] dst, int dst_offset, int cnt) {
        if (src == null || dst == null || src_offset < 0 || dst_offset < 0
                || src_offset + cnt * 2 > src.length || dst_offset + cnt * 2 > dst.length)
            throw new IllegalArgumentException("Bad Array!");
        for (int i = 0; i < cnt; i++) {
            float x = src[src_offset + i * 2];
            float y = src[src_offset + i * 2 + 1];
            float w = mat[3] * x + mat[7] * y + mat[15];
            dst[dst_offset + i * 2] = (mat[0] * x + mat[4] * y + mat[12]) / w;
            dst[dst_offset + i * 2 + 1] = (mat[1] * x + mat[5] * y + mat[13]) / w;
        }
    }

    /**
     * this = this * rhs
     */
    public void multiplyRhs(GLMatrix rhs) {
        mul(tmp, mat, rhs.mat);
        System.arraycopy(tmp, 0, mat, 0, 16);
    }

    /**
     * this = lhs * this
     */
    public void multiplyLhs(GLMatrix lhs) {
        mul(tmp, lhs.mat, mat);
        System.arraycopy(tmp, 0, mat, 0, 16);
    }

    /**
     * this = lhs * rhs
     */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        mul(tmp, lhs.mat, rhs.mat);
        System.arraycopy(tmp, 0, mat, 0, 16);
    }

    /**
     * this = transpose(mat)
     */
    public void transposeM(GLMatrix m) {
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                tmp[c * 4 + r] = m.mat[r * 4 + c];
        System.arraycopy(tmp, 0, mat, 0, 16);
    }

    /**
     * Sets a rotation of a degrees about the axis (x, y, z).
     */
    public void setRotation(float a, float x, float y, float z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        setIdentity();
        if (len == 0)
            return;
        double ux = x / len, uy = y / len, uz = z / len;
        double rad = Math.toRadians(a);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1 - c;
        mat[0] = (float) (ux * ux * t + c);
        mat[1] = (float) (uy * ux * t + uz * s);
        mat[2] = (float) (uz * ux * t - uy * s);
        mat[4] = (float) (ux * uy * t - uz * s);
        mat[5] = (float) (uy * uy * t + c);
        mat[6] = (float) (uz * uy * t + ux * s);
        mat[8] = (float) (ux * uz * t + uy * s);
        mat[9] = (float) (uy * uz * t - ux * s);
        mat[10] = (float) (uz * uz * t + c);
    }

    /**
     * Sets a translation by (x, y, z).
     */
    public void setTranslation(float x, float y, float z) {
        setIdentity();
        mat[12] = x;
        mat[13] = y;
        mat[14] = z;
    }

    /**
     * Sets a scale by (x, y, z).
     */
    public void setScale(float x, float y, float z) {
        setIdentity();
        mat[0] = x;
        mat[5] = y;
        mat[10] = z;
    }

    /**
     * Sets a translation by (tx, ty) and an x/y scale; the scale applies before the translation.
     */
    public void setTransScale(float tx, float ty, float scale) {
        setIdentity();
        mat[0] = scale;
        mat[5] = scale;
        mat[12] = tx;
        mat[13] = ty;
    }

    /**
     * Hands this matrix to the GL shader uniform at location (drawing only; needs a GL backend).
     */
    public void setAsUniform(int location) {
        buffer.clear();
        buffer.put(mat);
        buffer.flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    /**
     * Sets the value at position pos (0..15, column-major).
     */
    public void setValue(int pos, float value) {
        if (pos < 0 || pos > 15)
            throw new IllegalArgumentException("Index out of range");
        mat[pos] = value;
    }

    /**
     * Shifts depth by a small step per delta, so that later draws win the depth test (drawing only).
     */
    public void addDepthOffset(int delta) {
        mat[14] += delta * (1f / (1 << 16)) * mat[15];
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            mat[i] = (i % 5 == 0) ? 1 : 0;
    }

    /**
     * Nothing native to free.
     */
    @Override
    public void finalize() {
    }

    private void project3(float[] src, int so, float[] dst, int dO) {
        float x = src[so], y = src[so + 1], z = src[so + 2];
        float w = mat[3] * x + mat[7] * y + mat[11] * z + mat[15];
        float rx = mat[0] * x + mat[4] * y + mat[8] * z + mat[12];
        float ry = mat[1] * x + mat[5] * y + mat[9] * z + mat[13];
        float rz = mat[2] * x + mat[6] * y + mat[10] * z + mat[14];
        dst[dO] = rx / w;
        dst[dO + 1] = ry / w;
        dst[dO + 2] = rz / w;
    }

    /** r = a * b, all column-major; r must not be a or b. */
    private static void mul(float[] r, float[] a, float[] b) {
        for (int c = 0; c < 4; c++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += a[k * 4 + row] * b[c * 4 + k];
                r[c * 4 + row] = sum;
            }
        }
    }

    /**
     * Perspective projection for the view volume (left, right, bottom, top, near, far).
     */
    public static void frustumM(float[] m, int offset, float left, float right,
                                float bottom, float top, float near, float far) {
        if (left == right || top == bottom || near == far || near <= 0 || far <= 0)
            throw new IllegalArgumentException("bad frustum");
        float rw = 1 / (right - left);
        float rh = 1 / (top - bottom);
        float rd = 1 / (near - far);
        for (int i = 0; i < 16; i++)
            m[offset + i] = 0;
        m[offset] = 2 * near * rw;
        m[offset + 5] = 2 * near * rh;
        m[offset + 8] = (right + left) * rw;
        m[offset + 9] = (top + bottom) * rh;
        m[offset + 10] = (far + near) * rd;
        m[offset + 11] = -1;
        m[offset + 14] = 2 * far * near * rd;
    }

    /**
     * Inverts the matrix at mOffset of m into mInv; false (mInv untouched) when it is singular.
     */
    public static boolean invertM(float[] mInv, int mInvOffset, float[] m, int mOffset) {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++)
            a[i] = m[mOffset + i];
        double[] inv = new double[16];

        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15]
                + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15]
                - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15]
                + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14]
                - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15]
                - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15]
                + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15]
                - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14]
                + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15]
                + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15]
                - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15]
                + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14]
                - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11]
                - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11]
                + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11]
                - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10]
                + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];

        double det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
        if (det == 0)
            return false;
        for (int i = 0; i < 16; i++)
            mInv[mInvOffset + i] = (float) (inv[i] / det);
        return true;
    }

    /**
     * Viewing matrix for an eye at (eyeX, eyeY, eyeZ) looking at (centerX, centerY, centerZ).
     */
    public static void lookAt(float[] rm, int rmOffset, float eyeX, float eyeY, float eyeZ,
                              float centerX, float centerY, float centerZ,
                              float upX, float upY, float upZ) {
        float fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
        float rlf = 1 / (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx *= rlf;
        fy *= rlf;
        fz *= rlf;
        // side = forward x up
        float sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
        float rls = 1 / (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx *= rls;
        sy *= rls;
        sz *= rls;
        // recomputed up = side x forward
        float ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;

        rm[rmOffset] = sx;
        rm[rmOffset + 1] = ux;
        rm[rmOffset + 2] = -fx;
        rm[rmOffset + 3] = 0;
        rm[rmOffset + 4] = sy;
        rm[rmOffset + 5] = uy;
        rm[rmOffset + 6] = -fy;
        rm[rmOffset + 7] = 0;
        rm[rmOffset + 8] = sz;
        rm[rmOffset + 9] = uz;
        rm[rmOffset + 10] = -fz;
        rm[rmOffset + 11] = 0;
        rm[rmOffset + 12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
        rm[rmOffset + 13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
        rm[rmOffset + 14] = fx * eyeX + fy * eyeY + fz * eyeZ;
        rm[rmOffset + 15] = 1;
    }

    /**
     * Orthographic projection for the view volume (left, right, bottom, top, near, far).
     */
    public static void orthoM(float[] m, int mOffset, float left, float right,
                              float bottom, float top, float near, float far) {
        if (left == right || bottom == top || near == far)
            throw new IllegalArgumentException("bad ortho");
        float rw = 1 / (right - left);
        float rh = 1 / (top - bottom);
        float rd = 1 / (far - near);
        for (int i = 0; i < 16; i++)
            m[mOffset + i] = 0;
        m[mOffset] = 2 * rw;
        m[mOffset + 5] = 2 * rh;
        m[mOffset + 10] = -2 * rd;
        m[mOffset + 12] = -(right + left) * rw;
        m[mOffset + 13] = -(top + bottom) * rh;
        m[mOffset + 14] = -(far + near) * rd;
        m[mOffset + 15] = 1;
    }
}
