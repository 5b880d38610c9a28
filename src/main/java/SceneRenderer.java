/*
 * Wraps one M3G Graphics3D in static state: a root Group of meshes, one Camera, and caches of
 * meshes and sprites read from numbered resource files. initialize must run first; it sets up a
 * depth-only background and a viewport band between the top and bottom margins. A frame binds a
 * Graphics target (clipping to that band and clearing depth), sets the camera through lookAt, adds
 * meshes and renders the root, then releases the target to restore the full-screen clip.
 * projectPoint reuses the pose set by lookAt to map world points onto the same band.
 */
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

public final class SceneRenderer {
	private static Graphics3D graphics3D;
	private static Group sceneRoot;
	/**
	 * Multiplies every angle given to setFov; 1.25 turns 45 into a 56.25-degree perspective.
	 */
	private static float fovScale;
	private static int viewportTop;
	private static int screenWidth;
	private static int screenHeight;
	private static int viewportHeight;
	private static Background background;
	/**
	 * Holds the camera pose written by lookAt and read by projectPoint.
	 */
	private static Transform cameraTransform;
	/**
	 * Scratch transform, overwritten on each projectPoint call.
	 */
	private static Transform workTransform;
	private static float[] cameraMatrix;
	private static float fov;
	private static float aspect;
	private static Camera camera;
	/**
	 * Both caches are keyed by Integer ids, and clearScene leaves them intact.
	 */
	private static Hashtable modelCache;
	private static Hashtable spriteCache;

	private SceneRenderer() {
	}

	/**
	 * Must precede the other methods that use these fields, since all of them are created here.
	 */
	public static final void initialize(int top, int bottom, int width, int height) {
		modelCache = new Hashtable();
		spriteCache = new Hashtable();
		sceneRoot = new Group();
		graphics3D = Graphics3D.getInstance();
		background = new Background();
		// Only depth is cleared on bind, so anything already drawn on the target stays visible
		// behind the 3D scene.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		setupViewport(top, bottom, width, height);
	}

	/**
	 * Reads the resource named "/" plus the id and returns its first World, or null on an
	 * IOException or when none is present; each call loads the file again.
	 */
	private static World loadWorld(int id) {
		World world = null;
		try {
			Object3D objects[] = Loader.load("/" + id);
			for (int i = 0; i < objects.length; i++) {
				if (!(objects[i] instanceof World))
					continue;
				world = (World) objects[i];
				break;
			}

		} catch (IOException e) {
		}
		return world;
	}

	public static final void addMesh(MeshNode meshNode) {
		sceneRoot.addChild(meshNode.node);
	}

	/**
	 * Detaches every mesh by replacing the root; cached MeshNodes survive and can be added again.
	 */
	public static final void clearScene() {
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

	public static final void bindTarget(Object target) {
		// The clip is narrowed to the viewport band before binding; target must be a Graphics or
		// the cast throws ClassCastException.
		setViewportClip(target);
		// Depth buffering is on, the depth buffer is cleared and lights are reset, so every frame
		// starts with no lights.
		graphics3D.bindTarget(target, true, 0);
		graphics3D.clear(background);
		graphics3D.resetLights();
	}

	public static final void releaseTarget(Object target) {
		// Pairs with bindTarget; the full-screen clip is restored after the 3D target is let go.
		graphics3D.releaseTarget();
		((Graphics) target).setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Loads the world once and caches every listed id that is a Mesh; ids already cached, missing or
	 * of another type are skipped.
	 */
	public static final void preloadMeshes(int ids[], int worldId) {
		World world = loadWorld(worldId);
		if (world == null)
			return;
		for (int i = 0; i < ids.length; i++) {
			if (modelCache.get(new Integer(ids[i])) != null)
				continue;
			Object3D object3d = world.find(ids[i]);
			if (object3d == null || !(object3d instanceof Mesh))
				continue;
			MeshNode meshNode = new MeshNode((Mesh) object3d);
			modelCache.put(new Integer(ids[i]), meshNode);
		}
	}

	/**
	 * With load false only the cache is consulted; with load true a miss loads the world and caches
	 * the found Mesh, or returns null.
	 */
	public static final MeshNode getMesh(int id, int worldId, boolean load) {
		MeshNode meshNode = (MeshNode) modelCache.get(new Integer(id));
		if (meshNode == null && load) {
			World world = loadWorld(worldId);
			if (world == null)
				return null;
			Object3D object3d = world.find(id);
			if (object3d == null || !(object3d instanceof Mesh))
				return null;
			meshNode = new MeshNode((Mesh) object3d);
			modelCache.put(new Integer(id), meshNode);
		}
		return meshNode;
	}

	/**
	 * The cache key is the sprite id alone, so a later call with a different world or size returns
	 * the first SpriteNode made.
	 */
	public static final SpriteNode getSprite(int id, int worldId, int size) {
		SpriteNode spriteNode = (SpriteNode) spriteCache.get(new Integer(id));
		if (spriteNode == null) {
			World world = null;
			try {
				Object3D objects[] = Loader.load("/" + worldId);
				// search from the last loaded object backwards
				for (int i = objects.length - 1; i >= 0; i--)
					if (objects[i] instanceof World) {
						world = (World) objects[i];
						break;
					}

			} catch (IOException e) {
			}
			if (world == null)
				return null;
			// When the id names no textured Mesh, findImage gives null and a SpriteNode is still
			// built and cached with that null image.
			Image2D image2d = findImage(id, world);
			spriteNode = new SpriteNode(image2d, size);
			spriteCache.put(new Integer(id), spriteNode);
		}
		return spriteNode;
	}

	public static final Texture2D findTexture(int id, World world) {
		// id must name a Mesh or nothing; any other Object3D type makes the cast throw
		// ClassCastException. Only the first submesh's appearance and first texture unit are read.
		Mesh mesh = (Mesh) world.find(id);
		if (mesh == null)
			return null;
		Appearance appearance = mesh.getAppearance(0);
		if (appearance == null)
			return null;
		return appearance.getTexture(0);
	}

	private static Image2D findImage(int id, World world) {
		Texture2D texture2d = findTexture(id, world);
		if (texture2d == null)
			return null;
		return texture2d.getImage();
	}

	private static final void setupViewport(int top, int bottom, int width, int height) {
		viewportTop = top;
		screenWidth = width;
		screenHeight = height;
		// The band excludes both margins: a 240x320 screen with top 20 and bottom 40 gives a
		// 260-pixel band and an aspect of 240/260, about 0.92.
		viewportHeight = height - top - bottom;
		aspect = (float) screenWidth / viewportHeight;
		fovScale = 1.25F;
		camera = new Camera();
		setFov(45F);
		cameraTransform = new Transform();
		workTransform = new Transform();
		cameraMatrix = new float[16];
	}

	private static void setViewportClip(Object target) {
		((Graphics) target).setClip(0, viewportTop, screenWidth, viewportHeight);
	}

	// Transforms a world-space point into screen coordinates.
	public static final void projectPoint(float point[]) {
		// Applies the inverse camera pose and then the projection, reusing workTransform for both,
		// so lookAt must have set cameraTransform first; point needs four components, x, y, z and
		// w.
		workTransform.set(cameraTransform);
		workTransform.invert();
		workTransform.transform(point);
		camera.getProjection(workTransform);
		workTransform.transform(point);
		// Dividing by w (point[3]) maps to normalized coordinates; x spans the full width and y is
		// flipped and shifted by viewportTop. A point with w of zero gives infinite coordinates.
		point[0] = 0.5F * screenWidth * point[0] / point[3] + (screenWidth >> 1);
		point[1] = -0.5F * viewportHeight * point[1] / point[3] + (viewportHeight >> 1) + viewportTop;
	}

	private static void setFov(float angle) {
		fov = angle;
		// Near and far planes are fixed at 10 and 10000.
		camera.setPerspective(fov * fovScale, aspect, 10F, 10000F);
	}

	public static final Transform getCameraTransform() {
		return cameraTransform;
	}

	// Builds the camera matrix from a position, a view direction and an up vector.
	public static final void lookAt(float eyeX, float eyeY, float eyeZ, float dirX, float dirY, float dirZ, float upX, float upY, float upZ) {
		// Components within 0.0001 of zero are snapped to zero. A zero direction, or an up vector
		// parallel to it, gives a zero length here, and the matrix fills with infinity or NaN.
		if (dirX < 0.0001F && dirX > -0.0001F)
			dirX = 0.0F;
		if (dirY < 0.0001F && dirY > -0.0001F)
			dirY = 0.0F;
		if (dirZ < 0.0001F && dirZ > -0.0001F)
			dirZ = 0.0F;
		float scale = 1.0F / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
		dirX *= scale;
		dirY *= scale;
		dirZ *= scale;
		// side is the direction crossed with up, and the camera up is side crossed with the
		// direction, giving three orthonormal axes.
		float sideX = dirY * upZ - dirZ * upY;
		float sideY = dirZ * upX - dirX * upZ;
		float sideZ = dirX * upY - dirY * upX;
		scale = 1.0F / (float) Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
		sideX *= scale;
		sideY *= scale;
		sideZ *= scale;
		float cameraUpX = sideY * dirZ - sideZ * dirY;
		float cameraUpY = sideZ * dirX - sideX * dirZ;
		float cameraUpZ = sideX * dirY - sideY * dirX;
		// Rows are written in order, so the columns hold side, camera up, the negated direction
		// (M3G cameras look down -Z) and the eye. Looking along (0, 0, -1) with up (0, 1, 0) gives
		// side (1, 0, 0) and an identity rotation.
		cameraMatrix[0] = sideX;
		cameraMatrix[1] = cameraUpX;
		cameraMatrix[2] = -dirX;
		cameraMatrix[3] = eyeX;
		cameraMatrix[4] = sideY;
		cameraMatrix[5] = cameraUpY;
		cameraMatrix[6] = -dirY;
		cameraMatrix[7] = eyeY;
		cameraMatrix[8] = sideZ;
		cameraMatrix[9] = cameraUpZ;
		cameraMatrix[10] = -dirZ;
		cameraMatrix[11] = eyeZ;
		cameraMatrix[12] = 0.0F;
		cameraMatrix[13] = 0.0F;
		cameraMatrix[14] = 0.0F;
		cameraMatrix[15] = 1.0F;
		cameraTransform.set(cameraMatrix);
		// Also hands the camera to Graphics3D, so later renders use this pose.
		getGraphics3D().setCamera(camera, cameraTransform);
	}
}
