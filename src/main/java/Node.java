// a linked list node holding a transform, a colour transform or an index
class Node {

	// values and pointers
	int count;
	public int rank;
	Bounds transform;
	ColorTransform colorTransform;
	int index;
	Node next;
	
	// constructors
	Node(Bounds transform, int count){
		this.transform = transform;
		this.count = count;
	}
	
	Node(ColorTransform colorTransform, int count){
		this.colorTransform = colorTransform;
		this.count = count;
	}

	Node(int index, int count){
		this.index = index;
		this.count = count;
	}
}
