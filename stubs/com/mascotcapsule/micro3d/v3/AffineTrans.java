/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 renderer: a 3x4 fixed-point transform
 * (4096 is 1.0) with the members the game calls.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;

    public void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13, int a20, int a21, int a22, int a23) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void rotationZ(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    public void rotationY(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    /** This becomes this times t. */
    public void mul(AffineTrans t) {
        mul(this, t);
    }

    /** This becomes a times b. */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] r = new int[12];
        int[] x = a.toArray(), y = b.toArray();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long v = j == 3 ? (long) x[i * 4 + 3] << 12 : 0;
                for (int k = 0; k < 3; k++) {
                    v += (long) x[i * 4 + k] * y[k * 4 + j];
                }
                r[i * 4 + j] = (int) (v >> 12);
            }
        }
        set(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11]);
    }

    /** A view transform from the eye, looking along look, with up as the up direction. */
    public void lookAt(Vector3D eye, Vector3D look, Vector3D up) {
        int[] f = unit(look.x, look.y, look.z);
        int[] s = unit(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
        int[] u = { (s[1] * f[2] - s[2] * f[1]) >> 12, (s[2] * f[0] - s[0] * f[2]) >> 12, (s[0] * f[1] - s[1] * f[0]) >> 12 };
        set(s[0], s[1], s[2], 0, u[0], u[1], u[2], 0, -f[0], -f[1], -f[2], 0);
        m03 = -(int) (((long) m00 * eye.x + (long) m01 * eye.y + (long) m02 * eye.z) >> 12);
        m13 = -(int) (((long) m10 * eye.x + (long) m11 * eye.y + (long) m12 * eye.z) >> 12);
        m23 = -(int) (((long) m20 * eye.x + (long) m21 * eye.y + (long) m22 * eye.z) >> 12);
    }

    private static int[] unit(long x, long y, long z) {
        long len = (long) Math.sqrt((double) (x * x + y * y + z * z));
        if (len == 0) {
            return new int[3];
        }
        return new int[] { (int) (x * 4096 / len), (int) (y * 4096 / len), (int) (z * 4096 / len) };
    }

    private int[] toArray() {
        return new int[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23 };
    }
}
