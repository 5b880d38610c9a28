/*
 * Renders the race scene: a backdrop tiled along the view direction, the road, the track objects,
 * the character, markers, effects and a falling-particle effect, all drawn through the shared
 * SceneRenderer. The loader calls loadStage with stages 0 to 3 in order: stage 1 stores the camera
 * zones and loads the road, stage 2 sets up theme resources, and stage 3 builds the track objects
 * and the start triangle. After that, each frame calls update and then render. update reads the
 * ball position from GameState.values, moves the camera according to cameraState and viewMode,
 * advances the animation and steps the effects. render does nothing until update has run at least
 * once after loading. Much of the camera state is static so that the static zone helpers can read
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 比赛赛道渲染器。负责3D场景渲染、摄像机控制、粒子轨迹、
 * 赛车网格管理以及背景图绘制。
 */
public final class RaceRenderer {
    /** 赛道特效系统 */
    private ParticleEffect effects = new ParticleEffect();
    /** 所属游戏状态，用于读取场景/物品配置数据 */
    private GameState game;

    /** 当前主题的背景平铺图 */
    private Image backdrop;
    /** 玩家位置的标记精灵 */
    private SpriteNode markerSprite;
    /** 物品位置的标记精灵 */
    private SpriteNode itemSprite;
    /**
     * World position of the ball, converted from the fixed-point values in GameState.values in
     * update; static because the static zone lookups read it.
     */
    public static float playerX, playerY;
    /**
     * Ball height in world units plus 30, so markers and the chase camera sit slightly above the
     * ball's raw height.
     */
    private float playerHeight;
    /** 贴地显示于玩家位置的网格，按地块类型倾斜 */
    private MeshNode groundMesh;

    // --- 摄像机状态 ---

    private float cameraDistance = 1000f;

    /** 摄像机环绕距离的缩放系数 */
    public static float cameraZoom;
    /** 摄像机位置坐标（世界空间） */
    public static float eyeX, eyeY, eyeZ;
    /** 摄像机注视目标点坐标（世界空间） */
    private float lookX, lookY, lookZ;
    /** 赛道分段数据：[0] 视点 X，[1]~[4] 包围范围，[5] 视点 Y，[6] 摄像机高度；第 0 项为起点区域 */
    public static byte[][] cameraZones;
    /** 起点区域的环绕半径 */
    private float trackSize;
    /** 起点区域的摄像机高度 */
    private float cameraOffset;
    /** 摄像机当前所在的赛道分段索引 */
    public static int currentZone;
    /** 当前视角模式 */
    public static int viewMode;
    /** 上一次设置的视角模式 */
    private int lastViewMode;
    /** 摄像机运镜状态（负值为特殊运镜，其余为固定在对应分段的视角） */
    public static int cameraState = -2;
    /** 视角动画的起始时间 */
    private int startTick;
    /** 赛道路面渲染器 */
    private RoadRenderer roadRenderer;
    /** 按主题更换贴图的远景标志网格 */
    private MeshNode signSprite;
    /** 赛道上的场景物体 */
    private SceneObject[] trackNodes;
    /** 当前主题的动画网格 */
    public static MeshNode character;
    /** 已加载的主题编号（-1 表示尚未加载） */
    private int currentTheme = -1;
    /** Mode that drives the character's animation time */
    private int animationMode;
    /** Animation time of the character */
    private int animationTime;

    /** 可重用的 float[4] 临时坐标数组 */
    public static float[] tmpVector = new float[4];
    /** 离屏缓冲图像 */
    private Image offscreenImage;
    /** 渲染方式：0=直接渲染，1/2=使用离屏缓冲 */
    private int drawState;
    /** 顶部界面占用高度（像素） */
    private int hudTop;
    /** 底部界面占用高度（像素） */
    private int hudBottom;
    /** 背景图下方的填充色 */
    private int groundColor;
    /** 背景图上方的填充色 */
    private int skyColor;
    /** 为 true 时跳过渲染，直到下一次 update() */
    private boolean suspended = true;
    /** 脉冲效果的起始时间 */
    private int fadeStartTick = 0;
    /** 脉冲效果的位置 */
    private float savedX = 0f;
    /**
     * The pulse position is copied from the ball in startPulse, so the pulse stays where it
     * started even after the ball moves.
     */
    private float savedY = 0f;
    private float savedZ = 0f;
    /** 脉冲效果网格 */
    private MeshNode pulseSprite;
    /** 各主题的标志贴图缓存 */
    private Texture2D[] signTextures = null;
    /** 起点前方的三角区域：[0|1] 起点，[2|3] 角点 A，[4|5] 角点 B */
    public static float[] startTriangle;
    /** 包含起点的第一个分段 */
    public static int firstStartZone ;
    /** 包含起点的第二个分段 */
    public static int secondStartZone ;
    /** 背景地平线投影用的临时坐标 [x, y, z, w] */
    public float[] screenPos = new float[4];
    /** 特效更新的时间基准 */
    public int effectTime = 0;
    /** 视角 10 下摄像机的环绕角度 */
    public float spinAngle = 0f;

    /** 起点位置 */
    private static float probeX;
    /**
     * Set in buildTrackNodes from the type-1 object and read by computeStartTriangle; static
     * because that method is static.
     */
    private static float probeY;

    // --- 粒子轨迹效果状态 ---

    /** 粒子三角形的三角带 */
    private static TriangleStripArray ringStrip;
    /** 粒子共用的顶点缓冲区 */
    private static VertexBuffer particleBuffer;
    /** 粒子共用的外观 */
    private static Appearance particleAppearance;
    /** 粒子共用的变换矩阵 */
    public static Transform particleTransform;

    /**
     * 25 个粒子的状态，每个 5 个 int:
     *   - [i][0] : 下落速度（-1 表示等待重新生成）
     *   - [i][1] : 起始时间戳
     *   - [i][2] : X 偏移
     *   - [i][3] : Y 偏移
     */
    private static int[][] particleData;
    /** 各粒子的旋转角速度 */
    private static float[] particleSpin;
    /** 粒子颜色 */
    private static final int[] particleColors = {15536982, 16732585, 4102935, 4080253, 16752935};

    /** 移动类型为 2 的路段在原数据中的索引，null 表示无 */
    public int[] actorIndices = null;
    /** 与actorIndices对应的MeshNode数组 */
    public MeshNode[] actors = null;

    /**
     * 创建渲染器实例，初始化 MathUtil、SceneRenderer，
     * 预加载网格，创建路面渲染器和粒子资源。
     */
    public RaceRenderer(GameState game) {
        // Marks the theme as unloaded so that the first loadStage stage 0 always loads a character
        // mesh.
        this.currentTheme = -1;
        this.suspended = true;

        this.game = game;
        // MathUtil must be initialised before initParticles, which draws random numbers from it at
        // the end of this constructor.
        MathUtil.init();
        this.hudTop = 0;
        // The top HUD band is as tall as this tile image; drawBackdrop clips to the area below it.
        hudTop = GameState.getTileImage(196614, 0).getHeight();
        this.hudBottom = 0;
        // The 3D viewport starts at y = hudBottom, which is still 0 here, and covers the full
        // width and height held in values[2] and values[3].
        SceneRenderer.initialize(0, hudBottom, GameState.values[2], GameState.values[3]);
        // The second argument is a group number; later getMesh calls use the same pairs, for
        // example mesh 90, 414 and 417 with group 2, and 800 to 804 with group 5.
        SceneRenderer.preloadMeshes(new int[]{90, 117, 118, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 419}, 2);
        SceneRenderer.preloadMeshes(new int[]{301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320}, 3);
        SceneRenderer.preloadMeshes(new int[]{800, 801, 804, 803, 802}, 5);
        this.roadRenderer = new RoadRenderer();
        // The particle resources are static and are created again on each construction.
        initParticles();
    }

    public static int getCameraState(){
        return cameraState;
    }

    /**
     * 在指定赛道物体的位置触发 emitSparks 特效。
     *
     * @param trackIndex 赛道物体索引
     */
    public final void emitSparksAt(int trackIndex) {
        // Entries are null for object types that buildTrackNodes does not create, so the index is
        // only used when something exists there; trackNodes must already be built by stage 3.
        SceneObject node = this.trackNodes[trackIndex];
        if (node != null) {
            this.effects.emitSparks(node.x, node.y, node.z);
        }
    }

    /**
     * 在指定赛道物体的位置触发 emitTrails 特效。
     *
     * @param trackIndex 赛道物体索引
     */
    public final void emitTrailAt(int trackIndex) {
        SceneObject entity = this.trackNodes[trackIndex];
        if (entity != null) {
            this.effects.emitTrails(entity.x, entity.y, entity.z);
        }
    }

    /**
     * 在玩家位置触发 emitTrails 特效。
     */
    public final void emitTrailAtBall() {
        // Uses playerHeight, which already includes the 30-unit lift added in update.
        this.effects.emitTrails(playerX, playerY, this.playerHeight);
    }

    /**
     * 记录玩家当前位置和时间，作为脉冲效果的起点。
     */
    public final void startPulse() {
        // The position is copied instead of referenced, so drawPulse keeps drawing at this spot
        // while the ball moves away.
        this.savedX = playerX;
        this.savedY = playerY;
        this.savedZ = this.playerHeight;
        this.fadeStartTick = GameState.tick;
    }

    /**
     * 在记录的位置绘制逐渐放大的脉冲效果，持续 500 个时间单位。
     */
    private void drawPulse() {
        // loadStage sets fadeStartTick to -500, so elapsed is at least 500 until startPulse runs
        // and nothing is drawn.
        int elapsed = GameState.tick - this.fadeStartTick;
        if (elapsed > 0 && elapsed < 500) {
            // The scale grows linearly from 0.52 to 1.82 over the 500 ticks; for example, elapsed
            // 250 gives 1.3 × 0.9 = 1.17. Z is not scaled, so the sprite only widens.
            float scale = 1.3f * (0.4f + elapsed / 500f);
            this.pulseSprite.beginTransform();
            this.pulseSprite.translate(this.savedX, this.savedY, this.savedZ + 20f);
            this.pulseSprite.scale(scale, scale, 1f);
            this.pulseSprite.endTransform();
        }
    }

    /**
     * 释放路面、赛道物体和赛道分段数据，并请求垃圾回收。
     */
    public final void releaseResources() {
        // After this, render cannot walk trackNodes and the camera code cannot read cameraZones
        // until loadStage runs again.
        this.roadRenderer.clear();
        this.trackNodes = null;
        cameraZones = null;
        System.gc();
    }

    /**
     * 查询世界坐标所在地块的类型。
     *
     * @param x 世界 X 坐标
     * @param y 世界 Y 坐标
     * @return 地块类型
     */
    public static final int tileAt(float x, float y) {
        // 8.533334 is about 1024/120, so shifting right by 10 turns a world coordinate into a
        // 120-unit cell index; x = 300 gives 2560 >> 10 = 2.
        int col = (int) (8.533334f * x) >> 10;
        int row = (int) (8.533334f * y) >> 10;
        return GameState.getTileAt(col, row);
    }

    /**
     * 将纹理绑定到网格第一个 Appearance 上。
     *
     * @param mesh     目标网格
     * @param texture  要绑定的纹理
     */
    private static void setTexture(MeshNode mesh, Texture2D texture) {
        // Only submesh 0 is given the texture; other submeshes keep their own.
        Appearance app = mesh.mesh.getAppearance(0);
        if (app != null) {
            app.setTexture(0, texture);
        }
    }

    /**
     * 取出网格第一个 Appearance 上的纹理。
     *
     * @param meshID 网格编号
     * @return 纹理，网格或外观不存在时为 null
     */
    private static Texture2D getSpriteTexture(int meshID) {
        // The mesh is requested with false as its last argument, unlike the meshes that
        // initInstance is called on; only its appearance is read here.
        MeshNode sprite = SceneRenderer.getMesh(meshID, 5, false);
        if (sprite == null) {
            return null;
        }
        Appearance app = sprite.mesh.getAppearance(0);
        Texture2D tex = null;
        if (app != null) {
            tex = app.getTexture(0);
        }
        return tex;
    }

    /**
     * 加载全部 5 个主题的标志贴图到缓存，只在第一次调用时加载。
     */
    private final void loadSignTextures() {
        // The cache is kept across levels, so switching themes only swaps the texture on the sign
        // mesh.
        if (this.signTextures != null) {
            return;
        }
        this.signTextures = new Texture2D[5];
        this.signTextures[0] = getSpriteTexture(801);
        this.signTextures[1] = getSpriteTexture(802);
        this.signTextures[2] = getSpriteTexture(803);
        // Themes 0 and 3 share the texture from mesh 801.
        this.signTextures[3] = getSpriteTexture(801);
        this.signTextures[4] = getSpriteTexture(804);
    }

    /**
     * 加载标志网格并换上对应主题的贴图，超出范围的主题按 4 处理。
     */
    private final void selectSignTexture(int theme) {
        // Any theme outside 0..4 is clamped to 4, so the array index below is always valid.
        if (theme >= 5 || theme < 0) {
            theme = 4;
        }
        // signTextures must already be filled by loadSignTextures; initLevel calls the two in that
        // order.
        this.signSprite = SceneRenderer.getMesh(800, 5, false);
        // A null entry, from a missing mesh or appearance, leaves the sign mesh with its own
        // texture.
        Texture2D tex = this.signTextures[theme];
        if (tex != null) {
            setTexture(this.signSprite, tex);
        }
    }

    /**
     * 初始化指定主题关卡的渲染资源：标记精灵、车辆网格、特效、标志网格、背景图和填充色。
     *
     * @param theme 主题编号
     */
    private final void initLevel(int theme) {

        // Both markers come from sprite 900/901 in group 4; drawBallAndMarkers places them each
        // frame.
        this.markerSprite = SceneRenderer.getSprite(900, 4, 60);
        this.itemSprite = SceneRenderer.getSprite(901, 4, 60);
        // The ground mesh starts disabled, and drawBallAndMarkers positions it for the current
        // frame.
        this.groundMesh = SceneRenderer.getMesh(90, 2, true);
        this.groundMesh.initInstance();
        this.groundMesh.setEnabled(false);
        SceneObject.initResources();
        this.effects.init();
        loadSignTextures();
        selectSignTexture(theme);

        // Sky and ground colours are packed 0xRRGGBB ints that drawBackdrop uses to fill the areas
        // above and below the tiled strip.
        switch (theme) {
            case 0:
                this.skyColor = 1489626;
                this.groundColor = 7777829;
                this.backdrop = DeviceUtil.loadImage(1572864);
                break;
            case 1:
                this.skyColor = 6070750;
                this.groundColor = 15453316;
                // When the loaded backdrop is null, drawBackdrop fills the whole screen with
                // groundColor and does no tiling.
                this.backdrop = DeviceUtil.loadImage(-1);
                break;
            case 2:
                this.skyColor = 11057874;
                this.groundColor = 14459715;
                this.backdrop = DeviceUtil.loadImage(-1);
                break;
            case 3:
                this.skyColor = 4602547;
                this.groundColor = 7777829;
                this.backdrop = DeviceUtil.loadImage(-1);
                break;
            case 4:
                this.skyColor = 987034;
                this.groundColor = 13231348;
                this.backdrop = DeviceUtil.loadImage(-1);
                break;
            default:
                this.skyColor = 433647;
                this.groundColor = 4375763;
                this.backdrop = DeviceUtil.loadImage(1572864);
                break;
        }
        // Enabling the sign mesh here lets it be drawn with the scene; the following transform
        // places it at (3600, 3600, 0).
        if (this.signSprite != null) {
            this.signSprite.initInstance();
            this.signSprite.setEnabled(true);
        }

        // 标志网格不参与深度测试，始终画在最底层
        if(this.signSprite != null){
            Mesh mesh = this.signSprite.mesh;
            // Each submesh has its own compositing mode, so depth test and depth write are
            // switched off on every one.
            for(int i = 0; i < mesh.getSubmeshCount(); i++){
                mesh.getAppearance(i).getCompositingMode().setDepthTestEnable(false);
                mesh.getAppearance(i).getCompositingMode().setDepthWriteEnable(false);
            }
        }
        if (this.signSprite != null) {
            // render calls signSprite.endTransform each frame, which closes the transform opened
            // on this line.
            this.signSprite.beginTransform();
            // The transform is left open here and is closed by render each frame.
            this.signSprite.translate(3600f, 3600f, 0f);
        }
    }

    /**
     * 根据关卡物体数据创建赛道上的场景物体；类型 1 同时记录起点位置。
     *
     * @param theme 主题编号（未使用）
     */
    private void buildTrackNodes(int theme) {
        // Each object row is read as [type, x, y, height, rotation]; the result has one slot per
        // row, and null stays in slots whose type is not listed.
        byte[][] objects = GameState.getObjects();
        this.trackNodes = new SceneObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            switch (objects[i][0]) {
                case 1:
                    // Grid coordinates are half-cells of 120 units plus a 60-unit offset, so a
                    // byte of 4 gives 4 × 60 + 60 = 300.
                    float startX = objects[i][1] * 120f / 2f + 60f;
                    this.probeX = startX;
                    float startY = objects[i][2] * 120f / 2f + 60f;
                    this.probeY = startY;
                // Type 1 has no break, so after recording the start position it falls through and
                // gets a SceneObject like the other listed types.
                case 2:
                case 3:
                case 6:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 48:
                case 49:
                case 50:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                    float x = objects[i][1] * 120f / 2f + 60f;
                    float y = objects[i][2] * 120f / 2f + 60f;
                    if (objects[i][0] == 45) {
                        // Type 45 is shifted by one more half-cell on both axes, so its position
                        // is the corner shared by the next cells.
                        x += 60f;
                        y += 60f;
                    }
                    // The height byte is shifted right by 3 to get a count of 120-unit levels
                    // above the terrain; types 2 and 3 always sit on the terrain.
                    int h = objects[i][3] >> 3;
                    if (objects[i][0] == 3 || objects[i][0] == 2) {
                        h = 0;
                    }
                    // The terrain is sampled 60 units back toward the cell corner, matching the
                    // offset added above; objects[i][4] × 1/256 gives the rotation as a fraction.
                    float z = heightAt(x - 60f, y - 60f) + h * 120f;
                    this.trackNodes[i] = new SceneObject(i, objects[i][0], x, y, z, objects[i][4] * 0.00390625f);
                    break;
                default:
                    this.trackNodes[i] = null;
                    break;

            }
        }
    }

    /**
     * 分阶段加载关卡。
     *
     *   0 : clears the scene and loads the character again when it changed
     *   1 : 保存赛道分段数据，计算起点区域参数，加载路面
     *   2 : 初始化主题资源
     *   3 : 创建场景物体并进入开场运镜
     */
    public final void loadStage(byte[][] walls, byte[][] polygons, byte[][] zones, int param, int theme, int stage) {
        // The stages are meant to run in order 0 to 3, because each one reads state that the
        // previous ones set: cameraZones from stage 1, theme resources from stage 2.
        switch (stage) {
            case 0:
                // The scene is cleared on every stage-0 call, so meshes added by spawnActors and
                // earlier levels are discarded before the new road is loaded.
                SceneRenderer.clearScene();
                if (this.currentTheme != theme) {
                    // The old character reference is dropped and collected before the new mesh is
                    // loaded, so both are never held at the same time.
                    character = null;
                    System.gc();
                    this.currentTheme = theme;
                    // Only themes 1 and 2 have a character mesh here.
                    switch (theme) {
                        case 1:
                            character = SceneRenderer.getMesh(95, 0, true);
                            break;
                        case 2:
                            character = SceneRenderer.getMesh(89, 1, true);
                            break;
                        default:
                            break;
                    }
                    character.initInstance();
                    character.setEnabled(false);
                    // This returns only when the theme changed. With an unchanged theme the scene
                    // is cleared but the current character is kept.
                    return;
                }
                break;
            case 1:
                cameraZones = zones;
                // Zone 0 is the start area and is not a normal zone, so the index starts at 1.
                currentZone = 1;
                byte[] zone0 = cameraZones[0];

                // 起点区域的环绕半径
                int dx = zone0[1] + zone0[3] - zone0[0] * 2;
                int dy = zone0[2] + zone0[4] - zone0[5] * 2;
                this.trackSize = (float) Math.sqrt((dx * dx) + (dy * dy)) * 0.5f * 120f;

                // 高度按无符号字节读取
                int y = zone0[6];
                if (y < 0) {
                    y = 256 + y;
                }
                // A height byte of -16 reads as 240, and 240 >> 3 = 30 levels gives an offset of
                // 3600.
                this.cameraOffset = (y >> 3) * 120f;

                // Moving walls are taken out of the data before the floor is loaded, so the
                // floor renderer only draws the static ones.
                this.roadRenderer.load(spawnActors(walls), polygons, GameState.getObjects(), param);
                return;
            case 2:
                initLevel(param);
                return;
            case 3:
                // The theme is passed as param, so buildTrackNodes and initLevel both get the same
                // value.
                buildTrackNodes(param);
                // This needs probeX/probeY, which are set in buildTrackNodes on the line before,
                // and cameraZones, which is set in stage 1.
                computeStartTriangle();
                // One updateCamera call here sets a view before the first update, using
                // cameraState from the previous level.
                updateCamera();
                this.animationMode = 0;
                this.suspended = true;
                // State -4 is the opening move, which update ends on a key press or after tick
                // 8000.
                cameraState = -4;
                cameraZoom = 0.6f;
                // A start time 500 in the past keeps the pulse hidden until startPulse is
                // called.
                this.fadeStartTick = -500;
                this.savedX = 0f;
                this.savedY = 0f;
                this.savedZ = 0f;
                // Mesh 414 is one of the group-2 meshes loaded in the constructor; it stays
                // disabled, and drawPulse only transforms it.
                this.pulseSprite = SceneRenderer.getMesh(414, 2, false);
                this.pulseSprite.initInstance();
                this.pulseSprite.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /* Finds the zones that hold the start and works out the triangle in front of the start, towards the zone's view point:
     * startTriangle[0|1] = the start; startTriangle[2-5] = two corners 1000 ahead, 250 to either side */

    private static void computeStartTriangle() {
        // Both are reset first, so a start that lies in no zone leaves them both 0 and
        // startTriangle unchanged from before.
        firstStartZone = 0;
        secondStartZone = 0;
        // Zone 0 is the start area and is never tested. The bounds check is strict, so a start
        // point lying on an edge does not count.
        for (int i = 1; i < cameraZones.length; i++) {
            byte[] zone = cameraZones[i];
            float minX = zone[1] * 120f;
            float maxX = zone[3] * 120f;
            float minY = zone[2] * 120f;
            float maxY = zone[4] * 120f;

            // A point exactly on an edge is skipped here, so a start that lies on a shared border
            // may match no zone at all.
            if (probeX <= minX || probeX >= maxX || probeY <= minY || probeY >= maxY) {
                continue;
            }

            // 起点指向分段视点的单位方向
            float centerX = cameraZones[i][0] * 120f;
            float centerY = cameraZones[i][5] * 120f;
            float dx = centerX - probeX;
            float dy = centerY - probeY;
            // If the start coincides with the zone's view point, the length is 0 and the direction
            // becomes infinite or NaN.
            float invLen = 1f / (float) Math.sqrt((dx * dx) + (dy * dy));
            dx *= invLen;
            dy *= invLen;

            float perpX = -dy;
            float perpY = dx;

            // With a direction of (1, 0), the perpendicular is (0, 1), so the corners are
            // (probeX+1000, probeY+250) and (probeX+1000, probeY−250).
            float leftX = probeX + dx * 1000 + perpX * 250;
            float leftY = probeY + dy * 1000 + perpY * 250;
            float rightX = probeX + dx * 1000 - perpX * 250;
            float rightY = probeY + dy * 1000 - perpY * 250;

            float[] ray = new float[6];
            ray[0] = probeX;
            ray[1] = probeY;
            ray[2] = leftX;
            ray[3] = leftY;
            ray[4] = rightX;
            ray[5] = rightY;

            // The ray is built only for the first containing zone. secondStartZone ends as the
            // last later zone that contains the start, or 0 if there is none.
            if (firstStartZone == 0) {
                firstStartZone = i;
                startTriangle = ray;
                continue;
            }
            secondStartZone = i;
        }
    }

    /**
     * 查询世界坐标处的地形高度。
     */
    public static final float heightAt(float x, float y) {
        // The world coordinate is scaled by about 1024/120 into heightmap units, and the result is
        // scaled back by 0.1171875 (120/1024), so the two factors cancel.
        int h = GameState.getHeightAt((int) (x * 8.533334f), (int) (y * 8.533334f));
        return (h >> 3) * 0.1171875f;
    }

    /**
     * Sets the character's animation mode. Mode 3 records the start time, modes 4 and 5 set the start of the animation;
     * while mode 3 plays, a switch to 0 is ignored.
     *
     * @param mode 动画模式
     */
    public final void setAnimationMode(int mode) {
        // Mode 3 times its animation from this tick; updateAnimation subtracts startTick to get
        // the elapsed time.
        if (mode == 3) {
            this.startTick = GameState.tick;
        }
        if (mode == 4) {
            // Modes 4 and 5 start from fixed times 3400 and 6600, and updateAnimation stops them
            // at 6600 and 12600.
            this.animationTime = 3400;
        }
        if (mode == 5) {
            this.animationTime = 6600;
        }
        // While mode 3 is playing, a request for mode 0 is dropped; updateAnimation sets mode 0
        // itself once mode 3 finishes.
        if ((mode == 0) && (this.animationMode == 3)) {
            return;
        }
        this.animationMode = mode;
    }

    /* 设置视角模式。模式 4 记录起始时间，模式 5 重新定位摄像机所在分段。 */
    public final void setViewMode(int mode) {
        // viewMode is static and updateCamera switches on it, so changing it takes effect at the
        // next camera update.
        viewMode = mode;
        if (viewMode != this.lastViewMode) {
            this.lastViewMode = viewMode;
        }
        switch (viewMode) {
            case 4:
                // View 4 only records its start time; updateCamera moves to view 5 after 800
                // ticks.
                this.startTick = GameState.tick;
                return;
            case 5:
                // View 5 places the camera at once at the view point of the zone holding the ball.
                findPlayerZone();
                break;
            default:
                break;
        }
    }

    /**
     * 设置摄像机运镜状态。传入 -1 时按 0 → -5 → -2 → 0 的顺序切换。
     *
     * @param state 新状态，-1 表示切换到下一个
     */
    public static final void setCameraState(int state) {
        // The toggle runs 0 → -5 → -2 → 0, and any other current state goes to 0; a value other
        // than -1 is stored directly.
        if (state == -1) {
            if (cameraState == 0) {
                // Changing between the orbit and the top view resets the zoom to 0.6, so each view
                // starts at the same radius and height.
                cameraZoom = 0.6f;
                cameraState = -5;
                return;
            } else if (cameraState == -5) {
                cameraState = -2;
                // Entering the follow state also chooses a zone viewpoint.
                findPlayerZone();
                return;
            } else {
                cameraZoom = 0.6f;
                cameraState = 0;
                return;
            }
        }
        // A value of 1 or more selects that zone as a fixed view point through the default branch
        // of updateCamera.
        cameraState = state;
    }

    /**
     * 绘制背景：按视线方向平铺背景图，并用纯色填充上下区域；无背景图时整屏填充。
     *
     * @param graphics 目标画布 */
    private void drawBackdrop(Graphics graphics) {
        // Without a backdrop image, the whole screen is filled with the ground colour and the 3D
        // scene is drawn over it.
        if (this.backdrop == null) {
            graphics.setColor(this.groundColor);
            graphics.fillRect(0, 0, GameState.values[2], GameState.values[3]);
            return;
        }
        float dx = lookX - eyeX;
        float dy = lookY - eyeY;

        // Components within 0.001 of zero are treated as 0 before the square root, so a nearly
        // vertical view still gives a finite length when the other component is nonzero.
        float invLen = 1f / (float) Math.sqrt((double)
                (
                        (dx < 0.001f && dx > -0.001f ? 0 : dx * dx)
                                + (dy < 0.001f && dy > -0.001f ? 0 : dy * dy)
                ));
        dx = dx * invLen;
        dy = dy * invLen;

        int bw = this.backdrop.getWidth();
        int bh = this.backdrop.getHeight();
        // The backdrop wraps around a full turn in repeat tile widths, that is six screen widths
        // rounded down to whole tiles.
        int repeat = 6 * DeviceUtil.getWidth() / bw;
        float turn = 1 - MathUtil.angleOf(dx, dy);
        // The horizontal scroll is the view heading as a fraction, multiplied by the width of one
        // full turn of tiles.
        int tileX = (int) (turn * repeat * bw);

        // 投影视线远处的点，得到地平线的屏幕高度
        this.screenPos[0] = (dx * 10000) + lookX;
        this.screenPos[1] = (dy * 10000) + lookY;
        this.screenPos[2] = -400f;
        this.screenPos[3] = 1f;
        SceneRenderer.projectPoint(this.screenPos);
        int horizonY = (int) this.screenPos[1];

        // The start is moved left in tile steps until it is at or left of x = 0, so the loop below
        // covers the screen from its left edge.
        while (tileX > 0) {
            tileX -= bw;
        }

        int sw = GameState.values[2];
        // The clip leaves out the top HUD band, so tiles and sky do not draw over it.
        graphics.setClip(0, this.hudTop, sw, GameState.values[3] - this.hudBottom);

        for (; tileX < sw; tileX += bw) {
            // The tiles hang upward from the projected line.
            graphics.drawImage(this.backdrop, tileX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The sky fills from the HUD down to the top of the tile strip; when the strip reaches
        // above the HUD, skyHeight is negative and nothing is filled.
        int skyHeight = horizonY - bh - this.hudTop;

        if (skyHeight >= 0) {
            graphics.setColor(this.skyColor);
            graphics.fillRect(0, this.hudTop, GameState.values[2], skyHeight);
        }
        // Ground colour fills from the hang line to the bottom of the screen, covering the area
        // below the tile strip.
        int groundHeight = GameState.values[3] - horizonY;
        if (groundHeight >= 0) {
            graphics.setColor(this.groundColor);
            graphics.fillRect(0, horizonY, GameState.values[2], groundHeight);
        }
        // The clip is reset to the full screen so later 2D drawing is not cut off.
        graphics.setClip(0, 0, sw, GameState.values[3]);
    }

    /**
     * Advances the character's animation time by the current mode.
     *
     * @param inputFlags key state */
    private final void updateAnimation(int inputFlags) {
        // values holds the shared game state; modes 2 and 3 read entries 8 and 6 from it.
        int[] status = GameState.values;
        switch (this.animationMode) {
            case 0:
                if (this.animationTime == 0 && this.animationTime == 500 && this.animationTime == 1000) {
                    this.animationTime = 0;
                    character.setTime(6600);
                } else {
                    // Mode 0 moves the time 25 per frame to the nearest of 0, 500 or 1000: above
                    // 750 up to 1000, 500–750 down to 500, 250–500 up to 500, and otherwise down
                    // to 0.
                    if (this.animationTime > 500) {
                        if (this.animationTime > 750) {
                            this.animationTime += 25;
                            this.animationTime = Math.min(this.animationTime, 1000);

                        } else {
                            this.animationTime -= 25;
                            this.animationTime = Math.max(this.animationTime, 500);
                        }
                    } else if (this.animationTime > 250) {
                        this.animationTime += 25;
                        this.animationTime = Math.min(this.animationTime, 500);

                    } else {
                        this.animationTime -= 25;
                        this.animationTime = Math.max(this.animationTime, 0);
                    }
                    // The idle range plays at 2200 to 3200, offset from the time value.
                    character.setTime(2200 + this.animationTime);
                }
                // Reaching 500 or 1000 resets the value to 0; for example, 600 steps down to 500
                // over four frames and then restarts from 0.
                if (this.animationTime == 500 || this.animationTime == 1000) {
                    this.animationTime = 0;

                }
                break;
            case 1:
                // The value is kept in 0..999: a negative value gains 1000 and a value of 1000 or
                // more resets to 0.
                if (this.animationTime < 1000) {
                    if (this.animationTime < 0) {
                        this.animationTime += 1000;
                    }
                } else {
                    this.animationTime = 0;
                }
                character.setTime(2200 + this.animationTime);
                // Input bit 64 steps the time back 25 and bit 128 steps it forward 25; bit 64 wins
                // when both are set. The change shows on the next frame, because setTime has
                // already run.
                if ((inputFlags & 64) == 0) {
                    if ((inputFlags & 128) > 0) {
                        this.animationTime += 25;
                        break;
                    }
                } else {
                    this.animationTime -= 25;
                    break;
                }
                break;
            case 2:
                // status[8] ranges 0 to 1025 and maps to time 1000 down to 0.
                this.animationTime = 1000 - ((status[8] * 1000) / 1025);
                character.setTime(this.animationTime);
                break;
            case 3:
                // The time rises until status[6] and then reflects back down. When it goes below zero
                // the mode returns to 0 at time 2200.
                this.animationTime = GameState.tick - this.startTick;
                if (this.animationTime > status[6]) {
                    // With status[6] = 800, an elapsed time of 1000 reflects to 1600 − 1000 = 600.
                    this.animationTime = (status[6] << 1) - this.animationTime;
                }
                if (this.animationTime < 0) {
                    this.animationTime = 0;
                    this.animationMode = 0;
                    character.setTime(2200);

                } else {
                    // Mode 3 plays the range starting at 1000, scaled by 1000/1025.
                    this.animationTime = 1000 + ((this.animationTime * 1000) / 1025);
                    character.setTime(this.animationTime);
                }
                break;
            case 4:
                // The time is clamped before setTime and advanced after it, so once it reaches
                // 6600 it stays there.
                this.animationTime = Math.min(6600, this.animationTime);
                character.setTime(this.animationTime);
                this.animationTime += 25;
                break;
            case 5:
                // Mode 5 plays up to 12600, the same end that drawPreview loops within.
                this.animationTime = Math.min(12600, this.animationTime);
                character.setTime(this.animationTime);
                this.animationTime += 25;
                break;
            default:
                break;
        }
    }

    /**
     * Per frame: reads the ball's position, moves the camera and the character's animation, and steps the effects in 50-tick steps.
     *
     * @param time current time
     * @param inputFlags key state */
    public final void update(int time, int inputFlags) {
        // values is GameState's shared array; indices 15 to 17 hold the ball position in
        // fixed-point units.
        int[] status = GameState.values;

        // 开场运镜中按键或超时后切换到跟随视角
        if (cameraState == -4) {
            // Input bits 64, 128 or 1024, or tick 8000, end the opening move; 8000 is also when
            // its blend reaches 1.
            if ((inputFlags & 1216) != 0 || GameState.tick > 8000) {
                setCameraState(-2);
                // Clearing the keys after leaving the opening move keeps the same press from also
                // acting as game input this frame.
                DeviceUtil.resetKeys();
                DeviceUtil.setSoftKey(9, 3);
            }
        }

        // The 0.1171875 factor is 120/1024, so the fixed-point position converts to world units;
        // height also drops its low 3 bits first.
        playerX = status[15] * 0.1171875f;
        playerY = status[16] * 0.1171875f;
        this.playerHeight = 30f + (status[17] >> 3) * 0.1171875f;

        // The camera runs before the animation, so a chase or orbit view in this frame still uses
        // the character's previous animation time.
        updateCamera();
        updateAnimation(inputFlags);

        // If the clock goes backwards, effectTime is moved to now, and at most 150 units of
        // backlog are kept, so a long pause does not cause a burst of effect steps.
        int delta = time - this.effectTime;
        if (delta < 0) {
            this.effectTime = time;
        }
        if (delta > 150) {
            this.effectTime = time - 150;
        }

        // Effects step in fixed 50-unit steps; with at most 150 units of backlog, that is at most
        // two steps per call, and the rest carries over.
        while (time - this.effectTime > 50) {
            this.effects.update();
            this.effectTime += 50;
        }

        // Clearing suspended only here means render draws nothing until update has run once after
        // loading.
        this.suspended = false;
    }

    /**
     * 绘制玩家位置的车辆网格和标记，视角 0/1 时再绘制未拾取物品的标记。
     */
    private final void drawBallAndMarkers() {
        // Nothing, including the ground mesh and markers, is drawn while values[4] is 9, 10 or 15.
        if (GameState.values[4] != 9 && GameState.values[4] != 15 && GameState.values[4] != 10) {
            this.groundMesh.beginTransform();
            // The ground mesh sits 10 units above the terrain at the ball, not at playerHeight, so
            // it stays on the ground when the ball is in the air.
            this.groundMesh.translate(playerX, playerY, heightAt(playerX, playerY) + 10f);

            // 按地块类型倾斜
            switch (tileAt(playerX, playerY)) {
                case 2:
                    this.groundMesh.rotate(-0.074f, 0f, 1f, 0f);
                    break;
                case 3:
                    this.groundMesh.rotate(0.074f, 1f, 0f, 0f);
                    break;
                case 4:
                    this.groundMesh.rotate(-0.074f, 1f, 0f, 0f);
                    break;
                case 5:
                    this.groundMesh.rotate(0.074f, 0f, 1f, 0f);
                    break;
                default:
                    break;
            }
            this.groundMesh.endTransform();

            this.markerSprite.begin();
            this.markerSprite.place(playerX, playerY, this.playerHeight);
            this.markerSprite.end();

            switch (viewMode) {
                case 0:
                case 1:
                    int[][] markers = this.game.markers;
                    if (markers != null) {
                        // values[36] picks the course, and only that course's count of marker rows
                        // is read.
                        int course = GameState.values[36];
                        int count = GameState.markerCounts[course][0];
                        for (int i = 0; i < count; i++) {
                            float x = markers[i][0] * 0.1171875f;
                            float y = markers[i][1] * 0.1171875f;
                            float z = 30f + (markers[i][2] >> 3) * 0.1171875f;
                            // A marker whose fourth value is 1 is not drawn, presumably because it
                            // has been picked up.
                            if (markers[i][3] != 1) {
                                this.itemSprite.begin();
                                this.itemSprite.place(x, y, z);
                                this.itemSprite.end();
                            }
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * 绘制主题预览模型。
     *
     * @param tick 动画时间
     * @param theme 主题编号（1 或 2，其他值不绘制）
     * @param graphics 目标画布
     */
    public final void drawPreview(int tick, int theme, Object graphics) {
        // Themes other than 1 and 2 return before anything is drawn and leave character unchanged.
        switch(theme) {
            case 0:
            default: return;
            case 1:
                character = SceneRenderer.getMesh(95, 0, true);
                break;
            case 2:
                character = SceneRenderer.getMesh(89, 1, true);
                break;
        }
        // currentTheme is updated to the preview theme, so a later loadStage with this theme does
        // not load the mesh again.
        this.currentTheme = theme;
        character.initInstance();
        character.setEnabled(false);

        // The preview loops through 6600 to 12599 every 6000 ticks, the same range animation mode
        // 5 plays.
        int time = 6600 + (tick % 6000);
        character.setTime(time);

        SceneRenderer.bindTarget((Graphics) graphics);

        // 按屏幕高度和偏移计算缩放
        int screenH = DeviceUtil.getHeight();
        // Integer arithmetic: with screen height 320 and tilt 0, the scale is 192/160 = 1.2; a
        // larger tilt shrinks the model.
        float scale = 1.0f * (screenH * 9 / 15 - DeviceUtil.getTilt()) / (screenH >> 1);

        // The camera is on the −Y axis looking along +Y with Z up; its height drops as the tilt
        // rises, 900 − 1800 × tilt / screenH.
        SceneRenderer.lookAt(0f,
                -1800f, 900 - (1800 * DeviceUtil.getTilt()) / screenH,
                0f, 1f, 0f,
                0f, 0f, 1f);

        character.beginTransform();
        character.rotate(0.25f, 1f, 0f, 0f);
        character.scale(scale, scale, scale);
        character.endTransform();

        SceneRenderer.releaseTarget((Graphics) graphics);
    }

    /**
     * Places the character: in views 0 and 1 it follows the ball's position and heading.
     */
    private final void placeCharacter() {
        switch (viewMode) {
            case 0:
            case 1:
                character.beginTransform();
                // values[7] holds the heading with 1024 units per full turn; dividing by 1024
                // gives the fraction of a turn that rotate takes here.
                float heading = GameState.values[7] / 1024f;

                character.translate(playerX, playerY, playerHeight);
                character.rotate(0.75f + heading, 0f, 0f, 1f);
                // After turning to the heading, the model is moved back 150 and sideways 50 in its
                // own frame, then stood upright by the two quarter turns.
                character.translate(-150f, -50f, 0f);
                character.rotate(0.25f, 1f, 0f, 0f);
                character.rotate(0.25f, 0f, 1f, 0f);
                break;
            default:
                break;

        }
        // endTransform runs for every view mode, including those where the switch did not call
        // beginTransform.
        character.endTransform();
    }

    /**
     * 绘制一帧画面。drawState 为 0 时直接绘制全部内容，
     * 为 1 时先把背景画到离屏缓冲，为 2 时直接使用已有的离屏缓冲。
     */
    public final void render(Object graphics) {
        // suspended is true from construction and from loadStage stage 3 until the first update,
        // so no frame is drawn with stale camera or positions.
        if (this.suspended) return;
        try {
            switch (drawState)
            {
                case 0:
                    // The backdrop is drawn in 2D before the 3D target is bound, so the scene
                    // renders over it.
                    drawBackdrop((Graphics) graphics);
                    SceneRenderer.bindTarget(graphics);
                    SceneRenderer.getGraphics3D().resetLights();
                    if(this.signSprite != null){
                        // This closes the transform that initLevel opened on the sign mesh, once
                        // per frame.
                        this.signSprite.endTransform();
                    }
                    placeCharacter();
                    this.roadRenderer.render(SceneRenderer.getGraphics3D());

                    // Moving wall meshes update only in draw state 0; in states 1 and 2 they keep
                    // their last pose.
                    updateActors();

                    // Track objects animate in reverse order before SceneRenderer.render draws the
                    // scene.
                    for (int i = this.trackNodes.length - 1; i >= 0; i--) {
                        if (this.trackNodes[i] != null) {
                            this.trackNodes[i].animate();
                        }
                    }

                    SceneRenderer.render();

                    this.effects.render();

                    drawPulse();

                    drawBallAndMarkers();

                    // Particles are drawn only in animation mode 4 and only under these config
                    // settings.
                    if(animationMode == 4 && GameState.values[23] == 1 && GameState.values[9] > 1) {
                        renderParticles();
                    }
                    SceneRenderer.releaseTarget(graphics);
                    break;
                case 1:
                    // State 1 draws the backdrop and the sign into the offscreen image and then
                    // copies it to the screen; state 2 reuses that image without drawing it again.
                    drawBackdrop(this.offscreenImage.getGraphics());
                    SceneRenderer.bindTarget(this.offscreenImage.getGraphics());
                    if(this.signSprite != null){
                        this.signSprite.endTransform();
                    }
                    SceneRenderer.releaseTarget(this.offscreenImage.getGraphics());
                    ((Graphics)graphics).drawImage(this.offscreenImage, 0, 0, 0);

                    SceneRenderer.bindTarget(graphics);
                    placeCharacter();
                    this.roadRenderer.render(SceneRenderer.getGraphics3D());

                    for (int i = this.trackNodes.length - 1; i >= 0; i--) {
                        if (this.trackNodes[i] != null) {
                            this.trackNodes[i].animate();
                        }
                    }

                    SceneRenderer.render();

                    drawBallAndMarkers();
                    SceneRenderer.releaseTarget(graphics);
                    break;
                case 2:
                    ((Graphics)graphics).drawImage(this.offscreenImage, 0, 0, 0);
                    SceneRenderer.bindTarget(graphics);
                    placeCharacter();
                    this.roadRenderer.render(SceneRenderer.getGraphics3D());

                    for (int i = this.trackNodes.length - 1; i >= 0; i--) {
                        if (this.trackNodes[i] != null) {
                            this.trackNodes[i].animate();
                        }
                    }

                    SceneRenderer.render();

                    drawBallAndMarkers();
                    SceneRenderer.releaseTarget(graphics);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // An exception during drawing still releases the 3D target, so the next frame can bind
            // it again; the rest of the frame is lost.
            SceneRenderer.releaseTarget(graphics);
        }
    }

    /**
     * 拉远摄像机：跟随状态下增大距离（上限 1500），并增大缩放系数（上限 1）。
     */
    public final void zoomIn() {
        // The camera distance changes only in the follow state, from 400 to 1500 in steps of 50;
        // in the chase view the eye height is 0.0006·d² + 395, so 1000 gives 995 above the ball.
        if (cameraState == -2) {
            this.cameraDistance = cameraDistance + 50f;
            this.cameraDistance = Math.min(this.cameraDistance, 1500f);
        }
        // cameraZoom changes in every state, clamped to 0.4–1; it scales the start-area orbit
        // radius and the top view's height.
        cameraZoom = cameraZoom + 0.02f;
        cameraZoom = Math.min(cameraZoom, 1f);
    }

    /**
     * 拉近摄像机：跟随状态下减小距离（下限 400），并减小缩放系数（下限 0.4）。
     */
    public final void zoomOut() {
        if (cameraState == -2) {
            this.cameraDistance = this.cameraDistance - 50f;
            this.cameraDistance = Math.max(this.cameraDistance, 400f);
        }
        cameraZoom = cameraZoom - 0.02f;
        cameraZoom = Math.max(cameraZoom, 0.4f);
    }


    /* Finds the zone the ball is in and loads its view point; if that is the start zone and the character stands in the triangle in front of the start,
     * the second zone that holds the start is used instead. */
    private static void findPlayerZone() {
        // The first zone from index 1 upward that contains the ball wins, so with overlapping
        // zones the lowest index is used.
        for (int i = 1; i < cameraZones.length; i++) {
            byte[] zone = cameraZones[i];
            float minX = zone[1] * 120f;
            float maxX = zone[3] * 120f;
            float minY = zone[2] * 120f;
            float maxY = zone[4] * 120f;
            // If no zone contains the player, currentZone keeps its previous value. The
            // bounds are inclusive here, unlike in computeStartTriangle.
            if (playerX >= minX && playerX <= maxX && playerY >= minY && playerY <= maxY) {
                currentZone = i;
                break;
            }
        }

        // secondStartZone is used only when the character position lies inside the triangle in front
        // of the start. This picks the other view of the start area.
        if (currentZone == firstStartZone) {
            int k = 0;
            tmpVector[k++] = 0f;
            tmpVector[k++] = 0f;
            tmpVector[k++] = 0f;
            tmpVector[k] = 1f;
            // The character's origin is transformed to world space; character must be non-null
            // when the ball is in the first start zone.
            character.getPosition(tmpVector);
            if (startTriangle != null && RoadRenderer.containsPoint(tmpVector[0], tmpVector[1], startTriangle)) {
                currentZone = secondStartZone;
            }
        }

        // The view is loaded even when the zone did not change, so the eye is reset to that zone's
        // view point.
        loadZoneView(currentZone);
    }

    /**
     * 把摄像机位置设为指定分段的视点。
     *
     * @param zone zone index
     */
    private static void loadZoneView(int zone) {
        // Bytes 0 and 5 are the view point on the 120-unit grid; byte 6 is read unsigned and
        // shifted right by 3, for example -16 → 240 → 30 × 120 = 3600.
        eyeX = cameraZones[zone][0] * 120f;
        eyeY = cameraZones[zone][5] * 120f;
        int y = cameraZones[zone][6];
        if (y < 0) {
            y = 256 + y;
        }
        eyeZ = (y >> 3) * 120f;
    }

    /**
     * 计算从 a 到 b 的线性插值。
     */
    private static final float lerp(float a, float b, float t) {
        // t = 0 returns a and t = 1 returns b; the opening move keeps t within 0..1.
        return (a * (1f - t)) + (b * t);
    }

    /**
     * 根据当前运镜状态计算摄像机位置和注视点，并在两者水平距离足够时更新视图。
     */
    private final void updateCamera() {
        switch (cameraState) {
            case -5: {
                // The top view looks at the ball from a fixed diagonal offset of (500, 500), with
                // a height of 200 plus twice the zoomed start-area offset.
                lookX = playerX;
                lookY = playerY;
                lookZ = 200f;
                float zoom = cameraZoom;
                eyeX = lookX + 500f;
                eyeY = lookY + 500f;
                eyeZ = lookZ + cameraOffset * 2f * zoom;
                break;
            }

            case -4: {
                // 开场运镜：从起点区域视角平滑过渡到车后跟随视角
                float progress = Math.min(1.0f, Math.max(-1.0f, (float)(GameState.tick - 4000) / 4000));
                float eased = progress - progress * progress * progress / 3.0f;
                float blend = (eased + 0.6666667f) * 0.75f;
                // values[7] is the heading with 1024 units per full turn; 256 gives π/2, putting
                // the eye cameraDistance back along −Y.
                float angle = GameState.values[7] * 3.1415927f * 2.0f / 1024.0f;
                float cosA = (float)Math.cos(angle);
                float sinA = (float)Math.sin(angle);
                float chaseEyeX = playerX - cosA * cameraDistance;
                float chaseEyeY = playerY - sinA * cameraDistance;
                // The eye rises with the square of the distance, so zooming out also looks down
                // more steeply.
                float chaseEyeZ = playerHeight + 0.0006f * cameraDistance * cameraDistance + 395f;
                float chaseLookX = playerX;
                float chaseLookY = playerY;
                float chaseLookZ = playerHeight + 275f;
                // The start view looks at the centre of zone 0's bounds. The byte sum is halved
                // before it is scaled to world units.
                float startLookX = (cameraZones[0][1] + cameraZones[0][3] >> 1) * 120f;
                float startLookY = (cameraZones[0][2] + cameraZones[0][4] >> 1) * 120f;
                float startLookZ = 200f;
                float startEyeX = cameraZones[0][0] * 120f;
                float startEyeY = cameraZones[0][5] * 120f;
                float startEyeZ = 200f + cameraOffset;
                eyeX = lerp(startEyeX, chaseEyeX, blend);
                eyeY = lerp(startEyeY, chaseEyeY, blend);
                eyeZ = lerp(startEyeZ, chaseEyeZ, blend);
                lookX = lerp(startLookX, chaseLookX, blend);
                lookY = lerp(startLookY, chaseLookY, blend);
                lookZ = lerp(startLookZ, chaseLookZ, blend);
                break;
            }

            // State -3 leaves the camera where it is; the lookAt check below still runs.
            case -3:
                break;

            case -2:
                switch (viewMode) {
                    case 0:
                    case 1: {
                        // 车后跟随
                        float angle = GameState.values[7] * 3.1415927f * 2.0f / 1024.0f;
                        float cosA = (float)Math.cos(angle);
                        float sinA = (float)Math.sin(angle);
                        eyeX = playerX - cosA * cameraDistance;
                        eyeY = playerY - sinA * cameraDistance;
                        eyeZ = playerHeight + 0.0006f * cameraDistance * cameraDistance + 395f;
                        lookX = playerX;  lookY = playerY;  lookZ = playerHeight + 275f;
                        break;
                    }
                    case 2:
                    case 3:
                        // Views 2 and 3 only aim at the ball and keep the eye where the previous
                        // state left it.
                        lookX = playerX;  lookY = playerY;  lookZ = playerHeight + 275f;
                        break;
                    case 4:
                        // View 4 holds for 800 ticks after setViewMode(4) and then changes to the
                        // zone view.
                        if (GameState.tick > startTick + 800) {
                            // setViewMode(5) also looks up the zone, so the eye moves to a view
                            // point in this same update.
                            setViewMode(5);
                        }
                        lookX = playerX;  lookY = playerY;  lookZ = playerHeight + 275f;
                        break;
                    case 5:
                        // 玩家离开当前分段时换到新分段的视点，注视点缓慢跟随
                        if (playerX < cameraZones[currentZone][1] * 120f
                                || playerX > cameraZones[currentZone][3] * 120f
                                || playerY < cameraZones[currentZone][2] * 120f
                                || playerY > cameraZones[currentZone][4] * 120f) {
                            findPlayerZone();
                        }
                        // The look point closes 5% of the gap each frame, so the view pans
                        // smoothly after the eye jumps to a new zone.
                        lookX += (playerX - lookX) * 0.05f;
                        lookY += (playerY - lookY) * 0.05f;
                        lookZ += ((200f + playerHeight) - lookZ) * 0.05f;
                        break;
                    case 10: {
                        // Orbits the character
                        tmpVector[0] = 0f;
                        tmpVector[1] = 0f;
                        tmpVector[2] = 0f;
                        tmpVector[3] = 1f;
                        character.getPosition(tmpVector);
                        lookX = tmpVector[0];  lookY = tmpVector[1];
                        // The orbit looks 800 units above the character's origin.
                        lookZ = tmpVector[2] + 800f;
                        // From animation time 6600 upward the camera spins on its own. Below that it
                        // follows the player heading plus a quarter turn.
                        if (animationTime >= 6600) {
                            spinAngle += 0.01f;
                        } else {
                            spinAngle = GameState.values[7] / 1024.0f;
                            spinAngle = (spinAngle + 0.75f) * 2.0f * 3.1415927f;
                        }
                        tmpVector[0] = 1000f * (float) Math.cos(spinAngle);
                        tmpVector[1] = 1000f * (float) Math.sin(spinAngle);
                        tmpVector[2] = 1000f;
                        tmpVector[3] = 1f;
                        // The eye stays 1000 units from the look point on the horizontal circle;
                        // its height is a fixed 1000 in world terms, not relative to the
                        // character.
                        eyeX = tmpVector[0] + lookX;  eyeY = tmpVector[1] + lookY;  eyeZ = tmpVector[2];
                        break;
                    }
                    default:
                        break;
                }
                break;

            case 0: {
                // 绕起点区域旋转
                lookX = (cameraZones[0][1] + cameraZones[0][3] >> 1) * 120f;
                lookY = (cameraZones[0][2] + cameraZones[0][4] >> 1) * 120f;
                lookZ = 200f;
                float zoomz = cameraZoom;
                // Tick is halved and wrapped to 8192 steps, so the orbit makes a full turn every
                // 16384 ticks, at a radius of cameraZoom × trackSize.
                double angle = 6.28318f * (GameState.tick >> 1 & 8191) / 8192.0f;
                eyeX = lookX + zoomz * trackSize * (float)Math.cos(angle);
                eyeY = lookY + zoomz * trackSize * (float)Math.sin(angle);
                eyeZ = lookZ + cameraOffset;
                break;
            }

            default:
                // 固定在指定分段的视点，注视点缓慢跟随玩家
                loadZoneView(cameraState);
                lookX += (playerX - lookX) * 0.05f;
                lookY += (playerY - lookY) * 0.05f;
                lookZ += (playerHeight + 200f - lookZ) * 0.05f;
                break;
        }

        float lookDeltaX = lookX - eyeX;
        float lookDeltaY = lookY - eyeY;
        float lookDeltaZ = lookZ - eyeZ;
        // The view is updated only when eye and look point are at least 0.1 apart horizontally,
        // which avoids looking straight along the Z up vector; the direction is passed as a delta,
        // not as a target point.
        if (lookDeltaX >= 0.1f || lookDeltaX <= -0.1f
                || lookDeltaY >= 0.1f || lookDeltaY <= -0.1f) {
            SceneRenderer.lookAt(eyeX, eyeY, eyeZ, lookDeltaX, lookDeltaY, lookDeltaZ, 0.0f, 0.0f, 1.0f);
        }
    }

    /**
     * 初始化粒子资源：共用的三角形顶点缓冲区、外观和 25 个粒子的初始状态。
     */
    private static void initParticles() {
        particleTransform = new Transform();
        // An equilateral triangle of side 1000 around the origin; the buffer's 0.025 scale shrinks
        // it to side 25 in world units.
        short[] vertices = {-500, -289, 0, 500, -289, 0, 0, 577, 0};
        VertexArray varArr = new VertexArray(vertices.length / 3, 3, 2);
        varArr.set(0, vertices.length / 3, vertices);
        int[] stripLengths = new int[]{3};
        // The strip starts at vertex 0 and draws one triangle of three vertices.
        RaceRenderer.ringStrip = new TriangleStripArray(0, stripLengths);
        particleBuffer = new VertexBuffer();
        particleBuffer.setPositions(varArr, 0.025f, null);
        particleAppearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        // Both faces of the triangle are drawn.
        polygonMode.setCulling(PolygonMode.CULL_NONE);
        polygonMode.setPerspectiveCorrectionEnable(true);
        particleAppearance.setPolygonMode(polygonMode);
        CompositingMode compositingMode = new CompositingMode();
        // The depth offset pushes the particles slightly toward the camera, so they are not hidden
        // by surfaces at the same depth.
        compositingMode.setDepthOffset(1f, 40f);
        particleAppearance.setCompositingMode(compositingMode);
        // Each particle row is [fall speed or -1, start time in milliseconds, X offset, Y offset,
        // unused]; a speed of -1 means it gets new values when its start time comes.
        particleData = new int[25][5];
        particleSpin = new float[25];
        for (int i = 0; i < 25; i++) {
            if (MathUtil.nextInt() % 2 > 1) {
                particleData[i][0] = 90 + Math.abs(MathUtil.nextInt() % 60);
                particleData[i][1] = (int) System.currentTimeMillis() - MathUtil.nextInt() % 300;
                particleData[i][2] = MathUtil.nextInt() % 400;
                particleData[i][3] = MathUtil.nextInt() % 400;
                particleSpin[i] = (MathUtil.nextInt() % 360) / 360.0f;
            } else {
                particleData[i][0] = -1;
                particleData[i][1] = ((int) System.currentTimeMillis()) + 400
                        + (MathUtil.nextInt() % 4400 - 400);
            }
        }
    }
    /**
     * Draws spinning coloured particles falling over the character; one that expires or falls below the ground is spawned again after a delay.
     */
    private void renderParticles() {
        float[] matrix = new float[16];
        // Entries 3, 7 and 11 of the matrix are taken as the character's translation; particles
        // are placed around that point.
        character.getMatrix(matrix);
        float basePosX = matrix[3];
        float basePosY = matrix[7];
        float basePosZ = matrix[11];

        for (int i = 0; i < 25; i++) {
            int currentTime = (int) System.currentTimeMillis();
            // A particle waits until its start time; the time is a truncated int from
            // currentTimeMillis, the same clock as the stored values.
            if (currentTime < particleData[i][1]) {
                continue;
            }
            // A waiting particle gets a new fall speed of 90 to 149 plus new offsets and spin when
            // its time comes; its start time is kept.
            if (particleData[i][0] == -1) {
                particleData[i][0] = 90 + Math.abs(MathUtil.nextInt() % 60);
                particleData[i][2] = MathUtil.nextInt() % 400;
                particleData[i][3] = MathUtil.nextInt() % 400;
                particleSpin[i] = (MathUtil.nextInt() % 360) / 360.0f;
            }

            // Age counts 35 ms steps; the particle circles with radius 20 at a rate set by its
            // spin, while falling speed × age / 10 units, for example speed 100 at age 20 drops
            // 200.
            int age = (currentTime - particleData[i][1]) / 35;
            float offsetX = (float) (20.0 * Math.cos(age * particleSpin[i]));
            float offsetY = (float) (20.0 * Math.sin(age * particleSpin[i]));
            float drop = age * particleData[i][0] / 10;

            // 每 10 步闪一次白色
            int colorIndex = (age + particleData[i][0]) % 10 == 0 ? 0xffffff : particleColors[i % 5];

            // The camera transform is copied for its rotation, so the triangle faces the camera,
            // and then its translation is replaced with the particle position, starting 1000 above
            // the character.
            SceneRenderer.getCameraTransform().get(matrix);
            matrix[3] = basePosX + offsetX + particleData[i][2];
            matrix[7] = basePosY + offsetY + particleData[i][3];
            matrix[11] = basePosZ + 1000f - drop;
            particleTransform.set(matrix);
            particleBuffer.setDefaultColor(colorIndex);
            particleTransform.postRotate(MathUtil.nextInt() % 360, 0f, 0f, 1f);
            SceneRenderer.getGraphics3D().render(particleBuffer, RaceRenderer.ringStrip, particleAppearance, particleTransform);

            // After 6000 ms, or once the drop passes playerHeight + 1000, the particle is marked
            // to respawn 400 ms plus a random delay later.
            if (currentTime - particleData[i][1] >= 6000 || playerHeight + 1000f - drop < 0f) {
                particleData[i][1] = currentTime + 400 + (MathUtil.nextInt() % 4000);
                particleData[i][0] = -1;
            }
        }
    }

    /**
     * 更新移动路段的网格：路段移动类型为 2 时推进运动并刷新外观，否则保持静止。
     */
    private void updateActors() {
        if (this.actors == null) return;

        for (int i = 0; i < this.actors.length; i++) {
            // The actor array is filled from the front by spawnActors, so the first null ends the
            // list.
            if (this.actors[i] == null) break;

            // actorIndices refers to rows of walls in the original order, not to the reduced
            // data.
            if (GameState.walls[this.actorIndices[i]][5] == 2) {
                // The motion type is read again every frame from GameState.walls, so a wall whose
                // type changes from 2 goes idle.
                this.actors[i].advanceMotion();
                this.actors[i].updateAppearance();
            } else {
                this.actors[i].idle();
            }
        }
    }

    /**
     * 为移动类型为 2 的路段创建网格并加入场景，返回去掉这些路段后的其余路段数据。
     *
     * @param walls the walls
     * @return the other walls; the same array when none moves */
    private byte[][] spawnActors(byte[][] walls) {
        int count = 0;
        for (int i = 0; i < walls.length; i++) {
            // Column 5 is the movement type; only type 2 walls become separate meshes.
            if (walls[i][5] == 2) {
                count++;
            }
        }

        if (count == 0) {
            this.actorIndices = null;
            this.actors = null;
            // When nothing moves, the same walls array is returned and the actor arrays are
            // cleared.
            return walls;
        }

        this.actorIndices = new int[count];
        this.actors = new MeshNode[count];
        // Each remaining row is a fresh copy of the first six columns, so the returned array does
        // not share rows with the input.
        byte[][] rest = new byte[walls.length - count][6];
        int j = 0;
        int m = 0;
        for (int i = 0; i < walls.length; i++) {
            if (walls[i][5] == 2) {
                byte x1 = walls[i][1];
                byte y1 = walls[i][2];
                byte x2 = walls[i][3];
                byte y2 = walls[i][4];

                // 网格放在路段中点，按路段方向旋转、按长度拉伸
                int dx = x2 - x1;
                int dy = y2 - y1;
                float mag = (float) Math.sqrt((dx * dx) + (dy * dy));
                // The midpoint uses the same half-cell scale as track objects: endpoints 2 and 6
                // give 8 × 30 = 240.
                float worldX = (x1 + x2) * 120f * 0.25f;
                float worldY = (y1 + y2) * 120f * 0.25f;
                float worldZ = heightAt(worldX, worldY);
                // The mesh is stretched along its Y axis to the wall length; a length of 10 grid
                // units gives a factor of 6.
                float stretch = 60f * mag / 100f;
                float directionX = -dx / mag;
                float directionY = dy / mag;
                float angle = MathUtil.angleOf(directionX, directionY);
                MeshNode mesh = SceneRenderer.getMesh(417, 2, true);
                // Each moving wall gets its own clone of mesh 417, so each one has its own
                // transform.
                MeshNode mesh2 = mesh.cloneNode();
                mesh2.initInstance();
                mesh2.setEnabled(false);
                mesh2.beginTransform();
                mesh2.translate(worldX, worldY, worldZ);
                mesh2.rotate(angle, 0f, 0f, 1f);
                mesh2.scale(1f, stretch, 1f);
                // The clone is added to the scene now, in stage 1, so it is removed by the
                // clearScene call in the next stage 0.
                SceneRenderer.addMesh(mesh2);
                this.actors[m] = mesh2;
                // The original row index is kept so that updateActors can read this wall's current
                // movement type from GameState.walls.
                this.actorIndices[m] = i;
                m++;
            } else {
                for (int k = 0; k < 6; k++) {
                    rest[j][k] = walls[i][k];
                }
                j++;
            }
        }
        return rest;
    }
}
