/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): a node with a transform and two enable flags.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    private boolean renderingEnabled = true;
    private boolean pickingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }
}
