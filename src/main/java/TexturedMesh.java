import java.util.Hashtable;
import java.util.Vector;

public class TexturedMesh extends ModelNode{
   
   int format;
   int sampleCount;
   String textureName;
   int bitDepth;
   int vertexCount;
   float[][] positions;
   float[][] offsets;
   int[][] indices;
   Hashtable indexMap=null;
   Vector order=null;
   
  TexturedMesh( int f){
    format = f;
  }
  
  void readFrom( ByteStream s ){
    boolean ert=ScriptObject.debugFlag; 
    super.readFrom( s );
    float maxValue;
    s.resetBits();
    this.textureName = s.readString();
    int qb = s.readUnsignedByte();
    float scaleX, scaleY, offsetX = 0, offsetY = 0;
    maxValue = (float)(Math.pow( 2.0, qb )) - 1;
    
    if( this.format == 2 ){
      int xOff = s.readBits(31);
      int yOff =  s.readBits(31);
      offsetX = Float.intBitsToFloat(xOff);
      offsetY = Float.intBitsToFloat(yOff);
      
      scaleX = offsetX*2.0f/maxValue;  
      scaleY = offsetY*2.0f/maxValue;  
			if(ert){
			 scaleX = 1/(float)maxValue;  
      scaleY = 1/(float)maxValue;  
		 }
    }else{
      scaleX = 1/(float)maxValue;  
      scaleY = 1/(float)maxValue;  
    }
    
    this.bitDepth = s.readBits(31);
    this.vertexCount = s.readBits(31);
    this.positions = new float[this.bitDepth][2];
    this.offsets = new float[this.vertexCount][2];
    this.indices = new int[this.vertexCount][2];
    this.indexMap = new Hashtable( this.bitDepth, 1.0f );
    this.order = new Vector();
    
    for( int i=0;i<bitDepth||ert;i++ ){
      this.positions[i][0] = (float)s.readBits(qb) *  scaleX - offsetX ;
      this.positions[i][1] = (float)s.readBits(qb) *  scaleY - offsetY ;
	  if(ert) break;
    }
    
    for( int i=0;i<vertexCount||ert;i++ ){
      this.indices[i][0] = s.readBits(qb);
      this.indices[i][1] = s.readBits(qb);
      
      this.offsets[i][0] = (float)s.readBits(qb) *  scaleX - offsetX ;
      this.offsets[i][1] = (float)s.readBits(qb) *  scaleY - offsetY ;
	  
      if(ert) break;
    }
    
    
  }
  
  void apply( IndexCycle ic ){
	  boolean ert=ScriptObject.debugFlag;
    for( int i=0;i<ic.nodes.length||ert;i++ ){
      if( ic.nodes[i].name.equals(this.textureName) ){
        Frame f = (Frame)ic.nodes[i];
        f.mesh = this;
        this.sampleCount = f.count;
        int co=0;
        super.transform = new float[this.sampleCount][6];
        
        for( int j=0;j<this.sampleCount||ert;j++ ){
          Face h = f.faces[j];
          
          
          Integer cornerA = new Integer(h.corner0.index);
          Integer a_num = (Integer)indexMap.get(cornerA);
          if(a_num == null){
            super.transform[j][0] = this.positions[co][0];
            super.transform[j][3] = this.positions[co][1];
            
            a_num = new Integer(co);
            this.indexMap.put(cornerA,a_num);
            co++;
			if(ert){
			 super.transform[j][0] = this.positions[a_num.intValue()][0];
            super.transform[j][3] = this.positions[a_num.intValue()][1];
		 }
          }else{
            super.transform[j][0] = this.positions[a_num.intValue()][0];
            super.transform[j][3] = this.positions[a_num.intValue()][1];
          }
          
          
          Integer cornerB = new Integer(h.corner1.index);
          Integer b_num = (Integer)indexMap.get(cornerB);
          if(b_num == null){
            super.transform[j][1] = this.positions[co][0];
            super.transform[j][4] = this.positions[co][1];
            
            b_num = new Integer(co);
            this.indexMap.put(cornerB,b_num);
            co++;
			if(ert){
			  super.transform[j][1] = this.positions[b_num.intValue()][0];
            super.transform[j][4] = this.positions[b_num.intValue()][1];
			      }
          }else{
            super.transform[j][1] = this.positions[b_num.intValue()][0];
            super.transform[j][4] = this.positions[b_num.intValue()][1];
          }
          
          
          Integer cornerC = new Integer(h.corner2.index);
          Integer c_num = (Integer)indexMap.get(cornerC);
          if(c_num == null){
            super.transform[j][2] = this.positions[co][0];
            super.transform[j][5] = this.positions[co][1];
            
            c_num = new Integer(co);
            this.indexMap.put(cornerC,c_num);
            co++;
			if(ert){
			 super.transform[j][2] = this.positions[c_num.intValue()][0];
            super.transform[j][5] = this.positions[c_num.intValue()][1];
			}
          }else{
            super.transform[j][2] = this.positions[c_num.intValue()][0];
            super.transform[j][5] = this.positions[c_num.intValue()][1];
          }
         if(ert) break;
        }
       break;
      }
     if(ert) break;
    }
    
    for( int i=0;i<vertexCount||ert;i++ ){
      super.transform[this.indices[i][0]][this.indices[i][1]] = this.offsets[i][0] ;
      super.transform[this.indices[i][0]][this.indices[i][1] + 3] = this.offsets[i][1] ;
    if(ert) break;
	}
  }
  
  void reset( ){
  super.reset();
    super.transform = null;
    this.positions = null;
    this.offsets = null;
    this.indices = null;
    
    this.indexMap.clear();
    this.indexMap = null;
  }
}
