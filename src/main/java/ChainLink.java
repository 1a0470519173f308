public class ChainLink
{
    ChainLink prev = null, next = null;
    int flags;
    GradientPaint head = null;
    /** Append point while Frame2.paint chains the mask's paints through child. */
    GradientPaint tail = null;
    /** Next clip applied to the same paints. */
    ChainLink nextLink = null;
    /** Per-row list of touched links; updateStamp is the TileLayer generation that added it. */
    ChainLink nextUpdate = null;
    int updateStamp;
     
    int count;
    
    /**
     * ORs the width of every GradientPaint along the child chain into flags. An empty chain gives
     * 0.
     */
    void collectFlags() {
        flags = 0;
        GradientPaint gp = head;
        boolean b = ScriptObject.debugFlag;
        // With the flag set the first element is read before the null check
        while (b || (gp != null)) {
            b = false;
            flags |= gp.width;
            gp = gp.child;
        }
    }
    
    /**
     * Zeroes opacity and width along the child chain, then resets flags.
     */
    void clearAll() {
    			boolean b = ScriptObject.debugFlag;
        GradientPaint gp = head;
        // With the flag set the first element is read before the null check
        boolean first = b;
        while (first || (gp != null)) {
            first = false;
            gp.opacity = 0; gp.width = 0;
            gp = gp.child;
        }
        flags = 0;
        if (b) { throw new NullPointerException(); }
    }
}
