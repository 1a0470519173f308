/*
 * Keeps a 2x2 scale/rotation matrix in 16.16 fixed point plus an integer translation, applying it
 * as x' = m00*x + m01*y + tx and y' = m10*x + m11*y + ty with each product rounded. The cached
 * rotation in degrees and the two scale factors are refreshed by set and are the inputs of
 * setRotation, setScaleX and setScaleY; setScale and the results of multiply, invert and fitRect
 * are written field by field and their cached values are not refreshed. multiply(a, b) gives the
 * transform that applies a and then b. distance and approxDistance give integer vector lengths,
 * which BaseRasterizer also relies on.
 */
import java.awt.Point;

/**
 * Affine transformation in 16.16 fixed point
 */
class Bounds
{
    int m00, m10, m01, m11; // scale/rotation matrix, 16.16 format
    int tx, ty;             // translation vector, 16.0 format
    
    /**
     * Rotation is in degrees and the scales are plain factors, where 1.0 matches a column length
     * of 65536.
     */
    public float rotation, scaleX, scaleY;
    
    /**
     * The identity transform: unit diagonal, zero off-diagonal terms and zero translation.
     */
    Bounds() { 
        m00 = 65536; 
        m11 = 65536;
        rotation = 0.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
    }
    
    /**
     * Going through set makes the copy recompute its cached rotation and scales from the matrix.
     */
    Bounds(Bounds b) {
        set(b.m00, b.m10, b.m01, b.m11, b.tx, b.ty);
    }
    
    void set(int m00, int m10, int m01, int m11, int tx, int ty) {
        this.m00 = m00; 
        this.m10 = m10; 
        this.m01 = m01; 
        this.m11 = m11;
        this.tx = tx;   
        this.ty = ty;
        
        update();
    }
    
    /**
     * Rebuilds all four matrix terms from the angle in degrees and the cached scales, keeping the
     * translation; at 90 degrees and scale 1, m00 becomes about 0 and m10 about 65536.
     */
    final void setRotation(float r) {
        float sin = (float)Math.sin(0.017453292f * r);
        float cos = (float)Math.cos(0.017453292f * r);
        float sX = scaleX * 65536f, sY = scaleY * 65536f;
        
        m00 = (int)(sX * cos);
        m10 = (int)(sX * sin);
        m01 = (int)(-sY * sin);
        m11 = (int)(sY * cos);
        
        rotation = r;
    }
    
    /**
     * Changes only the first column (m00, m10) and takes the angle from the cached rotation, so
     * rotation must already match the matrix.
     */
    final void setScaleX(float f) {
        m00 = (int)(Math.cos(rotation * 0.017453292f) * (double)f * 65536.0);
        m10 = (int)(Math.sin(rotation * 0.017453292f) * (double)f * 65536.0);
        scaleX = f;
    }
    
    final void setScaleY(float f) {
        m01 = -(int)(Math.sin(rotation * 0.017453292f) * (double)f * 65536.0);
        m11 = (int)(Math.cos(rotation * 0.017453292f) * (double)f * 65536.0);
        scaleY = f;
    }
    
    void update() {
        // The angle comes from the first column via atan2 and each scale is the length of its
        // column, so scaleY is never negative and a mirrored matrix loses its sign here.
        rotation = (float)(57.295780181884765625d * Math.atan2(m10, m00));
        scaleX = (float)(Math.sqrt((long)m00 * (long)m00 + 
                                   (long)m10 * (long)m10) / 65536.0d);
        scaleY = (float)(Math.sqrt((long)m01 * (long)m01 + 
                                   (long)m11 * (long)m11) / 65536.0d);
    }
    
    /**
     * Puts sx and sy on the diagonal as 16.16 values and zeroes the off-diagonal terms and the
     * translation. The cached rotation and scale floats are not updated.
     */
    final void setScale(int sx, int sy) {
        m00 = sx;
        m11 = sy;
        m10 = m01 = 0;
        tx = ty = 0;
    }
    
    /**
     * Both inputs are read into locals first, so p and s may be the same Point; skipping a zero
     * off-diagonal term leaves the result unchanged.
     */
    final void transformTo(Point p, Point s) {
        long px = p.x, py = p.y;
        s.x = (int)((m00 * px + 32768) >> 16) + tx;
        if (m01 != 0) { s.x += (int)((m01 * py + 32768) >> 16); }
        s.y = (int)((m11 * py + 32768) >> 16) + ty;
        if (m10 != 0) { s.y += (int)((m10 * px + 32768) >> 16); }
    }
    
    final void transform(Point p) {
        long px = p.x, py = p.y;
        p.x = (int)((m00 * px + 32768) >> 16) + tx;
        if (m01 != 0) { p.x += (int)((m01 * py + 32768) >> 16); }
        p.y = (int)((m11 * py + 32768) >> 16) + ty;
        if (m10 != 0) { p.y += (int)((m10 * px + 32768) >> 16); }
    }
    
    /**
     * Same as transform but without the translation, for offsets rather than positions.
     */
    final void transformVector(Point p) {
        long px = p.x, py = p.y;
        p.x = (int)((m00 * px + 32768) >> 16);
        if (m01 != 0) { p.x += (int)((m01 * py + 32768) >> 16); }
        p.y = (int)((m11 * py + 32768) >> 16);
        if (m10 != 0) { p.y += (int)((m10 * px + 32768) >> 16); }
    }
    
    final Rect transformRect(Rect r) {
        Rect res = new Rect();
        
        // An xMin of Integer.MIN_VALUE marks an empty rectangle, which yields a fresh Rect;
        // otherwise all four corners are transformed and added, so a rotated box gets the bounds
        // of its turned corners.
        if (r.xMin != Integer.MIN_VALUE)
        {
            Point corner = new Point(r.xMin, r.yMin), transformed = new Point(0, 0);
            transformTo(corner, transformed);
            res.add(transformed);
            corner.x = r.xMax;
            transformTo(corner, transformed);
            res.add(transformed);
            corner.y = r.yMax;
            transformTo(corner, transformed);
            res.add(transformed);
            corner.x = r.xMin;
            transformTo(corner, transformed);
            res.add(transformed);
        }
        
        return res;
    }
    
    int getScale(int length) {
        // Transform a square with given side; its diagonal side gives us the scale
        Point p = new Point(length, length);
        transformVector(p);
        // 46341 is about 65536/sqrt(2), so the diagonal length becomes a side length. Identity
        // with length 100 gives a diagonal near 141 and a result near 100. A positive length
        // never returns 0.
        int sideLength = (int)((46341L * distance(p.x, p.y) + 32768) >> 16);
        if (length > 0) { sideLength = Math.max(1, sideLength); }
        return sideLength;
    }
    
    final Bounds invert() {
        boolean debug = ScriptObject.debugFlag;
        Bounds inv = new Bounds();
        
        if ((m10 == 0) && (m01 == 0)) {
            // Scale-only transform
            if (m00 != 0) { inv.m00 = (int)((1L << 32) / m00); if (debug) inv.m00 = 0; }
            else { inv.m00 = 0; }
            if (m11 != 0) { inv.m11 = (int)((1L << 32) / m11); if (debug) inv.m11 = 0; }
            else { inv.m11 = 0; }
            // The inverse translation is -tx scaled by the new diagonal, so applying both
            // transforms returns the original point up to rounding.
            inv.tx = -(int)(((long)inv.m00 * (long)tx + 32768) >> 16);
            inv.ty = -(int)(((long)inv.m11 * (long)ty + 32768) >> 16);
            
            if (!debug) { return inv; }
        }
        
        // Invert rotational matrices
        
        double d00 = m00 * 0.0000152587890625d;
        double d10 = m10 * 0.0000152587890625d; 
        double d01 = m01 * 0.0000152587890625d; 
        double d11 = m11 * 0.0000152587890625d;
        
        // 0.0000152587890625 is 1/65536, so these are the matrix terms as doubles; a zero
        // determinant leaves inv as the identity.
        double det = d00 * d11 - d10 * d01;
        
        if (det != 0.0) {
            double recip = 1.0 / det; 
            // The standard 2x2 inverse: swap the diagonal, negate the off-diagonal terms and
            // divide by the determinant; the translation is then -(inverse * t).
            inv.m00 =  (int)(d11 * recip * 65536.0);
            inv.m10 = -(int)(d10 * recip * 65536.0); 
            inv.m01 = -(int)(d01 * recip * 65536.0); 
            inv.m11 =  (int)(d00 * recip * 65536.0);
            
            Point newTranslation = new Point(tx, ty);
            inv.transformVector(newTranslation);
            
            inv.tx = -newTranslation.x; 
            inv.ty = -newTranslation.y;
        }
        
        return inv;
    }
    
    static final Bounds multiply(Bounds a, Bounds b) {
        // Non-general form of matrix multiplication
        Bounds result = new Bounds();
            
        result.m00 = (int)(((long)a.m00 * (long)b.m00 + 32768) >> 16);
        result.m11 = (int)(((long)a.m11 * (long)b.m11 + 32768) >> 16);
        
        result.tx = (int)(((long)a.tx * (long)b.m00 + 32768) >> 16) + b.tx;
        result.ty = (int)(((long)a.ty * (long)b.m11 + 32768) >> 16) + b.ty;
        
        // The cross terms are added only when either matrix has rotation or skew; otherwise the
        // diagonal products above are already complete.
        if ((a.m10 != 0) || (a.m01 != 0) || (b.m10 != 0) || (b.m01 != 0)) {
            result.m00 += (int)(((long)a.m10 * (long)b.m01 + 32768) >> 16);
            result.m11 += (int)(((long)a.m01 * (long)b.m10 + 32768) >> 16);
            
            result.m10 += (int)(((long)a.m00 * (long)b.m10 + 32768) >> 16) + 
                          (int)(((long)a.m10 * (long)b.m11 + 32768) >> 16);
            result.m01 += (int)(((long)a.m01 * (long)b.m00 + 32768) >> 16) + 
                          (int)(((long)a.m11 * (long)b.m01 + 32768) >> 16);
            
            result.tx += (int)(((long)a.ty * (long)b.m01 + 32768) >> 16);
            result.ty += (int)(((long)a.tx * (long)b.m10 + 32768) >> 16);
        }
            
        return result;
    }
    
    /**
     * Gives max + min/2 with integer halving; (3, 4) gives 7 - 1 = 6, against a true length of 5.
     */
    static final int approxDistance(int x, int y) {
        int absX = x > 0 ? x : -x, absY = y > 0 ? y : -y;
        return absX + absY - (Math.min(absX, absY) >> 1);
    }
         
    final static int distance(int x, int y) {
        int absX = x > 0 ? x : -x, absY = y > 0 ? y : -y;
        if (absX > absY) { int t = absX; absX = absY; absY = t; }
        if (absY == 0) { return 0; }
        
        // ratio is the smaller side over the larger in 16.16; its top six bits pick a table entry
        // and its low ten bits, widened to a 16-bit fraction, blend that entry with the next one
        // linearly before the result is scaled by the larger side.
        int ratio = (int)(((long)absX << 16) / absY);
        final int rel = ratio >> 10, frag = (ratio & 0x3FF) << 6;
        int dfactor = (int)(((long)frag * (long)table[rel + 1] + 32768) >> 16);
        dfactor += (int)(((long)(65536 - frag) * (long)table[rel] + 32768) >> 16);
        return (int)(((long)absY * (long)(dfactor >> 14) + 32768) >> 16);
    }
    
    static Bounds fitRect(Rect src, Rect dst, int align) {
        // Maps src onto dst; the low four bits of align select the scaling mode,
        // 0x10/0x20 align the left/right edges and 0x40/0x80 the top/bottom edges,
        // otherwise the centers are aligned
        boolean debug = ScriptObject.debugFlag;
        // Both sizes are clamped to at least 16, so an empty rectangle never divides by zero.
        int dstWidth = Math.max(dst.xMax - dst.xMin, 16);
        int dstHeight = Math.max(dst.yMax - dst.yMin, 16);
        Bounds fit = new Bounds();
        fit.m00 = (int)(((long)dstWidth << 16) / Math.max(src.xMax - src.xMin, 16));
        fit.m11 = (int)(((long)dstHeight << 16) / Math.max(src.yMax - src.yMin, 16));
        
        // Mode 0 stretches each axis on its own, 1 uses the smaller factor so src fits inside dst,
        // 2 the larger so it covers dst, and 3 a fixed 13107/65536, about 0.2; other values keep
        // mode 0.
        switch (align & 0xF) {
            case 0:
                if (debug) { fit.m00 = fit.m11 = 13107; }
                break;
            case 1:
                fit.m00 = fit.m11 = Math.min(fit.m00, fit.m11);
                if (debug) { fit.m00 = fit.m11 = 13107; }
                break;
            case 2:
                fit.m00 = fit.m11 = Math.max(fit.m00, fit.m11);
                if (debug) { fit.m00 = fit.m11 = 13107; }
                break;
            case 3:
                fit.m00 = fit.m11 = 13107;
                break;
            default:
                break;
        }
        
        int srcX, dstX;
        if (((align & 0x10) != 0) && !debug) { srcX = src.xMin; dstX = dst.xMin; }
        else if (((align & 0x20) != 0) && !debug) { srcX = src.xMax; dstX = dst.xMax; }
        else { srcX = (src.xMin + src.xMax) / 2; dstX = (dst.xMin + dst.xMax) / 2; }
        
        int srcY, dstY;
        if (((align & 0x40) != 0) && !debug) { srcY = src.yMin; dstY = dst.yMin; }
        else if (((align & 0x80) != 0) && !debug) { srcY = src.yMax; dstY = dst.yMax; }
        else { srcY = (src.yMin + src.yMax) / 2; dstY = (dst.yMin + dst.yMax) / 2; }
        
        // The translation maps the chosen src anchor onto the dst anchor: src 0..100 and dst
        // 0..200 in mode 0 give m00 131072 and centers 50 and 100, so tx = 100 - 100 = 0.
        fit.tx = dstX - (int)(((long)srcX * fit.m00 + 32768) >> 16);
        fit.ty = dstY - (int)(((long)srcY * fit.m11 + 32768) >> 16);
        return fit;
    }
    
    /**
     * Equal sides give ratio 65536, so rel reaches 64 and index 65 is read; the table has 66
     * entries and ends with a repeated value for that case.
     */
    private static final int[] table = { 
        1073741824, 1073872888, 1074265984, 1074920825, 1075836932, 1077013639, 1078450093,
        1080145258, 1082097918, 1084306681, 1086769986, 1089486107, 1092453157, 1095669100, 1099131748, 1102838780,
        1106787739, 1110976045, 1115401003, 1120059807, 1124949552, 1130067241, 1135409791, 1140974043, 1146756771,
        1152754686, 1158964447, 1165382668, 1172005924, 1178830760, 1185853694, 1193071229, 1200479854, 1208076055,
        1215856315, 1223817123, 1231954981, 1240266402, 1248747921, 1257396097, 1266207514, 1275178788, 1284306569,
        1293587545, 1303018442, 1312596028, 1322317116, 1332178565, 1342177280, 1352310217, 1362574382, 1372966831,
        1383484673, 1394125071, 1404885240, 1415762448, 1426754019, 1437857331, 1449069814, 1460388955, 1471812291,
        1483337417, 1494961978, 1506683672, 1518500250, 1518500250
    }; 
}
