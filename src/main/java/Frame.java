/**
 * A mesh node of a 3D scene: count faces, the triangle slot of each face in the index buffer,
 * and the UV set applied to it.
 */
class Frame extends ModelNode {

  int count;
  Face[] faces;
  int[] slots;
  TexturedMesh mesh;
}
