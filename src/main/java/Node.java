// a linked list node holding a transform, a paint or an index
class Node {

	// values and pointers
	int count;
	public int rank;
	Bounds transformNode;
	ColorTransform paintNode;
	int index;
	Node next;
	
	// constructors
	Node(Bounds transform, int count){
		transformNode = transform;
		this.count = count;
	}
	
	Node(ColorTransform paint, int count){
		paintNode = paint;
		this.count = count;
	}

	Node(int index, int count){
		this.index = index;
		this.count = count;
	}
}
