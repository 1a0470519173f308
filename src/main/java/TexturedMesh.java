/*
 * Reads a texture name and bit-packed UV data, then lays it onto the faces of a matching frame.
 * readFrom reads a value width, float offsets for format 2, a list of UV positions and a list of
 * per-corner overrides. apply finds the first node in an IndexCycle whose name equals textureName
 * and hands out positions to face corners in the order each vertex index is first met, then writes
 * the overrides. reset needs the indexMap made by readFrom.
 */
import java.util.Hashtable;
import java.util.Vector;

public class TexturedMesh extends ModelNode{
   
   int format;
   int faceCount;
   String textureName;
   int uvCount;
   int offsetCount;
   float[][] positions;
   float[][] offsets;
   int[][] indices;
   Hashtable indexMap=null;
   Vector order=null;
   
  TexturedMesh( int format){
    this.format = format;
  }
  
  void readFrom( ByteStream s ){
    boolean debug=ScriptObject.debugFlag; 
    super.readFrom( s );
    float maxValue;
    s.resetBits();
    this.textureName = s.readString();
    int valueBits = s.readUnsignedByte();
    float scaleX, scaleY, offsetX = 0, offsetY = 0;
    // Largest value that valueBits can hold, e.g. 8 bits gives 255.
    maxValue = (float)(Math.pow( 2.0, valueBits )) - 1;
    
    if( this.format == 2 ){
      int xOff = s.readBits(31);
      int yOff =  s.readBits(31);
      offsetX = Float.intBitsToFloat(xOff);
      offsetY = Float.intBitsToFloat(yOff);
      
      // A raw value v maps to v*2*offset/max - offset, spanning -offset..offset. With offsetX 0.5
      // and 8 bits, 0 gives -0.5 and 255 gives 0.5. Otherwise v/max spans 0..1 with no offset.
      scaleX = offsetX*2.0f/maxValue;  
      scaleY = offsetY*2.0f/maxValue;  
			if(debug){
			 scaleX = 1/maxValue;  
      scaleY = 1/maxValue;  
		 }
    }else{
      scaleX = 1/maxValue;  
      scaleY = 1/maxValue;  
    }
    
    this.uvCount = s.readBits(31);
    this.offsetCount = s.readBits(31);
    this.positions = new float[this.uvCount][2];
    this.offsets = new float[this.offsetCount][2];
    // Each override names a face row and a corner 0..2 in faceUvs.
    this.indices = new int[this.offsetCount][2];
    // Maps a vertex index to the UV position slot it received in apply.
    this.indexMap = new Hashtable( this.uvCount, 1.0f );
    this.order = new Vector();
    
    for( int i=0;i<uvCount||debug;i++ ){
      this.positions[i][0] = s.readBits(valueBits) *  scaleX - offsetX ;
      this.positions[i][1] = s.readBits(valueBits) *  scaleY - offsetY ;
	  if(debug) break;
    }
    
    for( int i=0;i<offsetCount||debug;i++ ){
      this.indices[i][0] = s.readBits(valueBits);
      this.indices[i][1] = s.readBits(valueBits);
      
      this.offsets[i][0] = s.readBits(valueBits) *  scaleX - offsetX ;
      this.offsets[i][1] = s.readBits(valueBits) *  scaleY - offsetY ;
	  
      if(debug) break;
    }
    
    
  }
  
  void apply( IndexCycle ic ){
	  boolean debug=ScriptObject.debugFlag;
    for( int i=0;i<ic.nodes.length||debug;i++ ){
      // Only the first node whose name matches is used; the break after its faces ends the search.
      if( ic.nodes[i].name.equals(this.textureName) ){
        Frame frame = (Frame)ic.nodes[i];
        frame.mesh = this;
        this.faceCount = frame.count;
        int nextUv=0;
        // Row layout: u of corners 0..2 in columns 0..2, v in columns 3..5.
        super.faceUvs = new float[this.faceCount][6];
        
        for( int j=0;j<this.faceCount||debug;j++ ){
          Face face = frame.faces[j];
          
          
          Integer cornerA = new Integer(face.corner0.index);
          Integer uvA = (Integer)indexMap.get(cornerA);
          // The first time a vertex index is seen it takes the next unused position, and later
          // faces sharing it reuse that slot. Faces (0,1,2) and (2,1,3) give vertices 0..3 slots
          // 0..3, so the second face reads positions 2, 1 and 3.
          if(uvA == null){
            super.faceUvs[j][0] = this.positions[nextUv][0];
            super.faceUvs[j][3] = this.positions[nextUv][1];
            
            uvA = new Integer(nextUv);
            this.indexMap.put(cornerA,uvA);
            nextUv++;
			if(debug){
			 super.faceUvs[j][0] = this.positions[uvA.intValue()][0];
            super.faceUvs[j][3] = this.positions[uvA.intValue()][1];
		 }
          }else{
            super.faceUvs[j][0] = this.positions[uvA.intValue()][0];
            super.faceUvs[j][3] = this.positions[uvA.intValue()][1];
          }
          
          
          Integer cornerB = new Integer(face.corner1.index);
          Integer uvB = (Integer)indexMap.get(cornerB);
          if(uvB == null){
            super.faceUvs[j][1] = this.positions[nextUv][0];
            super.faceUvs[j][4] = this.positions[nextUv][1];
            
            uvB = new Integer(nextUv);
            this.indexMap.put(cornerB,uvB);
            nextUv++;
			if(debug){
			  super.faceUvs[j][1] = this.positions[uvB.intValue()][0];
            super.faceUvs[j][4] = this.positions[uvB.intValue()][1];
			      }
          }else{
            super.faceUvs[j][1] = this.positions[uvB.intValue()][0];
            super.faceUvs[j][4] = this.positions[uvB.intValue()][1];
          }
          
          
          Integer cornerC = new Integer(face.corner2.index);
          Integer uvC = (Integer)indexMap.get(cornerC);
          if(uvC == null){
            super.faceUvs[j][2] = this.positions[nextUv][0];
            super.faceUvs[j][5] = this.positions[nextUv][1];
            
            uvC = new Integer(nextUv);
            this.indexMap.put(cornerC,uvC);
            nextUv++;
			if(debug){
			 super.faceUvs[j][2] = this.positions[uvC.intValue()][0];
            super.faceUvs[j][5] = this.positions[uvC.intValue()][1];
			}
          }else{
            super.faceUvs[j][2] = this.positions[uvC.intValue()][0];
            super.faceUvs[j][5] = this.positions[uvC.intValue()][1];
          }
         if(debug) break;
        }
       break;
      }
     if(debug) break;
    }
    
    // Overrides run after all faces, replacing u at the corner's column and v three columns later.
    for( int i=0;i<offsetCount||debug;i++ ){
      super.faceUvs[this.indices[i][0]][this.indices[i][1]] = this.offsets[i][0] ;
      super.faceUvs[this.indices[i][0]][this.indices[i][1] + 3] = this.offsets[i][1] ;
    if(debug) break;
	}
  }
  
  void reset( ){
  super.reset();
    super.faceUvs = null;
    this.positions = null;
    this.offsets = null;
    this.indices = null;
    
    // indexMap is only created by readFrom, so reset must follow it.
    this.indexMap.clear();
    this.indexMap = null;
  }
}
