// Stand-in for the Micro3D v3 renderer's 3x4 transform: computes for real in its fixed point
// (rotation part 4096 = 1.0, translation in plain units, 4096 angle units = one turn).
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    /** Starts as the identity. */
    public AffineTrans() {
        setIdentity();
    }

    public AffineTrans(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        set(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23);
    }

    public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    public void set(AffineTrans a) {
        set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    private void setRotation(int r00, int r01, int r02, int r10, int r11, int r12, int r20, int r21, int r22) {
        set(r00, r01, r02, m03, r10, r11, r12, m13, r20, r21, r22, m23);
    }

    /** Sets the rotation part to a turn about X (y to z); the translation stays. */
    public void rotationX(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    /** Sets the rotation part to a turn about Y (a quarter turn maps +z to +x); the translation stays. */
    public void rotationY(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    /** Sets the rotation part to a turn about Z (x to y); the translation stays. */
    public void rotationZ(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    public void setRotationY(int angle) {
        rotationY(angle);
    }

    private static int dot(long a, long b, long c, long x, long y, long z) {
        return (int) ((a * x + b * y + c * z + 2048) >> 12);
    }

    /** this = this * a (a is applied first). */
    public void mul(AffineTrans a) {
        set(dot(m00, m01, m02, a.m00, a.m10, a.m20), dot(m00, m01, m02, a.m01, a.m11, a.m21),
                dot(m00, m01, m02, a.m02, a.m12, a.m22), dot(m00, m01, m02, a.m03, a.m13, a.m23) + m03,
                dot(m10, m11, m12, a.m00, a.m10, a.m20), dot(m10, m11, m12, a.m01, a.m11, a.m21),
                dot(m10, m11, m12, a.m02, a.m12, a.m22), dot(m10, m11, m12, a.m03, a.m13, a.m23) + m13,
                dot(m20, m21, m22, a.m00, a.m10, a.m20), dot(m20, m21, m22, a.m01, a.m11, a.m21),
                dot(m20, m21, m22, a.m02, a.m12, a.m22), dot(m20, m21, m22, a.m03, a.m13, a.m23) + m23);
    }

    /** Answers a new vector: this applied to the point v. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(dot(m00, m01, m02, v.x, v.y, v.z) + m03, dot(m10, m11, m12, v.x, v.y, v.z) + m13,
                dot(m20, m21, m22, v.x, v.y, v.z) + m23);
    }

    /**
     * Sets the view transform of a camera at pos looking along the direction look: in view space x
     * points right, y down and z forward, so a point ahead of the camera gets a positive z.
     */
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look);
        f.unit();
        Vector3D u = new Vector3D(up);
        u.unit();
        Vector3D r = new Vector3D(f);
        r.outerProduct(u);
        r.unit();
        u.set(f);
        u.outerProduct(r);
        u.unit();
        set(r.x, r.y, r.z, -dot(r.x, r.y, r.z, pos.x, pos.y, pos.z),
                u.x, u.y, u.z, -dot(u.x, u.y, u.z, pos.x, pos.y, pos.z),
                f.x, f.y, f.z, -dot(f.x, f.y, f.z, pos.x, pos.y, pos.z));
    }
}
