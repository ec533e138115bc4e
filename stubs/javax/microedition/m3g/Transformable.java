/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class Transformable, written for this project.
 * It does the scene graph for real and renders nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float tx;
    float ty;
    float tz;
    /** Orientation as a unit quaternion (w, x, y, z); replaced, never changed in place. */
    float[] orientation = {1, 0, 0, 0};
    float sx = 1;
    float sy = 1;
    float sz = 1;

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = rotation(angle, ax, ay, az);
    }

    /** orientation = orientation * rotation(angle, axis). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] q = orientation;
        float[] r = rotation(angle, ax, ay, az);
        orientation = new float[] {
            q[0] * r[0] - q[1] * r[1] - q[2] * r[2] - q[3] * r[3],
            q[0] * r[1] + q[1] * r[0] + q[2] * r[3] - q[3] * r[2],
            q[0] * r[2] - q[1] * r[3] + q[2] * r[0] + q[3] * r[1],
            q[0] * r[3] + q[1] * r[2] - q[2] * r[1] + q[3] * r[0]};
    }

    public void scale(float sx, float sy, float sz) {
        this.sx *= sx;
        this.sy *= sy;
        this.sz *= sz;
    }

    /** The quaternion of a rotation by angle degrees about the axis. */
    private static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return new float[] {1, 0, 0, 0};
        }
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0) {
            throw new IllegalArgumentException("Rotation axis is zero");
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) (Math.sin(half) / length);
        return new float[] {(float) Math.cos(half), ax * s, ay * s, az * s};
    }

    /** Post-multiplies t by this object's composite transform T R S, or by its inverse. */
    void compose(Transform t, boolean inverse) {
        float w = orientation[0];
        float x = orientation[1];
        float y = orientation[2];
        float z = orientation[3];
        float k = 2 / (w * w + x * x + y * y + z * z);
        if (inverse) {
            x = -x;
            y = -y;
            z = -z;
        }
        float[] r = {
            1 - k * (y * y + z * z), k * (x * y - w * z), k * (x * z + w * y), 0,
            k * (x * y + w * z), 1 - k * (x * x + z * z), k * (y * z - w * x), 0,
            k * (x * z - w * y), k * (y * z + w * x), 1 - k * (x * x + y * y), 0,
            0, 0, 0, 1};
        if (inverse) {
            if (sx == 0 || sy == 0 || sz == 0) {
                throw new ArithmeticException("Transform cannot be inverted");
            }
            t.post(Transform.affine(1 / sx, 1 / sy, 1 / sz, 0, 0, 0));
            t.post(r);
            t.post(Transform.affine(1, 1, 1, -tx, -ty, -tz));
        } else {
            t.post(Transform.affine(1, 1, 1, tx, ty, tz));
            t.post(r);
            t.post(Transform.affine(sx, sy, sz, 0, 0, 0));
        }
    }

    void copyTo(Object3D copy) {
        super.copyTo(copy);
        Transformable t = (Transformable) copy;
        t.setTranslation(tx, ty, tz);
        t.orientation = orientation;
        t.sx = sx;
        t.sy = sy;
        t.sz = sz;
    }
}
