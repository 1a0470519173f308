/*
 * Holds a quadratic curve segment as two end points and a control point in integer coordinates,
 * using 16.16 fixed-point fractions to split and rescale it. split cuts the curve in place by de
 * Casteljau subdivision and returns the remaining part; hitCount uses it recursively to count how
 * often the curve crosses the row of a point, to the right of that point. The three-point
 * constructor moves an existing curve onto new end points, and Bounds supplies the distance
 * estimates used throughout.
 */
import java.awt.Point;

/**
 * Quadratic curve segment with a control point; a straight line when isLine is set
 */
class BaseRasterizer
{
    int x1, y1, cx, cy, x2, y2;
    boolean isLine = false;

    BaseRasterizer() { }
    
    /**
     * Copies every field, so hitCount can split the copy without changing this curve.
     */
    BaseRasterizer(BaseRasterizer r) { 
        x1 = r.x1; y1 = r.y1; 
        x2 = r.x2; y2 = r.y2; 
        cx = r.cx; cy = r.cy;
        isLine = r.isLine;
    }
    
    BaseRasterizer(BaseRasterizer r, Point p1, Point p2) { 
        boolean debug = ScriptObject.debugFlag;
        x1 = p1.x; y1 = p1.y; 
        x2 = p2.x; y2 = p2.y; 
        
        // Calculate the new location for the control point
        int r1x = r.cx - r.x1, r1y = r.cy - r.y1, r2x = r.cx - r.x2, r2y = r.cy - r.y2;
        
        // Scale is the new chord length over the old one in 16.16; a zero-length old chord falls
        // back to 65536, meaning 1.0. With an old chord of 100 and a new one of 50 the scale is
        // 32768.
        int distOrig = Bounds.distance(r.x1 - r.x2, r.y1 - r.y2);
        int scale = distOrig > 0 ? 
                (int)(((long)Bounds.distance(p1.x - p2.x, p1.y - p2.y) << 16) / distOrig) : 65536;
        if (debug) { scale = 65536; }
        
        // The control offset is taken from whichever old end point is farther from the control
        // point and is only scaled, not rotated; at scale 32768 an offset of (40, 20) becomes (20,
        // 10).
        if (Bounds.approxDistance(r1x, r1y) > Bounds.approxDistance(r2x, r2y)) {
            cx = p1.x + (int)(((long)scale * r1x + 32768) >> 16);
            cy = p1.y + (int)(((long)scale * r1y + 32768) >> 16);
            if (debug) {
                cx = p2.x + (int)(((long)scale * r2x + 32768) >> 16);
                cy = p2.y + (int)(((long)scale * r2y + 32768) >> 16);
            }
        } else {
            cx = p2.x + (int)(((long)scale * r2x + 32768) >> 16);
            cy = p2.y + (int)(((long)scale * r2y + 32768) >> 16);
        }
        
        // The result is always a curve, even when r was a line.
        isLine = false; 
    }
    
    final void setLine(Point p1, Point p2) { 
        x1 = p1.x; y1 = p1.y; 
        x2 = p2.x; y2 = p2.y; 
        // Putting the control point at the integer midpoint makes handleLength return exactly 0.
        cx = (x1 + x2) / 2; cy = (y1 + y2) / 2;
        isLine = true; 
    }
    
    final void setCurve(Point p1, Point cp, Point p2) { 
        x1 = p1.x; y1 = p1.y; 
        x2 = p2.x; y2 = p2.y; 
        cx = cp.x; cy = cp.y;
        isLine = false; 
    }
    
    /**
     * this keeps the part up to fraction (16.16, 32768 = half) and the returned curve gets the
     * rest; x1 0, cx 100, x2 200 at 32768 gives r.cx 150, cx 50 and a shared point at 100, so r.cx
     * must be computed before cx is overwritten.
     */
    final BaseRasterizer split(int fraction) {
        // Calculate a curve made from this curve's latter part,
        // affected by the given fraction
        BaseRasterizer r = new BaseRasterizer();
        r.isLine = isLine;
        r.x2 = x2; r.y2 = y2; 
        r.cx = cx + (int)(((long)fraction * (x2 - cx) + 32768) >> 16); 
        r.cy = cy + (int)(((long)fraction * (y2 - cy) + 32768) >> 16);
        cx = x1 + (int)(((long)fraction * (cx - x1) + 32768) >> 16); 
        cy = y1 + (int)(((long)fraction * (cy - y1) + 32768) >> 16);
        x2 = r.x1 = cx + (int)(((long)fraction * (r.cx - cx) + 32768) >> 16); 
        y2 = r.y1 = cy + (int)(((long)fraction * (r.cy - cy) + 32768) >> 16);
        return r;
    }
    
    /**
     * Returns a new curve with swapped ends; this is left unchanged.
     */
    final BaseRasterizer reverse() {
        BaseRasterizer r = new BaseRasterizer();
        r.isLine = isLine;
        r.x1 = x2; r.y1 = y2; 
        r.cx = cx; r.cy = cy;
        r.x2 = x1; r.y2 = y1;
        return r;
    }
    
    final int handleLength() {
        return Bounds.approxDistance(cx - (x1 + x2) / 2, cy - (y1 + y2) / 2);
    }
    
    /**
     * Box of the ends and control point encloses the curve; a box left of p, or a row outside the
     * half-open yMin..yMax, gives 0. A box Rect.contains rejects, depth 12, or a box no larger
     * than 4 counts the chord instead.
     */
    final int hitCount(Point p, int level) {
        boolean debug = ScriptObject.debugFlag;
        Rect bnds = new Rect(x1, y1, x2, y2);
        if (cx < bnds.xMin) { bnds.xMin = cx; if (debug && (cx > bnds.xMax)) { bnds.xMax = cx; } }
        else if (cx > bnds.xMax) { bnds.xMax = cx; }
        if (cy < bnds.yMin) { bnds.yMin = cy; if (debug && (cy > bnds.yMax)) { bnds.yMax = cy; } }
        else if (cy > bnds.yMax) { bnds.yMax = cy; }
        
        // Subdivide the curve until it is small enough or the depth limit is reached
        if ((bnds.xMax < p.x) || (bnds.yMin > p.y) || (bnds.yMax <= p.y))
            { return 0; }
        else if (!bnds.contains(p) || (level >= 12) || 
		(Bounds.approxDistance(bnds.xMax - bnds.xMin, bnds.yMax - bnds.yMin) <= 4))
        {
            // The half-open range minY <= p.y < maxY keeps an end point shared by two segments
            // from being counted twice; a horizontal chord never counts.
            if (y1 == y2) { return 0; }
            int minY = y1, maxY = y2; 
            if (minY > maxY) { int temp = minY; minY = maxY; maxY = temp; }
            return ((p.y >= minY) && (p.y < maxY)) ? 1 : 0;
        }
        else
        {
            BaseRasterizer r1 = new BaseRasterizer(this);
            BaseRasterizer r2 = r1.split(32768);
            
            return r1.hitCount(p, level + 1) + 
                   r2.hitCount(p, level + 1);
        }
    }
}
