/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): the 3D rendering context. It binds and releases a
 * target and keeps the camera, and draws nothing: a renderer is not rebuilt here.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * Rebinding while bound is allowed here; JSR 184 throws IllegalStateException.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null)
            throw new NullPointerException();
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
    }

    public void resetLights() {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.set(transform);
    }

    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
