/**
 * The 3D view of a sprite: renders its scene into a stage-sized bitmap that the sprite's layer
 * composites over the 2D frame.
 */
class View3D {
    /** The stage area the 3D output covers. */
    Rect bounds;
    /** Places the view on the stage. */
    Bounds matrix;
    /** The rendered pixels; pixel (x, y) is stage pixel (x, y). */
    MipmapImage bitmap;

    void render(IndexCycle scene, boolean dirty) {
        throw new UnsupportedOperationException("issue 8: 3D scene in a sprite");
    }
}
