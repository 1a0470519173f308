public class ChainLink
{
    ChainLink prev = null, next = null;
    int coverage;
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
     * ORs the coverage of every GradientPaint along the child chain into coverage. An empty chain
     * gives 0.
     */
    void collectCoverage() {
        coverage = 0;
        GradientPaint gp = head;
        boolean first = ScriptObject.debugFlag;
        // With the flag set the first element is read before the null check
        while (first || (gp != null)) {
            first = false;
            coverage |= gp.coverage;
            gp = gp.child;
        }
    }
    
    /**
     * Zeroes carriedCoverage and coverage along the child chain, then resets coverage.
     */
    void clearAll() {
    			boolean debug = ScriptObject.debugFlag;
        GradientPaint gp = head;
        // With the flag set the first element is read before the null check
        boolean first = debug;
        while (first || (gp != null)) {
            first = false;
            gp.carriedCoverage = 0; gp.coverage = 0;
            gp = gp.child;
        }
        coverage = 0;
        if (debug) { throw new NullPointerException(); }
    }
}
