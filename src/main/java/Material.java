/**
 * The owner of a Renderer.
 */
class Material {
}
