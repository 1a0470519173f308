/**
 * The 3D view of a sprite: renders its scene into a stage-sized bitmap that the sprite's layer
 * composites over the 2D frame. The view is orthographic: scene units are twips, a mesh node's
 * vertices go through its Matrix3x4 and then x and y through the sprite's 2D matrix; z points away
 * from the viewer, so a smaller z is nearer.
 */
class View3D {
    /** Depth values run from 1 (farthest vertex) to this plus 1 (nearest). */
    static final float DEPTH_RANGE = 16777216.0F;
    /** The stage area the 3D output covers. */
    Rect bounds = new Rect();
    /** Places the view on the stage. */
    Bounds matrix;
    /** The rendered pixels; pixel (x, y) is stage pixel (x, y). */
    MipmapImage bitmap;
    Container clip;
    DepthRaster target;
    DrawQueue queue = new DrawQueue();
    /** Per scene node (null for UV sets): its matrix, index buffer, lighting pairs, UVs and drawer. */
    Matrix3x4[] matrices;
    TriangleIndexBuffer[] indices;
    float[][] colors;
    float[][][] layers;
    Raster[] drawers;

    /**
     * The view of clip.scene: each mesh node gets a Matrix3x4, which scripts reach as the clip's
     * property of the node's name.
     */
    View3D(Container clip) {
        this.clip = clip;
        MipmapImage screen = clip.owner.screen;
        // Sized to the owner's screen, so stage pixel (x, y) is target pixel (x, y).
        this.target = new DepthRaster(screen.width, screen.height);
        this.bitmap = new MipmapImage(this.target.pixels, screen.width, screen.height);
        ModelNode[] nodes = clip.scene.nodes;
        this.matrices = new Matrix3x4[nodes.length];
        this.indices = new TriangleIndexBuffer[nodes.length];
        this.colors = new float[nodes.length][];
        this.layers = new float[nodes.length][][];
        this.drawers = new Raster[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            // Only mesh nodes get buffers; UV set entries stay null, and render skips them by
            // their null matrix.
            if (!(nodes[i] instanceof Frame))
                continue;
            Frame frame = (Frame)nodes[i];
            this.indices[i] = new TriangleIndexBuffer(frame.count);
            for (int j = 0; j < frame.count; j++) {
                Face face = frame.faces[j];
                this.indices[i].addTriangle(face.corner0.index, face.corner1.index, face.corner2.index);
            }
            this.indices[i].writeFaceIndices(frame);
            this.indices[i].writeEdgeIndices(frame);
            // Two floats per vertex: its lighting pair.
            this.colors[i] = new float[frame.vertices.length * 2];
            MipmapImage texture = null;
            // A texture needs a nonzero id, a mesh, and a MipmapImage under that id; otherwise the
            // node is shaded with its colour.
            if (frame.texture != 0 && frame.mesh != null && clip.movie.findNode(frame.texture) instanceof MipmapImage)
                texture = (MipmapImage)clip.movie.findNode(frame.texture);
            if (texture != null) {
                float[] uv = new float[frame.count * 6];
                for (int j = 0; j < frame.count; j++) {
                    for (int c = 0; c < 3; c++) {
                        // faceUvs[j] holds the three u values at 0..2 and the three v values at
                        // 3..5; uv interleaves them per corner, e.g. face 1, corner 2 starts at
                        // 10.
                        uv[(j * 3 + c) * 2] = frame.mesh.faceUvs[j][c];
                        uv[(j * 3 + c) * 2 + 1] = frame.mesh.faceUvs[j][c + 3];
                    }
                }
                this.layers[i] = new float[][] { uv };
                this.drawers[i] = new TexturedSpanDrawer();
                this.drawers[i].texture = texture;
            } else {
                ShadedSpanDrawer drawer = new ShadedSpanDrawer();
                drawer.setTint(frame.color);
                this.drawers[i] = drawer;
            }
            this.matrices[i] = new Matrix3x4();
            // Scripts reach the matrix through this object, stored as the clip property named
            // after the frame.
            ScriptObject object = new ScriptObject();
            object.javaObject = this.matrices[i];
            this.matrices[i].setOwner(object);
            clip.putValue(new StringValue(frame.name), object);
        }
    }

    /**
     * Renders scene again when dirty or when a node's matrix changed since the last rendering;
     * bounds is then a new Rect (the old one is left as it was). True when it rendered.
     */
    boolean render(IndexCycle scene, boolean dirty) {
        ModelNode[] nodes = scene.nodes;
        for (int i = 0; i < nodes.length; i++) {
            // Any one changed matrix triggers a full redraw of every node.
            if (this.matrices[i] != null && this.matrices[i].isDirty())
                dirty = true;
        }
        if (!dirty)
            return false;
        VertexBounds[] projected = new VertexBounds[nodes.length];
        float near = Float.MAX_VALUE;
        float far = -Float.MAX_VALUE;
        Rect area = new Rect();
        for (int i = 0; i < nodes.length; i++) {
            Matrix3x4 m = this.matrices[i];
            if (m == null)
                continue;
            m.snapshotVersion();
            Node2[] vertices = ((Frame)nodes[i]).vertices;
            VertexBounds vb = new VertexBounds(vertices.length);
            for (int j = 0; j < vertices.length; j++) {
                Node2 v = vertices[j];
                float x = v.x * m.m00 + v.y * m.m10 + v.z * m.m20 + m.tx;
                float y = v.x * m.m01 + v.y * m.m11 + v.z * m.m21 + m.ty;
                float z = v.x * m.m02 + v.y * m.m12 + v.z * m.m22 + m.tz;
                // twips to device subpixels through the sprite's matrix, then to pixels
                vb.addVertex(((this.matrix.m00 * x + this.matrix.m01 * y) / 65536.0F + this.matrix.tx) / 4.0F,
                             ((this.matrix.m10 * x + this.matrix.m11 * y) / 65536.0F + this.matrix.ty) / 4.0F, z);
            }
            if (vb.count > 0) {
                near = Math.min(near, vb.minZ);
                far = Math.max(far, vb.maxZ);
                area.union(new Rect((int)Math.floor(vb.minX), (int)Math.floor(vb.minY), (int)Math.ceil(vb.maxX), (int)Math.ceil(vb.maxY)));
            }
            projected[i] = vb;
        }
        // Maps the z range onto DEPTH_RANGE: z from 100 to 300 gives 16777217 at z = 100 (nearest)
        // and 1 at z = 300. Equal z everywhere gives scale 0, so every depth is 1.
        float scale = far > near ? DEPTH_RANGE / (far - near) : 0.0F;
        this.target.clear();
        // Covers every mapped depth, 1 to DEPTH_RANGE + 1.
        this.queue.setRange(0.0F, DEPTH_RANGE + 1.0F);
        for (int i = 0; i < nodes.length; i++) {
            if (projected[i] == null)
                continue;
            float[] v = projected[i].vertices;
            // Starting at 2 visits the z of each x, y, z triple.
            for (int j = 2; j < v.length; j += 3)
                v[j] = 1.0F + (far - v[j]) * scale;
            RenderPass pass = new RenderPass();
            pass.vertices = v;
            Frame frame = (Frame)nodes[i];
            int[] slots = this.indices[i].indices;
            int entry = this.queue.addEntry(pass, this.colors[i], slots, this.layers[i], this.drawers[i], frame);
            for (int j = 0; j < frame.count; j++) {
                // The triangle's sort key is the mean depth of its three corners, whose offsets
                // are the first three entries of its 9-entry slot.
                int o = frame.slots[j] * 9;
                this.queue.addBinned(frame.slots[j], (v[slots[o] + 2] + v[slots[o + 1] + 2] + v[slots[o + 2] + 2]) / 3.0F, entry, 0, false, 0);
            }
        }
        this.queue.flush(this.target);
        // bounds stays empty when nothing projected or all of it is off the stage.
        this.bounds = new Rect();
        if (area.isEmpty())
            return true;
        int xMin = Math.max(area.xMin, 0);
        int yMin = Math.max(area.yMin, 0);
        int xMax = Math.min(area.xMax, this.target.width - 1);
        int yMax = Math.min(area.yMax, this.target.height - 1);
        if (xMin <= xMax && yMin <= yMax)
            this.bounds = new Rect(xMin * 4, yMin * 4, (xMax + 1) * 4, (yMax + 1) * 4);
        return true;
    }
}
