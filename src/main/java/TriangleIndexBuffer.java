/**
 * Packs per-triangle index data into one int array, with nine entries per triangle slot.
 * addTriangle fills entries 0-2 of the next sequential slot. writeFaceIndices and writeEdgeIndices
 * walk a Frame's faces and fill entries 3-5 and 6-8 of the slot given by frame.slots[i].
 */
public class TriangleIndexBuffer {
    int[] indices;
    int count;
   
   
   public TriangleIndexBuffer(int capacity) {
      this.indices = new int[capacity * 9];
      this.count = 0;
   }
   
   /**
    * Example: v0=5, v1=6, v2=7 into slot 0 stores 15, 18, 21. Past the constructor's capacity this
    * throws ArrayIndexOutOfBoundsException.
    */
   public void addTriangle(int v0, int v1, int v2) {
      int offset = 9 * this.count;
      this.indices[offset] = v0 * 3;
      this.indices[offset + 1] = v1 * 3;
      this.indices[offset + 2] = v2 * 3;
      ++this.count;
   }
   
   void writeEdgeIndices(Frame frame) {
      int i = 0;
      int checkBound;
      if (ScriptObject.debugFlag) {
         checkBound = 0;
      } else {
         checkBound = 1;
      }
      while (true) {
         if (checkBound != 0) {
            if (i >= frame.count) {
               return;
            }
            checkBound = 0;
            continue;
         }
         Face face = frame.faces[i];
         int base = face.base;
         // The corners after base are taken through IndexCycle.wrapCorner, which keeps them in the
         // face's winding order.
         int next = IndexCycle.wrapCorner(face.base + 1);
         int afterNext = IndexCycle.wrapCorner(face.base + 2);
         // Example: face i=2 with base 1 stores (2·3 + 1)·2 = 14 at entry 6.
         int offset = 9 * frame.slots[i];
         this.indices[offset + 6] = (i * 3 + base) * 2;
         this.indices[offset + 7] = (i * 3 + next) * 2;
         this.indices[offset + 8] = (i * 3 + afterNext) * 2;
         ++i;
         checkBound = 1;
      }
   }
   
   /**
    * Same walk as writeEdgeIndices, but stores the face's own indexes times 2 in entries 3-5; an
    * empty frame writes nothing.
    */
   void writeFaceIndices(Frame frame) {
      int i = 0;
      int checkBound;
      if (ScriptObject.debugFlag) {
         checkBound = 0;
      } else {
         checkBound = 1;
      }
      while (true) {
         if (checkBound != 0) {
            if (i >= frame.count) {
               return;
            }
            checkBound = 0;
            continue;
         }
         int slot = frame.slots[i];
         Face face = frame.faces[i];
         int base = face.base;
         int next = IndexCycle.wrapCorner(face.base + 1);
         int afterNext = IndexCycle.wrapCorner(face.base + 2);
         int offset = 9 * slot;
         this.indices[offset + 3] = face.indexes[base] * 2;
         this.indices[offset + 4] = face.indexes[next] * 2;
         this.indices[offset + 5] = face.indexes[afterNext] * 2;
         ++i;
         checkBound = 1;
      }
   }
   
   /**
    * Any later add or write throws NullPointerException.
    */
   void clear() {
      this.indices = null;
   }
}
