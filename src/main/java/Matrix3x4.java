/**
 * Holds an affine transform as a 3x3 linear part plus a translation, applied to row vectors, so a
 * point maps to p·M + t. The setters and the Euler-angle builder stamp changedTick from
 * blaze3d.ticks, and isDirty compares that stamp with the tick saved by snapshotVersion.
 * setElements, and the constructors that use it, leave the stamp alone. transformPoint, invert and
 * multiply build new objects and leave this one unchanged; invert may return null. maxScale finds
 * the largest eigenvalue modulus of the 3x3 part through solveCubic.
 */
class Matrix3x4 implements Component{
    ScriptObject owner;
    /**
     * m<row><col> of the 3x3 part. transformPoint multiplies point.x by row 0 (m00..m02), so that
     * row is where the x axis lands.
     */
    float m00;
    float m01;
    float m02;
    float m10;
    float m11;
    float m12;
    float m20;
    float m21;
    float m22;
    /**
     * Translation, added after the 3x3 part in transformPoint and carried through multiply and
     * invert.
     */
    float tx;
    float ty;
    float tz;
    /**
     * Tick of the last setter call, 0 until one runs.
     */
    private int changedTick;
    /**
     * Tick recorded by the last snapshotVersion call, 0 before any call.
     */
    int version;
   
   
   public void setOwner(ScriptObject owner) {
      this.owner = owner;
   }
   
   public ScriptObject getOwner() {
      return this.owner;
   }
   
   /**
    * Ignores the cache and changes no state.
    */
   public void onEvent(UrlCache cache) {
   }
   
   /**
    * Every mutating setter calls this; setElements does not, so the constructors leave
    * changedTick at zero.
    */
   void markChanged() {
      this.changedTick = blaze3d.ticks;
   }
   
   boolean isDirty() {
      // Dirty when a setter has stamped changedTick with a tick later than the last
      // snapshotVersion; two changes within the same tick as the snapshot do not make it dirty.
      return this.changedTick > this.version;
   }
   
   /**
    * Call this after consuming the current values; isDirty then stays false until a setter runs on
    * a later tick.
    */
   void snapshotVersion() {
      this.version = blaze3d.ticks;
   }
   
   /**
    * Goes through setElements, so changedTick stays 0 and a fresh matrix is not dirty.
    */
   public Matrix3x4(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22, float tx, float ty, float tz) {
      this.setElements(m00, m01, m02, m10, m11, m12, m20, m21, m22, tx, ty, tz);
   }
   
   /**
    * Identity with zero translation.
    */
   public Matrix3x4() {
      this(1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F);
   }
   
   /**
    * Copies all twelve values. A null source leaves every field at 0, which is an all-zero matrix
    * rather than the identity.
    */
   public Matrix3x4(Matrix3x4 other) {
      if (other == null) {
         return;
      }
      this.setElements(other.m00, other.m01, other.m02, other.m10, other.m11, other.m12, other.m20, other.m21, other.m22, other.tx, other.ty, other.tz);
   }
   
   /**
    * Both calls stamp changedTick, so this matrix starts dirty unless blaze3d.ticks is still 0.
    */
   public Matrix3x4(float x, float y, float z, float rotX, float rotY, float rotZ) {
      this.setTranslation(x, y, z);
      this.setRotationDegrees(rotX, rotY, rotZ);
   }
   
   /**
    * Overwrites all twelve values without calling markChanged, unlike the public setters.
    */
   void setElements(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22, float tx, float ty, float tz) {
      this.m00 = m00;
      this.m01 = m01;
      this.m02 = m02;
      this.m10 = m10;
      this.m11 = m11;
      this.m12 = m12;
      this.m20 = m20;
      this.m21 = m21;
      this.m22 = m22;
      this.tx = tx;
      this.ty = ty;
      this.tz = tz;
   }
   
   /**
    * Replaces only the translation; the 3x3 part is kept.
    */
   public void setTranslation(float x, float y, float z) {
      this.tx = x;
      this.ty = y;
      this.tz = z;
      this.markChanged();
   }
   
   /**
    * Overwrites the whole 3x3 part, so any earlier scale or shear is lost; the translation is
    * kept. 0.017453292 converts degrees to radians. Example: rotZ=90 with rotX=rotY=0 gives m01=1,
    * m10=-1, m22=1 and about 0 elsewhere, so transformPoint turns (1,0,0) into roughly (0,1,0).
    */
   public void setRotationDegrees(float rotX, float rotY, float rotZ) {
      float xRad = rotX * 0.017453292F;
      float yRad = rotY * 0.017453292F;
      float zRad = rotZ * 0.017453292F;
      float sinX = (float)Math.sin(xRad);
      float sinY = (float)Math.sin(yRad);
      float sinZ = (float)Math.sin(zRad);
      float cosX = (float)Math.cos(xRad);
      float cosY = (float)Math.cos(yRad);
      float cosZ = (float)Math.cos(zRad);
      this.m00 = cosY * cosZ;
      this.m01 = cosY * sinZ;
      this.m02 = -sinY;
      this.m10 = sinX * sinY * cosZ - cosX * sinZ;
      this.m11 = sinX * sinY * sinZ + cosX * cosZ;
      this.m12 = sinX * cosY;
      this.m20 = cosX * sinY * cosZ + sinX * sinZ;
      this.m21 = cosX * sinY * sinZ - sinX * cosZ;
      this.m22 = cosX * cosY;
      this.markChanged();
   }
   
   /**
    * The offset is added as given, not turned by the 3x3 part.
    */
   public void translate(float dx, float dy, float dz) {
      this.tx += dx;
      this.ty += dy;
      this.tz += dz;
      this.markChanged();
   }
   
   /**
    * Computes result = point·M + t, so m10 is the weight of point.y in result.x. A new Vector3 is
    * returned and point is only read; a null point throws NullPointerException.
    */
   public Vector3 transformPoint(Vector3 point) {
      Vector3 result = new Vector3();
      result.x = point.x * this.m00 + point.y * this.m10 + point.z * this.m20 + this.tx;
      result.y = point.x * this.m01 + point.y * this.m11 + point.z * this.m21 + this.ty;
      result.z = point.x * this.m02 + point.y * this.m12 + point.z * this.m22 + this.tz;
      return result;
   }
   
   /**
    * The inverse 3x3 part is the adjugate divided by the determinant, and the inverse translation
    * is -t·M^-1, so the result undoes transformPoint. Example: identity with t=(1,2,3) gives det=1
    * and translation (-1,-2,-3).
    */
   public Matrix3x4 invert() {
      Matrix3x4 result = new Matrix3x4();
      float det = this.m00 * (this.m11 * this.m22 - this.m12 * this.m21) - this.m01 * (this.m10 * this.m22 - this.m12 * this.m20) + this.m02 * (this.m10 * this.m21 - this.m11 * this.m20);
      // Only an exact zero determinant returns null; a nearly singular matrix yields very large
      // entries instead.
      if (det == 0.0F) {
         return null;
      }
      result.m00 = (this.m11 * this.m22 - this.m12 * this.m21) / det;
      result.m01 = (this.m02 * this.m21 - this.m01 * this.m22) / det;
      result.m02 = (this.m01 * this.m12 - this.m02 * this.m11) / det;
      result.m10 = (this.m12 * this.m20 - this.m10 * this.m22) / det;
      result.m11 = (this.m00 * this.m22 - this.m02 * this.m20) / det;
      result.m12 = (this.m02 * this.m10 - this.m00 * this.m12) / det;
      result.m20 = (this.m10 * this.m21 - this.m11 * this.m20) / det;
      result.m21 = (this.m01 * this.m20 - this.m00 * this.m21) / det;
      result.m22 = (this.m00 * this.m11 - this.m01 * this.m10) / det;
      result.tx = (this.tx * (this.m12 * this.m21 - this.m11 * this.m22) + this.ty * (this.m10 * this.m22 - this.m12 * this.m20) + this.tz * (this.m20 * this.m11 - this.m10 * this.m21)) / det;
      result.ty = (this.tx * (this.m01 * this.m22 - this.m21 * this.m02) + this.ty * (this.m20 * this.m02 - this.m00 * this.m22) + this.tz * (this.m00 * this.m21 - this.m20 * this.m01)) / det;
      result.tz = (this.tx * (this.m11 * this.m02 - this.m01 * this.m12) + this.ty * (this.m00 * this.m12 - this.m10 * this.m02) + this.tz * (this.m10 * this.m01 - this.m00 * this.m11)) / det;
      return result;
   }
   
   /**
    * Composes so that this runs first and other second: result.transformPoint(p) equals
    * other.transformPoint(this.transformPoint(p)). The 3x3 part is this·other and the translation
    * is this.t·other + other.t. A null other throws NullPointerException.
    */
   public Matrix3x4 multiply(Matrix3x4 other) {
      boolean debug = ScriptObject.debugFlag;
      Matrix3x4 result = new Matrix3x4();
      result.m00 = this.m00 * other.m00 + this.m01 * other.m10 + this.m02 * other.m20;
      result.m01 = this.m00 * other.m01 + this.m01 * other.m11 + this.m02 * other.m21;
      result.m02 = this.m00 * other.m02 + this.m01 * other.m12 + this.m02 * other.m22;
      result.m10 = this.m10 * other.m00 + this.m11 * other.m10 + this.m12 * other.m20;
      result.m11 = this.m10 * other.m01 + this.m11 * other.m11 + this.m12 * other.m21;
      result.m12 = this.m10 * other.m02 + this.m11 * other.m12 + this.m12 * other.m22;
      result.m20 = this.m20 * other.m00 + this.m21 * other.m10 + this.m22 * other.m20;
      result.m21 = this.m20 * other.m01 + this.m21 * other.m11 + this.m22 * other.m21;
      result.m22 = this.m20 * other.m02 + this.m21 * other.m12 + this.m22 * other.m22;
      result.tx = this.tx * other.m00 + this.ty * other.m10 + this.tz * other.m20 + other.tx;
      result.ty = this.tx * other.m01 + this.ty * other.m11 + this.tz * other.m21 + other.ty;
      result.tz = this.tx * other.m02 + this.ty * other.m12 + this.tz * other.m22 + other.tz;
      if (Operators.counter != 0) {
         ScriptObject.debugFlag = !debug;
      }
      return result;
   }
   
   // Solves the cubic given by coeffs; roots[1][k] and roots[2][k] receive real and imaginary parts.
   static int solveCubic(double[] coeffs, double[][] roots) {
      boolean debug = ScriptObject.debugFlag;
      // Makes the cubic monic by dividing coeffs[1..3] by coeffs[0]; a zero leading coefficient
      // gives infinite or NaN values.
      if (coeffs[0] != 1.0) {
         int i = 1;
         int checkBound;
         if (debug) {
            checkBound = 0;
         } else {
            checkBound = 1;
         }
         while (true) {
            if (checkBound != 0) {
               if (i >= 4) {
                  break;
               }
               checkBound = 0;
            } else {
               coeffs[i] /= coeffs[0];
               i++;
               checkBound = 1;
            }
         }
      }
      coeffs[0] = 1.0;
      // Substituting x = y - offset removes the square term, leaving y³ - 3p·y + 2q = 0 with the q
      // and p computed below.
      double offset = coeffs[1] / 3.0;
      double offsetTimesB = offset * coeffs[1];
      double q = 0.5 * (offset * (offsetTimesB / 1.5 - coeffs[2]) + coeffs[3]);
      double p = (offsetTimesB - coeffs[2]) / 3.0;
      double pTerm = p * p * p;
      // disc >= 0 means one real root and a complex pair, or repeated real roots; disc < 0 means
      // three distinct real roots.
      double disc = q * q - pTerm;
      if (disc >= 0.0) {
         // Cardano's method: root is the cube root of |q| + sqrt(disc). Taking u as root with the
         // sign opposite to q, and v = p/u, gives the real depressed root y = u + v.
         double root = Math.pow(Math.sqrt(disc) + Math.abs(q), 0.3333333333333333);
         // root is 0 only when q and p are both 0, a triple root; pTerm then already holds p³ = 0,
         // so the sum below stays 0.
         if (root != 0.0) {
            if (q > 0.0) {
               q = -root;
               if (debug) {
                  q = root;
               }
            } else {
               q = root;
            }
            pTerm = p / q;
         }
         // The complex pair is -y/2 - offset ± i·sqrt(3)/2·(u - v); disc is reused to hold the
         // imaginary magnitude.
         disc = roots[2][2] = Math.sqrt(0.75) * (q - pTerm);
         q += pTerm;
         double realPart = roots[1][2] = -0.5 * q - offset;
         // The real root q - offset goes to slot 3 when q is positive and offset is not, or q is
         // negative and offset is positive; otherwise it goes to slot 1, with the pair in the
         // other two slots.
         if (q > 0.0 && offset <= 0.0 || q < 0.0 && offset > 0.0) {
            roots[1][1] = realPart;
            roots[2][1] = -disc;
            roots[1][3] = q - offset;
            roots[2][3] = 0.0;
            if (!debug) {
               return 0;
            }
         }
         roots[1][1] = q - offset;
         roots[2][1] = 0.0;
         roots[1][3] = realPart;
         roots[2][3] = -disc;
         if (!debug) {
            return 0;
         }
      }
      // Three real roots: the angle is atan(sqrt(-disc)/|q|)/3. For q = 0 that ratio would be
      // infinite, so the limit atan(1)/1.5 = π/6 is used directly.
      if (q == 0.0) {
         disc = Math.atan(1.0) / 1.5;
         if (debug) {
            disc = Math.atan(Math.sqrt(-disc) / Math.abs(q)) / 3.0;
         }
      } else {
         disc = Math.atan(Math.sqrt(-disc) / Math.abs(q)) / 3.0;
      }
      // scale is 2·sqrt(p) with the sign opposite to q; p is positive here because disc < 0 forces
      // p³ > q².
      double scale;
      if (q < 0.0) {
         scale = Math.sqrt(p) * 2.0;
         if (debug) {
            scale = -2.0 * Math.sqrt(p);
         }
      } else {
         scale = -2.0 * Math.sqrt(p);
      }
      // rootA = scale·cos(θ) and rootB = scale·cos(θ + 2π/3). The three depressed roots sum to
      // zero, so rootC = -rootA - rootB, already shifted by -offset.
      double rootA = Math.cos(disc) * scale;
      double rootB = -Math.sqrt(0.75) * Math.sin(disc) * scale - 0.5 * rootA;
      double rootC = -rootB - rootA - offset;
      double shiftedA = rootA - offset;
      double shiftedB = rootB - offset;
      // Slot 3 gets the larger in absolute value of shiftedA and shiftedB. Slot 2 gets the larger
      // of rootC and the one left over, and slot 1 gets the other.
      if (Math.abs(shiftedA) > Math.abs(shiftedB)) {
         roots[1][3] = shiftedA;
         if (debug) {
            roots[1][3] = shiftedB;
            shiftedB = shiftedA;
         }
      } else {
         roots[1][3] = shiftedB;
         shiftedB = shiftedA;
      }
      if (Math.abs(rootC) > Math.abs(shiftedB)) {
         roots[1][2] = rootC;
         if (debug) {
            roots[1][2] = shiftedB;
            shiftedB = rootC;
         }
      } else {
         roots[1][2] = shiftedB;
         shiftedB = rootC;
      }
      roots[1][1] = shiftedB;
      // All three roots are real, so their imaginary parts are zeroed.
      int i = 1;
      int checkBound;
      if (debug) {
         checkBound = 0;
      } else {
         checkBound = 1;
      }
      while (true) {
         if (checkBound != 0) {
            if (i >= 4) {
               break;
            }
            checkBound = 0;
         } else {
            roots[2][i] = 0.0;
            i++;
            checkBound = 1;
         }
      }
      return 0;
   }
   
   /**
    * Builds the characteristic polynomial λ³ - trace·λ² + (sum of principal 2x2 minors)·λ - det of
    * the 3x3 part, solves it, and returns the largest |λ|; translation plays no part. The
    * coefficients are formed in float before widening. Example: the identity gives coefficients 1,
    * -3, 3, -1, so q = p = 0, every root is 1, and the result is 1.
    */
   double maxScale() {
      float coeffB = -(this.m00 + this.m11 + this.m22);
      float coeffC = this.m00 * this.m11 + this.m00 * this.m22 + this.m11 * this.m22 - this.m01 * this.m10 - this.m02 * this.m20 - this.m12 * this.m21;
      float coeffD = this.m00 * this.m12 * this.m21 + this.m01 * this.m10 * this.m22 + this.m02 * this.m20 * this.m11 - this.m00 * this.m11 * this.m22 - this.m01 * this.m12 * this.m20 - this.m02 * this.m10 * this.m21;
      double[] coeffs = new double[4];
      coeffs[0] = 1.0;
      coeffs[1] = coeffB;
      coeffs[2] = coeffC;
      coeffs[3] = coeffD;
      double[][] roots = new double[3][4];
      solveCubic(coeffs, roots);
      // Squared modulus, real² + imaginary², of each root; the square root is taken once, on the
      // largest.
      double magnitude1 = roots[1][1] * roots[1][1] + roots[2][1] * roots[2][1];
      double magnitude2 = roots[1][2] * roots[1][2] + roots[2][2] * roots[2][2];
      double magnitude3 = roots[1][3] * roots[1][3] + roots[2][3] * roots[2][3];
      double larger = magnitude1 > magnitude2 ? magnitude1 : magnitude2;
      return Math.sqrt(larger > magnitude3 ? larger : magnitude3);
   }
   
   /**
    * Lists m00..m22 row by row, then tx, ty, tz.
    */
   public String toString() {
      return "(" + this.m00 + ", " + this.m01 + ", " + this.m02 + ", " + this.m10 + ", " + this.m11 + ", "
         + this.m12 + ", " + this.m20 + ", " + this.m21 + ", " + this.m22 + ", " + this.tx + ", " + this.ty + ", "
         + this.tz + ")";
   }
   
   /**
    * Each single-element setter writes one value and stamps changedTick.
    */
   public void setM00(float value) {
      this.m00 = value;
      this.markChanged();
   }
   
   public void setM01(float value) {
      this.m01 = value;
      this.markChanged();
   }
   
   public void setM02(float value) {
      this.m02 = value;
      this.markChanged();
   }
   
   public void setM10(float value) {
      this.m10 = value;
      this.markChanged();
   }
   
   public void setM11(float value) {
      this.m11 = value;
      this.markChanged();
   }
   
   public void setM12(float value) {
      this.m12 = value;
      this.markChanged();
   }
   
   public void setM20(float value) {
      this.m20 = value;
      this.markChanged();
   }
   
   public void setM21(float value) {
      this.m21 = value;
      this.markChanged();
   }
   
   public void setM22(float value) {
      this.m22 = value;
      this.markChanged();
   }
   
   public void setTx(float value) {
      this.tx = value;
      this.markChanged();
   }
   
   public void setTy(float value) {
      this.ty = value;
      this.markChanged();
   }
   
   public void setTz(float value) {
      this.tz = value;
      this.markChanged();
   }
   
   public float getM00() {
      return this.m00;
   }
   
   public float getM01() {
      return this.m01;
   }
   
   public float getM02() {
      return this.m02;
   }
   
   public float getM10() {
      return this.m10;
   }
   
   public float getM11() {
      return this.m11;
   }
   
   public float getM12() {
      return this.m12;
   }
   
   public float getM20() {
      return this.m20;
   }
   
   public float getM21() {
      return this.m21;
   }
   
   public float getM22() {
      return this.m22;
   }
   
   public float getTx() {
      return this.tx;
   }
   
   public float getTy() {
      return this.ty;
   }
   
   public float getTz() {
      return this.tz;
   }
}
