/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): blending and depth settings, kept as set.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;

    private boolean depthTest = true, depthWrite = true, alphaWrite = true;
    private int blending = REPLACE;
    private float depthFactor, depthUnits;

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    /**
     * Takes any int; JSR 184 rejects an unknown mode with IllegalArgumentException.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthOffset(float factor, float units) {
        depthFactor = factor;
        depthUnits = units;
    }
}
