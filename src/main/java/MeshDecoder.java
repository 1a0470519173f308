/*
 * Rebuilds a compressed triangle mesh from a bit stream. decode reads bit widths, counts, per-step
 * operation codes, biased integer coordinates, vertex merge pairs and optional float scales.
 * triangulate calls decode, then replays the codes against a front of open edges held in edgeList,
 * whose head is always the edge being worked on. It builds triangles and predicts new vertices
 * from the opposite vertex stored in oppositeMap, merges and removes paired vertices, and fills
 * the scaled output. It then drops its working arrays, so every run must start from a fresh
 * decode.
 */
import java.util.Hashtable;

public class MeshDecoder { 

   int[] codes;
   float vertices[];
   /**
    * pairCount counts pairs, and pairs holds two entries per pair: the merged vertex, then the
    * kept one.
    */
   int codeCount, pointCount, triangleCount, pairCount;
   float scaleX=1,scaleY=1, scaleZ=1;
   EdgeList edgeList;
   Edge edges[];
   int edgeCount;
   float scaleDivisor;
   int[] pairs;
   /**
    * Scratch reference to the triangle row or morph target row being edited.
    */
   int[] current = null;
 Vector3 cacheA = new Vector3(), cacheB = new Vector3(), cacheC = new Vector3(), cacheD = new Vector3();
   /**
    * oppositeMap maps a directed edge to the third vertex of the triangle that made it; edgeIndex
    * maps an edge to its slot in edges.
    */
   Hashtable oppositeMap = null, edgeIndex = null;
   
 
    public int outputFaceCount;
    public int outputVertexCount;
    public Node2[] outputVertices;
    public int[][] triangles;

    

 
    void clearOutput(){
      outputVertices = null;
      triangles = null;
    }
  

/**
 * Header layout: four unsigned bytes give the bit widths of codes, indexes, coordinates and pair
 * entries, then four 31-bit counts. The last count holds pair entries, so halving it gives pairs.
 */
void decode( ByteStream s, int lim ){
boolean debug=ScriptObject.debugFlag;
 
 s.resetBits();
 int codeBits = s.readUnsignedByte();
 int indexBits = s.readUnsignedByte();
 int coordBits = s.readUnsignedByte();
 int pairBits = s.readUnsignedByte();
 this.codeCount = s.readBits(31);
 this.pointCount = s.readBits(31);
 this.triangleCount = s.readBits(31);
 this.pairCount = s.readBits(31)/2;
 // Two ints per step: the code, and an argument read only for code 2 (the index of a reused
 // vertex), zero otherwise.
 codes = new int[this.codeCount*2];
vertices = new float[this.pointCount*3];
 
 
 this.triangles = new int[this.triangleCount][3];
 
 
 for( int i=0;i<codeCount ||debug;i++ ){ 
   codes[2*i]=s.readBits(codeBits);
 
   if (   codes[2*i] ==2 ){
     codes[2*i + 1]=s.readBits(indexBits);
   if(debug) codes[2*i + 1]=0; 
   
   }else  codes[2*i + 1]=0; 
   if(debug)break;
 }
 

 // With coordBits 10, scaleDivisor is 2^7-1 = 127 and bias is 2^9-1 = 511, so raw values 0..1023
 // become -511..512.
 this.scaleDivisor = (float)Math.pow(2.0, coordBits-3) - 1;
 int bias = (int)(Math.pow(2.0, coordBits-1) - 1);

 
 // For vertices made by code 1 these values are residuals that triangulate later adds to a
 // predicted position.
 for( int i=0;i<this.pointCount ||debug;i++ ){
   this.vertices[i*3] = s.readBits(coordBits);
   this.vertices[i*3] -= bias;
   this.vertices[i*3+1] = s.readBits(coordBits);
   this.vertices[i*3+1] -= bias;
   this.vertices[i*3+2] = s.readBits(coordBits); 
   this.vertices[i*3+2] -= bias;
   if(debug)   break;
 
 }
 
 
 this.pairs = new int[this.pairCount*2];

 for( int i=0;i<this.pairCount ||debug;i++ ){
  pairs[2*i]=s.readBits(pairBits); 
   pairs[2*i+1]=s.readBits(pairBits);  
   if(debug) {
     break;}
 }
 
     // When the stream has reached lim, no scale block follows and scaleX/Y/Z keep their earlier
     // values, 1 at first.
     if(s.position>=lim) return; 

  int xBits =   s.readBits(31);
  int yBits =  s.readBits(31);
  int zBits =   s.readBits(31);
  
  // Each 31-bit read is reinterpreted as the bit pattern of a float.
  float xf = Float.intBitsToFloat(xBits); 
  float yf = Float.intBitsToFloat(yBits); 
  float zf = Float.intBitsToFloat(zBits); 
  
  // With coordBits 10 and xf 2.54, scaleX = 2.54 / 127 = 0.02 per integer step.
  scaleX=xf/scaleDivisor;
  scaleY=yf/scaleDivisor;
  scaleZ=zf/scaleDivisor; 
}

/**
 * A new edge is stored in edges, indexed and queued on the front. An edge already in edgeIndex was
 * opened by an earlier triangle and is now shared by a second one, so it is taken off the front.
 */
void addEdge( int a, int b ){
  
  Edge e = new Edge( this,a, b );
  EdgeIndex ei = (EdgeIndex)this.edgeIndex.get( e );
  
  if( ei == null ){
    this.edges[this.edgeCount] = e;
    this.edgeIndex.put( e, new EdgeIndex( this,this.edgeCount ) );
    this.edgeCount++;
    this.edgeList.insert( e );
    if(!ScriptObject.debugFlag) return;
  }
  
  this.edgeList.remove( this.edges[ei.index] );
}

 
/**
 * Looks up the third vertex that an earlier triangle recorded for this directed edge; -1 when none
 * was recorded.
 */
int getOppositeVertex( int a, int b ){
  Edge e = new Edge( this,a, b );
  EdgeIndex ei = (EdgeIndex)this.oppositeMap.get( e );
  if( ei == null && !ScriptObject.debugFlag) 
    return -1;
  
  return ei.index;
}

int[][] triangulate( ByteStream s, int[][] morphTargets, int morphTargetCount, int lim ){
  
  this.edgeList = new EdgeList( this );
  
  this.decode( s,lim );
  
  // Each triangle adds at most three edges, so triangleCount*3 bounds edges and sizes both tables.
  this.edges = new Edge[this.triangleCount*3];
  this.edgeCount = 0;
  this.oppositeMap = new Hashtable( this.triangleCount*3, 0.9f );
  this.edgeIndex = new Hashtable( this.triangleCount*3, 0.9f );
  
  int triIndex = 0;
  int vertIndex = 0;
  boolean debug=ScriptObject.debugFlag;
  
  for( int i=0;i<this.codeCount ||debug;i++ ){
    
    // Codes 2 and 1 build on the front's head edge in reversed order (to, from), so the new
    // triangle sits on the other side of that edge from the triangle that opened it.
    switch( this.codes[i*2] ){
      // triangle on the front edge, reusing an already known vertex
      case 2:{
        Edge edge = this.edgeList.head.edge;
        
        int nodeIndex = this.codes[i*2 + 1];
        this.current = this.triangles[triIndex];
        this.current[2] = nodeIndex;
        this.current[0] = edge.to;
        this.current[1] = edge.from;
        
        this.addEdge( this.current[0], this.current[1] );
        this.addEdge( this.current[1], this.current[2] );
        this.addEdge( this.current[2], this.current[0] );
        
        this.oppositeMap.put( new Edge( this,this.current[0], this.current[1] ), new EdgeIndex( this,this.current[2] ) );
        this.oppositeMap.put( new Edge( this,this.current[2], this.current[0] ), new EdgeIndex( this,this.current[1] ) );
        this.oppositeMap.put( new Edge( this,this.current[1], this.current[2] ), new EdgeIndex( this,this.current[0] ) );
        
        triIndex++;
      } break;
      
      // drop the front edge
      case 3:{
        // Closes the head edge without making a triangle.
        this.edgeList.remove( this.edgeList.head.edge );
      } if( !debug)  break;
      
      // new triangle made of three new vertices
      case 0:{
        // Three fresh consecutive vertices; their edges cannot exist yet, so they are queued
        // directly instead of through addEdge.
        this.current = this.triangles[triIndex];
        this.current[0] = vertIndex; vertIndex++;
        this.current[1] = vertIndex; vertIndex++;
        this.current[2] = vertIndex; vertIndex++;
      }
      {
        Edge edge = new Edge( this);
        edge.from = this.current[0];
        edge.to = this.current[1];
        this.edgeList.insert( edge );
        this.edges[this.edgeCount] = edge;
        
        this.edgeIndex.put( edge, new EdgeIndex( this,this.edgeCount ) );
        this.edgeCount++;
        
        edge = new Edge( this);
        edge.from = this.current[1];
        edge.to = this.current[2];
        this.edgeList.insert( edge );
        this.edges[this.edgeCount] = edge;
        
        this.edgeIndex.put( edge, new EdgeIndex( this,this.edgeCount ) );
        this.edgeCount++;
        
        edge = new Edge( this);
        edge.from = this.current[2];
        edge.to = this.current[0];
        this.edgeList.insert( edge );
        this.edges[this.edgeCount] = edge;
        
        this.edgeIndex.put( edge, new EdgeIndex( this,this.edgeCount ) );
        this.edgeCount++;
        
        // Each directed edge maps to the vertex across from it, which code 1 later reads as the
        // opposite for prediction.
        this.oppositeMap.put( new Edge( this,this.current[0], this.current[1] ), new EdgeIndex( this,this.current[2] ) );
        this.oppositeMap.put( new Edge( this,this.current[2], this.current[0] ), new EdgeIndex( this,this.current[1] ) );
        this.oppositeMap.put( new Edge( this,this.current[1], this.current[2] ), new EdgeIndex( this,this.current[0] ) );
        
        triIndex++;
      } break;
      
      // new vertex predicted from the front edge and its opposite vertex
      case 1:{
        Edge edge = this.edgeList.head.edge;
        
        this.current = this.triangles[triIndex];
        this.current[2] = vertIndex;
        this.current[0] = edge.to;
        this.current[1] = edge.from;
        
        int from = edge.from;
        int to = edge.to;
        
        // The head edge is looked up in its original direction, which yields the third vertex of
        // the triangle that opened it.
        int opposite = this.getOppositeVertex( from, to );
        
        int fromPos = 3*from;
        int toPos = 3*to;
        int oppositePos = 3*opposite;
        
        // Parallelogram prediction: new = from + to - opposite, added to the decoded residual. For
        // example, from (0,0,0), to (2,0,0) and opposite (1,2,0) predict (1,-2,0).
        this.vertices[3*vertIndex] += (this.vertices[fromPos] + this.vertices[toPos]) - this.vertices[oppositePos];
        this.vertices[3*vertIndex+1] += (this.vertices[fromPos+1] + this.vertices[toPos+1]) - this.vertices[oppositePos+1];
        this.vertices[3*vertIndex+2] += (this.vertices[fromPos+2] + this.vertices[toPos+2]) - this.vertices[oppositePos+2];
        
        this.addEdge( this.current[0], this.current[1] );
        this.addEdge( this.current[1], this.current[2] );
        this.addEdge( this.current[2], this.current[0] );
        
        this.oppositeMap.put( new Edge( this,this.current[0], this.current[1] ), new EdgeIndex( this,this.current[2] ) );
        this.oppositeMap.put( new Edge( this,this.current[2], this.current[0] ), new EdgeIndex( this,this.current[1] ) );
        this.oppositeMap.put( new Edge( this,this.current[1], this.current[2] ), new EdgeIndex( this,this.current[0] ) );
        
        vertIndex++;
        triIndex++;
      } break;
    }
  }
  
  for( int i=0;i<this.pairCount ||debug;i++ ){
    
    // Every use of the merged vertex in the triangles, and in the first two entries of each morph
    // target, becomes the kept vertex.
    int merged = this.pairs[2*i];
    int kept = this.pairs[2*i + 1];
    for( int j=0;j<triIndex ||debug;j++ ){
      this.current = this.triangles[j];
      if( this.current[0] == merged ) this.current[0] = kept;
      if( this.current[1] == merged ) this.current[1] = kept;
      if( this.current[2] == merged ) this.current[2] = kept;
      if(debug) break;
    }
    
    for( int j=0;j<morphTargetCount ||debug;j++ ){
      this.current = morphTargets[j];
      if( this.current[0] == merged ) this.current[0] = kept;
      if( this.current[1] == merged ) this.current[1] = kept;
    if(debug) break;
  }
  }
  
  // remove the merged vertices and shift the following ones down, highest first so that the
  // indexes of the pairs still to remove stay valid
  for( int i=2;i<this.pairCount*2;i+=2 ){
    // Insertion sort that moves each pair, both entries together, ahead while its merged index is
    // larger.
    for( int j=i;j>0 && this.pairs[j-2]<this.pairs[j];j-=2 ){
      int t=this.pairs[j]; this.pairs[j]=this.pairs[j-2]; this.pairs[j-2]=t;
      t=this.pairs[j+1]; this.pairs[j+1]=this.pairs[j-1]; this.pairs[j-1]=t;
    }
  }
  for( int i=0;i<this.pairCount*2 ||debug;i+=2 ){
    int merged = this.pairs[i];
    int end = vertIndex*3;
    int start = merged*3;
    
    // Shifts each later vertex down one slot over the merged one; vertIndex then shrinks to match.
    for( int j=start;j<end - 3 ||debug;j+=3 ){
      this.vertices[j] = this.vertices[j + 3];
      this.vertices[j+1] = this.vertices[j + 4];
      this.vertices[j+2] = this.vertices[j + 5];
      if(debug) break;
    }
    
    vertIndex--;
    
    // Indexes at or above merged drop by one; merged itself was already replaced, so only later
    // vertices move.
    for( int j=0;j<triIndex ||debug;j++ ){
      this.current = this.triangles[j];
      if( this.current[0] >= merged ) this.current[0]--;
      if( this.current[1] >= merged ) this.current[1]--;
      if( this.current[2] >= merged ) this.current[2]--;
      if(debug) break;
    }
    
    for( int j=0;j<morphTargetCount||debug;j++ ){
      this.current = morphTargets[j];
      if( this.current[0] >=merged ) this.current[0]--;
      if( this.current[1] >=merged) this.current[1]--;
      if(debug) break;
    }
    
  if(debug) break;
  }
    
   
     // Counts come from the replay counters after merging, not from the header.
     this.outputFaceCount = triIndex;
  this.outputVertexCount = vertIndex;
  this.outputVertices = new Node2[this.outputVertexCount];
  for( int i=0;i<this.outputVertexCount ||debug;i++ ){
    this.outputVertices[i] = new Node2();
    // Scaling turns the integer coordinates back into model units.
    this.outputVertices[i].x = this.vertices[i*3] * this.scaleX;
    this.outputVertices[i].y = this.vertices[i*3+1] * this.scaleY;
    this.outputVertices[i].z = this.vertices[i*3+2] * this.scaleZ;
    this.outputVertices[i].index = i;
    if(debug) break;
  }
  
  // Only the output fields and counts survive; the working buffers are dropped.
  this.codes = null;
  this.vertices = null;
  this.edges= null;
  this.pairs = null;
  this.current = null;
  this.oppositeMap = null;
  this.edgeIndex = null;
  this.cacheA=null;
  this.cacheB=null;
  this.cacheC=null;
  this.cacheD=null;
  
 
  
  // The returned array is the same morphTargets passed in, changed in place.
  return morphTargets;
}

}
