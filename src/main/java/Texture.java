/**
 * Base texture record with a type tag and naming and linkage fields; release drops its movie, data
 * and linked references.
 */
class Texture {
    int type = 0;
    UrlCache movie;
    int recordStart;
    int index;
    String name;
    Texture linked;
    int format;
    int flags;
    byte[] data;

    int readDefinition(DataReader reader) {
        return 0;
    }

    void release() {
        this.movie = null;
        this.data = null;
        this.linked = null;
    }

    void render(Container container, Bitmap bitmap, int mode) {
    }

}
