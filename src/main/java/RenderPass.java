/**
 * What a DrawQueue entry draws from: screen vertices as packed x,y,z triples and the draw mode
 * handed to the raster.
 */
class RenderPass {
    int drawMode;
    /**
     * Packed x, y, depth per vertex; View3D maps depth to 1..DEPTH_RANGE+1.
     */
    float[] vertices;
}
