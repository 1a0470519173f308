/**
 * A decoded mesh vertex; index is its position in the decoder's output.
 */
class Node2{
	float x,y,z;
	/**
	 * View3D passes this index to addTriangle for each face corner.
	 */
	int index;
}
