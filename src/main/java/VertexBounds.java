/**
 * Appends vertices to a flat x,y,z float array while growing an axis-aligned bounding box and the
 * largest distance of any vertex from the origin.
 */
public class VertexBounds {
    float[] vertices;
    int count;
    float minX;
    float minY;
    float minZ;
    float maxX;
    float maxY;
    float maxZ;
    float maxRadius;
   
   
   /**
    * Each min starts at 2.14748365E9 and each max at its negative, so the first vertex sets all
    * six; with no vertices, min exceeds max.
    */
   public VertexBounds(int capacity) {
      this.vertices = new float[capacity * 3];
      this.count = 0;
      this.minX = 2.14748365E9F;
      this.minY = 2.14748365E9F;
      this.minZ = 2.14748365E9F;
      this.maxX = -2.14748365E9F;
      this.maxY = -2.14748365E9F;
      this.maxZ = -2.14748365E9F;
      this.maxRadius = 0.0F;
   }
   
   public void addVertex(float x, float y, float z) {
      int offset = this.count * 3;
      this.vertices[offset] = x;
      this.vertices[offset + 1] = y;
      this.vertices[offset + 2] = z;
      ++this.count;
      if (x < this.minX) {
         this.minX = x;
      }
      if (x > this.maxX) {
         this.maxX = x;
      }
      if (y < this.minY) {
         this.minY = y;
      }
      if (y > this.maxY) {
         this.maxY = y;
      }
      if (z < this.minZ) {
         this.minZ = z;
      }
      if (z > this.maxZ) {
         this.maxZ = z;
      }
      // Distance from the origin, not from the box center.
      float radius = (float)Math.sqrt(x * x + y * y + z * z);
      if (radius > this.maxRadius) {
         this.maxRadius = radius;
      }
   }
}
