import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Holds one shared M3G context, scene root, camera and model caches as static state, so initialize
 * must run before any other method.
 */
public final class SceneRenderer {
	private static Graphics3D graphics3D;
	private static Group sceneRoot;
	private static float fovScale;
	private static int viewportTop;
	private static int screenWidth;
	private static int screenHeight;
	private static int viewportHeight;
	private static Background background;
	private static Transform cameraTransform;
	private static Transform workTransform;
	private static float[] cameraMatrix;
	private static float fov;
	private static float aspect;
	private static Camera camera;
	private static Hashtable modelCache;
	private static Hashtable spriteCache;

	private SceneRenderer() {
	}

	/**
	 * Arguments are viewport top inset, bottom inset, screen width and screen height, passed on to
	 * setupViewport in that order.
	 */
	public static final void initialize(int i, int j, int k, int l) {
		modelCache = new Hashtable();
		spriteCache = new Hashtable();
		sceneRoot = new Group();
		graphics3D = Graphics3D.getInstance();
		background = new Background();
		// Colour clearing is off, so the 2D drawing already on the target shows through and only
		// depth is cleared each frame.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		setupViewport(i, j, k, l);
	}

	private static World loadWorld(int i) {
		World world = null;
		try {
			// Resources are named by number, so id 7 loads "/7"; an IOException leaves the result
			// null rather than failing.
			Object3D objects[] = Loader.load((new StringBuffer()).append("/").append(i).toString());
			for (int j = 0; j < objects.length; j++) {
				if (!(objects[j] instanceof World))
					continue;
				world = (World) objects[j];
				break;
			}

		} catch (IOException e) {
		}
		return world;
	}

	public static final void addMesh(MeshNode meshnode) {
		sceneRoot.addChild(meshnode.node);
	}

	public static final void clearScene() {
		// Dropping the old root lets cached MeshNodes be garbage collected once nothing else
		// refers to them; the caches still hold them.
		sceneRoot = new Group();
		System.gc();
	}

	public static final void render() {
		graphics3D.render(sceneRoot, null);
	}

	public static final float getDefaultFov() {
		return 40F;
	}

	public static final Graphics3D getGraphics3D() {
		return graphics3D;
	}

	/**
	 * The clip is narrowed to the viewport before binding, so 3D output stays between the top and
	 * bottom insets.
	 */
	public static final void bindTarget(Object obj) {
		setViewportClip(obj);
		graphics3D.bindTarget(obj, true, 0);
		graphics3D.clear(background);
		graphics3D.resetLights();
	}

	public static final void releaseTarget(Object obj) {
		graphics3D.releaseTarget();
		((Graphics) (Graphics) obj).setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Loads world j once and caches every listed id that is a Mesh; ids already cached, missing or
	 * of another type are skipped.
	 */
	public static final void preloadMeshes(int ids[], int j) {
		World world = loadWorld(j);
		if (world == null)
			return;
		for (int k = 0; k < ids.length; k++) {
			if (modelCache.get(new Integer(ids[k])) != null)
				continue;
			Object3D object3d = world.find(ids[k]);
			if (object3d == null || !(object3d instanceof javax.microedition.m3g.Mesh))
				continue;
			MeshNode meshnode = new MeshNode((Mesh) object3d);
			modelCache.put(new Integer(ids[k]), meshnode);
		}
	}

	/**
	 * With flag false only the cache is consulted; with flag true a miss loads world j and caches
	 * the found Mesh, or returns null.
	 */
	public static final MeshNode getMesh(int i, int j, boolean flag) {
		MeshNode meshnode;
		if ((meshnode = (MeshNode) modelCache.get(new Integer(i))) == null && flag) {
			World world;
			if ((world = loadWorld(j)) == null)
				return null;
			Object3D object3d;
			if ((object3d = world.find(i)) == null || !(object3d instanceof javax.microedition.m3g.Mesh))
				return null;
			meshnode = new MeshNode((Mesh) object3d);
			modelCache.put(new Integer(i), meshnode);
		}
		return meshnode;
	}

	/**
	 * The cache key is the sprite id alone, so a later call with a different world or k returns
	 * the first SpriteNode made.
	 */
	public static final SpriteNode getSprite(int i, int j, int k) {
		SpriteNode spritenode;
		if ((spritenode = (SpriteNode) spriteCache.get(new Integer(i))) == null) {
			World world = null;
			try {
				Object3D objects[] = Loader.load((new StringBuffer()).append("/").append(j).toString());
				// search from the last loaded object backwards
				for (int l = objects.length - 1; l >= 0; l--)
					if (objects[l] instanceof World) {
						world = (World) objects[l];
						break;
					}

			} catch (IOException e) {
			}
			if (world == null)
				return null;
			Image2D image2d = findImage(i, world);
			spritenode = new SpriteNode(image2d, k);
			spriteCache.put(new Integer(i), spritenode);
		}
		return spritenode;
	}

	public static final javax.microedition.m3g.Texture2D findTexture(int i, World world) {
		Mesh mesh;
		if ((mesh = (Mesh) world.find(i)) == null)
			return null;
		Appearance appearance;
		if ((appearance = mesh.getAppearance(0)) == null)
			return null;
		return (javax.microedition.m3g.Texture2D) appearance.getTexture(0);
	}

	private static Image2D findImage(int i, World world) {
		Image2D image2d;
		Texture2D texture2d;
		if ((texture2d = findTexture(i, world)) == null || (image2d = (Image2D) texture2d.getImage()) == null)
			return null;
		return image2d;
	}

	private static final void setupViewport(int j, int k, int l, int i1) {
		viewportTop = j;
		screenWidth = l;
		screenHeight = i1;
		// Example: screen height 320 with insets 20 and 40 gives a viewport 260 high, and aspect
		// is width over that, not over the full height.
		viewportHeight = i1 - j - k;
		aspect = (float) screenWidth / (float) viewportHeight;
		// The perspective angle is fov times 1.25, so the 45 set below becomes 56.25 degrees.
		fovScale = 1.25F;
		camera = new Camera();
		setFov(45F);
		cameraTransform = new Transform();
		workTransform = new Transform();
		cameraMatrix = new float[16];
	}

	private static void setViewportClip(Object obj) {
		((Graphics) (Graphics) obj).setClip(0, viewportTop, screenWidth, viewportHeight);
	}

	// Transforms a world-space point into screen coordinates.
	public static final void projectPoint(float point[]) {
		// The inverted camera transform takes the point into view space before the projection
		// matrix is applied.
		workTransform.set(cameraTransform);
		workTransform.invert();
		workTransform.transform(point);
		camera.getProjection(workTransform);
		workTransform.transform(point);
		// Dividing by w (point[3]) maps to normalized coordinates; x spans the full width and y is
		// flipped and shifted by viewportTop. A point with w of zero gives infinite coordinates.
		point[0] = 0.5F * (float) screenWidth * point[0] / point[3] + (float) (screenWidth >> 1);
		point[1] = -0.5F * (float) viewportHeight * point[1] / point[3] + (float) (viewportHeight >> 1) + (float) viewportTop;
	}

	private static void setFov(float f) {
		fov = f;
		// Near and far planes are 10 and 10000, so points closer than 10 units are clipped.
		camera.setPerspective(fov * fovScale, aspect, 10F, 10000F);
	}

	public static final Transform getCameraTransform() {
		return cameraTransform;
	}

	// Builds the camera matrix from a position, a view direction and an up vector.
	public static final void lookAt(float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7, float f8) {
		// Near-zero components are snapped to zero to keep the normalized axes stable; an all-zero
		// direction yields NaN.
		if (f3 < 0.0001F && f3 > -0.0001F)
			f3 = 0.0F;
		if (f4 < 0.0001F && f4 > -0.0001F)
			f4 = 0.0F;
		if (f5 < 0.0001F && f5 > -0.0001F)
			f5 = 0.0F;
		float f9 = 1.0F / (float) Math.sqrt(f3 * f3 + f4 * f4 + f5 * f5);
		float f10 = f3 *= f9;
		float f11 = f4 *= f9;
		float f12 = f5 *= f9;
		float f13 = f11 * f8 - f12 * f7;
		float f14 = f12 * f6 - f10 * f8;
		float f15 = f10 * f7 - f11 * f6;
		// Side axis is direction cross up; if up is parallel to the direction its length is zero
		// and the matrix becomes NaN.
		f9 = 1.0F / (float) Math.sqrt(f13 * f13 + f14 * f14 + f15 * f15);
		float f16 = f13 *= f9;
		float f17 = f14 *= f9;
		float f18 = f15 *= f9;
		float f19 = f17 * f5 - f18 * f4;
		float f20 = f18 * f3 - f16 * f5;
		float f21 = f16 * f4 - f17 * f3;
		cameraMatrix[0] = f16;
		cameraMatrix[1] = f19;
		// The camera looks down its negative Z, so the column holds the negated direction.
		cameraMatrix[2] = -f10;
		cameraMatrix[3] = f;
		cameraMatrix[4] = f17;
		cameraMatrix[5] = f20;
		cameraMatrix[6] = -f11;
		cameraMatrix[7] = f1;
		cameraMatrix[8] = f18;
		cameraMatrix[9] = f21;
		cameraMatrix[10] = -f12;
		cameraMatrix[11] = f2;
		cameraMatrix[12] = 0.0F;
		cameraMatrix[13] = 0.0F;
		cameraMatrix[14] = 0.0F;
		cameraMatrix[15] = 1.0F;
		cameraTransform.set(cameraMatrix);
		getGraphics3D().setCamera(camera, cameraTransform);
	}
}
