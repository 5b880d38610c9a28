/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): an object that carries a transform.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private final Transform transform = new Transform();

    public void setTransform(Transform t) {
        if (t == null)
            transform.setIdentity();
        else
            transform.set(t);
    }

    public void getTransform(Transform t) {
        t.set(transform);
    }
}
