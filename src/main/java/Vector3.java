/**
 * Mutable three-float vector that can also be attached as a component to a ScriptObject owner, and
 * it ignores events. Most methods change this vector in place. cross returns a new vector instead,
 * and computeNormal writes a unit normal into a vector the caller supplies.
 */
class Vector3 implements Component {

  float x, y, z;

	ScriptObject owner;

  public void setOwner( ScriptObject newOwner ) {

	  owner = newOwner;
	}

	public ScriptObject getOwner() {

	   return owner;
	}


  public void onEvent( UrlCache event ) { }

  public Vector3() { }

  public Vector3( float x, float y, float z ) {

    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vector3( Vector3 other ) {

	  this( other.x, other.y, other.z );
  }

  public final void normalize() {

    float length = length();

    // A zero-length vector gets multiplier 0, so it stays (0,0,0) instead of turning into NaN.
    float      multiplier = length == 0.0f ? 0.0f : 1.0f / length;

    x = x * multiplier;
    y = y * multiplier;
    z = z * multiplier;
  }

  public void add( Vector3 toAdd ) {

    x  += toAdd.x;
    y  += toAdd.y;
    z  += toAdd.z;
  }

  public void subtractComponents( float dx, float dy, float dz ) {

    x -= dx;
    y -= dy;
    z -= dz;
  }

  public void subtract( Vector3 toSubtract ) {

    x -= toSubtract.x;
    y -= toSubtract.y;
    z -= toSubtract.z;
  }

  public float dot( Vector3 other ) {

		// A null argument gives 0 instead of throwing.
		if ( other==null ) return 0;

    return x * other.x + y * other.y + z * other.z;
  }

  public final Vector3 cross( Vector3 other ) {

		// A null argument gives null, so callers must check the result.
		if ( other==null ) return null;

    return new Vector3(
        y * other.z - other.y * z,
        z * other.x - other.z * x,
        x * other.y - other.x * y);
  }

  public float length() { return ( float ) Math.sqrt( x * x + y * y + z * z ); }

  static final void computeNormal(
	float ax,
	float ay,
	float az,
	float bx,
	float by,
	float bz,
	float cx,
	float cy,
	float cz,
	Vector3 out) {

	// These are the edges from a to b and from a to c; their cross product is the face normal, so
	// the order a, b, c sets its direction.
	float
	  x1 = bx - ax,
	  y1 = by - ay,
	  z1 = bz - az,
	  x2 = cx - ax,
	  y2 = cy - ay,
	  z2 = cz - az;

    // For a=(0,0,0), b=(1,0,0) and c=(0,1,0), this gives (0,0,1), which is already unit length.
    out.x = y1 * z2 - y2 * z1;
	out.y = z1 * x2 - z2 * x1;
	out.z = x1 * y2 - x2 * y1;

    out.normalize();
  }

  public String toString() {

	return "(" + x + ", " + y + ", " + z + ")";
  }

  public void setX(float x) { this.x = x; }

  public void setY(float y) { this.y = y; }

  public void setZ(float z) { this.z = z; }

  public float getX() { return x; }

  public float getY() { return y; }

  public float getZ() { return z; }
}
