/*
 * Stand-in for JSR 184 (Mobile 3D Graphics): loads a world resource. An absent resource fails
 * with an IOException; a present one, all blank placeholders here, gives an empty World.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        in.close();
        return new Object3D[] {new World()};
    }
}
