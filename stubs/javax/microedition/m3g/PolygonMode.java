/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): face culling settings, kept as set.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_NONE = 160;

    private int culling;
    private boolean perspectiveCorrection;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
