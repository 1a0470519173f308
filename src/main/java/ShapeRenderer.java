/*
 * Decodes a bit-packed shape definition into a flat int command array, then replays that array to
 * build stroked and filled edges for a frame. readDefinition fills commands through
 * decodeDefinitions, which copies the style tables, and decodeStream, which copies the move,
 * style-change and edge records; startShape, defineBitmapFill, defineLineStyle and lineTo append
 * records in the same layout. playback resets the pen and stroke state, and executeCommands walks
 * the records: decodeStyles turns style tables into paints, and edge records become segments in
 * screen space. Each segment becomes fill edges through addEdge and, while a line style is active,
 * an outline from subdivideSegment with round joins and caps from drawArc. Edges from addEdge and
 * addLine are pushed onto frame.edgeChain.
 */
import java.awt.Point;
import java.util.Vector;

/**
 * Command layout: every record starts with a type word. Type 0 is a style change whose flags word
 * adds fields in this order: a move (x, y) for 0x01, a left fill index for 0x02, a right fill
 * index for 0x04, a line style index for 0x08 and a new style table for 0x10; flags 0 ends the
 * shape. Type 1 is an edge whose next word is 1 for a straight delta (dx, dy) or 0 for a curve
 * (control dx, dy, then anchor dx, dy).
 */
class ShapeRenderer extends Texture {

    /**
     * At 2 or more, a count byte of 255 is followed by a 16-bit count; the value is also passed to
     * readColor for each colour read.
     */
    int version;
    /**
     * Source of bits and bytes while decoding; readDefinition replaces the constructor's empty
     * stream with the reader it is given.
     */
    ByteStream bitReader;
    /**
     * Bounds of the shape: read from the definition, and grown by radius around each point the
     * builder methods add.
     */
    Rect dirtyRegion;
    Frame2 frame;
    /**
     * Shape-to-screen transform of the frame being played back; also scales line widths and bitmap
     * fills.
     */
    Bounds matrix;
    /**
     * Holds the frame depth in its high 16 bits and is incremented at each new style table during
     * playback.
     */
    int opCounter;
    boolean active;
    /**
     * True while a left fill paint is set, so emitPending also adds fill edges for each segment.
     */
    boolean hasLeftPaint = false;
    /**
     * Fill paints indexed by style number; slot 0 is never assigned, so index 0 means no fill.
     */
    GradientPaint[] fillPaints;
    int leftFillIndex;
    int rightFillIndex;
    GradientPaint leftPaint;
    GradientPaint rightPaint;
    /**
     * True from a beginStroke with a non-null paint until the path is closed by flushPath.
     */
    boolean pendingStroke = false;
    GradientPaint[] linePaints;
    /**
     * Line widths already scaled by the frame matrix, indexed like linePaints.
     */
    int[] lineStyleWidths;
    int lineStyleIndex;
    GradientPaint strokePaint;
    /**
     * Stroke width of the current path, never below 4 (see beginPath).
     */
    int lineWidth;
    /**
     * Bit widths of fill and line indices in the packed records; re-read after each new style
     * table.
     */
    int fillBitCount;
    int lineBitCount;
    /**
     * Single segment object rewritten by each lineBy and curveTo and handed straight to
     * emitPending.
     */
    BaseRasterizer segment;
    boolean started;
    /**
     * Current recursion depth of subdivideSegment's halving, capped at 5.
     */
    int splitDepth;
    /**
     * Pen position in shape coordinates; screenPoint holds the same point after the matrix.
     */
    Point cursor;
    Point screenPoint;
    Point screenControl;
    Point screenTarget;
    /**
     * End point of the last segment given to drawSegment; Integer.MIN_VALUE in x means none since
     * beginPath.
     */
    Point anchorPoint;
    /**
     * Outline corners and centre at the end of the previous stroked segment, where the next
     * segment is joined.
     */
    Point prevRightCorner;
    Point prevLeftCorner;
    Point prevCenter;
    /**
     * Corners and centre at the start of the path's first stroked segment, used by flushPath for
     * the start cap or closing join.
     */
    Point startRightCorner;
    Point startLeftCorner;
    Point startCenter;
    /**
     * Last point written by the builder methods; lineTo stores deltas from it.
     */
    Point lastPoint;
    Point originPoint;
    /**
     * Margin added on every side of each built point when growing dirtyRegion; 0 until
     * defineLineStyle sets it.
     */
    int radius;
    /**
     * Length of commands; writeIndex is the next slot to write and readIndex the next slot
     * playback reads.
     */
    int capacity;
    int writeIndex;
    int readIndex;
    int[] commands;

    /**
     * Starts with one-slot style tables holding null and width 0, so index lookups made before any
     * style table is loaded give no paint.
     */
    ShapeRenderer(int version) {
        // Texture kind 2; bitmap fills accept only textures of kind 1 (see decodeStyles).
        super.type = 2;
        this.version = version;
        bitReader = new ByteStream();
        dirtyRegion = new Rect();
        segment = new BaseRasterizer();
        active = false;
        anchorPoint = new Point(0, 0);
        prevRightCorner = new Point(0, 0);
        prevLeftCorner = new Point(0, 0);
        cursor = new Point(0, 0);
        screenPoint = new Point(0, 0);
        screenControl = new Point(0, 0);
        screenTarget = new Point(0, 0);
        prevCenter = new Point(0, 0);
        startRightCorner = new Point(0, 0);
        startLeftCorner = new Point(0, 0);
        startCenter = new Point(0, 0);
        lastPoint = new Point(0, 0);
        originPoint = new Point(0, 0);
        fillPaints = new GradientPaint[1];
        linePaints = new GradientPaint[1];
        lineStyleWidths = new int[1];
    }

    /**
     * Reads the id and bounds, then writes a leading style-change record with flags 0x10 so
     * playback loads the first style table before any edge. decodeDefinitions writes that table
     * right after the record, and decodeStream appends the shape records up to the end record.
     * Returns the id read.
     */
    int readDefinition(DataReader reader) {
        bitReader = reader;
        super.index = reader.readUnsignedShort();
        dirtyRegion = reader.readRect();
        ensureCapacity(20);
        // Type 0 with flags 0x10: a style change carrying only a new style table.
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 16;
        decodeDefinitions();
        decodeStream();
        return super.index;
    }

    void decodeStream() {
        boolean debug = ScriptObject.debugFlag;
        int bitWidth;
        int bit;
        // The 4-bit fill and line index widths are read after resetBits, before the first record.
        bitReader.resetBits();
        fillBitCount = bitReader.readBits(4);
        lineBitCount = bitReader.readBits(4);
        while (true) {
            // Eight words cover the longest record one pass writes: a style change with flags, a
            // move pair and three indices is 1 + 1 + 2 + 3 = 7.
            ensureCapacity(8);
            // A set first bit marks an edge record; a clear one marks a style change or, with all
            // five flags clear, the end.
            if (bitReader.readBits(1) != 0) {
                commands[writeIndex++] = 1;
                bit = bitReader.readBits(1);
            } else {
                commands[writeIndex++] = 0;
                bit = bitReader.readBits(5);
                commands[writeIndex++] = bit;
                if (!debug) {
                    // End record: the words 0, 0 are already written, and playback stops on them.
                    if (bit == 0) {
                        return;
                    }
                    if ((bit & 1) != 0) {
                        // A 5-bit field gives the bit width shared by both signed move
                        // coordinates.
                        bitWidth = bitReader.readBits(5);
                        commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
                        commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
                    }
                    if ((bit & 2) != 0) {
                        commands[writeIndex++] = bitReader.readBits(fillBitCount);
                    }
                    if ((bit & 4) != 0) {
                        commands[writeIndex++] = bitReader.readBits(fillBitCount);
                    }
                    if ((bit & 8) != 0) {
                        commands[writeIndex++] = bitReader.readBits(lineBitCount);
                    }
                    if ((bit & 16) == 0) {
                        continue;
                    }
                    // A new style table is written inline after the index words, and the index bit
                    // widths are re-read for it.
                    decodeDefinitions();
                    bitReader.resetBits();
                    fillBitCount = bitReader.readBits(4);
                    lineBitCount = bitReader.readBits(4);
                    if (!debug) {
                        continue;
                    }
                    commands[writeIndex++] = 1;
                    bit = bitReader.readBits(1);
                }
            }
            if (bit != 0) {
                commands[writeIndex++] = 1;
                // Edge deltas use a 4-bit width plus 2, so 2 to 17 bits; e.g. a field of 5 gives
                // 7-bit signed values.
                bitWidth = bitReader.readBits(4) + 2;
                // General line: both deltas are stored.
                if (bitReader.readBits(1) != 0) {
                    commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
                    commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
                    if (!debug) {
                        continue;
                    }
                }
                // Vertical line: dx is written as 0, so every straight record holds 1, dx, dy.
                if (bitReader.readBits(1) != 0) {
                    commands[writeIndex++] = 0;
                    commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
                    if (!debug) {
                        continue;
                    }
                }
                // Horizontal line: the stored value is dx, and dy is written as 0.
                commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
                commands[writeIndex++] = 0;
                if (!debug) {
                    continue;
                }
            }
            // Curve record: control delta then anchor delta, all four with one shared bit width.
            commands[writeIndex++] = 0;
            bitWidth = bitReader.readBits(4) + 2;
            commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
            commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
            commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
            commands[writeIndex++] = bitReader.readSignedBits(bitWidth);
        }
    }

    /**
     * Copies one style table into commands: the fill count, then each fill's type word and data,
     * then the line count and a width and colour per line. Fill data is a 6-word matrix, a stop
     * count and (ratio, colour) pairs when type bit 0x10 is set; otherwise an id and a 6-word
     * matrix when bit 0x40 is set; otherwise one colour. Matrix words go in the order m00, m10,
     * m01, m11, tx, ty, which decodeStyles reads back. Returns true once the line styles are read.
     */
    boolean decodeDefinitions() {
        boolean debug = ScriptObject.debugFlag;
        int fillCount = bitReader.readUnsignedByte();
        // Escape for large tables: a count byte of 255 means a 16-bit count follows, but only from
        // version 2.
        if (fillCount == 255 && version >= 2) {
            fillCount = bitReader.readUnsignedShort();
        }
        commands[writeIndex++] = fillCount;
        // Reserves 24 words per fill up front; gradients reserve again once their stop count is
        // known.
        ensureCapacity(fillCount * 24 + 1);
        int fillNo = 1;
        int state;
        if (debug) {
            state = 0;
        } else {
            state = 1;
        }
        // Alternates between a check (state 1), which moves on to the line styles once fillNo
        // passes fillCount, and reading one fill (state 0).
        while (true) {
            int styleType;
            int flags;
            int mask;
            if (state != 0) {
                // Fill styles are numbered from 1 so the loop ends when fillNo passes
                // fillCount; index 0 stays free for "no style".
                if (fillNo <= fillCount) {
                    state = 0;
                    continue;
                }
                // fill styles are done, the line style count follows
                styleType = bitReader.readUnsignedByte();
                flags = styleType;
                mask = 255;
                if (!debug) {
                    // Same 255 escape as the fill count.
                    if (flags == mask && version >= 2) {
                        styleType = bitReader.readUnsignedShort();
                    }
                    commands[writeIndex++] = styleType;
                    // Each line style takes two words: a 16-bit width and a colour.
                    ensureCapacity(styleType * 2);
                    int lineNo = 1;
                    int lineState;
                    if (debug) {
                        lineState = 0;
                    } else {
                        lineState = 1;
                    }
                    while (true) {
                        if (lineState != 0) {
                            if (lineNo > styleType) {
                                return true;
                            }
                            lineState = 0;
                            continue;
                        }
                        commands[writeIndex++] = bitReader.readUnsignedShort();
                        commands[writeIndex++] = bitReader.readColor(version);
                        lineNo++;
                        lineState = 1;
                    }
                }
            } else {
                styleType = bitReader.readUnsignedByte();
                commands[writeIndex++] = styleType;
                flags = styleType;
                mask = 16;
            }
            // Gradient fill.
            if ((flags & mask) != 0) {
                Bounds m = bitReader.readMatrix();
                commands[writeIndex++] = m.m00;
                commands[writeIndex++] = m.m10;
                commands[writeIndex++] = m.m01;
                commands[writeIndex++] = m.m11;
                commands[writeIndex++] = m.tx;
                commands[writeIndex++] = m.ty;
                int stopCount = bitReader.readUnsignedByte();
                // Room for this fill's stops plus 24 words for each fill still to come, this one
                // included.
                ensureCapacity(stopCount * 2 + (fillCount - fillNo + 1) * 24);
                commands[writeIndex++] = stopCount;
                int stopNo = 0;
                int stopState;
                if (debug) {
                    stopState = 0;
                } else {
                    stopState = 1;
                }
                while (true) {
                    if (stopState != 0) {
                        if (stopNo >= stopCount) {
                            break;
                        }
                        stopState = 0;
                    } else {
                        // Ratio first, then colour; decodeStyles reads each pair in that order.
                        commands[writeIndex++] = bitReader.readUnsignedByte();
                        commands[writeIndex++] = bitReader.readColor(version);
                        stopNo++;
                        stopState = 1;
                    }
                }
            } else if ((styleType & 0x40) != 0) {
                // Bitmap fill: a 16-bit id, then its matrix.
                commands[writeIndex++] = bitReader.readUnsignedShort();
                Bounds m = bitReader.readMatrix();
                commands[writeIndex++] = m.m00;
                commands[writeIndex++] = m.m10;
                commands[writeIndex++] = m.m01;
                commands[writeIndex++] = m.m11;
                commands[writeIndex++] = m.tx;
                commands[writeIndex++] = m.ty;
                if (debug) {
                    commands[writeIndex++] = bitReader.readColor(version);
                }
            } else {
                // Solid fill: a single colour.
                commands[writeIndex++] = bitReader.readColor(version);
            }
            fillNo++;
            state = 1;
        }
    }

    /**
     * Queues this shape for drawing: wraps it in a new Frame2 for the container's owner and layer
     * and links it as a tile of that layer.
     */
    void render(Container container, Bitmap bitmap, int options) {
        // Packs the id above the bitmap depth; e.g. id 3 at depth 7 gives 0x30007.
        int frameIndex = super.index << 16 | bitmap.depth;
        Frame2 child = new Frame2(container.owner, container.layer, this, frameIndex, bitmap, options);
        container.layer.linkTile(child);
    }

    /**
     * Rebuilds the given frame's edges from commands using the frame's own matrix; does nothing
     * before any command has been written.
     */
    void playback(Frame2 target) {
        if (commands == null) {
            return;
        }
        // Reset must come first: executeCommands reads from readIndex and relies on the cleared
        // pen, paints and stroke state.
        resetState(target, target.matrix);
        executeCommands();
    }

    /**
     * Rewinds playback to the first command and clears the pen, corners and selected styles, so
     * each playback starts from the same state whatever the last run left.
     */
    void resetState(Frame2 frame, Bounds matrix) {
        this.frame = frame;
        this.matrix = matrix;
        // e.g. depth 3 gives an opCounter of 0x30000.
        opCounter = frame.depth << 16;
        readIndex = 0;
        anchorPoint.setLocation(0, 0);
        prevRightCorner.setLocation(0, 0);
        prevLeftCorner.setLocation(0, 0);
        cursor.setLocation(0, 0);
        // The pen starts at shape origin (0, 0), mapped through the new matrix.
        this.matrix.transformTo(cursor, screenPoint);
        screenControl.setLocation(0, 0);
        screenTarget.setLocation(0, 0);
        prevCenter.setLocation(0, 0);
        startRightCorner.setLocation(0, 0);
        startLeftCorner.setLocation(0, 0);
        startCenter.setLocation(0, 0);
        hasLeftPaint = false;
        pendingStroke = false;
        rightPaint = null;
        leftPaint = null;
        lineStyleIndex = 0;
        leftFillIndex = 0;
        // The style tables themselves are not cleared here; the leading 0x10 record written by
        // readDefinition replaces them at the start of playback.
        rightFillIndex = 0;
    }

    /**
     * Replays the commands written by decodeStream or the builder methods against the current
     * frame, adding edges to frame.edgeChain.
     */
    void executeCommands() {
        // When ScriptObject.debugFlag is set, the continue statements below are skipped and
        // control falls into the next branch; the notes here follow the flag-off path.
        boolean debug = ScriptObject.debugFlag;
        while (true) {
            int op;
            // Type 0: style change or end of shape.
            if (commands[readIndex++] == 0) {
                int flags = commands[readIndex++];
                op = flags;
                if (!debug) {
                    if (op == 0) {
                        // End of shape: close the open stroke so its caps or closing join are
                        // emitted.
                        if (pendingStroke) {
                            flushPath();
                        }
                        return;
                    }
                    if ((flags & 0x01) != 0) {
                        // Java evaluates arguments left to right, so x is read before y.
                        moveTo(commands[readIndex++], commands[readIndex++]);
                    }
                    if ((flags & 0x02) != 0) {
                        leftFillIndex = commands[readIndex++];
                    }
                    if ((flags & 0x04) != 0) {
                        rightFillIndex = commands[readIndex++];
                    }
                    if ((flags & 0x08) != 0) {
                        lineStyleIndex = commands[readIndex++];
                    }
                    // The new table is read after the three indices, and the lookups below follow
                    // it, so indices given in the same record refer to the new table.
                    if ((flags & 0x10) != 0) {
                        opCounter++;
                        decodeStyles();
                    }
                    // Fill paints are looked up again whenever either fill index changes.
                    if ((flags & 0x06) != 0) {
                        setFill(paintAt(fillPaints, leftFillIndex), paintAt(fillPaints, rightFillIndex));
                    }
                    // A move (0x01) or line style change (0x08) ends the current stroke path and
                    // starts another; other flags leave it running.
                    if ((flags & 0x09) == 0) {
                        continue;
                    }
                    // Out of range line indices give width 0 and a null paint, which beginStroke
                    // treats as no stroke.
                    int width = (lineStyleIndex >= 0 && lineStyleIndex < lineStyleWidths.length) ? lineStyleWidths[lineStyleIndex] : 0;
                    beginStroke(width, paintAt(linePaints, lineStyleIndex));
                    if (!debug) {
                        continue;
                    }
                    op = commands[readIndex++];
                }
            } else {
                op = commands[readIndex++];
            }
            // Edge record: 1 is a straight delta, 0 a curve.
            if (op != 0) {
                lineBy(commands[readIndex++], commands[readIndex++]);
                if (!debug) {
                    continue;
                }
            }
            curveTo(commands[readIndex++], commands[readIndex++], commands[readIndex++], commands[readIndex++]);
        }
    }

    /**
     * Gives null for indices outside the table; index 0 also gives null, as slot 0 is never
     * assigned.
     */
    private static GradientPaint paintAt(GradientPaint[] paints, int index) {
        return (index >= 0 && index < paints.length) ? paints[index] : null;
    }

    /**
     * Turns a style table, as written by decodeDefinitions, defineBitmapFill or defineLineStyle,
     * into paints: fills go into fillPaints from slot 1, lines into linePaints and
     * lineStyleWidths. Every paint made is also added to frame.paints. A count of 0 leaves the
     * matching table from the previous style record in place.
     */
    void decodeStyles() {
        boolean debug = ScriptObject.debugFlag;
        int paintCount = commands[readIndex++];
        int slot = 0;
        int src;
        if (paintCount != 0) {
            fillPaints = new GradientPaint[paintCount + 1];
            slot = 1;
            if (debug) {
                src = 0;
            } else {
                src = 1;
            }
        } else {
            src = 2;
        }
        while (true) {
            int styleType;
            switch (src) {
                case 0:
                    styleType = commands[readIndex++];
                    break;
                case 1:
                    // State 1 checks for more fills and switches to the line styles once slot
                    // passes paintCount; state 0 reads a fill type.
                    if (slot > paintCount) {
                        src = 2;
                        continue;
                    }
                    src = 0;
                    continue;
                default:
                    // the line styles follow the fill styles
                    slot = commands[readIndex++];
                    styleType = slot;
                    if (!debug) {
                        if (styleType != 0) {
                            // Line tables are sized count + 1 so line indices start at 1, as fill
                            // indices do.
                            linePaints = new GradientPaint[slot + 1];
                            lineStyleWidths = new int[slot + 1];
                            int styleNo = 1;
                            int lineState;
                            if (debug) {
                                lineState = 0;
                            } else {
                                lineState = 1;
                            }
                            while (true) {
                                if (lineState != 0) {
                                    if (styleNo > slot) {
                                        return;
                                    }
                                    lineState = 0;
                                } else {
                                    int width = commands[readIndex++];
                                    // Widths are stored already scaled by the frame matrix.
                                    lineStyleWidths[styleNo] = matrix.getScale(width);
                                    GradientPaint s = new GradientPaint(commands[readIndex++]);
                                    s.locked = true;
                                    // The frame's colour transform, when present, is applied to
                                    // each paint as it is created.
                                    if (frame.appliedColor != null) {
                                        frame.appliedColor.applyPixel(s);
                                    }
                                    linePaints[styleNo] = s;
                                    frame.paints.addElement(s);
                                    styleNo++;
                                    lineState = 1;
                                }
                            }
                        }
                        return;
                    }
                    break;
            }
            int kind = styleType;
            GradientPaint s;
            fill:
            {
                // Gradient: type exactly 16 builds a TableGradientSampler; any other type with bit
                // 0x10 builds a RadialGradientSampler.
                if ((kind & 0x10) != 0) {
                    Bounds m = new Bounds();
                    m.m00 = commands[readIndex++];
                    m.m10 = commands[readIndex++];
                    m.m01 = commands[readIndex++];
                    m.m11 = commands[readIndex++];
                    m.tx = commands[readIndex++];
                    m.ty = commands[readIndex++];
                    int stops = commands[readIndex++];
                    int[] colors = new int[stops];
                    int[] fracs = new int[stops];
                    int i = 0;
                    int stopState;
                    if (debug) {
                        stopState = 0;
                    } else {
                        stopState = 1;
                    }
                    while (true) {
                        if (stopState != 0) {
                            if (i >= stops) {
                                createGradient:
                                {
                                    if (kind == 16) {
                                        s = new TableGradientSampler();
                                        if (!debug) {
                                            break createGradient;
                                        }
                                    }
                                    s = new RadialGradientSampler();
                                }
                                // buildRamp gets the stops and both matrices: the gradient's own
                                // and the frame's.
                                s.buildRamp(stops, colors, fracs, m, matrix);
                                if (frame.appliedColor != null) {
                                    frame.appliedColor.applyToPixels(s);
                                    if (debug) {
                                        break;
                                    }
                                }
                                break fill;
                            }
                            stopState = 0;
                        } else {
                            // Pairs were stored ratio first, matching decodeDefinitions.
                            fracs[i] = commands[readIndex++];
                            colors[i] = commands[readIndex++];
                            i++;
                            stopState = 1;
                        }
                    }
                }
                // Bitmap fill.
                if ((kind & 0x40) != 0) {
                    int id = commands[readIndex++];
                    Bounds m = new Bounds();
                    m.m00 = commands[readIndex++];
                    m.m10 = commands[readIndex++];
                    m.m01 = commands[readIndex++];
                    m.m11 = commands[readIndex++];
                    m.tx = commands[readIndex++];
                    m.ty = commands[readIndex++];
                    BilinearSampler sampler = new BilinearSampler();
                    s = sampler;
                    // A missing id or one that is not an image texture gets an invisible paint.
                    Texture texture = movie.findNode(id);
                    if (texture == null || texture.type != 1) {
                        s = new GradientPaint(0);
                        break fill;
                    }
                    sampler.image = (MipmapImage) texture;
                    // The image list is created on first use with capacity 1, growing by 5.
                    if (frame.images == null) {
                        frame.images = new Vector<>(1, 5);
                    }
                    // Each image is added and locked once per frame, however many fills use it;
                    // touch runs for every use.
                    if (frame.images.indexOf(sampler.image) == -1) {
                        frame.images.addElement(sampler.image);
                        sampler.image.lock();
                    }
                    sampler.image.touch();
                    sampler.kind = kind;
                    // bitmap matrix combined with the frame matrix, translations in 16.16
                    Bounds frameMatrix = new Bounds(matrix);
                    frameMatrix.tx <<= 16;
                    frameMatrix.ty <<= 16;
                    m.tx <<= 16;
                    m.ty <<= 16;
                    // The bitmap matrix is multiplied by the frame matrix, then by a uniform scale
                    // of 1 << 14, which is 0.25 in 16.16.
                    Bounds combined = Bounds.multiply(m, frameMatrix);
                    Bounds quarter = new Bounds();
                    quarter.setScale(1 << 14, 1 << 14);
                    Bounds bitmapMatrix = Bounds.multiply(combined, quarter);
                    // The inverse maps screen positions back into image space; its m00 and m10
                    // become stepX and stepY below.
                    sampler.imageTransform = bitmapMatrix.invert();
                    // update fills in rotation, which the smoothing test below reads.
                    bitmapMatrix.update();
                    float rotation = bitmapMatrix.rotation;
                    // On high quality with smoothing on, a rotated or non unit scale bitmap (m00
                    // outside 0xffff..0x10001, about 1.0) is marked smooth: sampled bilinearly.
                    if ((frame.stage.quality != 1 && frame.smoothing)
                            && (rotation != 0.0F && rotation != 180.0F || bitmapMatrix.m00 < 0xffff || bitmapMatrix.m00 > 0x10001)) {
                        sampler.smooth = true;
                    }
                    sampler.stepX = sampler.imageTransform.m00;
                    sampler.stepY = sampler.imageTransform.m10;
                    // A colour transform is attached only when it is active.
                    if (frame.appliedColor != null && frame.appliedColor.active != 0) {
                        sampler.colorTransform = frame.appliedColor;
                    }
                    // Either a colour transform or a transparent image makes the sampler carry
                    // alpha.
                    if (sampler.colorTransform != null || sampler.image.transparent) {
                        sampler.hasAlpha = true;
                    }
                    // unscaled and unrotated bitmaps without color transform
                    if (sampler.imageTransform.m10 != 0 || sampler.imageTransform.m00 < 0xffff || sampler.imageTransform.m00 > 0x10001
                            || sampler.colorTransform != null) {
                        break fill;
                    }
                    // e.g. an inverse m00 of 0x10000 (1.0) with m10 0 qualifies, while 0x10002
                    // does not.
                    sampler.directCopy = true;
                    if (!debug) {
                        break fill;
                    }
                }
                // Solid fill: one colour word.
                s = new GradientPaint(commands[readIndex++]);
                if (frame.appliedColor != null) {
                    frame.appliedColor.applyPixel(s);
                }
            }
            // slot advances for every fill, including a bitmap fill replaced by the invisible
            // paint, so indices stay aligned with the table.
            fillPaints[slot] = s;
            frame.paints.addElement(s);
            slot++;
            src = 1;
        }
    }

    /**
     * Starts a new stroke outline with no segment joined yet and no anchor.
     */
    final void beginPath(int width, GradientPaint s) {
        started = false;
        // Widths below 4 are raised to 4, so a zero-width line style with a paint still draws.
        lineWidth = Math.max(4, width);
        strokePaint = s;
        // MIN_VALUE marks that drawSegment has not run; flushPath then draws nothing.
        anchorPoint.y = Integer.MIN_VALUE;
        anchorPoint.x = Integer.MIN_VALUE;
    }

    /**
     * Strokes one segment. The anchor is updated even for a zero-length segment, so a path made
     * only of such segments still gets a dot from flushPath.
     */
    final void drawSegment(BaseRasterizer seg) {
        anchorPoint.x = seg.x2;
        anchorPoint.y = seg.y2;
        if (seg.x1 == seg.x2 && seg.y1 == seg.y2 && seg.x1 == seg.cx && seg.y1 == seg.cy) {
            return;
        }
        // Lines are snapped on a copy, so snapping leaves unchanged the shared segment that
        // emitPending then passes to addEdge.
        seg = clampSegment(seg);
        subdivideSegment(seg);
    }

    /**
     * Builds the two sides of one segment, offset half the line width either way, plus the round
     * joins to the previous segment. Strongly bent curves are first halved recursively, at most
     * five levels deep, so into up to 32 pieces.
     */
    final void subdivideSegment(BaseRasterizer seg) {
        boolean debug = ScriptObject.debugFlag;
        BaseRasterizer[] curs;
        if (!seg.isLine && splitDepth < 5) {
            int handle = seg.handleLength();
            if (handle > 6) {
                int length = Bounds.approxDistance(seg.x1 - seg.x2, seg.y1 - seg.y2);
                // Bent means twice the control handle exceeds the chord; e.g. a handle of 60 over
                // a chord of 100 splits, a handle of 40 does not.
                if (2 * handle > length) {
                    // too curved to offset directly, halve it first
                    curs = new BaseRasterizer[2];
                    curs[0] = new BaseRasterizer(seg);
                    // 32768 is one half in 16.16.
                    curs[1] = curs[0].split(32768);
                    splitDepth++;
                    subdivideSegment(curs[0]);
                    subdivideSegment(curs[1]);
                    splitDepth--;
                    return;
                }
            }
        }
        int halfWidth = lineWidth / 2;
        int scale;
        // offset vectors perpendicular to the start and end tangents
        int vx0 = seg.cy - seg.y1;
        int vy0 = seg.x1 - seg.cx;
        // When the control point sits on the start, the tangent is undefined and the chord
        // direction is used instead.
        if (vx0 == 0 && vy0 == 0) {
            vx0 = seg.y2 - seg.y1;
            vy0 = seg.x1 - seg.x2;
        }
        int length = Bounds.distance(vx0, vy0);
        // A zero-length normal stays (0, 0), unscaled.
        if (length > 0) {
            // Scales the normal to half width in 16.16 with rounding; e.g. width 20 and normal
            // length 40 give scale 16384 (0.25), so (0, 40) becomes (0, 10).
            scale = (int) (((long) halfWidth << 16) / length);
            vx0 = (int) (((long) scale * (long) vx0) + 32768L >> 16);
            vy0 = (int) (((long) scale * (long) vy0) + 32768L >> 16);
        }
        int vx1;
        int vy1;
        endOffset:
        {
            // A line has one direction, so both ends share the start normal.
            if (seg.isLine) {
                vx1 = vx0;
                vy1 = vy0;
                if (!debug) {
                    break endOffset;
                }
            }
            // End normal from the tangent control-to-end, with the same chord fallback.
            vx1 = seg.y2 - seg.cy;
            vy1 = seg.cx - seg.x2;
            if (vx1 == 0 && vy1 == 0) {
                vx1 = seg.y2 - seg.y1;
                vy1 = seg.x1 - seg.x2;
            }
            length = Bounds.distance(vx1, vy1);
            if (length > 0) {
                scale = (int) (((long) halfWidth << 16) / length);
                vx1 = (int) (((long) scale * (long) vx1) + 32768L >> 16);
                vy1 = (int) (((long) scale * (long) vy1) + 32768L >> 16);
            }
        }
        // The left side is the segment plus the normal, the right side minus it.
        Point leftStart = new Point(seg.x1 + vx0, seg.y1 + vy0);
        Point leftEnd = new Point(seg.x2 + vx1, seg.y2 + vy1);
        Point rightStart = new Point(seg.x1 - vx0, seg.y1 - vy0);
        Point rightEnd = new Point(seg.x2 - vx1, seg.y2 - vy1);
        edges:
        {
            if (seg.isLine) {
                // The left side is added end to start, so the two sides run in opposite directions
                // around the outline.
                addLine(leftEnd, leftStart);
                addLine(rightStart, rightEnd);
                if (!debug) {
                    break edges;
                }
            }
            curs = new BaseRasterizer[2];
            curs[0] = new BaseRasterizer(seg, leftStart, leftEnd);
            // Curved sides are offset copies of the segment through the new start and end points;
            // the left one is reversed so the two sides run in opposite directions.
            addEdge(curs[0].reverse(), true, 0);
            curs[1] = new BaseRasterizer(seg, rightStart, rightEnd);
            addEdge(curs[1], true, 0);
        }
        // The first segment of a path records its start corners for flushPath and adds no join;
        // later ones join their start corners to the previous end corners around the shared point.
        if (!started) {
            startLeftCorner.x = leftStart.x;
            startLeftCorner.y = leftStart.y;
            startCenter.x = seg.x1;
            startCenter.y = seg.y1;
            startRightCorner.x = rightStart.x;
            startRightCorner.y = rightStart.y;
            started = true;
            if (debug) {
                drawArc(leftStart, prevLeftCorner, prevCenter);
                drawArc(prevRightCorner, rightStart, prevCenter);
            }
        } else {
            // join to the previous segment
            drawArc(leftStart, prevLeftCorner, prevCenter);
            drawArc(prevRightCorner, rightStart, prevCenter);
        }
        // The end corners become the join point for the next segment.
        prevLeftCorner.x = leftEnd.x;
        prevLeftCorner.y = leftEnd.y;
        prevCenter.x = seg.x2;
        prevCenter.y = seg.y2;
        prevRightCorner.x = rightEnd.x;
        prevRightCorner.y = rightEnd.y;
    }

    /**
     * Adds a round join or cap from one outline corner to another around a centre as straight
     * chords. A single line from from to to is added instead when the corners are within 4 units,
     * or when the sweep is 0.1 radian or less or exceeds pi.
     */
    final void drawArc(Point from, Point to, Point center) {
        boolean debug = ScriptObject.debugFlag;
        if (Bounds.approxDistance(from.x - to.x, from.y - to.y) > 4) {
            double start = Math.atan2(from.y - center.y, from.x - center.x);
            double end = Math.atan2(to.y - center.y, to.x - center.x);
            int state;
            if (debug) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                double base;
                double step;
                if (state != 0) {
                    // The start angle is raised by 2 pi until it is at least the end angle, so the
                    // sweep start minus end is never negative.
                    if (start < end) {
                        state = 0;
                        continue;
                    }
                    double extent = start - end;
                    base = extent;
                    step = 0.10000000149011612d;
                    if (!debug) {
                        if (base > step && extent <= 3.1415926535898d) {
                            // round join approximated by up to 16 chords
                            double arcRadius = lineWidth / 2;
                            // About one chord per 3 units of arc length, at most 16; e.g. line
                            // width 40 and a quarter turn give (int)(20 x 1.571) / 3 = 10 chords.
                            int segments = (int) (arcRadius * extent) / 3;
                            Point chordStart = new Point(from.x, from.y);
                            Point next = new Point(0, 0);
                            if (segments > 1) {
                                if (segments > 16) {
                                    segments = 16;
                                }
                                // Angles step down from start toward end.
                                double spread = -extent / segments;
                                double ang = start + spread;
                                // One fewer intermediate point than chords; the last chord ends
                                // exactly at to.
                                segments--;
                                int stepState;
                                if (debug) {
                                    stepState = 0;
                                } else {
                                    stepState = 1;
                                }
                                while (true) {
                                    if (stepState != 0) {
                                        int remaining = segments;
                                        segments = remaining - 1;
                                        if (remaining <= 0) {
                                            break;
                                        }
                                        stepState = 0;
                                    } else {
                                        // Chord points are truncated to integers.
                                        next.x = (int) (arcRadius * Math.cos(ang)) + center.x;
                                        next.y = (int) (arcRadius * Math.sin(ang)) + center.y;
                                        addLine(chordStart, next);
                                        chordStart.setLocation(next);
                                        ang += spread;
                                        stepState = 1;
                                    }
                                }
                            }
                            addLine(chordStart, to);
                            return;
                        }
                        break;
                    }
                } else {
                    base = start;
                    step = 6.283185307179586d;
                }
                start = base + step;
                state = 1;
            }
        }
        addLine(from, to);
    }

    /**
     * Finishes the current stroke path with caps, a closing join, or a dot.
     */
    final void flushPath() {
        if (started) {
            // Closed path, where the last end meets the first start: join last to first on both
            // sides instead of capping.
            if (startCenter.x == prevCenter.x && startCenter.y == prevCenter.y) {
                drawArc(startLeftCorner, prevLeftCorner, prevCenter);
                drawArc(prevRightCorner, startRightCorner, prevCenter);
            } else {
                // Open path: a round cap from the left to the right corner around the start point,
                // and one from right to left around the end point.
                drawArc(startLeftCorner, startRightCorner, startCenter);
                drawArc(prevRightCorner, prevLeftCorner, prevCenter);
            }
        } else if (anchorPoint.x != Integer.MIN_VALUE) {
            int offset = lineWidth / 2;
            Point top = new Point(anchorPoint.x, anchorPoint.y - offset);
            // Top and bottom span the full width even when it is odd; e.g. width 5 at y = 10 gives
            // 8 and 13.
            Point bottom = new Point(anchorPoint.x, anchorPoint.y + lineWidth - offset);
            drawArc(top, bottom, anchorPoint);
            drawArc(bottom, top, anchorPoint);
        }
    }

    /**
     * Adds a quadratic or straight edge to frame.edgeChain, split until each piece is monotonic in y
     * and no more than 256 units tall.
     */
    void addEdge(BaseRasterizer seg, boolean isStroke, int depth) {
        boolean debug = ScriptObject.debugFlag;
        int ctrlX = seg.cx;
        int ctrlY = seg.cy;
        int topX;
        int topY;
        int bottomX;
        int bottomY;
        orient:
        {
            // Edges are stored top to bottom; the original direction is kept in ed.direction.
            if (seg.y1 <= seg.y2) {
                topX = seg.x1;
                topY = seg.y1;
                bottomX = seg.x2;
                bottomY = seg.y2;
                if (!debug) {
                    break orient;
                }
            }
            topX = seg.x2;
            topY = seg.y2;
            bottomX = seg.x1;
            bottomY = seg.y1;
        }
        if (!seg.isLine) {
            clamp:
            {
                // A control y outside the end points' range means the curve is not monotonic in y.
                if (ctrlY < topY || ctrlY > bottomY) {
                    // quad edges whose control point leaves the y range are
                    // clamped when close, else split at the extremum
                    if (ctrlY < topY && topY - ctrlY < 3) {
                        ctrlY = topY;
                        if (!debug) {
                            break clamp;
                        }
                    }
                    if (ctrlY > bottomY && ctrlY - bottomY < 3) {
                        ctrlY = bottomY;
                        if (!debug) {
                            break clamp;
                        }
                    }
                    if (++depth <= 16) {
                        // compute cut-point
                        int toControl = seg.y1 - ctrlY;
                        // Splits at the y extremum t = (y1 - cy) / (y1 - 2cy + y2) in 16.16; e.g.
                        // y1 = 0, cy = 100, y2 = 0 gives -100 / -200 = 0.5, i.e. 32768. The
                        // denominator is not 0 here because cy lies beyond both ends on the same
                        // side.
                        int denominator = seg.y1 - 2 * ctrlY + seg.y2;
                        BaseRasterizer[] curs = new BaseRasterizer[2];
                        curs[0] = new BaseRasterizer(seg);
                        curs[1] = curs[0].split((int) (((long) toControl << 16) / denominator));
                        addEdge(curs[0], isStroke, depth);
                        addEdge(curs[1], isStroke, depth);
                        return;
                    }
                    // Past 16 levels the piece is dropped.
                    return;
                }
            }
            // Curves taller than 256 are halved, also up to 16 levels, and deeper pieces are
            // dropped; lines are not split by height.
            if (bottomY - topY > 256) {
                if (++depth <= 16) {
                    BaseRasterizer[] curs = new BaseRasterizer[2];
                    curs[0] = new BaseRasterizer(seg);
                    curs[1] = curs[0].split(32768);
                    addEdge(curs[0], isStroke, depth);
                    addEdge(curs[1], isStroke, depth);
                }
                return;
            }
        }
        // handle degenerate quads
        if (topY == bottomY) {
            // Zero-height edges, lines included, are not added.
            return;
        }
        // build edge description
        QuadraticEdge ed = new QuadraticEdge();
        ed.isLine = seg.isLine;
        ed.cx = ctrlX;
        ed.cy = ctrlY;
        ed.x1 = topX;
        ed.y1 = topY;
        ed.x2 = bottomX;
        ed.y2 = bottomY;
        // direction keeps the original sense (+1 downward, -1 upward) after the points are ordered
        // top to bottom.
        ed.direction = (seg.y1 <= seg.y2) ? 1 : -1;
        // Stroke edges carry only the stroke paint, on the left; fill edges carry both fill
        // paints.
        if (isStroke) {
            ed.leftPaint = strokePaint;
            if (debug) {
                ed.leftPaint = leftPaint;
                ed.rightPaint = rightPaint;
            }
        } else {
            ed.leftPaint = leftPaint;
            ed.rightPaint = rightPaint;
        }
        // add to list
        ed.nextEdge = frame.edgeChain;
        // Pushed at the head, so the chain lists edges newest first.
        frame.edgeChain = ed;
    }

    /**
     * Adds one straight stroke edge, stored top to bottom with direction -1 when it was given
     * bottom to top; horizontal lines are skipped. Only leftPaint is set, to strokePaint.
     */
    final void addLine(Point from, Point to) {
        if (from.y == to.y) {
            return;
        }
        QuadraticEdge edge = new QuadraticEdge();
        if (from.y > to.y) {
            edge.direction = -1;
            edge.setLine(to, from);
            if (ScriptObject.debugFlag) {
                edge.direction = 1;
                edge.setLine(from, to);
            }
        } else {
            edge.direction = 1;
            edge.setLine(from, to);
        }
        edge.leftPaint = strokePaint;
        // add to list
        edge.nextEdge = frame.edgeChain;
        frame.edgeChain = edge;
    }

    /**
     * Absolute move in shape coordinates; no edge is made.
     */
    void moveTo(int x, int y) {
        cursor.x = x;
        cursor.y = y;
        matrix.transformTo(cursor, screenPoint);
    }

    /**
     * The delta is applied to the shape-space cursor and the result transformed, so each end point
     * is mapped directly from shape space.
     */
    void lineBy(int dx, int dy) {
        segment.isLine = true;
        cursor.x += dx;
        cursor.y += dy;
        matrix.transformTo(cursor, screenTarget);
        segment.setLine(screenPoint, screenTarget);
        // The end point becomes the start of the next segment.
        screenPoint.x = screenTarget.x;
        screenPoint.y = screenTarget.y;
        emitPending();
    }

    /**
     * Quadratic curve: the control is cursor + (dx1, dy1) and the anchor is control + (dx2, dy2);
     * e.g. from (0, 0) with 10, 0, 0, 10 the control is (10, 0) and the anchor (10, 10).
     */
    void curveTo(int dx1, int dy1, int dx2, int dy2) {
        segment.isLine = false;
        cursor.x += dx1;
        cursor.y += dy1;
        matrix.transformTo(cursor, screenControl);
        cursor.x += dx2;
        cursor.y += dy2;
        matrix.transformTo(cursor, screenTarget);
        segment.setCurve(screenPoint, screenControl, screenTarget);
        screenPoint.x = screenTarget.x;
        screenPoint.y = screenTarget.y;
        emitPending();
    }

    /**
     * Stroke first, then fill edges, from the same segment; each is gated by its own flag.
     */
    void emitPending() {
        if (pendingStroke) {
            drawSegment(segment);
        }
        if (hasLeftPaint) {
            addEdge(segment, false, 0);
        }
    }

    /**
     * Keeps a lone fill on the left: with only a right paint, that paint moves to left and right
     * becomes null, so hasLeftPaint is false only when both are null.
     */
    void setFill(GradientPaint left, GradientPaint right) {
        leftPaint = left;
        rightPaint = right;
        if (leftPaint == null && rightPaint != null) {
            leftPaint = rightPaint;
            rightPaint = null;
        }
        hasLeftPaint = (leftPaint != null);
    }

    /**
     * Closes any open stroke path, then opens a new one if the style has a paint; a null paint
     * leaves stroking off until the next line style change or move.
     */
    void beginStroke(int width, GradientPaint s) {
        if (pendingStroke) {
            // flush the old stroke
            flushPath();
        }
        if (s != null) {
            beginPath(width, s);
            pendingStroke = true;
            if (!ScriptObject.debugFlag) {
                return;
            }
        }
        pendingStroke = false;
    }

    /**
     * Builder: writes a style-change record with only the move flag, and sets (x, y) as the base
     * for lineTo deltas.
     */
    void startShape(int x, int y) {
        // Four words; ensureCapacity keeps two more spare, which stay zero and so read as an end
        // record (0, 0) if playback reaches them.
        ensureCapacity(5 - 1);
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 1;
        commands[writeIndex++] = x;
        commands[writeIndex++] = y;
        // update offset
        lastPoint.x = x;
        lastPoint.y = y;
        originPoint.x = x;
        originPoint.y = y;
        // dirtyRegion grows by radius on every side of the point.
        dirtyRegion.union(new Rect(x - radius, y - radius, x + radius, y + radius));
    }

    /**
     * Builder: writes a style record holding a one-entry table with a bitmap fill and no line
     * styles, then a record selecting that fill as the left fill.
     */
    void defineBitmapFill(int id) {
        ensureCapacity(16 - 1);
        commands[writeIndex++] = 0;
        // Flags 0x10: a new style table only, with no move or index words.
        commands[writeIndex++] = 0x10;
        commands[writeIndex++] = 1;
        // Type 0x41 has bit 0x40, so decodeStyles treats it as a bitmap fill.
        commands[writeIndex++] = 0x41;
        commands[writeIndex++] = id;
        // m00 and m11 of 20 << 16 give a scale of 20 in 16.16; m10, m01, tx and ty are 0.
        commands[writeIndex++] = 20 << 16;
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 20 << 16;
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 0;
        // A line style count of 0 keeps the current line table.
        commands[writeIndex++] = 0;
        // Second record: flags 2 sets the left fill index to 1.
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 2;
        commands[writeIndex++] = 1;
    }

    /**
     * Builder: writes a style record with no fills and one line style, then a record selecting
     * line style 1. The fill count of 0 leaves the current fill table in place.
     */
    void defineLineStyle(int thickness, int color) {
        ensureCapacity(10 - 1);
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 0x10;
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 1;
        // The width is thickness x 20 and is also used as radius; e.g. thickness 2 gives 40.
        commands[writeIndex++] = thickness * 20;
        commands[writeIndex++] = color;
        // Flags 8 alone select the line; with no move flag, beginStroke still runs and starts a
        // new path.
        commands[writeIndex++] = 0;
        commands[writeIndex++] = 8;
        commands[writeIndex++] = 1;
        radius = thickness * 20;
    }

    /**
     * Writes a straight edge as a delta from the last point, matching lineBy's relative moves
     * in playback.
     */
    void lineTo(int x, int y) {
        ensureCapacity(5 - 1);
        commands[writeIndex++] = 1;
        commands[writeIndex++] = 1;
        // e.g. after a last point of (10, 10), lineTo(15, 7) writes 5 and -3.
        commands[writeIndex++] = x - lastPoint.x;
        commands[writeIndex++] = y - lastPoint.y;
        // update offset
        lastPoint.x = x;
        lastPoint.y = y;
        dirtyRegion.union(new Rect(x - radius, y - radius, x + radius, y + radius));
    }

    /**
     * Snaps long axis-aligned lines to a 4-unit grid by line width and returns a copy. Curves, and
     * lines at widths other than 4, 8 and 12, are returned as given.
     */
    BaseRasterizer clampSegment(BaseRasterizer seg) {
        if (!seg.isLine) {
            return seg;
        }
        // line
        if (lineWidth != 4 && lineWidth != 12) {
            // Width 8: the coordinate rounds to the nearest multiple of 4, e.g. 9 becomes 8 and 10
            // becomes 12.
            if (lineWidth == 8) {
                // clamp line
                seg = new BaseRasterizer(seg);
                // vertical
                int dy = seg.y1 - seg.y2;
                // Only lines longer than 12 along their axis are snapped.
                if (seg.x1 == seg.x2) {
                    if ((dy > 0 ? dy : -dy) > 12) {
                        seg.x1 = seg.x2 = (((seg.x1 + 2) & ~3));
                    }
                }
                // horizontal
                if (dy == 0) {
                    int dx = seg.x1 - seg.x2;
                    if ((dx > 0 ? dx : -dx) > 12) {
                        seg.y1 = seg.y2 = (((seg.y1 + 2) & ~3));
                    }
                }
            }
            return seg;
        }
        // clamp line
        seg = new BaseRasterizer(seg);
        // vertical
        int dy = seg.y1 - seg.y2;
        // Widths 4 and 12: the coordinate moves to the middle of its 4-unit cell, e.g. 9 becomes
        // 10 and 12 becomes 14.
        if (seg.x1 == seg.x2) {
            if ((dy > 0 ? dy : -dy) > 12) {
                seg.x1 = seg.x2 = (seg.x1 & ~3) + 2;
            }
        }
        // horizontal
        if (dy == 0) {
            int dx = seg.x1 - seg.x2;
            if ((dx > 0 ? dx : -dx) > 12) {
                seg.y1 = seg.y2 = (seg.y1 & ~3) + 2;
            }
        }
        return seg;
    }

    /**
     * Guarantees room for needed more words plus two spare beyond them; the array is created on
     * first use with 50 slots.
     */
    void ensureCapacity(int needed) {
        if (commands == null) {
            capacity = 50;
            writeIndex = 0;
            commands = new int[capacity];
        }
        if (capacity - writeIndex < needed + 2) {
            // Grows to double the capacity or to just enough, whichever is larger; e.g. capacity
            // 50, writeIndex 45, needed 8: 5 free is less than 10, so it grows to 100.
            capacity = (2 * capacity) < writeIndex + needed + 2 ? writeIndex + needed + 2 : 2 * capacity;
            int[] grown = new int[capacity];
            // Only written words are copied, and the rest of the new array is zero.
            System.arraycopy(commands, 0, grown, 0, writeIndex);
            commands = grown;
        }
    }

    /**
     * Builds a pair of vertical edges at x1 and x2 spanning y1 to y2, linked left then right, both
     * with paint as leftPaint; direction keeps its default. The caller gets the head, and the
     * second edge's nextEdge is not set here.
     */
    static QuadraticEdge createEdge(int x1, int y1, int x2, int y2, GradientPaint paint) {
        QuadraticEdge left = new QuadraticEdge();
        QuadraticEdge right = new QuadraticEdge();
        left.nextEdge = right;
        // set points
        Point top = new Point(x1, y1);
        Point bottom = new Point(x1, y2);
        left.setLine(top, bottom);
        bottom.x = x2;
        top.x = x2;
        right.setLine(top, bottom);
        // set colors
        right.leftPaint = paint;
        left.leftPaint = paint;
        return left;
    }
}
