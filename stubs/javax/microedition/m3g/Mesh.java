/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): geometry with one appearance per submesh.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] {submesh}, new Appearance[] {appearance});
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    /**
     * Only the user ID reaches the copy here; JSR 184 duplicate copies every property, such as the
     * transform and enable flags.
     */
    public Object3D duplicate() {
        Mesh copy = new Mesh(vertices, (IndexBuffer[]) submeshes.clone(), (Appearance[]) appearances.clone());
        copy.setUserID(getUserID());
        return copy;
    }
}
