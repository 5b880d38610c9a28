/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): triangle strips, implicit or explicit indices.
 */
package javax.microedition.m3g;

/**
 * Keeps strip indices without the argument checks of JSR 184, where a strip length under three
 * throws.
 */
public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] lengths;

    public TriangleStripArray(int first, int[] lengths) {
        this.lengths = lengths;
        int total = 0;
        for (int i = 0; i < lengths.length; i++)
            total += lengths[i];
        indices = new int[total];
        for (int i = 0; i < total; i++)
            indices[i] = first + i;
    }

    public TriangleStripArray(int[] indices, int[] lengths) {
        this.indices = indices;
        this.lengths = lengths;
    }
}
