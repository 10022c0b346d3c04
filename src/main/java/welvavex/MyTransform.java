package welvavex;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import javax.swing.ImageIcon;

/**
 * One of the eight symmetries of a width x height grid, with the kinds of Polyomino: 0 identity,
 * 1 left-right mirror, 2 up-down mirror, 3 half turn, 4 transposition, 5 the quarter turn that is
 * the left-right mirror of the transposition (clockwise, rows grow downwards), 6 the other quarter
 * turn (up-down mirror of the transposition) and 7 the reflection across the other diagonal.
 * Kinds 4 to 7 swap width and height.
 */
public class MyTransform {
    public final byte _kind;
    final int _width;
    final int _height;

    public MyTransform(byte kind, int width, int height) {
        _kind = kind;
        _width = width;
        _height = height;
    }

    /**
     * Fills dest (allocated when null) with the column and row where the cell at col, row goes.
     */
    public byte[] transformPoint(int col, int row, byte[] dest) {
        if (dest == null)
            dest = new byte[2];
        int x, y;
        switch (_kind) {
        case 1:  x = _width - 1 - col;   y = row;                   break;
        case 2:  x = col;                y = _height - 1 - row;     break;
        case 3:  x = _width - 1 - col;   y = _height - 1 - row;     break;
        case 4:  x = row;                y = col;                   break;
        case 5:  x = _height - 1 - row;  y = col;                   break;
        case 6:  x = row;                y = _width - 1 - col;      break;
        case 7:  x = _height - 1 - row;  y = _width - 1 - col;      break;
        default: x = col;                y = row;                   break;
        }
        dest[0] = (byte)x;
        dest[1] = (byte)y;
        return dest;
    }

    /**
     * Fills dest (allocated when null) with the image of the extent w, h. A mirrored axis gives a
     * negative extent, so callers that only need the size take the absolute values.
     */
    public byte[] transformSize(int w, int h, byte[] dest) {
        if (dest == null)
            dest = new byte[2];
        int x, y;
        switch (_kind) {
        case 1:  x = -w;  y = h;   break;
        case 2:  x = w;   y = -h;  break;
        case 3:  x = -w;  y = -h;  break;
        case 4:  x = h;   y = w;   break;
        case 5:  x = -h;  y = w;   break;
        case 6:  x = h;   y = -w;  break;
        case 7:  x = -h;  y = -w;  break;
        default: x = w;   y = h;   break;
        }
        dest[0] = (byte)x;
        dest[1] = (byte)y;
        return dest;
    }

    /**
     * Maps the cell bounds src {x0, y0, x1, y1} (x1, y1 exclusive) into dst, same layout.
     * @return 0 when the image is the same rectangle, 1 when the two rectangles overlap, 2 when
     *         they are disjoint.
     */
    public int testTransformBounds(byte[] src, byte[] dst) {
        byte[] p = transformPoint(src[0], src[1], null);
        int ax = p[0], ay = p[1];
        transformPoint(src[2] - 1, src[3] - 1, p);
        int bx = p[0], by = p[1];
        dst[0] = (byte)Math.min(ax, bx);
        dst[1] = (byte)Math.min(ay, by);
        dst[2] = (byte)(Math.max(ax, bx) + 1);
        dst[3] = (byte)(Math.max(ay, by) + 1);
        if (dst[0] == src[0] && dst[1] == src[1] && dst[2] == src[2] && dst[3] == src[3])
            return 0;
        if (dst[0] < src[2] && src[0] < dst[2] && dst[1] < src[3] && src[1] < dst[3])
            return 1;
        return 2;
    }

    /**
     * Moves an area in cell units (the cell at col, row is the unit square at col, row) the way
     * transformPoint moves cells.
     */
    public void transformArea(Area area) {
        // Matrix m00 m10 m01 m11 m02 m12: x' = m00 x + m01 y + m02, y' = m10 x + m11 y + m12.
        AffineTransform at;
        switch (_kind) {
        case 1:  at = new AffineTransform(-1, 0, 0, 1, _width, 0);  break;
        case 2:  at = new AffineTransform(1, 0, 0, -1, 0, _height); break;
        case 3:  at = new AffineTransform(-1, 0, 0, -1, _width, _height); break;
        case 4:  at = new AffineTransform(0, 1, 1, 0, 0, 0); break;
        case 5:  at = new AffineTransform(0, 1, -1, 0, _height, 0); break;
        case 6:  at = new AffineTransform(0, -1, 1, 0, 0, _width); break;
        case 7:  at = new AffineTransform(0, -1, -1, 0, _height, _width); break;
        default: return;
        }
        area.transform(at);
    }

    /**
     * Picks at random one of the SymmetriesInfos entries whose bit is set in allowedMask and returns
     * its set of kinds (empty for no symmetry, and when no bit is set).
     */
    public static MyBitSet chooseRandomSymmetries(int allowedMask) {
        allowedMask &= (1 << SymmetriesInfos.length) - 1;
        int count = MyNumSet.count(allowedMask);
        if (count == 0)
            return new MyBitSet();
        int i = MyNumSet.lowest(allowedMask);
        for (int pick = WelvaVex.random.nextInt(count); --pick >= 0;)
            i = MyNumSet.next(allowedMask, i + 1);
        return new MyBitSet(SymmetriesInfos[i].symmetry);
    }

    /** A symmetry the generator offers: a set of kinds that together with the identity form a group. */
    public static class SymmetryInfo {
        /** The kinds (1 to 7) that map a symmetric layout onto itself. */
        public final MyBitSet symmetry;
        final String _displayName;
        final String _iconName;

        SymmetryInfo(int kinds, String displayName, String iconName) {
            symmetry = new MyBitSet(kinds);
            _displayName = displayName;
            _iconName = iconName;
        }

        public String getDisplayName() { return _displayName; }

        public ImageIcon getUnselectedIcon() { return Utils.createImageIcon("images/" + _iconName + ".png"); }

        public ImageIcon getSelectedIcon() { return Utils.createImageIcon("images/" + _iconName + "Selected.png"); }

        public ImageIcon getPressedIcon() { return Utils.createImageIcon("images/" + _iconName + "Pressed.png"); }
    }

    /**
     * Indexed by the bits of the symmetries preferences. 0 to 5 are the simple symmetries offered
     * for jigsaw blocks; 4, 5, 7, 8 and 9 need a square grid (mask 0x3b0).
     */
    public static final SymmetryInfo[] SymmetriesInfos = {
        new SymmetryInfo(0, "No symmetry", "symNone"),
        new SymmetryInfo(1 << 1, "Left-right mirror", "symLeftRight"),
        new SymmetryInfo(1 << 2, "Up-down mirror", "symUpDown"),
        new SymmetryInfo(1 << 3, "Half turn", "symHalfTurn"),
        new SymmetryInfo(1 << 4, "Diagonal mirror", "symDiagonal"),
        new SymmetryInfo(1 << 7, "Anti-diagonal mirror", "symAntiDiagonal"),
        new SymmetryInfo((1 << 1) | (1 << 2) | (1 << 3), "Both mirrors", "symBothMirrors"),
        new SymmetryInfo((1 << 3) | (1 << 5) | (1 << 6), "Quarter turns", "symQuarterTurns"),
        new SymmetryInfo((1 << 3) | (1 << 4) | (1 << 7), "Both diagonal mirrors", "symBothDiagonals"),
        new SymmetryInfo(0xfe, "All symmetries", "symAll"),
    };
}
