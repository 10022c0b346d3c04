/*
 * Builds a GeneralPath that outlines a constraint's cells, drawn inside the cell edges by a fixed
 * inset, in the coordinates of a grid transform. createInsetPath marks the cells in a reusable
 * bitmap, derives a second bitmap of cells whose top edge lies on the boundary, and calls
 * addSubPath for each cell still marked there. addSubPath walks the boundary from vertex to
 * vertex, keeping the cells on its right, and clears top marks as it passes them, so an edge
 * already traced does not start another trace. The bitmaps, the inset and the transform components
 * are static fields shared by the two methods, which is why the public entry point is
 * synchronized.
 */
package welvavex;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Iterator;

public class InsetPathBuilder
{
    private InsetPathBuilder()
    {
        // can't instantiate
    }

    /**
     * _bitmap holds the constraint's cells, while _topBits holds the top-boundary cells and is
     * used up as tracing goes on; both are kept between calls.
     */
    private static MyBitMap _bitmap;
    private static MyBitMap _topBits;
    private static float _inset;
    /**
     * Only the scale and translation of the transform are kept, so grid vertex (col,row) maps to
     * (col*m11+tX, row*m22+tY).
     */
    private static float m11, m22, tX, tY;

    // Direction step and the offsets of the cells to the left and right of the edge being traced.
    static class DirInfo
    {
        private DirInfo(int dx, int dy, int rx, int ry, int lx, int ly)
        {
            _dx = dx;
            _dy = dy;
            _rx = rx;
            _ry = ry;
            _lx = lx;
            _ly = ly;
        }

        // Turning is modular arithmetic over the four directions.
        static int turnClockwise(int dirX)
        {
            // Turning adds 1 mod 4, so left (3) becomes top (0); turnCounter adds 3, which equals
            // subtracting 1.
            return (dirX + 1) & 0x3;
        }
        static int turnCounter(int dirX)
        {
            return (dirX + 3) & 0x3;
        }


        final int _dx;
        final int _dy;

        final int _rx;
        final int _ry;

        final int _lx;
        final int _ly;

        static final int kTopDir = 0;
        static final int kRightDir = 1;
        static final int kBottomDir = 2;
        static final int kLeftDir = 3;

        /**
         * Indexed by the k*Dir constants in clockwise screen order (up, right, down, left, with y
         * growing downward). Positions are grid vertices, the top-left corners of cells. The r and
         * l offsets name the cells on the right and left of the edge leaving a vertex: heading
         * right from (c,r), the right cell is (c,r) itself and the left cell is (c,r-1).
         */
        static final DirInfo []dirTable = new DirInfo[]
        {
            new DirInfo(0, -1, 0, -1, -1, -1),      // _topDir
            new DirInfo(1,  0,  0,  0,  0, -1),      // _rightDir.
            new DirInfo(0,  1, -1,  0,  0,  0),      // _bottomDir.
            new DirInfo(-1,  0, -1, -1, -1,  0),      // _leftDir
        };
    }

    /**
     * Returns the outline path of the constraint's cells, inset by the given amount.
     * Uses shared static state, hence synchronized.
     */
    public static synchronized GeneralPath createInsetPath(AbstractConstraint constraint,
        AffineTransform gridTransformX, float inset)
    {
        GridModel grid = constraint._grid;
        int gridWidth = grid._gridWidth;
        int gridHeight = grid._gridHeight;

        _inset = inset;
        m11 = (float)gridTransformX.getScaleX();
        m22 = (float)gridTransformX.getScaleY();
        tX = (float)gridTransformX.getTranslateX();
        tY = (float)gridTransformX.getTranslateY();

        // The bitmaps are reused and resized to the grid when they are already big enough, and
        // replaced otherwise.
        if (_bitmap != null  &&  _bitmap._width >= gridWidth  &&  _bitmap._height >= gridHeight)
        {
            _bitmap.setSize(gridWidth, gridHeight);
            _topBits.setSize(gridWidth, gridHeight);
        }
        else
        {
            _bitmap = MyBitMap.createBitMap(gridWidth, gridHeight);
            _topBits = MyBitMap.createBitMap(gridWidth, gridHeight);
        }
        
        // Cleared because a reused bitmap still holds the previous constraint's cells.
        _bitmap.clear();
        Iterator iter = constraint._cells.iterator();
        while (iter.hasNext())
        {
            CellModel cm = (CellModel)iter.next();
            _bitmap.setBit(cm._column, cm._row);
        }

        // Mark each cell whose top edge is a boundary of the constraint.
        long prevRowBits = _bitmap.getRowBits(0);
        _topBits.setRowBits(0, prevRowBits);
        for (int rr=1; rr<gridHeight; rr++)
        {
            long curRowBits = _bitmap.getRowBits(rr);
            // This equals cur & ~prev, so a cell counts only when the cell above it is not in the
            // constraint: prev 0110 and cur 0011 give 0001. Row 0 is copied whole because nothing
            // lies above it.
            long topBits = (curRowBits ^ prevRowBits) & curRowBits;
            _topBits.setRowBits(rr, topBits);
            prevRowBits = curRowBits;
        }

        GeneralPath path = new GeneralPath();
        for (int rr=0; rr<gridHeight; rr++)
        {
            long topBits;
            // The loop ends because addSubPath's first step from a marked cell heads right with
            // the cell above out and the cell itself in, so it goes straight and clears that
            // cell's bit.
            while ((topBits = _topBits.getRowBits(rr)) != 0L)
            {
                int col = MyNumSet.lowest(topBits);
                addSubPath(rr, col, path);
            }
        }
        return path;
    }
    
    /**
     * Add the sub path.
     */
    private static void addSubPath(int startRow, int startCol, GeneralPath path)
    {
        // The sign of the inset follows the sign of the scale, so the offset moves toward the
        // cells' interior even when an axis is flipped.
        float insetx = (m11 < 0.0f) ? -_inset : _inset;
        float insety = (m22 < 0.0f) ? -_inset : _inset;

        int curCol = startCol;
        int curRow = startRow;
        // We'll start facing east.
        int curDir = DirInfo.kRightDir;
        float cx = curCol * m11 + tX;
        float cy = curRow * m22 + tY;
        
        // Starting point depends on whether the neighbouring cells to the west are in the constraint.
        if (_bitmap.contains(curCol-1, curRow-1))
        {
            // Both cells in makes this an inner corner offset to the left of the vertex. Up-left
            // in but left out means the cells touch only at this vertex, so two points cut around
            // it.
            if (_bitmap.contains(curCol-1, curRow))
                path.moveTo(cx - insetx, cy + insety);
            else
            {
                path.moveTo(cx - insetx, cy - (2 * insety));
                path.lineTo(cx + (2 * insetx), cy + insety);
            }
        }
        else
            path.moveTo(cx + insetx, cy + insety);

        // Trace the boundary, turning counter-clockwise or clockwise at corners.
        do
        {
            int linesToStartDX;
            int linesToStartDY;
            boolean turn;
            
            // turn means the cell left of the heading is in, so the boundary bends
            // counter-clockwise. notRight means the cell on the right is out, so it bends
            // clockwise. When neither holds, the trace goes straight and adds no point.
            turn = _bitmap.contains(curCol + DirInfo.dirTable[curDir]._lx, curRow + DirInfo.dirTable[curDir]._ly);
            boolean notRight = !_bitmap.contains(curCol + DirInfo.dirTable[curDir]._rx, curRow + DirInfo.dirTable[curDir]._ry);
                   
            if (turn)
            {
                int dx1 = DirInfo.dirTable[curDir]._dx;
                int dy1 = DirInfo.dirTable[curDir]._dy;
                curDir = DirInfo.turnCounter(curDir);
                int dx2 = dx1 + DirInfo.dirTable[curDir]._dx;
                int dy2 = dy1 + DirInfo.dirTable[curDir]._dy;
                linesToStartDX = dx1 + dx2;
                linesToStartDY = dy1 + dy2;
                cx = curCol * m11 + tX;
                cy = curRow * m22 + tY;
                // Both together mean two cells touch only diagonally at this vertex, so two points
                // take the inset outline around the shared corner.
                if (notRight)
                {
                    path.lineTo(cx - (linesToStartDX * insetx), cy - (linesToStartDY * insety));
                    linesToStartDX = dx2 + DirInfo.dirTable[curDir]._dx;
                    linesToStartDY = dy2 + DirInfo.dirTable[curDir]._dy;
                    path.lineTo(cx + (linesToStartDX * insetx), cy + (linesToStartDY * insety));
                }
                else
                    // Line to Grid vertex
                    path.lineTo(cx - (dy2 * insetx), cy + (dx2 * insety));
            }
            else if (notRight)
            {
                int dx1 = DirInfo.dirTable[curDir]._dx;
                int dy1 = DirInfo.dirTable[curDir]._dy;
                curDir = DirInfo.turnClockwise(curDir);
                int dx2 = dx1 + DirInfo.dirTable[curDir]._dx;
                int dy2 = dy1 + DirInfo.dirTable[curDir]._dy;
                // Heading right and turning down gives dx2=1 and dy2=1, so the point is
                // (cx-insetx, cy+insety), the inset top-right corner of the cell just passed.
                path.lineTo(curCol * m11 + tX - (dy2 * insetx), curRow * m22 + tY + (dx2 * insety));
            }

            // Only rightward steps run along a cell's top edge, so only they clear top marks, and
            // each clears the mark of the cell at the current vertex.
            if (curDir == DirInfo.kRightDir)
                _topBits.clearBit(curCol, curRow);
            curCol += DirInfo.dirTable[curDir]._dx;
            curRow += DirInfo.dirTable[curDir]._dy;
        }
        while (curCol != startCol  ||  curRow != startRow);

        // The trace stopped on reaching the start vertex again; its corner was written by the
        // opening moveTo, which closePath joins back to.
        path.closePath();
    } // end of addSubPath()

} // end of class InsetPathBuilder
