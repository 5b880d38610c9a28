/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): a perspective camera whose projection matrix is
 * computed for real, because the game projects points with it.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    private float fovy = 60f, aspect = 1f, near = 1f, far = 1000f;

    public void setPerspective(float fovy, float aspect, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
    }

    /**
     * Gives 0 where JSR 184 returns the projection type.
     */
    public int getProjection(Transform t) {
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2));
        t.set(new float[] {
            h / aspect, 0, 0, 0,
            0, h, 0, 0,
            0, 0, (near + far) / (near - far), 2 * near * far / (near - far),
            0, 0, -1, 0
        });
        return 0;
    }
}
