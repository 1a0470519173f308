/**
 * Base for renderers attached to a Material; onEvent ignores every event by default, and
 * subclasses supply render.
 */
abstract class Renderer {
    Material owner;
    boolean ready = false;
    int priority = 0;

    synchronized boolean onEvent(String name, float value, String target, Object data) {
        return false;
    }

    synchronized void setOwner(Material owner) {
        this.owner = owner;
    }

    abstract void render(RenderPass pass, Frame frame, float[] transform, MipmapImage image);

    synchronized void release() {
        this.owner = null;
    }
}
