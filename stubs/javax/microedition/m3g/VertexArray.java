/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): vertex data, copied in as the game sets it.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int count, components;
    private final short[] values;

    /**
     * bytes is ignored; M3G uses it as component size.
     */
    public VertexArray(int count, int components, int bytes) {
        this.count = count;
        this.components = components;
        this.values = new short[count * components];
    }

    public void set(int first, int n, short[] src) {
        System.arraycopy(src, 0, values, first * components, n * components);
    }

    public void set(int first, int n, byte[] src) {
        for (int i = 0; i < n * components; i++)
            values[first * components + i] = src[i];
    }
}
