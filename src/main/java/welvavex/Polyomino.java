/*
 * Enumerates every polyomino of up to MAX_SIZE cells as row-bitmask shapes, links each shape to
 * its seven mirror and rotation images, and picks one member of each image family as its original.
 * getPolyominoes builds sizes in order: each size is grown from the previous size's list, closed
 * under all transforms by findAllTransforms, sorted, and given originals. Results are cached in
 * static arrays and in data files that writeFile and readFile exchange. getIsland measures the
 * empty regions of a shape's bounding box with seed fills and caches them, and getRandomPolyomino
 * uses those sizes and the symmetry bits to pick a shape that meets a caller's constraints.
 */
package welvavex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each instance is one shape in its bounding box; bit x of _bits[y] marks the cell at column x,
 * row y, as the fills and row masks below use it. Instances in the static lists are shared: the
 * links in transformedPolys point between list entries, so a shape copied out of a list, as in
 * getRandomPolyomino, carries those links with it.
 */
public class Polyomino extends MyBitMap.Short implements Comparable
{
    /**
     * Largest cell count served; getPolyominoes rejects larger sizes, and the static arrays have
     * MAX_SIZE + 1 slots indexed by cell count.
     */
    public static final int MAX_SIZE = 10;
    /**
     * Here 7: up to this size, growth also adds diagonal neighbours and getIsland counts diagonal
     * islands; above it, parents with diagonal islands are not grown.
     */
    public static final int MAX_DIAG_SIZE = MAX_SIZE - 3;

    /**
     * Number of filled cells, not a side length; it may be smaller than _width * _height, and
     * equality with that product is how a filled rectangle is recognised.
     */
    public int size;

    /**
     * Slot 0 holds the family's original; slots 1 to 7 hold this shape's image under each
     * transform kind, which is this object itself when the shape is symmetric under that kind.
     * Entries are shared instances, so symmetry is tested by identity (==).
     */
    private final Polyomino[] transformedPolys = new Polyomino[8];
    /**
     * Transform kinds index transformedPolys and the bits of selfSymmetries and transformsDone. As
     * the code builds them, kind 1 is the left-right mirror, 2 the up-down mirror, 3 the 180
     * degree turn, 4 the transposition, 5 and 6 the transposed shape's two mirrors, and 7 the
     * transposed shape's 180 degree turn.
     */
    public static final byte Original   = 0;
    public static final byte FirstTransform = 1;
    public static final byte LastTransform = 7;
    /**
     * Kind that takes the family original to this shape, set by initOriginal or readData; -1 until
     * an original is chosen. getIsland uses it to relabel island indices.
     */
    private byte originalTranformKind = -1;

    /**
     * Bit 0 marks a filled rectangle; bit k, for k from 1 to 7, marks that transform k leaves the
     * shape unchanged.
     */
    public byte selfSymmetries;
    /**
     * Bit k is set once transformedPolys[k] is filled in; the find methods test it to skip work
     * already done, including links that a partner shape stored here.
     */
    private byte transformsDone;

    /**
     * Bit 0 of selfSymmetries; in getRandomPolyomino's necessSymmetries argument the same bit
     * instead switches on the parity checks.
     */
    public static final int FilledRectMask = 1 << Original;

    /**
     * Bits 1, 2 and 3: the two mirrors and the 180 degree turn that findSimpleTransforms computes.
     */
    public static final int SimpleTransformsMask = (1 << FirstTransform)
        | (1 << (FirstTransform + 1)) | (1 << (FirstTransform + 2));

    /**
     * Bits 1 through 7, every transform slot except the original one: (1 << 8) - 2 is 254.
     */
    public static final int AllTransformsMask = (1 << (LastTransform + 1)) - 2;

    /**
     * Bits 5 and 6, the two kinds that setTransformedPolyomino links as inverses of each other.
     */
    public static final int Rotate90Mask =
        (1 << (FirstTransform + 4)) |
        (1 << (FirstTransform + 5));

    /**
     * Bits 1, 2, 3, 4 and 7.
     */
    public static final int DoublyTransformsMask =
        SimpleTransformsMask | (1 << (FirstTransform + 3)) | (1 << LastTransform);

    /**
     * Cached values indexed by island kind, NumIslands bytes; null until getIsland computes them
     * or readData loads them. For corner, edge and hole kinds the entry is the smallest island
     * size, with 0 meaning none; for DiagIsland it is a count.
     */
    private byte[] islands;
    /**
     * Indices into islands: four corner regions, four edge regions, interior holes and diagonal
     * parts.
     */
    public static final byte XMinYMinIsland = 0;
    public static final byte XMaxYMinIsland = 1;
    public static final byte XMaxYMaxIsland = 2;
    public static final byte XMinYMaxIsland = 3;
    public static final byte YMinIsland = 4;
    public static final byte XMaxIsland = 5;
    public static final byte YMaxIsland = 6;
    public static final byte XMinIsland = 7;
    public static final byte HoleIsland = 8;
    public static final byte DiagIsland = 9;
    public static final int NumIslands = 10;

    /**
     * Island-kind bit masks, for building the islandKindMask passed to getRandomPolyomino.
     */
    public static final int CornersMask =
        (1 << XMinYMinIsland) | (1 << XMaxYMinIsland) |
        (1 << XMaxYMaxIsland) | (1 << XMinYMaxIsland);

    public static final int EdgesMask =
        (1 << YMinIsland) | (1 << XMaxIsland) |
        (1 << YMaxIsland) | (1 << XMinIsland);

    public static final int HoleMask = 1 << HoleIsland;
    public static final int DiagMask = 1 << DiagIsland;

    // get island order of transformed polyomino,
    // given original transform kind and original island index
    private static final byte[][] transfIslandsMap =
    {
        null,

        { XMaxYMinIsland, XMinYMinIsland, XMinYMaxIsland,
            XMaxYMaxIsland, YMinIsland, XMinIsland, YMaxIsland, XMaxIsland },
        { XMinYMaxIsland, XMaxYMaxIsland, XMaxYMinIsland,
            XMinYMinIsland, YMaxIsland, XMaxIsland, YMinIsland, XMinIsland },
        { XMaxYMaxIsland, XMinYMaxIsland, XMinYMinIsland,
            XMaxYMinIsland, YMaxIsland, XMinIsland, YMinIsland, XMaxIsland },

        { XMinYMinIsland, XMinYMaxIsland, XMaxYMaxIsland,
            XMaxYMinIsland, XMinIsland, YMaxIsland, XMaxIsland, YMinIsland },
        { XMinYMaxIsland, XMinYMinIsland, XMaxYMinIsland,
            XMaxYMaxIsland, XMinIsland, YMinIsland, XMaxIsland, YMaxIsland },
        { XMaxYMinIsland, XMaxYMaxIsland, XMinYMaxIsland,
            XMinYMinIsland, XMaxIsland, YMaxIsland, XMinIsland, YMinIsland },
        { XMaxYMaxIsland, XMaxYMinIsland, XMinYMinIsland,
            XMinYMaxIsland, XMaxIsland, YMinIsland, XMinIsland, YMaxIsland },
    };

    /**
     * All shapes per cell count, every transformed image included, sorted by compareTo; filled
     * lazily by getPolyominoes.
     */
    private static Polyomino polyominoesPerNumCells[][];
    /**
     * Only the family originals per cell count, sorted; this is the list that writeFile stores.
     */
    private static Polyomino originalPolyominoesPerNumCells[][];
    /**
     * Per-size capacity hints for the HashMaps; they only size the tables and do not limit how
     * many shapes are stored.
     */
    private static final int numPolyPerNumCells[] =
        { 0, 1, 4, 20, 110, 638, 3832, 23592, 2725, 9910, 36446 };

    /**
     * Square box of side size, so a shape of size cells has room in either direction while it
     * grows.
     */
    public Polyomino(int size)
    {
        super(size, size);

        this.size = size;
    }

    /**
     * Exact bounding box, used when shapes are read back from a data file.
     */
    public Polyomino(int size, int width, int height)
    {
        super(width, height);
        this.size = size;
    }

    /**
     * Zero means no island of that kind, so only a present island below sizeLimit counts; e.g.
     * sizes 0, 2 and 3 with a limit of 3 give false, true and false.
     */
    public boolean hasIslandSmaller(int islandKind, int sizeLimit)
    {
        int islandSize = getIsland(islandKind);

        return islandSize > 0 && islandSize < sizeLimit;
    }

    /**
     * Returns the cached value for one island kind, computing all kinds on first use. The order of
     * checks matters: 1-cell shapes and filled rectangles never get an islands array, and a shape
     * that is not its own original answers from its original, so only an original reaches the seed
     * fills.
     */
    public int getIsland(int islandKind)
    {
        // Examine the smallest polyominoes.

        if (size < 2)
            return 0;

        // Maybe we know the answer already.

        if ((selfSymmetries & (1 << Original)) != 0)
            return 0;   // filled rectangle, therefore no islands

        // Cached from an earlier call or loaded by readData.
        if (islands != null)
            return islands[islandKind];

        // Maybe an original transform knows the answer.

        Polyomino orig = transformedPolys[0];

        // Corner and edge indices are relabelled through the transform that produced this shape;
        // e.g. for kind 1, index 0 maps to XMaxYMinIsland, because the left-right mirror moves the
        // low-x, low-y corner to the high-x side.
        if (orig != this)
        {
            // A transform found the original; derive information.

            if (islandKind < 8)
                return
                    orig.getIsland(transfIslandsMap[originalTranformKind][islandKind]);
            // Hole sizes and diagonal counts do not depend on orientation, so they are read
            // unchanged.
            return orig.getIsland(islandKind);
        }

        // Figure out the answer.

        int numCells = _width * _height;
        // When the cells fill the box there is no empty cell; the flag bit is set so later calls
        // return at once.
        if (numCells == size)
        {
            // filled rectangle
            selfSymmetries |= 1;
            return 0;
        }

        // The fills work on a copy so this shape's own bits are left untouched.
        islands = new byte[NumIslands];

        // to be destroyed:
        MyBitMap.Short destroyed = new MyBitMap.Short(this);
        int islandSize;
        // filledSize counts the set cells of the copy: it starts at size and each fill adds its
        // island size, so reaching numCells means every empty cell is claimed and the labelled
        // block can be left early.
        int filledSize = size;
        // Mask of a complete row; e.g. width 3 gives 7. A row equal to it has no empty cell left.
        int fullRow = (1 << _width) - 1;

        Domains:
        {
            // corner domains:

            if ((islandSize = destroyed.seedFill(0, 0)) != 0)
            {
                // A zero result from the fill leaves this corner entry at 0.
                islands[XMinYMinIsland] = (byte)islandSize;
                if ((filledSize += islandSize) == numCells)
                    break Domains;
            }

            // Corners are filled before the edges, so a region reaching a corner is counted only
            // as a corner island; any region is counted once, under the first scan that reaches
            // it.
            if ((islandSize = destroyed.seedFill(_width - 1, 0)) != 0)
            {
                islands[XMaxYMinIsland] = (byte)islandSize;
                if ((filledSize += islandSize) == numCells)
                    break Domains;
            }

            if ((islandSize = destroyed.seedFill(0, _height - 1)) != 0)
            {
                islands[XMinYMaxIsland] = (byte)islandSize;
                if ((filledSize += islandSize) == numCells)
                    break Domains;
            }

            if ((islandSize = destroyed.seedFill(_width - 1, _height - 1)) != 0)
            {
                islands[XMaxYMaxIsland] = (byte)islandSize;
                if ((filledSize += islandSize) == numCells)
                    break Domains;
            }

            // YMin edge domains.

            int edgeMinSize = java.lang.Integer.MAX_VALUE;
            for ( ; ; )
            {
                // What is still empty in row 0 belongs to regions that touch the top edge but no
                // corner. Each pass fills the lowest empty cell of the row and keeps the smallest
                // size, until the row is full.
                if (destroyed._bits[0] == fullRow || edgeMinSize == 0)
                    break;

                if ((islandSize = destroyed.seedFill(
                        MyNumSet.lowest(destroyed._bits[0] ^ fullRow), 0)) < edgeMinSize)
                    edgeMinSize = islandSize;

                if ((filledSize += islandSize) == numCells)
                    break;
            }

            // MAX_VALUE here means no region was found, so the entry stays 0.
            if (edgeMinSize < java.lang.Integer.MAX_VALUE)
                islands[YMinIsland] = (byte)edgeMinSize;

            if (filledSize == numCells)
                break Domains;

            // YMax edge domains.

            edgeMinSize = java.lang.Integer.MAX_VALUE;
            for ( ; ; )
            {
                // Same scan for the last row.
                if (destroyed._bits[_height - 1] == fullRow || edgeMinSize == 0)
                    break;

                if ((islandSize = destroyed.seedFill(
                        MyNumSet.lowest(destroyed._bits[_height - 1] ^ fullRow),
                        _height - 1)) < edgeMinSize)
                    edgeMinSize = islandSize;

                if ((filledSize += islandSize) == numCells)
                    break;
            }

            if (edgeMinSize < java.lang.Integer.MAX_VALUE)
                islands[YMaxIsland] = (byte)edgeMinSize;

            if (filledSize == numCells)
                break Domains;

            // XMin edge domains.

            edgeMinSize = java.lang.Integer.MAX_VALUE;
            // Side columns are checked cell by cell, because the lowest-bit trick on a row mask
            // cannot locate a column; each row whose edge cell is still clear starts another fill.
            for (int i = 0; i < _height; ++i)
            {
                if ((destroyed._bits[i] & 1) == 0)
                {
                    if ((islandSize = destroyed.seedFill(0, i)) < edgeMinSize)
                        edgeMinSize = islandSize;

                    if ((filledSize += islandSize) == numCells)
                        break;
                }
            }

            if (edgeMinSize < java.lang.Integer.MAX_VALUE)
                islands[XMinIsland] = (byte)edgeMinSize;

            if (filledSize == numCells)
                break Domains;

            // XMax edge domains.

            edgeMinSize = java.lang.Integer.MAX_VALUE;
            // Bit of the last column; e.g. width 4 gives 8.
            int rightEdgeMask = 1 << (_width - 1);
            for (int i = 0; i < _height; ++i)
            {
                if ((destroyed._bits[i] & rightEdgeMask) == 0)
                {
                    if ((islandSize = destroyed.seedFill(_width - 1, i)) < edgeMinSize)
                        edgeMinSize = islandSize;

                    if ((filledSize += islandSize) == numCells)
                        break;
                }
            }

            if (edgeMinSize < java.lang.Integer.MAX_VALUE)
                islands[XMaxIsland] = (byte)edgeMinSize;

            if (filledSize == numCells)
                break Domains;

            // crevices:

            int holeMinSize = java.lang.Integer.MAX_VALUE;
            // Whatever is still empty touches no border, so each remaining fill is an interior
            // hole; the smallest hole size is kept.
            for (int i = 0; i < _height; ++i)
            {
                while (destroyed._bits[i] != fullRow)
                {
                    if ((islandSize = destroyed.seedFill(
                            MyNumSet.lowest(destroyed._bits[i] ^ fullRow), i)) < holeMinSize)
                        holeMinSize = islandSize;

                    if ((filledSize += islandSize) == numCells)
                        break;
                }
            }

            if (holeMinSize < java.lang.Integer.MAX_VALUE)
                islands[HoleIsland] = (byte)holeMinSize;
        }

        // diagonal islands: count the extra parts of the shape
        // that touch the rest only diagonally.

        if (size <= MAX_DIAG_SIZE)
        {
            // Reloads the copy from the shape and inverts the box, so the shape's own cells become
            // the empty ones and filling them splits the shape into separately filled parts.
            destroyed.copyBits(this, true);
            destroyed.invertRect(0, 0, _width, _height);
            int diagIslands = 0;
            // Start from the set cells after inversion; every fill except the one that completes
            // the box adds one, so a shape filled in one pass counts 0. E.g. cells (0,0) and (1,1)
            // in a 2 by 2 box: start at 2, the first fill reaches 3 and counts one, the second
            // reaches 4 and stops, giving 1.
            filledSize = numCells - size;
            for (int i = 0; i < _height; ++i)
            {
                while (destroyed._bits[i] != fullRow &&
                        (filledSize += destroyed.seedFill(
                            MyNumSet.lowest(destroyed._bits[i] ^ fullRow), i)) != numCells)
                    ++diagIslands;
            }

            islands[DiagIsland] = (byte)diagIslands;
        }

        // For shapes above MAX_DIAG_SIZE the DiagIsland entry stays 0.
        return islands[islandKind];
    }

    /**
     * Reads the bit that getIsland, findSimpleTransforms or readData sets when the cells fill the
     * bounding box.
     */
    public boolean isFilledRect()
    {
        return (selfSymmetries & (1 << Original)) != 0;
    }

    /**
     * True when transform transformKind maps the shape onto this same instance; identity works
     * because every image is a shared list entry.
     */
    public boolean isSelfSymmetric(int transformKind)
    {
        return transformedPolys[transformKind] == this;
    }

    // Return whether this one got chosen as the orignal transform.
    public boolean isOriginal()
    {
        // Slot 0 is set to this shape by initOriginal for the first member of each family in
        // sorted order, and by readData for shapes read from a file.
        return transformedPolys[Original] == this;
    }

    /**
     * Claims this shape as its family's original unless another member already holds slot 0. On
     * success each distinct image records this shape as original and the kind that leads to it,
     * and islands are computed once here so the images can derive theirs. The static
     * findAllTransforms calls this over a sorted array, so the first member met in each family
     * wins.
     */
    private boolean initOriginal()
    {
        if (transformedPolys[Original] != null && transformedPolys[Original] != this)
            return false;

        transformedPolys[Original] = this;
        originalTranformKind = Original;

        for (byte kind = LastTransform; kind >= FirstTransform; --kind)
        {
            Polyomino transf = transformedPolys[kind];
            if (transf != this)
            {
                transf.transformedPolys[Original] = this;
                transf.originalTranformKind = kind;
            }
        }

        // The argument only triggers the computation; every kind is filled in together.
        getIsland(Original);

        return true;
    }

    // Orders by size, height, width, then by the row bits.
    public int compareTo(Object other)
    {
        // Arguments that are not Polyomino always compare as greater than this shape.
        if (!(other instanceof Polyomino))
            return -1;

        Polyomino poly = (Polyomino)other;

        if (size != poly.size)
            return size - poly.size;

        if (_height != poly._height)
            return _height - poly._height;

        if (_width != poly._width)
            return _width - poly._width;

        for (int i = 0; i < _height; ++i)
        {
            short thisRow = _bits[i];
            short otherRow = poly._bits[i];
            if (thisRow != otherRow)
            {
                // At the lowest differing column of the first differing row, the shape that has
                // the cell sorts first; e.g. rows 0b010 and 0b011 differ at bit 0, so the one
                // holding bit 0 is smaller.
                if ((thisRow & (1 << MyNumSet.lowest(thisRow ^ otherRow))) != 0)
                    return -1;
                else
                    return 1;
            }
        }

        return 0;
    }

    /**
     * Returns null for a kind not yet computed.
     */
    public Polyomino getTransformedPolyomino(int kind)
    {
        return transformedPolys[kind];
    }

    public Polyomino getOriginal()
    {
        return transformedPolys[Original];
    }

    /**
     * Records transf as this shape's image under kind and, when it is a different shape, stores
     * the inverse link on transf. Mirrors, the 180 degree turn and kinds 4 and 7 undo themselves,
     * so the same kind is stored back; kinds 5 and 6 undo each other, so the back link goes into
     * the other slot.
     */
    private void setTransformedPolyomino(Polyomino transf, byte kind)
    {
        transformedPolys[kind] = transf;
        // With bit 7 set the byte is negative, but the mask tests AND with masks below 256, so the
        // sign extension does not affect them.
        transformsDone |= (byte)(1 << kind);

        if (transf == this)
            selfSymmetries |= (byte)(1 << kind);
        else
            switch (kind)
            {
            case FirstTransform + 4:
                transf.transformedPolys[FirstTransform + 5] = this;
                transf.transformsDone |= (byte)(1 << (FirstTransform + 5));
                break;
            case FirstTransform + 5:
                transf.transformedPolys[FirstTransform + 4] = this;
                transf.transformsDone |= (byte)(1 << (FirstTransform + 4));
                break;
            default:
                transf.transformedPolys[kind] = this;
                transf.transformsDone |= (byte)(1 << kind);
                break;
            }
    }

    /**
     * Resolves an image computed in transfHolder to the shared instance for that shape and links
     * it. A known shape is reused; otherwise the holder itself joins pendingPolyominoMap and a new
     * holder takes its place, so no map key is edited afterwards. Returns the holder to use next,
     * reset to this shape's bits.
     */
    private Polyomino setTransformedPolyomino(
        Polyomino transf, byte kind, Map polyominoMap,
            Map pendingPolyominoMap, Polyomino transfHolder)
    {
        if (transf == transfHolder)
        {
            // Find a polyomino object for this transform:
            // 1. Look in polyominoMap (which holds verified set of polyominoes of this size).
            // 2. Look in pendingPolyominoMap (which holds yet-unverified set of polyominoes
            // of this size).
            // 3. If not found in pendingPolyominoMap, stuff the transfHolder into it
            // as a new Polyomino (yet unverified), and create a new holder instance.

            transf._hash = 0;

            // The holder's _hash was cleared just above since its bits changed; the verified map
            // is tried first, then the pending one.
            Polyomino found = (Polyomino)polyominoMap.get(transf);
            if (found == null)
                found = (Polyomino)pendingPolyominoMap.get(transf);

            if (found != null)
            {
                // Already known; use the stored instance.
                transf = found;
            }
            else
            {
                // The holder is now a key and value, so a fresh holder is needed for later work.
                pendingPolyominoMap.put(transf, transf);
                transfHolder = new Polyomino(size);
            }

            // Later transforms start again from this shape's bits, whichever path was taken.
            transfHolder.copyBits(this, true);
        }

        // When transf is this, the shape is symmetric under kind and only the self bit is set.
        setTransformedPolyomino(transf, kind);

        return transfHolder;
    }

    /**
     * Computes the up-down mirror, the left-right mirror and the 180 degree turn, reusing any
     * already linked, and returns the holder to pass on. The up-down mirror comes first so that
     * the left-right step can reuse it when the turn is already known to be symmetric.
     */
    private Polyomino findSimpleTransforms(
        Map polyominoMap, Map pendingPolyominoMap, Polyomino transfHolder)
    {
        if ((transformsDone & SimpleTransformsMask) == SimpleTransformsMask)
            return transfHolder;

        // A filled rectangle is its own image under both mirrors and the turn; a square is
        // unchanged by every transform, so all slots point here.
        if (_width * _height == size)
        {
            // Filled rectangle.
            selfSymmetries |= FilledRectMask;

            if (_width == _height)
            {
                // Square.
                Arrays.fill(transformedPolys, this);
                selfSymmetries |= (byte)AllTransformsMask;
                transformsDone |= (byte)AllTransformsMask;
            }
            else
            {
                // Non-square width != height
                transformedPolys[FirstTransform + 2] =
                    transformedPolys[FirstTransform + 1] =
                    transformedPolys[FirstTransform] = this;
                selfSymmetries |= (byte)SimpleTransformsMask;
                transformsDone |= (byte)SimpleTransformsMask;
            }

            return transfHolder;
        }

        // Each block edits the holder but keeps transf as this while no row changes, so a
        // symmetric shape is linked to itself without a map lookup.
        transfHolder.copyBits(this, true);

        // Compute up-down mirror:
        if (transformedPolys[FirstTransform + 1] == null)
        {
            Polyomino transf = this;
            // Swaps rows from the ends inward; e.g. height 4 swaps rows 0 and 3, then 1 and 2, but
            // only pairs that differ.
            for (int i = 0, j = _height - 1; i < j; ++i, --j)
            {
                if (transfHolder._bits[i] != transfHolder._bits[j])
                {
                    transf = transfHolder;
                    short tmp = transfHolder._bits[i];
                    transfHolder._bits[i] = transfHolder._bits[j];
                    transfHolder._bits[j] = tmp;
                }
            }

            transfHolder = setTransformedPolyomino(
                transf, (byte)(FirstTransform + 1), polyominoMap,
                    pendingPolyominoMap, transfHolder);
        }

        // Compute left-right mirror:
        if (transformedPolys[FirstTransform] == null)
        {
            Polyomino transf = this;

            if (_width > 1)
            {
                // If the 180 degree turn leaves the shape unchanged, the left-right mirror equals
                // the up-down mirror, which is already linked.
                if (transformedPolys[FirstTransform + 2] == this)
                    transf = transformedPolys[FirstTransform + 1];
                else
                {
                    // Each row is replaced by its entry in the table for this width; a row that
                    // maps to itself leaves transf unchanged.
                    short[] table = getFlipBitsTable(_width);

                    for (int i = 0; i < _height; ++i)
                    {
                        short oldBits = transfHolder._bits[i];
                        short newBits = table[oldBits];

                        if (oldBits != newBits)
                        {
                            transf = transfHolder;
                            transfHolder._bits[i] = newBits;
                        }
                    }
                }
            }

            transfHolder = setTransformedPolyomino(
                transf, FirstTransform, polyominoMap,
                pendingPolyominoMap, transfHolder);
        }

        // Compute 180 degrees rotation:
        if (transformedPolys[FirstTransform + 2] == null)
        {
            Polyomino transf;

            // The turn is taken from the left-right image: its own up-down link is used when
            // present, otherwise its rows are reversed into the holder.
            Polyomino mirrored = transformedPolys[FirstTransform];

            // The turn is both mirrors applied in sequence, so equal mirrors mean the turn gives
            // back this shape.
            if (mirrored == transformedPolys[FirstTransform + 1])
                // both mirrors agree, so the rotation is the shape itself
                transf = this;
            else if (mirrored.transformedPolys[FirstTransform + 1] != null)
                transf = mirrored.transformedPolys[FirstTransform + 1];
            else
            {
                // i <= j also copies the middle row of an odd height.
                for (int i = 0, j = _height - 1; i <= j; ++i, --j)
                {
                    transfHolder._bits[i] = mirrored._bits[j];
                    transfHolder._bits[j] = mirrored._bits[i];
                }
                transf = transfHolder;
            }

            transfHolder = setTransformedPolyomino(
                transf, (byte)(FirstTransform + 2), polyominoMap,
                pendingPolyominoMap, transfHolder);
        }

        return transfHolder;
    }

    /**
     * Fills all seven transform links for this shape and, along the way, for its transposed shape.
     * After the simple transforms it computes the transposition, gives the transposed shape its
     * simple transforms, cross-links the transposes of all mirror images, and takes kinds 5 to 7
     * from the transposed shape's mirrors and turn.
     */
    private Polyomino findAllTransforms(
        Map polyominoMap, Map pendingPolyominoMap, Polyomino transfHolder)
    {
        if ((transformsDone & AllTransformsMask) == AllTransformsMask)
            return transfHolder;

        // Find the simple orthogonal transformations:

        transfHolder = findSimpleTransforms(
            polyominoMap, pendingPolyominoMap, transfHolder);

        // A square filled rectangle has every link set by findSimpleTransforms, so nothing
        // remains.
        if ((transformsDone & AllTransformsMask) == AllTransformsMask)
            return transfHolder;

        // Find the transposition, and use it to get the four 90 degrees transforms.

        Polyomino transposed;

        if (transformedPolys[FirstTransform + 3] == null)
        {
            // compute transposition:

            int matrixSize = Math.max(_width, _height);
            // Transposes within a square of the larger side, flipping only bit pairs that
            // disagree; e.g. a 2 by 3 box uses a 3 by 3 square. If no pair disagrees the shape
            // equals its transpose and transposed stays this.
            transfHolder.copyBits(this, true);

            // transpose in-place:
            transposed = this;
            for (int i = 0; i < matrixSize - 1; ++i)
                for (int j = i + 1; j < matrixSize; ++j)
                    if (((transfHolder._bits[i] & (1 << j)) != 0) !=
                        ((transfHolder._bits[j] & (1 << i)) != 0))
                    {
                        transposed = transfHolder;
                        transfHolder._bits[i] ^= (short)(1 << j);
                        transfHolder._bits[j] ^= (short)(1 << i);
                    }

            // Sides swap only for an actual change on a non-square box; for a square they already
            // match.
            if (transposed == transfHolder && _width != _height)
            {
                transfHolder._width = _height;
                transfHolder._height = _width;
            }

            transfHolder = setTransformedPolyomino(
                transposed, (byte)(FirstTransform + 3), polyominoMap,
                pendingPolyominoMap, transfHolder);
        }

        transposed = transformedPolys[FirstTransform + 3];

        // The transposed shape's simple transforms are needed only when it is a different shape
        // and they are not already known.
        if (transposed != this && (transposed.transformsDone & SimpleTransformsMask) != SimpleTransformsMask)
        {
            // A filled non-square rectangle: the transposition and every kind from 5 to 7 give the
            // other rectangle, which is symmetric under the simple transforms, so all links for
            // both are set here and the method ends.
            if ((selfSymmetries & FilledRectMask) != 0)
            {
                transformedPolys[FirstTransform + 6] =
                    transformedPolys[FirstTransform + 5] =
                    transformedPolys[FirstTransform + 4] = transposed;
                transformsDone |= (byte)AllTransformsMask;

                transposed.selfSymmetries |= (byte)(FilledRectMask | SimpleTransformsMask);

                transposed.transformedPolys[FirstTransform + 2] =
                    transposed.transformedPolys[FirstTransform + 1] =
                    transposed.transformedPolys[FirstTransform] = transposed;

                transposed.transformedPolys[FirstTransform + 5] =
                    transposed.transformedPolys[FirstTransform + 6] =
                    transposed.transformedPolys[FirstTransform + 4] = this;

                transposed.transformsDone |= (byte)AllTransformsMask;

                return transfHolder;
            }

            // Symmetries carry over with the axes swapped: an up-down symmetric shape has a
            // left-right symmetric transpose and the reverse, while 180 degree symmetry keeps its
            // kind.
            if (transformedPolys[FirstTransform + 1] == this)
                transposed.setTransformedPolyomino(transposed, FirstTransform);
            if (transformedPolys[FirstTransform] == this)
                transposed.setTransformedPolyomino(transposed, (byte)(FirstTransform + 1));
            if (transformedPolys[FirstTransform + 2] == this)
                transposed.setTransformedPolyomino(transposed, (byte)(FirstTransform + 2));

            transfHolder = transposed.findSimpleTransforms(
                polyominoMap, pendingPolyominoMap, transfHolder);
        }

        // The transpose of each mirror image is a mirror image of the transposed shape with the
        // axis swapped; e.g. transposing the left-right image gives the transposed shape's up-down
        // image. Links already present are kept.
        Polyomino one = transformedPolys[FirstTransform];
        if (one.transformedPolys[FirstTransform + 3] == null)
            one.setTransformedPolyomino(
                transposed.transformedPolys[FirstTransform + 1],
                (byte)(FirstTransform + 3));

        one = transformedPolys[FirstTransform + 1];
        if (one.transformedPolys[FirstTransform + 3] == null)
            one.setTransformedPolyomino(
                transposed.transformedPolys[FirstTransform], (byte)(FirstTransform + 3));

        one = transformedPolys[FirstTransform + 2];
        if (one.transformedPolys[FirstTransform + 3] == null)
            one.setTransformedPolyomino(
                transposed.transformedPolys[FirstTransform + 2], (byte)(FirstTransform + 3));

        // The same links from the transposed family's side, unless the shape is its own transpose
        // and they were set above.
        if (transposed != this)
        {
            one = transposed.transformedPolys[FirstTransform];
            if (one.transformedPolys[FirstTransform + 3] == null)
                one.setTransformedPolyomino(
                    transformedPolys[FirstTransform + 1], (byte)(FirstTransform + 3));

            one = transposed.transformedPolys[FirstTransform + 1];
            if (one.transformedPolys[FirstTransform + 3] == null)
                one.setTransformedPolyomino(
                    transformedPolys[FirstTransform], (byte)(FirstTransform + 3));

            one = transposed.transformedPolys[FirstTransform + 2];
            if (one.transformedPolys[FirstTransform + 3] == null)
                one.setTransformedPolyomino(
                    transformedPolys[FirstTransform + 2], (byte)(FirstTransform + 3));
        }

        // Kinds 5 to 7 are the transposition followed by the left-right mirror, the up-down mirror
        // and the turn; setTransformedPolyomino also stores the inverse links on those shapes.
        setTransformedPolyomino(transposed.transformedPolys[FirstTransform], (byte)(FirstTransform + 4));
        setTransformedPolyomino(transposed.transformedPolys[FirstTransform + 1], (byte)(FirstTransform + 5));
        setTransformedPolyomino(transposed.transformedPolys[FirstTransform + 2], (byte)(FirstTransform + 6));

        return transfHolder;
    }

    /**
     * Closes polyominoMap under all transforms, then publishes the results for size. Each pass
     * runs every entry's transform search; images not yet known collect in a separate pending map,
     * which leaves polyominoMap unchanged while its key iterator is in use, and are merged before
     * the next pass. The loop ends on a pass that finds nothing new.
     */
    private static void findAllTransforms(
        int size, Map polyominoMap, Polyomino transformHolder)
    {
        Map pendingPolyominoMap =
            new HashMap(numPolyPerNumCells[size]);

        for ( ; ; )
        {
            Iterator it = polyominoMap.keySet().iterator();
            while (it.hasNext())
            {
                Polyomino poly = (Polyomino)it.next();

                transformHolder = poly.findAllTransforms(
                    polyominoMap, pendingPolyominoMap, transformHolder);
            }

            if (pendingPolyominoMap.isEmpty())
                break;

            // Prepare for another iteration
            polyominoMap.putAll(pendingPolyominoMap);
            pendingPolyominoMap.clear();
        }

        // Set the map of all transformations:
        {
            // All shapes, images included, become the per-size list; the map is emptied before
            // trimToBits runs on its former keys.
            Polyomino pols[] = new Polyomino[polyominoMap.size()];
            pols = (Polyomino [])polyominoMap.values().toArray(pols);

            polyominoesPerNumCells[size] = pols;

            polyominoMap.clear();

            // Trim and sort the shapes:
            for (int i = 0; i < pols.length; ++i)
                pols[i].trimToBits();
            // The sort fixes the order in which initOriginal picks originals below.
            Arrays.sort(pols);

            // Set the map of the "Original" transformations:
            {
                // When a file already supplied the originals array for this size it is kept and
                // only the links are set; otherwise the winning shapes are gathered and sorted
                // into a new array.
                Polyomino origpols[] =
                    originalPolyominoesPerNumCells[size];

                for (int i = 0; i < pols.length; ++i)
                {
                    Polyomino orig = pols[i];
                    if (orig.initOriginal())
                        if (origpols == null)
                            polyominoMap.put(orig, orig);
                }

                if (origpols == null)
                {
                    origpols = new Polyomino[polyominoMap.size()];
                    origpols = (Polyomino [])polyominoMap.values().toArray(origpols);

                    originalPolyominoesPerNumCells[size] = origpols;

                    Arrays.sort(origpols);
                }

                polyominoMap.clear();
            }
        }
    }

    /**
     * Returns every shape of size cells, images included, building it on first request. Sources
     * are tried in order: the static arrays, the data files, then growth from smaller sizes. Sizes
     * 2 to 6 share one file and larger sizes each have their own. Throws IllegalArgumentException
     * outside 1 to MAX_SIZE.
     */
    static Polyomino[] getPolyominoes(int size)
    {
        if (size < 1 || size > MAX_SIZE)
            throw new IllegalArgumentException();

        // Were we initialized?

        if (polyominoesPerNumCells == null)
        {
            // First call: both arrays get a slot per cell count, and the single-cell shape is
            // built by hand.
            polyominoesPerNumCells = new Polyomino[MAX_SIZE + 1][];
            originalPolyominoesPerNumCells = new Polyomino[MAX_SIZE + 1][];

            // Handle the trivial 1-cell polyomino instance:

            polyominoesPerNumCells[1] = originalPolyominoesPerNumCells[1] = new Polyomino[1];

            Polyomino orig = new Polyomino(1);

            polyominoesPerNumCells[1][0] = orig;

            orig.setBitInBounds(0, 0);
            Arrays.fill(orig.transformedPolys, orig);
            orig.originalTranformKind = Original;
            // -1 sets every symmetry bit and -2 every done bit except bit 0, since a single cell
            // is unchanged by every transform.
            orig.selfSymmetries = -1;
            orig.transformsDone = -2;
        }

        // Did we get this number of cells done yet?

        if (polyominoesPerNumCells[size] == null)
        {
            // See if a file for this size exists:

            if (size >= 2 && size <= 6)
                // sizes 2 to 6 in one file
                readFile(2, 6);
            else if (size > 6)
                // one file per size
                readFile(size, size);
        }

        // Compute the list for this number of cells:

        if (polyominoesPerNumCells[size] == null)
        {
            // The capacity keeps the expected count below the default load factor of 0.75; e.g. a
            // hint of 300 gives 405.
            int estimatedSize =
                numPolyPerNumCells[size];

            final Map polyominoMap =
                new HashMap(estimatedSize * 4 / 3 + 5);

            // Go upwards to the requested number of cells:
            NextSize:
            for (int sizeSoFar = 2; sizeSoFar <= size; ++sizeSoFar)
            {
                // Sizes loaded from a file are skipped, but growth still starts at 2, because each
                // size needs the previous size's list.
                if (polyominoesPerNumCells[sizeSoFar] != null)
                {
                    // There was a file for this size.
                    continue NextSize;
                }

                // Each one gets many additional polyominoes:

                // One more cell adjacent:
                Polyomino[] pols = polyominoesPerNumCells[sizeSoFar - 1];

                // grow is the working copy; it becomes a map entry only when it holds a new shape,
                // after which a fresh object replaces it.
                Polyomino grow = new Polyomino(sizeSoFar);

                for (int j = 0; j < pols.length; ++j)
                {
                    // Each cell of each smaller shape is a growth point for its right, lower and,
                    // up to MAX_DIAG_SIZE, lower-right neighbours. Left and upward growth is not
                    // tried; findAllTransforms adds those shapes as mirror and rotated images of
                    // grown ones.
                    Polyomino one = pols[j];

                    // Above the diagonal limit, skip shapes with diagonal islands.

                    if (sizeSoFar > MAX_DIAG_SIZE && one.getIsland(DiagIsland) != 0)
                        continue;

                    grow.copyBits(one, true);

                    byte width = one._width;
                    byte height = one._height;

                    for (int y = 0; y < height; ++y)
                        for (int x = 0; x < width; ++x)
                            if (one.contains(x, y))
                            {
                                // Grow to the right, if possible:
                                if (grow.setBitInBounds(x + 1, y))
                                {
                                    // A cell added past the old right edge widens the box; a cell
                                    // inside it leaves the width alone.
                                    if (x + 1 == width)
                                        ++grow._width;

                                    // Lookup is by shape, so a duplicate reached from another
                                    // parent or cell is dropped and grow is reused.
                                    if (!polyominoMap.containsKey(grow))
                                    {
                                        polyominoMap.put(grow, grow);
                                        grow = new Polyomino(sizeSoFar);
                                    }

                                    // Resets grow to the parent before the next neighbour is
                                    // tried.
                                    grow.copyBits(one, true);
                                }

                                // Try down, if possible:
                                if (grow.setBitInBounds(x, y + 1))
                                {
                                    if (y + 1 == height)
                                        ++grow._height;

                                    if (!polyominoMap.containsKey(grow))
                                    {
                                        polyominoMap.put(grow, grow);
                                        grow = new Polyomino(sizeSoFar);
                                    }

                                    grow.copyBits(one, true);
                                }

                                // Try down-right, if possible:

                                if (sizeSoFar <= MAX_DIAG_SIZE &&
                                    grow.setBitInBounds(x + 1, y + 1))
                                {
                                    if (x + 1 == width)
                                        ++grow._width;

                                    if (y + 1 == height)
                                        ++grow._height;

                                    if (!polyominoMap.containsKey(grow))
                                    {
                                        polyominoMap.put(grow, grow);
                                        grow = new Polyomino(sizeSoFar);
                                    }

                                    grow.copyBits(one, true);
                                }
                            }
                }

                // Finished growing the bigger polyominoes.
                // Find all of their transforms and store them into:
                // polyominoesPerNumCells[sizeSoFar]

                findAllTransforms(sizeSoFar, polyominoMap, grow);

                // Once a size is finished its originals are written unless they came from a file;
                // reaching 6 writes the shared 2 to 6 file, so smaller sizes wait for it.
                if (sizeSoFar >= 6 && ! polyominoesInFile[sizeSoFar])
                {
                    if (sizeSoFar == 6)
                        writeFile(2, 6);
                    else
                        writeFile(sizeSoFar, sizeSoFar);
                }
            }
        }

        return polyominoesPerNumCells[size];
    }

    /**
     * Same build as getPolyominoes, but returns only one shape per transform family.
     */
    public static Polyomino[] getOriginalPolyominoes(int size)
    {
        if (size < 1 || size > MAX_SIZE)
            throw new IllegalArgumentException();

        getPolyominoes(size);

        return originalPolyominoesPerNumCells[size];
    }

    /**
     * Picks a shape of size cells that fits within maxSize in both directions and meets the
     * symmetry and island constraints, copies it into poly and returns poly; returns null if no
     * candidate passes. For each kind selected in islandKindMask, DiagIsland's count may not
     * exceed maxDiagIslands and any other kind may not have an island below minIslandSize.
     */
    public static Polyomino getRandomPolyomino(
        Polyomino poly, int size, int maxSize, int minIslandSize,
            int maxDiagIslands, int islandKindMask, int necessSymmetries)
    {
        Polyomino pols[] = getPolyominoes(size);
        int numPols = pols.length;
        int numTimes = numPols;
        // Bit 0 of necessSymmetries is a mode switch: when set, requested bits 1 to 7 are kept and
        // the parity checks apply; when clear, only bits 4 and 7 are kept.
        boolean isDiagonal =
            (necessSymmetries & FilledRectMask) != 0;

        necessSymmetries &=
            isDiagonal ? AllTransformsMask
                : (1 << (FirstTransform + 3)) | (1 << LastTransform);

        NextPolyomino:
        for (int i = WelvaVex.random.nextInt(numPols); --numTimes >= 0; i = (i + 2796203) % numPols)
        {
            // The scan starts at a random index and advances by a fixed stride modulo the list
            // length, trying numPols candidates in all.
            Polyomino one = pols[i];

            // First see if matching symmetries:

            if (one._height > maxSize || one._width > maxSize)
                continue;

            if (necessSymmetries != 0)
            {
                // Every requested bit must be a self-symmetry of the candidate.
                if ((one.selfSymmetries & necessSymmetries) != necessSymmetries)
                    continue;

                if (isDiagonal)
                {
                    // Some requested symmetries also reject candidates with an even width or an
                    // even height.
                    if ((necessSymmetries & 0x6A) != 0 &&
                            (one._width & 1) == 0)
                        continue;

                    if ((necessSymmetries & 0x6C) != 0 &&
                            (one._height & 1) == 0)
                        continue;
                }
            }

            // Filled rectangles have no islands, so the island checks are skipped.
            if (!one.isFilledRect())
            {
                // Now ensure conformance to islandKindMask:

                for (int islandKind = MyNumSet.lowest(islandKindMask);
                    islandKind >= 0;
                        islandKind = MyNumSet.next(islandKindMask, islandKind + 1))
                    if (islandKind == DiagIsland)
                    {
                        if (one.getIsland(islandKind) > maxDiagIslands)
                            continue NextPolyomino;
                    }
                    else if (one.hasIslandSmaller(islandKind, minIslandSize))
                        continue NextPolyomino;
            }

            // Found!
            poly.copyBits(one, true);
            // size is copied too, since poly may have been built for another cell count.
            poly.size = one.size;

            // References are copied, not shapes: poly shares the candidate's image objects and its
            // islands array, so edits made through poly reach the shared lists.
            System.arraycopy(one.transformedPolys, 0, poly.transformedPolys, 0, 8);
            poly.originalTranformKind = one.originalTranformKind;
            poly.selfSymmetries = one.selfSymmetries;
            poly.transformsDone = one.transformsDone;
            poly.islands = one.islands;

            return poly;
        }

        return null;
    }

    /**
     * Marks sizes whose originals are stored in a data file, so getPolyominoes does not write them
     * again; readFile and writeFile keep it current.
     */
    private static boolean[] polyominoesInFile = new boolean[MAX_SIZE + 1];

    /**
     * E.g. (2, 6) gives Polyominoes2-6.dat and (8, 8) gives Polyominoes8.dat.
     */
    private static String getFileName(int sizeMin, int sizeMax)
    {
        return sizeMin < sizeMax ?
            "Polyominoes" + sizeMin + "-" + sizeMax + ".dat" :
            "Polyominoes" + sizeMin + ".dat";
    }

    /**
     * Writes serialVersionUID, then sizeMin and sizeMax as single bytes, then for each size the
     * originals count and each original's writeData record. A failure only clears the written
     * flags for the range; each stream is closed in its own try so a failing close is reported
     * without skipping the rest.
     */
    private static void writeFile(int sizeMin, int sizeMax)
    {
        String fileName = getFileName(sizeMin, sizeMax);
        FileOutputStream fo = null;
        BufferedOutputStream bo = null;
        DataOutputStream o = null;

        try
        {
            fo = new FileOutputStream(fileName);
            bo = new BufferedOutputStream(fo);
            o = new DataOutputStream(bo);
            o.writeLong(serialVersionUID);
            o.write(sizeMin);
            o.write(sizeMax);

            for (int i = sizeMin; i <= sizeMax; ++i)
            {
                Polyomino pols[] = originalPolyominoesPerNumCells[i];
                o.writeInt(pols.length);

                for (int j = 0; j < pols.length; ++j)
                {
                    Polyomino one = pols[j];
                    one.writeData(o);
                }

                // Set per size as it is written; the catch block clears the whole range if
                // anything fails later.
                polyominoesInFile[i] = true;
            }

            o.flush();
        }
        catch (Exception e)
        {
            for (int i = sizeMin; i <= sizeMax; ++i)
                polyominoesInFile[i] = false;
        }
        finally
        {
            try
            {
                if (o != null)
                    o.close();
            }
            catch (IOException e)
            {
                System.err.println("Unable to close DataOutputStream of " +
                    fileName + '\n' + e);
            }

            try
            {
                if (bo != null)
                    bo.close();
            }
            catch (IOException e)
            {
                System.err.println("Unable to close BufferedOutputStream of " +
                    fileName + '\n' + e);
            }

            try
            {
                if (fo != null)
                    fo.close();
            }
            catch (IOException e)
            {
                System.err.println("Unable to close FileOutputStream of " +
                    fileName + '\n' + e);
            }
        }
    }

    /**
     * Loads the originals for a size range from a data file and rebuilds every image with
     * findAllTransforms. The file is looked up as a class resource first, then in the working
     * directory. A wrong version or range header leaves the arrays unset, and any exception clears
     * the whole range, so getPolyominoes then grows the shapes instead.
     */
    private static void readFile(int sizeMin, int sizeMax)
    {
        String fileName = getFileName(sizeMin, sizeMax);
        InputStream fi = null;
        BufferedInputStream bi = null;
        DataInputStream i = null;

        try
        {
            // polyominoClass is resolved once and cached.
            fi = (polyominoClass == null ?
                (polyominoClass = classForName("welvavex.Polyomino")) :
                    polyominoClass).getResourceAsStream(fileName);
            if (fi == null)
                fi = new FileInputStream(fileName);

            if (fi != null)
            {
                bi = new BufferedInputStream(fi);
                i = new DataInputStream(bi);

                // Read and check serial version UID:
                boolean result = i.readLong() == serialVersionUID;

                if (result)
                {
                    int fileSizeMin = i.read();
                    int fileSizeMax = i.read();

                    // The file must hold exactly the requested range; e.g. asking for 2 to 6 from
                    // a file headed 2 and 5 loads nothing.
                    if (fileSizeMin == sizeMin && fileSizeMax == sizeMax)
                    {
                        int estimatedSize =
                            numPolyPerNumCells[sizeMax];

                        final Map polyominoMap =
                            new HashMap(estimatedSize * 4 / 3 + 5);

                        for (int sizeSoFar = sizeMin; sizeSoFar <= sizeMax; ++sizeSoFar)
                        {
                            // Shape count:
                            int polyominoCount = i.readInt();

                            Polyomino pols[] = originalPolyominoesPerNumCells[sizeSoFar] = new Polyomino[polyominoCount];

                            for (int j = 0; j < pols.length; ++j)
                            {
                                Polyomino one = readData(i, sizeSoFar);
                                pols[j] = one;

                                // Get the transformations done:

                                polyominoMap.put(one, one);

                                // The transpose read with each original also goes into the map, so
                                // findAllTransforms starts from both.
                                Polyomino alt = one.transformedPolys[FirstTransform + 3];

                                if (one != alt)
                                    polyominoMap.put(alt, alt);
                            }

                            // The originals array for this size was just filled, so
                            // findAllTransforms keeps it rather than gathering a new one.
                            findAllTransforms(sizeSoFar, polyominoMap, new Polyomino(sizeSoFar));

                            polyominoesInFile[sizeSoFar] = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Both arrays are cleared for the range so a partly loaded range is never used.
            for (int i2 = sizeMin; i2 <= sizeMax; ++i2)
            {
                polyominoesInFile[i2] = false;
                polyominoesPerNumCells[i2] =
                    originalPolyominoesPerNumCells[i2] = null;
            }
        }
        finally
        {
            try
            {
                if (i != null)
                    i.close();
            }
            catch (IOException e)
            {
                System.err.println("Unable to close DataInputStream of " +
                    fileName + '\n' + e);
            }

            try
            {
                if (bi != null)
                    bi.close();
            }
            catch (IOException e)
            {
                System.err.println("Unable to close BufferedInputStream of " +
                    fileName + '\n' + e);
            }

            try
            {
                if (fi != null)
                    fi.close();
            }
            catch (IOException e)
            {
                System.err.println("Unable to close InputStream of " +
                    fileName + '\n' + e);
            }
        }
    }

    /**
     * Record layout: symmetry byte, width, height; filled rectangles end there. Otherwise the rows
     * follow, then the transposed shape's rows unless the shape is its own transpose, then the
     * NumIslands island bytes.
     */
    private void writeData(DataOutputStream o)
        throws IOException
    {
        // Write self-symmetries.
        o.write(selfSymmetries);

        // Write width, height.
        o.write(_width);
        o.write(_height);

        int sizeOfBits;

        if ((selfSymmetries & (1 << Original)) != 0)
            return;

        // Up-down symmetry makes the lower rows repeat the upper ones, so only the upper half,
        // rounded up, is written; e.g. height 5 writes 3 rows.
        sizeOfBits = _height;
        if (sizeOfBits > 1 &&
                (selfSymmetries & (1 << (FirstTransform + 1))) != 0)
            sizeOfBits = (sizeOfBits + 1) >> 1;

        writeBits(o, _width, sizeOfBits);

        if ((selfSymmetries & (1 << (FirstTransform + 3))) == 0)
        {
            Polyomino transposed = transformedPolys[FirstTransform + 3];

            // The transposed shape has one row per column, so the count is the width, halved when
            // left-right symmetry makes the transposed shape up-down symmetric.
            sizeOfBits = _width;
            if (sizeOfBits > 1 &&
                    (selfSymmetries & (1 << FirstTransform)) != 0)
                sizeOfBits = (sizeOfBits + 1) >> 1;

            transposed.writeBits(o, _height, sizeOfBits);
        }

        // Write island size vector.
        o.write(islands);
    }

    /**
     * Reads one writeData record for a shape of size cells and rebuilds the original, its
     * transposed shape and the symmetry links both can be given from the stored bits;
     * findAllTransforms fills in the rest.
     */
    private static Polyomino readData(DataInputStream i, int size)
        throws IOException
    {
        // Read self-symmetries.
        int symm = i.read() & 0xFF;

        // Read width, height.
        int width = i.read() & 0xFF;
        int height = i.read() & 0xFF;

        // Read shape bits.

        int sizeOfBits;
        Polyomino orig = new Polyomino(size, width, height);
        Polyomino transf = orig;

        orig.selfSymmetries = (byte)symm;
        orig.originalTranformKind = Original;
        orig.transformedPolys[Original] = orig;

        // Filled rectangle, no bits stored. A square links every slot to itself; otherwise each
        // rectangle takes kinds 1 to 3 for itself and kinds 4 to 7 from the other.
        if ((symm & 1) != 0)
        {
            orig.fill();

            if (width == height)
                Arrays.fill(orig.transformedPolys, orig);
            else
            {
                transf = new Polyomino(size, height, width);
                transf.fill();

                Arrays.fill(orig.transformedPolys, 0, 4, orig);
                Arrays.fill(orig.transformedPolys, 4, 8, transf);
                Arrays.fill(transf.transformedPolys, 1, 4, transf);
                Arrays.fill(transf.transformedPolys, 4, 8, orig);

                transf.selfSymmetries = (byte)symm;
                transf.transformsDone |= (byte)AllTransformsMask;
                transf.originalTranformKind = FirstTransform + 3;
                transf.transformedPolys[Original] = orig;
            }

            orig.transformsDone |= (byte)AllTransformsMask;

            return orig;
        }

        sizeOfBits = height;
        if (sizeOfBits > 1 &&
                (symm & (1 << (FirstTransform + 1))) != 0)
            sizeOfBits = (sizeOfBits + 1) >> 1;

        // Mirrors the halving in writeData, then copies row m to row height - 1 - m; e.g. height 5
        // reads rows 0 to 2, then copies rows 0 and 1 to rows 4 and 3.
        orig.readBits(i, width, sizeOfBits);

        // copy up to down:

        if (sizeOfBits < height)
            for (int m = 0, n = height - 1; m < n; ++m, --n)
                orig._bits[n] = orig._bits[m];

        // Without transpose symmetry a separate transposed shape with swapped sides is read, and
        // the two are linked both ways under kind 4.
        if ((symm & (1 << (FirstTransform + 3))) == 0)
        {
            transf = new Polyomino(size, height, width);

            sizeOfBits = width;
            if (sizeOfBits > 1 &&
                    (symm & (1 << FirstTransform)) != 0)
                sizeOfBits = (sizeOfBits + 1) >> 1;

            transf.readBits(i, height, sizeOfBits);

            // copy up to down:

            if (sizeOfBits < width)
                for (int m = 0, n = width - 1; m < n; ++m, --n)
                    transf._bits[n] = transf._bits[m];

            orig.transformedPolys[FirstTransform + 3] = transf;
            orig.transformsDone |= (byte)(1 << (FirstTransform + 3));

            transf.transformedPolys[FirstTransform + 3] = orig;
            transf.transformsDone |= (byte)(1 << (FirstTransform + 3));

            transf.originalTranformKind = FirstTransform + 3;
            transf.transformedPolys[Original] = orig;
        }

        // Each self-symmetry bit links its slot to the original itself; the transposed shape gets
        // the matching bits with the two mirrors swapped, keeping the 180 degree bit.
        if (symm != 0)
        {
            for (byte transfo = FirstTransform; transfo <= LastTransform; ++transfo)
                if ((symm & (1 << transfo)) != 0)
                {
                    orig.transformedPolys[transfo] = orig;
                    orig.transformsDone |= (byte)(1 << transfo);
                }

            if (transf != orig)
            {
                if ((symm & (1 << FirstTransform)) != 0)
                {
                    transf.selfSymmetries |= (byte)(1 << (FirstTransform + 1));
                    transf.transformedPolys[FirstTransform + 1] = transf;
                    transf.transformsDone |= (byte)(1 << (FirstTransform + 1));
                }

                if ((symm & (1 << (FirstTransform + 1))) != 0)
                {
                    transf.selfSymmetries |= (byte)(1 << FirstTransform);
                    transf.transformedPolys[FirstTransform] = transf;
                    transf.transformsDone |= (byte)(1 << FirstTransform);
                }

                if ((symm & (1 << (FirstTransform + 2))) != 0)
                {
                    transf.selfSymmetries |= (byte)(1 << (FirstTransform + 2));
                    transf.transformedPolys[FirstTransform + 2] = transf;
                    transf.transformsDone |= (byte)(1 << (FirstTransform + 2));
                }
            }
        }

        // Read island size vector.

        orig.islands = new byte[NumIslands];
        // Island bytes are stored as computed, so getIsland finds them cached.
        i.readFully(orig.islands);

        return orig;
    }

    /**
     * Set on readFile's first use, for resource lookup.
     */
    static Class polyominoClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps it as the
     * cause, so callers need no checked handling.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            NoClassDefFoundError error2 = new NoClassDefFoundError();
            error2.initCause(e);
            throw error2;
        }
    }

    // Version tag of the polyomino data files.
    static final long serialVersionUID = 2L;
}
