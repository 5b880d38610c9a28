import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Holds up to six particle systems in three kinds; index 0 is sparks, 1 is trails, and emitting
 * into a full kind reuses the oldest slot.
 */
public final class ParticleEffect
{
    // Properties of the three particle types.
    private static final int[] groupCounts    = { 2, 3, 1 };
    /**
     * Each segment becomes one triangle of three vertices, so kind 0 uses 75 vertices and kind 2
     * uses 90.
     */
    private static final int[] segmentCounts  = {
        25,
        25,
        30,
    };
    /**
     * Added to the Z velocity every update, in the same 1/16 units as positions.
     */
    private static final int[] gravities      = { 0, -18, -35 };
    /**
     * Extra Z added to the third vertex of each triangle, giving it height; 300 units is 18.75
     * after the 1/16 position scale.
     */
    private static final int[] zOffsets       = { 300, 240, 240 };
    private static final int[] defaultColors  = { 0xffe010, 0xffffff, 0x60efff };
    /**
     * Left shift applied to the velocity before it spreads a triangle, so kind 2 triangles are
     * four times wider than kind 0.
     */
    private static final int[] spreadShifts    = { 0, 1, 2 };

    private static final boolean[] useVertexColors = new boolean[] {
        false,
        true,
        false,
    };

    // Particle rendering resources and state.
    private VertexBuffer[][] vertexBuffers = new VertexBuffer[3][];
    /**
     * One strip index buffer per kind, shared by all particles of that kind.
     */
    private IndexBuffer[] indexBuffers = new IndexBuffer[3];
    private VertexArray[][] positionArrays = new VertexArray[3][];
    private VertexArray[][] colorArrays = new VertexArray[3][];
    private Appearance[] appearances = new Appearance[3];

    private short[][][] positions = new short[3][][];
    private short[][][] centers = new short[3][][];
    private short[][][] velocities = new short[3][][];
    private byte[][] colorData = new byte[3][];
    private int[][] lifetimes = new int[3][];
    /**
     * Ring position of the next slot to emit into, per kind.
     */
    private int[] nextIndex = new int[3];
    private Transform[][] transforms = new Transform[3][];

    // Temporary buffers for particle generation.
    private int[] spawnOffsets = new int[96];
    /**
     * Holds 32 x/y/z triples filled once in init; every emit copies a prefix of these, so all
     * particles of a kind start in the same shape.
     */
    private int[] spawnVelocities = new int[96];

    /**
     * Initializes the ParticleEffect object.
     */
    public final void init()
    {
        int g;

        // Allocate data arrays for the particles.
        for (g = 0; g < 3; g++)
        {
            int groupCount = groupCounts[g];

            // Lifetimes start at zero, so a particle is not drawn until it is emitted.
            this.lifetimes[g] = new int[groupCount];

            final int segCount = segmentCounts[g];
            final int vtxCount = segCount * 3;

            this.positions[g] = new short[groupCount][];
            this.centers[g] = new short[groupCount][];
            this.velocities[g] = new short[groupCount][];

            for (int i = 0; i < groupCount; i++)
            {
                // Three vertices per segment and three shorts per vertex; segments are 3 shorts
                // each in centers and velocities.
                this.positions[g][i] = new short[vtxCount * 3];
                this.centers[g][i] = new short[segCount * 3];
                this.velocities[g][i] = new short[segCount * 3];
            }
        }

        // Create the vertex and index buffers.
        for (g = 0; g < 3; g++)
        {
            int groupCount = groupCounts[g];

            this.vertexBuffers[g] = new VertexBuffer[groupCount];
            this.positionArrays[g] = new VertexArray[groupCount];
            this.transforms[g] = new Transform[groupCount];

            {
                // Create the index arrays. Each particle group uses
                // a just one index array instance; i.e. the vertex
                // indices are only generated once and stored in the
                // IndexBuffer object.
            {
                int segCount = segmentCounts[g];
                int[] indices = new int[segCount];

                for (int i = 0; i < segCount; i++)
                {
                    // Every strip is 3 indices long, so each strip is a single separate triangle;
                    // starting at 0 they cover vertices 0 to 3 * segCount - 1.
                    indices[i] = 3;
                }

                this.indexBuffers[g] = new TriangleStripArray(0, indices);
            }

                int vtxCount = segmentCounts[g] * 3;

                // Set vertex colors; for particle groups that have them.
                if (useVertexColors[g])
                {
                    this.colorArrays[g] = new VertexArray[groupCount];

                    // Thirty extra vertices let render copy a full slice at any frame offset
                    // 0..29 without running past the end.
                    this.colorData[g] = new byte[(vtxCount + 30) * 3];
                }

                for (int i = 0; i < groupCount; i++)
                {
                    this.vertexBuffers[g][i] = new VertexBuffer();

                    // Create a vertex array, with 3 components per vertex
                    // and 2 bytes per component, for storing vertex positions.
                    this.positionArrays[g][i] = new VertexArray(vtxCount, 3, 2);

                    this.transforms[g][i] = new Transform();

                    // Initialize the VertexArray from generated data.
                    // This populates the array with all zeros.
                    this.positionArrays[g][i].set(0, vtxCount, this.positions[g][i]);

                    // Set vertex positions.
                    this.vertexBuffers[g][i].setPositions(
                        this.positionArrays[g][i], 
                        1 / 16.0f, 
                        null
                    );

                    if (useVertexColors[g])
                    {
                        // Colors use 3 one-byte components per vertex.
                        this.colorArrays[g][i] = new VertexArray(vtxCount, 3, 1);

                        this.colorArrays[g][i].set(0, vtxCount, this.colorData[g]);

                        this.vertexBuffers[g][i].setColors(this.colorArrays[g][i]);
                    }
                    else
                    {
                        // Set the vertex colors to a solid color.
                        this.vertexBuffers[g][i].setDefaultColor(defaultColors[g]);
                    }
                }
            }
        }

        // Create and configure one Appearance.
        {
            CompositingMode alphaBlend;
            PolygonMode polyMode;
            Appearance appearance;

            // Create a new CompositingMode object.
            alphaBlend = new CompositingMode();

            // Controls whether new fragments should be depth tested.
            alphaBlend.setDepthTestEnable(true);

            // Controls whether fragments should be written into the depth buffer.
            alphaBlend.setDepthWriteEnable(false);

            // Controls whether alpha values should be written into the color buffer.
            alphaBlend.setAlphaWriteEnable(false);

            // Set the blending operator.
            alphaBlend.setBlending(CompositingMode.REPLACE);

            // Create and initialize the PolygonMode object.
            polyMode = new PolygonMode();
            {
                // Triangles can face either way after the random rotation, so both sides must
                // draw.
                polyMode.setCulling(PolygonMode.CULL_NONE);
            }

            // Create and initialize the Appearance object.
            appearance = new Appearance();

            appearance.setCompositingMode(alphaBlend);
            appearance.setPolygonMode(polyMode);

            // All three kinds share one Appearance, so a change to it affects every kind.
            this.appearances[0] = appearance;

            this.appearances[1] = appearance;
            this.appearances[2] = appearance;
        }

        // Generate initial offsets to the spawning locations.
        {
            Random random = new Random();

            for (int i = 0; i < this.spawnOffsets.length; i += 3)
            {
                // Gives x and y in roughly -32767..32768.
                int x = (random.nextInt() & 0xFFFF) - 32767;
                int y = (random.nextInt() & 0xFFFF) - 32767;

                // Z grows toward the center of the X/Y spread.
                int z = 32767 - (int) Math.sqrt(x * x + y * y) + 8192;

                // Shifting by 6 brings offsets into about -512..512 before the scaleInto factors.
                this.spawnOffsets[i + 0] = x >> 6;
                this.spawnOffsets[i + 1] = y >> 6;
                this.spawnOffsets[i + 2] = z >> 6;

                // Generate initial offsets to the relative velocities as well.
                this.spawnVelocities[i + 0] = x >> 7;
                this.spawnVelocities[i + 1] = y >> 7;
                // The 450 bias pushes every trail segment upward at the start; gravity then pulls
                // it back.
                this.spawnVelocities[i + 2] = (z >> 5) + 450;
            }
        }

        // Must follow the colorData allocation above; before it there is nothing to fill.
        this.paintColors();
    }

//----------------------------------------------------------------------

    /**
     * Fills the trail color table.
     */
    private void paintColors()
    {
        int v;

        // Only kind 1 has vertex colors.
        if (this.colorData[1] == null) return;

        int count = this.colorData[1].length / 3;
        byte[] colors = this.colorData[1];

        int r;
        int g;
        int b;

        int k = 0;

        for (v = 0; v < count; v++)
        {
            // Every 15 vertices the first 5 are white, the rest a dim tint below 128.
            if ((v % 15) < 5)
            {
                r = g = b = 255;
            }
            else
            {
                // Example: v = 10 gives (10 << 7) / 30 = 42, so red is 42.
                r = (v << 7) / 30 & 0x7F;
                g = (v + 120 << 7) / 30 & 0x7F;
                b = (v + 50 << 7) / 30 & 0x7F;
            }
            colors[k++] = (byte) r;
            colors[k++] = (byte) g;
            colors[k++] = (byte) b;
        }
    }

//----------------------------------------------------------------------

    /**
     * Inner loop function; copies and scales an array.
     * 
     * @param dst Destination array.
     * @param src Source array.
     * @param scaleFactor Scale factor (8.8 fixed point).
     */
    private static void scaleInto(
        short[] dst, 
        int[] src, 
        int scaleFactor
    )
    {
        // Copies dst.length entries; src must be at least that long, so segCount * 3 may not
        // exceed 96.
        final int count = dst.length;

        int i = 0;

        while (i < count)
        {
            // The result is cut to 16 bits, so a large product wraps instead of saturating.
            dst[i] = (short)((src[i] * scaleFactor) >> 8);
            i++;
        }
    }

//----------------------------------------------------------------------

    /**
     * Emits a cloud of spark particles.
     * 
     * @param tx Center X coordinate.
     * @param ty Center Y coordinate.
     * @param tz Center Z coordinate.
     */
    public final void emitSparks(float tx, float ty, float tz)
    {
        int gid = 0; // index of particle-group

        // Take the next particle slot in turn.
        int pid = this.nextIndex[gid];

        // Wraps the ring; with two spark slots a third emit overwrites the first.
        this.nextIndex[gid] = (pid + 1) % groupCounts[gid];

        this.lifetimes[gid][pid] = 1400;

        // Center and velocity come from the same offsets, so each segment moves outward along its
        // own start direction.
        scaleInto(this.centers[gid][pid], this.spawnOffsets, 600);
        scaleInto(this.velocities[gid][pid], this.spawnOffsets, 300);

        Transform transform = this.transforms[gid][pid];

        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        // Angle comes from the position, so the same emit point always gives the same rotation;
        // the remainder can be negative, which still names a valid angle.
        transform.postRotate((int)(tx + ty * 100f) % 360 , 0, 0, 1);
    }

//----------------------------------------------------------------------

    /**
     * Emits a trail of particles.
     */
    public final void emitTrails(float x, float y, float z)
    {
        int gid = 1;

        int pid = this.nextIndex[gid];

        // With three trail slots a fourth emit overwrites the oldest.
        this.nextIndex[gid] = (pid + 1) % groupCounts[gid];

        this.lifetimes[gid][pid] = 1800;

        scaleInto(this.centers[gid][pid], this.spawnVelocities, 110);
        scaleInto(this.velocities[gid][pid], this.spawnVelocities, 115);

        // Set initial transform.
        Transform transform = this.transforms[gid][pid];

        transform.setIdentity();
        transform.postTranslate(x, y, z);
        transform.postRotate((int)(x + y * 100f) % 360 , 0, 0, 1);
    }

//----------------------------------------------------------------------

    /**
     * Frame counter used to pick the slice of trail colors, cycles 0..29.
     */
    public int frame = 0;

    /**
     * Updates the state (motion) of all particles.
     */
    public final void update()
    {
        // Keeps frame within 0..29, matching the 30 spare color vertices.
        if (++this.frame >= 30) this.frame = 0;

        // Process particles.
        for (int g = 0; g < this.lifetimes.length; g++)
        {
            for (int i = 0; i < this.lifetimes[g].length; i++)
            {
                // At 50 per update a spark lives 28 updates and a trail 36.
                this.lifetimes[g][i] -= 50; // age the particle

                // Spent particles keep aging below zero and are skipped until they are emitted
                // again.
                if (this.lifetimes[g][i] <= 0)
                {
                    continue;
                }

                // Move the particle center by velocity.
                short[] velocities = this.velocities[g][i];
                short[] centers = this.centers[g][i];

                // Apply gravity to the Z velocity.
                short gravity = (short) gravities[g];

                int count = velocities.length;

                int j = 0;

                // do-while is fine because every particle has at least one segment.
                do
                {
                    // Short addition wraps silently when a coordinate passes 32767.
                    centers[j + 0] += velocities[j + 0];
                    centers[j + 1] += velocities[j + 1];
                    centers[j + 2] += velocities[j + 2];
                    // Velocity changes after the move, so the new velocity is used on the next
                    // update.
                    velocities[j + 2] += gravity;

                    j += 3;
                }
                while (j < count);
            }
        }
    }

//----------------------------------------------------------------------

    public final void render()
    {
        for (int g = 0; g < this.lifetimes.length; g++)
        {
            int vtxCount = segmentCounts[g] * 3;
            byte[] colorBuffer = null;

            // Copy this frame's slice of vertex colors.

            if (this.colorData[g] != null)
            {
                // One buffer per kind per frame, shared by every particle of that kind.
                colorBuffer = new byte[vtxCount * 3];

                // Offset is frame * 3 bytes, shifting the pattern by one vertex per frame so the
                // colors seem to move.
                System.arraycopy(
                    this.colorData[g], 
                    (this.frame * 3), 
                    colorBuffer, 
                    0, 
                    colorBuffer.length
                );
            }

            for (int i = 0; i < this.lifetimes[g].length; i++)
            {
                // Is the particle in use?
                if (this.lifetimes[g][i] <= 0) continue;

                short[] centers = this.centers[g][i];
                int count = centers.length;

                short[] velocities = this.velocities[g][i];
                int distance = zOffsets[g];
                int shift = spreadShifts[g];

                VertexBuffer vb = this.vertexBuffers[g][i];

                int j;
                int k;

                short vx;
                short vy;
                short vz;

                short px;
                short py;
                short pz;

                VertexArray pos = this.positionArrays[g][i];

                short[] vertices = this.positions[g][i];

                j = 0;
                k = 0;
                do
                {
                    // Shifted velocity gives the half-width of the triangle along the direction of
                    // travel.
                    vx = (short)(velocities[j + 0] << shift);
                    vy = (short)(velocities[j + 1] << shift);
                    vz = (short)(velocities[j + 2] << shift);

                    px = centers[j + 0];
                    py = centers[j + 1];
                    pz = centers[j + 2];

                    // Create a vertex triplet.
                    vertices[k * 3 + 0] = (short)(px + vx); // x
                    vertices[k * 3 + 1] = (short)(py + vy); // y
                    vertices[k * 3 + 2] = (short)(pz + vz); // z

                    // The first two vertices lie on either side of the center along the velocity;
                    // the third sits over the first, raised in Z by distance.
                    vertices[k * 3 + 3] = (short)(px - vx);
                    vertices[k * 3 + 4] = (short)(py - vy);
                    vertices[k * 3 + 5] = (short)(pz - vz);

                    vertices[k * 3 + 6] = (short)(px + vx);
                    vertices[k * 3 + 7] = (short)(py + vy);
                    vertices[k * 3 + 8] = (short)(pz + vz + distance);

                    // k counts vertices, three per segment, so the triangle of segment n starts at
                    // vertex 3n as the index buffer expects.
                    k += 3;
                }
                while ((j += 3) < count);

                // Set vertex positions and colors.
                pos.set(0, vtxCount, vertices);

                if (this.colorArrays[g] != null)
                {
                    this.colorArrays[g][i].set(0, vtxCount, colorBuffer);
                }

                // And finally, render the particle segment.
                IndexBuffer indices = this.indexBuffers[g];
                Appearance appearance = this.appearances[g];
                Transform transform = this.transforms[g][i];

                // Draws with the current Graphics3D, so it must be called while that target is
                // bound.
                SceneRenderer.getGraphics3D().render(vb, indices, appearance, transform);
            }
        }
    }
}
