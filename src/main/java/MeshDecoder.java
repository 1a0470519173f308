import java.util.Hashtable;

public class MeshDecoder { 

   int[] codes;
   float vertices[];
   int vertexCount, pointCount, triangleCount, pairCount;
   float scaleX=1,scaleY=1, scaleZ=1;
   EdgeList edgeList;
   Edge edges[];
   int edgeCount;
   float offset;
   int[] pairs;
   int[] current = null;
 Vector3 cacheA = new Vector3(), cacheB = new Vector3(), cacheC = new Vector3(), cacheD = new Vector3();
   Hashtable oppositeMap = null, edgeIndex = null;
   
 
    public int outputFaceCount;
    public int outputVertexCount;
    public Node2[] outputVertices;
    public int[][] triangles;

    

 
    void clearOutput(){
      outputVertices = null;
      triangles = null;
    }
  

void decode( ByteStream s, int lim ){
boolean ertya=ScriptObject.debugFlag;
 
 s.resetBits();
 int cb = s.readUnsignedByte();
 int sb = s.readUnsignedByte();
 int qb = s.readUnsignedByte();
 int pb = s.readUnsignedByte();
 this.vertexCount = s.readBits(31);
 this.pointCount = s.readBits(31);
 this.triangleCount = s.readBits(31);
 this.pairCount = s.readBits(31)/2;
 codes = new int[this.vertexCount*2];
vertices = new float[this.pointCount*3];
 
 
 this.triangles = new int[this.triangleCount][3];
 
 
 for( int i=0;i<vertexCount ||ertya;i++ ){ 
   codes[2*i]=s.readBits(cb);
 
   if (   codes[2*i] ==2 ){
     codes[2*i + 1]=s.readBits(sb);
   if(ertya) codes[2*i + 1]=0; 
   
   }else  codes[2*i + 1]=0; 
   if(ertya)break;
 }
 

 this.offset = (float)Math.pow(2.0, qb-3) - 1;
 int width = (int)(Math.pow(2.0, qb-1) - 1);

 
 for( int i=0;i<this.pointCount ||ertya;i++ ){
   this.vertices[i*3] = s.readBits(qb);
   this.vertices[i*3] -= width;
   this.vertices[i*3+1] = s.readBits(qb);
   this.vertices[i*3+1] -= width;
   this.vertices[i*3+2] = s.readBits(qb); 
   this.vertices[i*3+2] -= width;
   if(ertya)   break;
 
 }
 
 
 this.pairs = new int[this.pairCount*2];

 for( int i=0;i<this.pairCount ||ertya;i++ ){
  pairs[2*i]=s.readBits(pb); 
   pairs[2*i+1]=s.readBits(pb);  
   if(ertya) {
     break;}
 }
 
     if(s.position>=lim) return; 

  int xx =   s.readBits(31);
  int yy =  s.readBits(31);
  int zz =   s.readBits(31);
  
  float xf = Float.intBitsToFloat(xx); 
  float yf = Float.intBitsToFloat(yy); 
  float zf = Float.intBitsToFloat(zz); 
  
  scaleX=xf/offset;
  scaleY=yf/offset;
  scaleZ=zf/offset; 
}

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
  
  this.edges = new Edge[this.triangleCount*3];
  this.edgeCount = 0;
  this.oppositeMap = new Hashtable( this.triangleCount*3, 0.9f );
  this.edgeIndex = new Hashtable( this.triangleCount*3, 0.9f );
  
  int trin = 0;
  int vertIndex = 0;
  boolean ert=ScriptObject.debugFlag;
  
  for( int i=0;i<this.vertexCount ||ert;i++ ){
    
    switch( this.codes[i*2] ){
      // triangle on the front edge, reusing an already known vertex
      case 2:{
        Edge nxt = this.edgeList.head.edge;
        
        int nodeIndex = (int)this.codes[i*2 + 1];
        this.current = this.triangles[trin];
        this.current[2] = nodeIndex;
        this.current[0] = nxt.to;
        this.current[1] = nxt.from;
        
        this.addEdge( this.current[0], this.current[1] );
        this.addEdge( this.current[1], this.current[2] );
        this.addEdge( this.current[2], this.current[0] );
        
        this.oppositeMap.put( new Edge( this,this.current[0], this.current[1] ), new EdgeIndex( this,this.current[2] ) );
        this.oppositeMap.put( new Edge( this,this.current[2], this.current[0] ), new EdgeIndex( this,this.current[1] ) );
        this.oppositeMap.put( new Edge( this,this.current[1], this.current[2] ), new EdgeIndex( this,this.current[0] ) );
        
        trin++;
      } break;
      
      // drop the front edge
      case 3:{
        this.edgeList.remove( this.edgeList.head.edge );
      } if( !ert)  break;
      
      // new triangle made of three new vertices
      case 0:{
        this.current = this.triangles[trin];
        this.current[0] = vertIndex; vertIndex++;
        this.current[1] = vertIndex; vertIndex++;
        this.current[2] = vertIndex; vertIndex++;
      }
      {
        Edge nxt = new Edge( this);
        nxt.from = this.current[0];
        nxt.to = this.current[1];
        this.edgeList.insert( nxt );
        this.edges[this.edgeCount] = nxt;
        
        this.edgeIndex.put( nxt, new EdgeIndex( this,this.edgeCount ) );
        this.edgeCount++;
        
        nxt = new Edge( this);
        nxt.from = this.current[1];
        nxt.to = this.current[2];
        this.edgeList.insert( nxt );
        this.edges[this.edgeCount] = nxt;
        
        this.edgeIndex.put( nxt, new EdgeIndex( this,this.edgeCount ) );
        this.edgeCount++;
        
        nxt = new Edge( this);
        nxt.from = this.current[2];
        nxt.to = this.current[0];
        this.edgeList.insert( nxt );
        this.edges[this.edgeCount] = nxt;
        
        this.edgeIndex.put( nxt, new EdgeIndex( this,this.edgeCount ) );
        this.edgeCount++;
        
        this.oppositeMap.put( new Edge( this,this.current[0], this.current[1] ), new EdgeIndex( this,this.current[2] ) );
        this.oppositeMap.put( new Edge( this,this.current[2], this.current[0] ), new EdgeIndex( this,this.current[1] ) );
        this.oppositeMap.put( new Edge( this,this.current[1], this.current[2] ), new EdgeIndex( this,this.current[0] ) );
        
        trin++;
      } break;
      
      // new vertex predicted from the front edge and its opposite vertex
      case 1:{
        Edge nxt = this.edgeList.head.edge;
        
        this.current = this.triangles[trin];
        this.current[2] = vertIndex;
        this.current[0] = nxt.to;
        this.current[1] = nxt.from;
        
        int f = nxt.from;
        int t = nxt.to;
        
        int o = this.getOppositeVertex( f, t );
        
        int v1 = 3*f;
        int v2 = 3*t;
        int v3 = 3*o;
        
        this.vertices[3*vertIndex] += (this.vertices[v1] + this.vertices[v2]) - this.vertices[v3];
        this.vertices[3*vertIndex+1] += (this.vertices[v1+1] + this.vertices[v2+1]) - this.vertices[v3+1];
        this.vertices[3*vertIndex+2] += (this.vertices[v1+2] + this.vertices[v2+2]) - this.vertices[v3+2];
        
        this.addEdge( this.current[0], this.current[1] );
        this.addEdge( this.current[1], this.current[2] );
        this.addEdge( this.current[2], this.current[0] );
        
        this.oppositeMap.put( new Edge( this,this.current[0], this.current[1] ), new EdgeIndex( this,this.current[2] ) );
        this.oppositeMap.put( new Edge( this,this.current[2], this.current[0] ), new EdgeIndex( this,this.current[1] ) );
        this.oppositeMap.put( new Edge( this,this.current[1], this.current[2] ), new EdgeIndex( this,this.current[0] ) );
        
        vertIndex++;
        trin++;
      } break;
    }
  }
  
  for( int i=0;i<this.pairCount ||ert;i++ ){
    
    int a = this.pairs[2*i];
    int b = this.pairs[2*i + 1];
    for( int j=0;j<trin ||ert;j++ ){
      this.current = this.triangles[j];
      if( this.current[0] == a ) this.current[0] = b;
      if( this.current[1] == a ) this.current[1] = b;
      if( this.current[2] == a ) this.current[2] = b;
      if(ert) break;
    }
    
    for( int j=0;j<morphTargetCount ||ert;j++ ){
      this.current = morphTargets[j];
      if( this.current[0] == a ) this.current[0] = b;
      if( this.current[1] == a ) this.current[1] = b;
    if(ert) break;
  }
  }
  
  // remove the merged vertices and shift the following ones down, highest first so that the
  // indexes of the pairs still to remove stay valid
  for( int i=2;i<this.pairCount*2;i+=2 ){
    for( int j=i;j>0 && this.pairs[j-2]<this.pairs[j];j-=2 ){
      int t=this.pairs[j]; this.pairs[j]=this.pairs[j-2]; this.pairs[j-2]=t;
      t=this.pairs[j+1]; this.pairs[j+1]=this.pairs[j-1]; this.pairs[j-1]=t;
    }
  }
  for( int i=0;i<this.pairCount*2 ||ert;i+=2 ){
    int nv = this.pairs[i];
    int curl = vertIndex*3;
    int p = nv*3;
    
    for( int j=p;j<curl - 3 ||ert;j+=3 ){
      this.vertices[j] = this.vertices[j + 3];
      this.vertices[j+1] = this.vertices[j + 4];
      this.vertices[j+2] = this.vertices[j + 5];
      if(ert) break;
    }
    
    vertIndex--;
    
    for( int j=0;j<trin ||ert;j++ ){
      this.current = this.triangles[j];
      if( this.current[0] >= nv ) this.current[0]--;
      if( this.current[1] >= nv ) this.current[1]--;
      if( this.current[2] >= nv ) this.current[2]--;
      if(ert) break;
    }
    
    for( int j=0;j<morphTargetCount||ert;j++ ){
      this.current = morphTargets[j];
      if( this.current[0] >=nv ) this.current[0]--;
      if( this.current[1] >=nv) this.current[1]--;
      if(ert) break;
    }
    
  if(ert) break;
  }
    
   
     this.outputFaceCount = trin;
  this.outputVertexCount = vertIndex;
  this.outputVertices = new Node2[this.outputVertexCount];
  for( int i=0;i<this.outputVertexCount ||ert;i++ ){
    this.outputVertices[i] = new Node2();
    this.outputVertices[i].x = this.vertices[i*3] * this.scaleX;
    this.outputVertices[i].y = this.vertices[i*3+1] * this.scaleY;
    this.outputVertices[i].z = this.vertices[i*3+2] * this.scaleZ;
    this.outputVertices[i].index = i;
    if(ert) break;
  }
  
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
  
 
  
  return morphTargets;
}

}
