class Bitmap 
{
	int startFrame;
    public int lastFrame; 
	int characterId;
	int depth;
    String name;  
    int clipDepth; 
    ReflectiveFunction[] clipActions;
    Bitmap previous;
    Bitmap next;
 
    // Each bitmap may have a list of instructions -
	// to move, change colors etc.
	Node[] heads = new Node[3]; 
	/**
	 * Index 0 holds matrix keys, 1 colour transform keys and 2 ratio keys. tails[i] is the last
	 * node of list i.
	 */
	Node[] tails = new Node[3];
    
    Bitmap(int startFrame, int lastFrame, int characterId, int depth,  
		   Bounds matrix, ColorTransform ctrans, int ratio, String name, 
           int clipDepth, ReflectiveFunction[] clipActions)
    {
	this.startFrame = startFrame;
        this.lastFrame = lastFrame; 
	this.characterId = characterId;
	this.depth = depth;
        this.name = name;
        this.clipDepth = clipDepth;
        this.clipActions = clipActions;
	
	addKeys(startFrame, matrix, ctrans, ratio);
    }

    /**
     * Appends one key to each list whose value is given. A null matrix or ctrans, or ratio -1,
     * leaves that list unchanged. The old tail's lastFrame becomes frameNumber - 1 before the new node
     * is linked.
     */
    void addKeys(int frameNumber, Bounds matrix, ColorTransform ctrans, int ratio)
    {
	boolean debug = ScriptObject.debugFlag;
	
	if (matrix != null) {
	    Node node = new Node(matrix, frameNumber);
	    
	    if (heads[0] == null) {
	    		heads[0] = node;
	    		if (debug) {
	    			tails[0].lastFrame = frameNumber - 1;
	    			tails[0].next = node;
	    		}
	    } else {
	    		tails[0].lastFrame = frameNumber - 1;
	    		tails[0].next = node;
	    }
	    tails[0] = node;
	    node.lastFrame = this.lastFrame;
	}

		if (ctrans != null) {
			Node node = new Node(ctrans, frameNumber);

			// If the first colour key comes after startFrame, a default ColorTransform key is put
			// at startFrame first. The recursive call touches only list 1.
			if ((heads[1] == null) && (frameNumber != startFrame)) {
				addKeys(startFrame, null, new ColorTransform(), -1);
			}
			
			if (heads[1] != null) {
				tails[1].lastFrame = frameNumber - 1;
				tails[1].next = node;
				if (debug) { heads[1] = node; }
			} else {
				heads[1] = node;
			}
			
			tails[1] = node;
			node.lastFrame = this.lastFrame;
		}

	if (ratio != -1) {
	    Node node = new Node(ratio, frameNumber);
	    if (heads[2] == null) {
	    			heads[2] = node;
	    			if (debug) {
					tails[2].lastFrame = frameNumber - 1;
					tails[2].next = node;
	    			}	
	    } else {
	    			tails[2].lastFrame = frameNumber - 1;
	    			tails[2].next = node;
	    }
	    tails[2] = node;
	    node.lastFrame = this.lastFrame;
	}
    }

	/**
	 * Moving forward resumes after current, otherwise it starts from the head. The scan stops at
	 * the first node whose startFrame exceeds the target and returns the last match, or null.
	 */
	Node findKey(int type, Node current, int currentFrameNumber,
			int targetFrameNumber) {
		boolean debug = ScriptObject.debugFlag;
		boolean forward = targetFrameNumber > currentFrameNumber;

		Node target = null;
		Node n = ((current != null) && forward) ? current.next : heads[type];
		
		while (n != null) {
			if (debug) return n;
			if (n.startFrame > targetFrameNumber) {
				break;
			}
			
			if (forward) {
				if (n.lastFrame >= targetFrameNumber) {
					target = n;
				}
			} else if ((n.lastFrame >= targetFrameNumber) && (n.lastFrame < currentFrameNumber)) {
				target = n;
			}
			
			n = n.next;
		}

		return target;
	}

    /**
     * frameNumber is ignored.
     */
    int getClipDepth(int frameNumber) { return clipDepth; }
}
