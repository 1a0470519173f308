/**
 * The nodes of a 3D scene, and the wrap of a triangle corner number into 0..2.
 */
class IndexCycle {

  ModelNode[] nodes;

  static int next(int i) {

	return i % 3;
  }
}
