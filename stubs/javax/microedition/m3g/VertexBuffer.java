/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): the vertex arrays of a shape.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions, colors;
    private float scale = 1f;
    private int defaultColor = 0xffffffff;

    /**
     * bias is ignored here, unlike M3G, which applies it.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.scale = scale;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
