/**
 * Collects draw work and replays it in depth order. addEntry stores one source's pass, raster,
 * colors, vertices, indices, frame and layer data in parallel arrays and returns its index.
 * addBinned files single slots under that index into one of bucketCount depth buckets, each a
 * singly linked list threaded through next. flush visits the buckets from first to last and hands
 * consecutive slots of one source to that source's Raster in batches. setRange must run before any
 * addBinned, since it is what fills bucketHeads with -1 and resets both counters.
 */
class DrawQueue {
    RenderPass[] passList;
    Raster[] rasterList;
    float[][] colorList;
    float[][] vertexList;
    int[][] indexList;
    Frame[] frameList;
    int count = 0;
    int capacity = 0;
    int[] next;
    int[] sourceIndex;
    int[] slots;
    int[] extra;
    int size = 0;
    int capacityLimit = 0;
    int[] bucketHeads;
    int bucketCount;
    int bucketResolution = 1024;
    float rangeMin;
    float rangeScale;
    int batchCapacity;
    int[] batchSlots;
    int[] batchExtras;
    float[][][] layerData;

    DrawQueue() {
        // Three bands of bucketResolution buckets, one for each layer value 0 to 2, so 3072
        // buckets with the default resolution.
        this.bucketCount = this.bucketResolution * 3;
        this.bucketHeads = new int[this.bucketCount];
        this.batchCapacity = 128;
        this.batchSlots = new int[this.batchCapacity];
        this.batchExtras = new int[this.batchCapacity];
        // The entry and binned arrays stay null here; the first addEntry and addBinned find count
        // equal to capacity and size equal to capacityLimit, so they allocate them.
        this.capacityLimit = 0;
        this.size = 0;
        this.capacity = 0;
        this.count = 0;
    }

    void grow() {
        // Grows by a quarter plus 100: 0 becomes 100, then 225, then 381.
        int newLimit = this.capacityLimit + (this.capacityLimit >> 2) + 100;
        int[] newNext = new int[newLimit];
        int[] newSource = new int[newLimit];
        int[] newSlots = new int[newLimit];
        int[] newExtra = new int[newLimit];

        for (int i = 0; i < this.size; ++i) {
            newNext[i] = this.next[i];
            newSource[i] = this.sourceIndex[i];
            newSlots[i] = this.slots[i];
            newExtra[i] = this.extra[i];
        }

        this.next = newNext;
        this.sourceIndex = newSource;
        this.slots = newSlots;
        this.extra = newExtra;
        this.capacityLimit = newLimit;
    }

    void expand() {
        // Doubles plus one, so a zero capacity still grows: 0, 1, 3, 7, 15.
        int newCapacity = (this.capacity << 1) + 1;
        float[][][] newLayers = new float[newCapacity][][];
        RenderPass[] newPasses = new RenderPass[newCapacity];
        Raster[] newRasters = new Raster[newCapacity];
        float[][] newColors = new float[newCapacity][];
        float[][] newVertices = new float[newCapacity][];
        int[][] newIndices = new int[newCapacity][];
        Frame[] newFrames = new Frame[newCapacity];

        for (int i = 0; i < this.count; ++i) {
            newLayers[i] = this.layerData[i];
            newRasters[i] = this.rasterList[i];
            newColors[i] = this.colorList[i];
            newVertices[i] = this.vertexList[i];
            newIndices[i] = this.indexList[i];
            newFrames[i] = this.frameList[i];
            newPasses[i] = this.passList[i];
        }

        this.layerData = newLayers;
        this.rasterList = newRasters;
        this.colorList = newColors;
        this.vertexList = newVertices;
        this.indexList = newIndices;
        this.frameList = newFrames;
        this.capacity = newCapacity;
        this.passList = newPasses;
    }

    void clear() {
        // Raster references are nulled before the array is dropped; afterwards the binned counters
        // read zero and every array, bucket and batch arrays included, is gone.
        if (this.rasterList != null) {
            for (int i = 0; i < this.rasterList.length; ++i) {
                this.rasterList[i] = null;
            }
        }

        this.rasterList = null;
        this.passList = null;
        this.layerData = null;
        this.colorList = null;
        this.vertexList = null;
        this.indexList = null;
        this.frameList = null;
        this.slots = null;
        this.sourceIndex = null;
        this.next = null;
        this.bucketHeads = null;
        this.batchSlots = null;
        this.batchExtras = null;
        this.capacityLimit = 0;
        this.size = 0;
    }

    void setRange(float min, float max) {
        this.size = 0;
        this.count = 0;

        // Empties every bucket; an entry index of -1 ends a list in flush.
        for (int i = 0; i < this.bucketCount; ++i) {
            this.bucketHeads[i] = -1;
        }

        if (min < 0.0F) {
            min = 0.0F;
        }

        // An empty or inverted range sets the scale to zero, so addBinned files every depth under
        // bucket 0 before any reversal or layer offset.
        if (max <= min) {
            this.rangeScale = 0.0F;
            this.rangeMin = 0.0F;
            return;
        }

        this.rangeMin = min;
        // Maps min to bucket 0 and max to bucketResolution - 1; with min 0 and max 100 the scale
        // is 10.23, and depth 50 lands in bucket 511.
        this.rangeScale = (float)(this.bucketResolution - 1) / (max - min);
    }

    /**
     * Returns the index that callers pass as source to addBinned; the vertex array is read from
     * pass.vertices at this moment.
     */
    final int addEntry(RenderPass pass, float[] colors, int[] indices, float[][] layers, Raster raster, Frame frame) {
        if (this.count == this.capacity) {
            this.expand();
        }

        this.passList[this.count] = pass;
        this.layerData[this.count] = layers;
        this.rasterList[this.count] = raster;
        this.colorList[this.count] = colors;
        this.vertexList[this.count] = pass.vertices;
        this.indexList[this.count] = indices;
        this.frameList[this.count] = frame;
        return this.count++;
    }

    final void addBinned(int slot, float depth, int source, int layer, boolean reversed, int extraValue) {
        if (this.size == this.capacityLimit) {
            this.grow();
        }

        int bucket = (int)((depth - this.rangeMin) * this.rangeScale);
        if (bucket < 0) {
            bucket = 0;
        }

        if (bucket >= this.bucketResolution) {
            bucket = this.bucketResolution - 1;
        }

        // Reversal flips the order within the band, so larger depths are drawn first.
        if (reversed) {
            bucket = this.bucketResolution - 1 - bucket;
        }

        // Layer k shifts into band k, so every layer-1 slot follows every layer-0 slot in flush;
        // layers at or below 0 stay in the first band.
        if (layer > 0) {
            bucket += layer * this.bucketResolution;
        }

        // Pushes at the head, so within one bucket flush sees the most recently added slot first.
        int head = this.bucketHeads[bucket];
        this.slots[this.size] = slot;
        this.sourceIndex[this.size] = source;
        this.bucketHeads[bucket] = this.size;
        this.next[this.size] = head;
        this.extra[this.size] = extraValue;
        ++this.size;
    }

    // walks the buckets in order and draws runs of entries sharing the same source
    final void flush(DepthRaster target) {
        int current = -1;
        int batchSize = 0;
        float[][] layers = null;
        Raster raster = null;
        RenderPass pass = null;
        int[] indices = null;
        float[] colors = null;
        float[] vertices = null;
        Frame frame = null;

        for (int bucket = 0; bucket < this.bucketCount; ++bucket) {
            int entry = this.bucketHeads[bucket];

            while (entry != -1) {
                int source = this.sourceIndex[entry];
                // A batch ends when the source changes or batchCapacity (128) entries have been
                // gathered, which keeps batchSlots from overflowing.
                if (source != current || batchSize == this.batchCapacity) {
                    // The first switch finds batchSize 0 and only loads the new source's arrays.
                    if (batchSize > 0) {
                        raster.pass = pass;
                        raster.drawBatch(this.batchSlots, batchSize, colors, vertices, indices, layers, target, pass.drawMode, frame, this.batchExtras);
                    }

                    raster = this.rasterList[source];
                    pass = this.passList[source];
                    colors = this.colorList[source];
                    vertices = this.vertexList[source];
                    indices = this.indexList[source];
                    frame = this.frameList[source];
                    layers = this.layerData[source];
                    current = source;
                    batchSize = 0;
                }

                this.batchExtras[batchSize] = this.extra[entry];
                this.batchSlots[batchSize++] = this.slots[entry];
                entry = this.next[entry];
            }
        }

        // Draws the last run, which the loop leaves pending because nothing follows it to trigger
        // a switch.
        if (batchSize > 0) {
            raster.pass = pass;
            raster.drawBatch(this.batchSlots, batchSize, colors, vertices, indices, layers, target, pass.drawMode, frame, this.batchExtras);
        }
    }
}
