/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): what a clear of the target clears.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean colorClear = true, depthClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
