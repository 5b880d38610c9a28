/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): the root of a loaded world. The worlds this game
 * ships are blank placeholders, so find gives an empty Mesh with the asked user id, made once.
 */
package javax.microedition.m3g;

public class World extends Group {
    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        // M3G would return null; this stub adds a Mesh.
        if (found == null) {
            Appearance appearance = new Appearance();
            appearance.setCompositingMode(new CompositingMode());
            appearance.setPolygonMode(new PolygonMode());
            appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 1, 1)));
            Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}), appearance);
            mesh.setUserID(userID);
            addChild(mesh);
            found = mesh;
        }
        return found;
    }
}
