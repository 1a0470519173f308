// a linked list node holding a transform, a colour transform or a ratio
class Node {

	// values and pointers
	int startFrame;
	public int lastFrame;
	Bounds transform;
	ColorTransform colorTransform;
	int ratio;
	Node next;
	
	// constructors
	Node(Bounds transform, int startFrame){
		this.transform = transform;
		this.startFrame = startFrame;
	}
	
	Node(ColorTransform colorTransform, int startFrame){
		this.colorTransform = colorTransform;
		this.startFrame = startFrame;
	}

	Node(int ratio, int startFrame){
		this.ratio = ratio;
		this.startFrame = startFrame;
	}
}
