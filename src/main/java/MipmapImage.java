/*
 * Holds a packed-int image with up to ten mipmap levels, given directly as an array or rendered on
 * demand by an owning ImageBase. touch stamps the image with the current tick and has the owner
 * render when pixels are missing. lock and unlock count users, and the last unlock drops
 * owner-rendered data so it can be rendered again. Pixel allocation retries after evicting the
 * image with the oldest stamp from a shared list, which allocate joins and release leaves.
 */
import java.util.Enumeration;
import java.util.Vector;

final class MipmapImage extends Texture {
    ImageBase owner;
    int[] pixels;
    int width;
    int height;
    int lockCount = 0;
    /**
     * When levels are built, level 0 is the pixels array itself; the array length caps the chain
     * at ten levels.
     */
    int[][] mipLevels = new int[10][];
    int levelCount;
    boolean dirty;
    /**
     * True when the pixels carry an alpha channel, so the image is composited instead of copied.
     */
    boolean transparent;
    /**
     * Shared by all instances and scanned by evictOldest when an allocation runs out of memory.
     */
    static Vector evictableImages = new Vector(10, 10);
    /**
     * Tick of the last touch; evictOldest picks the smallest.
     */
    int timestamp;
    int lastRendered = -1;
    boolean evictionDisabled = false;
    Vector waiters = new Vector(0, 10);

    MipmapImage(ImageBase owner) {
        super.type = 1;
        this.owner = owner;
    }

    MipmapImage(int[] pixels, int width, int height) {
        super.type = 1;
        this.pixels = pixels;
        this.mipLevels[0] = pixels;
        this.levelCount = 1;
        this.width = width;
        this.height = height;
        this.dirty = false;
    }

    void release() {
        super.release();
        this.pixels = null;

        for (int level = 0; level < this.mipLevels.length; ++level) {
            this.mipLevels[level] = null;
        }

        this.levelCount = 0;
        this.dirty = false;

        if (this.owner != null) {
            this.owner.clear();
        }

        this.owner = null;
        evictableImages.removeElement(this);

        // notifies waiters until the list is empty
        while (this.waiters.size() > 0) {
            Container waiter = (Container)this.waiters.firstElement();
            waiter.textureReleased();
        }

        this.waiters.removeAllElements();
        this.waiters = null;
    }

    // clears the top bit of every border pixel on each level
    void clearSignBits() {
        for (int level = 0; level < this.levelCount; ++level) {
            int levelW = this.levelWidth(level);
            int levelH = this.levelHeight(level);
            int[] data = this.mipLevels[level];
            int left = 0;
            int right = levelW - 1;

            for (int y = 0; y < levelH; ++y) {
                data[left] &= 2147483647;
                data[right] &= 2147483647;
                left += levelW;
                right += levelW;
            }

            int top = 0;
            int bottom = (levelH - 1) * levelW;

            for (int x = 0; x < levelW; ++x) {
                data[top] &= 2147483647;
                data[bottom] &= 2147483647;
                ++top;
                ++bottom;
            }
        }
    }

    void clearDirty() {
        this.dirty = false;
    }

    void allocateLevels(int count) {
        // Existing levels are kept when there are already enough; otherwise the table is rebuilt
        // from the base pixels. A failed allocation cuts count to the failing level, which also
        // ends the loop, so levelCount is the number of levels actually held.
        if (this.levelCount < count) {
            this.mipLevels = new int[10][];
            this.mipLevels[0] = this.pixels;

            for (int level = 1; level < count; ++level) {
                int levelW = this.levelWidth(level);
                int levelH = this.levelHeight(level);
                this.mipLevels[level] = this.allocatePixels(levelW, levelH);
                if (this.mipLevels[level] == null) {
                    count = level;
                }
            }
        }

        this.levelCount = count;
    }

    // builds each level by averaging 2x2 blocks of the level above
    void generateMipmaps(int count) {
        this.allocateLevels(count);

        for (int level = 1; level < this.levelCount; ++level) {
            int levelW = this.levelWidth(level);
            int levelH = this.levelHeight(level);
            int[] dst = this.mipLevels[level];
            int[] src = this.mipLevels[level - 1];
            int srcW = this.levelWidth(level - 1);
            int srcH = this.levelHeight(level - 1);

            for (int y = 0; y < levelH; ++y) {
                // Destination row y reads source rows 2y and 2y+1, starting at column 0.
                int srcPos = y * srcW << 1;
                int dstPos = y * levelW;

                for (int x = 0; x < levelW; ++x) {
                    int topLeft = src[srcPos];
                    int topRight;
                    int bottomLeft;
                    int bottomRight;
                    // With an odd source width or height, the last destination column or row has
                    // no right or lower partner, so the missing pixels repeat the ones present;
                    // srcW 5 gives levelW 3, and x 2 reads only column 4.
                    if (x == srcW >> 1 && y == srcH >> 1) {
                        bottomRight = topLeft;
                        bottomLeft = topLeft;
                        topRight = topLeft;
                    } else if (x == srcW >> 1) {
                        bottomLeft = src[srcPos + srcW];
                        topRight = topLeft;
                        bottomRight = bottomLeft;
                    } else if (y == srcH >> 1) {
                        topRight = src[srcPos + 1];
                        bottomLeft = topLeft;
                        bottomRight = topRight;
                    } else {
                        topRight = src[srcPos + 1];
                        bottomLeft = src[srcPos + srcW];
                        bottomRight = src[srcPos + srcW + 1];
                    }

                    // Treats each int as four 8-bit channels and averages them as two interleaved
                    // pairs, so each pair's sum of four has room to carry without spilling into
                    // the neighbouring channel.
                    dst[dstPos] = ((topLeft >> 2 & 1069563840)
                            + (topRight >> 2 & 1069563840)
                            + (bottomLeft >> 2 & 1069563840)
                            + (bottomRight >> 2 & 1069563840) & -16711936)
                            + (
                            (topLeft & 16711935)
                                    + (topRight & 16711935)
                                    + (bottomLeft & 16711935)
                                    + (bottomRight & 16711935) >> 2 & 16711935
                    );
                    srcPos += 2;
                    ++dstPos;
                }
            }
        }
    }

    int levelWidth(int level) {
        // Rounds up: width 5 gives 3 at level 1 and 2 at level 2, so a positive width never gives
        // a zero-wide level.
        return this.width + (1 << level) - 1 >> level;
    }

    int levelHeight(int level) {
        return this.height + (1 << level) - 1 >> level;
    }

    final int touch() {
        this.timestamp = blaze3d.ticks;
        // Pixels dropped by unlock are rebuilt here by the owner; the return stays -1 until a
        // render has happened here.
        if (this.pixels == null) {
            this.owner.render(this);
            this.lastRendered = this.timestamp;
        }

        return this.lastRendered;
    }

    void lock() {
        ++this.lockCount;
    }

    void unlock() {
        --this.lockCount;
        // Only owner-backed images drop their data, since touch can have the owner render it
        // again; images built from a raw array keep theirs.
        if (this.lockCount == 0 && this.owner != null) {
            this.pixels = null;

            for (int level = 0; level < this.mipLevels.length; ++level) {
                this.mipLevels[level] = null;
            }

            this.dirty = false;
            this.levelCount = 0;
        }
    }

    void allocate() {
        // Pixels may come back null when nothing could be evicted, yet the image is still
        // registered.
        this.pixels = this.allocatePixels(this.width, this.height);
        evictableImages.addElement(this);
    }

    // retries after evicting the least recently used image while memory runs out
    int[] allocatePixels(int w, int h) {
        while (true) {
            try {
                return new int[w * h];
            } catch (OutOfMemoryError e) {
                // Each eviction frees one image and the allocation is retried; null comes back
                // only once no image older than the current tick remains.
                if (!evictOldest()) {
                    return null;
                }
            }
        }
    }

    static synchronized boolean evictOldest() {
        int oldest = blaze3d.ticks;
        MipmapImage victim = null;

        for (Enumeration images = evictableImages.elements(); images.hasMoreElements(); ) {
            MipmapImage image = (MipmapImage)images.nextElement();
            // Strictly older than the current tick, so images touched during this tick are never
            // chosen.
            if (image.timestamp < oldest) {
                victim = image;
                oldest = image.timestamp;
            }
        }

        if (victim == null) {
            return false;
        } else {
            victim.release();
            evictableImages.removeElement(victim);
            return true;
        }
    }
}
