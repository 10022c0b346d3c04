/*
 * Reads the first page of a PDF and rebuilds a square cage-puzzle grid from its drawing operators.
 * scanPage walks the content-stream tokens and passes path, graphics-state and text operators to
 * small handlers. These handlers share the current point, a stack of graphics states and the grid
 * built so far. Long horizontal and vertical lines set the grid box and line counts; once initGrid
 * has fixed the size and the page-to-cell transform, short or dashed lines set cell border bits in
 * the seed filler and integer text sets cage sums. createCages then turns the borders and sums
 * into cages of the GridModel.
 */
package welvavex;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.cos.COSStream;
import org.pdfbox.cos.COSString;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.PDRectangle;
import org.pdfbox.pdmodel.common.PDStream;
import org.pdfbox.util.PDFOperator;

public class PDFReader{
    
    /**
     * Owner asked for interruption between operators; it also receives the metaData map and info
     * text taken from header strings.
     */
    final GridReader reader;


    PDPage _page;
    PDStream stream;
    COSStream cosStream;
    List toks; // tokens in stream
    GridModel _grid; // being read
    Point2D.Float _curPt; // current point as last moveto/lineto in device space
    Point2D.Float _newPt; // for point of operation to be processed
    Point2D.Float _gridPt; // used inside lineto and textshow
    MyPDFGraphicState _curGS; // the current graphics state
    LinkedList _gsStack;
    PDRectangle _artBox; // of page
    Rectangle2D.Float _gridBox; // of lines
    int  _numHLines; // horizontal lines found inside grid
    int  _numVLines;
    int _gridSize;
    /**
     * Distinct device-space y values of long horizontal lines; the set ignores a repeated line so
     * each position counts once in _numHLines, and keeps them sorted so initGrid can drop the
     * greatest.
     */
    TreeSet _hLines;
    TreeSet _vLines;
    AffineTransform _pageToCellTM; // transform from user to cell space
    /**
     * Collects border bits per cell from short lines; its ids, filled in createCages, group the
     * cells into cages.
     */
    GridReader.SeedFiller filler;
    /**
     * Integer text found inside each cell, indexed [row][col]; zero where the cell has none.
     */
    int[][] _cageSums;



    public PDFReader(GridReader reader)
    {
        this.reader = reader;

    }

    /**
     * Reads the first page and closes the document even on failure; errors from close are
     * swallowed so they never replace the result or the parsing exception.
     */
    public GridModel gridWithFile(File f) throws Exception
    {
        PDDocument pdf = null;
        try
        {
            pdf= PDDocument.load(f);
            return gridWithPDDoc(pdf);
        }finally
        {
            if (pdf != null) try{ pdf.close();}catch(Exception ex){}
        }

    }

    /**
     * Same as gridWithFile, but loads the document from a stream.
     */
    public GridModel gridWithStream(InputStream is) throws Exception
    {
        PDDocument pdf = null;
        try
        {
            pdf= PDDocument.load(is);
            return gridWithPDDoc(pdf);
        }finally
        {
            if (pdf != null) try{ pdf.close();}catch(Exception ex){}
        }
    }

    private GridModel gridWithPDDoc(PDDocument pdf) throws Exception
    {
        // The page list is scanned for the first element that is a PDPage.
        List plist= pdf.getDocumentCatalog().getAllPages();
        int pcount = plist.size();
        PDPage page = null;
        for (int i=0; i<pcount; i++)
        {
            Object o = plist.get(i);
            if (o instanceof PDPage)
            {
                page = (PDPage)o;
                break;
            }
        }
        if (page == null)
            throw new GridReader.GridReaderException("First page not found");

        return scanPage(page);
    }

    /**
     * Resets all per-scan state so one reader can scan pages one after another; returns null when
     * the page has no content or the owner is interrupted.
     */
    private GridModel scanPage(PDPage _page) throws Exception
    {
        this._page = _page;
        _grid = null;
        _curPt = new Point2D.Float();
        _newPt = new Point2D.Float();
        _gridPt = new Point2D.Float();
        _curGS = new MyPDFGraphicState();
        _gsStack = new LinkedList();
        _gridBox = new Rectangle2D.Float();
        filler = null;
        _cageSums = null;

        // Page size used for the long-line threshold and for placing header text.
        _artBox = _page.getArtBox();
        if (_artBox == null) _artBox = _page.findCropBox();
        _gridSize = 0;
        _numVLines = 0;
        _numHLines = 0;
        _hLines = new TreeSet();
        _vLines = new TreeSet();
        _pageToCellTM = null;
        stream = _page.getContents();
        if (stream == null) return null; // no content
        cosStream = stream.getStream();
        if (cosStream == null) return null; // no stream
        toks = cosStream.getStreamTokens();
        if (toks == null) return null; // nothing to process


        int len = toks.size();
        String operation;

        // PDF operands come before their operator, so each handler reads its arguments from the
        // tokens just before index i; for example "100 200 m" calls moveto(100, 200).
        for (int i=0; i<len; i++)
        {
            Object op = toks.get(i);
            if (op instanceof PDFOperator)
            {
                if (reader.isInterrupted()) return null;
                operation = ((PDFOperator)op).getOperation();

                if (operation.equals("m"))
                    moveto(getNumber(i-2), getNumber(i-1));
                else if (operation.equals("l"))
                    lineto(getNumber(i-2), getNumber(i-1));
                else if (operation.equals("q"))
                    gsave();
                else if (operation.equals("Q"))
                    grestore();
                else if (operation.equals("d"))
                    setLineDash((COSArray)toks.get(i-2), getNumber(i-1));
                else if (operation.equals("cm"))
                    concat(getNumber(i-6), getNumber(i-5), getNumber(i-4), getNumber(i-3), getNumber(i-2), getNumber(i-1));
                else if (operation.equals("BT"))
                    beginText();
                else if (operation.equals("Tm"))
                    textMatrix(getNumber(i-6), getNumber(i-5), getNumber(i-4), getNumber(i-3), getNumber(i-2), getNumber(i-1));
                else if (operation.equals("Td"))
                    nextTextLine(getNumber(i-2), getNumber(i-1));
                else if (operation.equals("Tj"))
                    textShow((COSString)toks.get(i-1));
            }
        }

        // Runs once after every token, when all borders and sums are known.
        createCages();

        return _grid;
    }

    private float getNumber(int i)
    {
        return ((COSNumber)toks.get(i)).floatValue();
    }


    /**
     * Stores the point already mapped through the current CTM, so all line geometry compares
     * device-space coordinates.
     */
    private void moveto(float tx, float ty)
    {
        _curPt.setLocation(tx, ty);
        _curGS._ctm.transform(_curPt, _curPt);
    }

    /**
     * Sorts each segment as diagonal (ignored), a long axis-aligned grid line, or a short segment
     * read as a cage border, then makes the end point current so chained lineto calls continue
     * from it.
     */
    private void lineto(float tx, float ty)  throws Exception
    {

        float dx,dy;
        int row, col;
        float colF, rowF;
        _newPt.setLocation(tx, ty);
        _curGS._ctm.transform(_newPt, _newPt);
        dx = Math.abs(_newPt.x-_curPt.x);
        dy = Math.abs(_newPt.y-_curPt.y);

        // The product of the extents is nonzero only when both are, that is, when the segment is
        // neither horizontal nor vertical.
        if ((dx*dy)>Float.MIN_VALUE)
            ; // discard diagonal lines
        else if (dx >= _artBox.getWidth()*0.3f || dy >=_artBox.getWidth()*0.3f)
        {
            // long horizontal or vertical line, hopefully belonging to grid
            if (_numHLines==0 && _numVLines==0)
            {
                float left, top;
                left = Math.min(_newPt.x, _curPt.x);
                top = Math.min(_newPt.y, _curPt.y);
                _gridBox.setRect(left,top, dx, dy);
            }
            if (dy <= Float.MIN_VALUE)
            {
                // horizontal
                if (_numHLines==0) _gridBox.width = dx;
                if (_hLines.add(new Float(_curPt.y))) _numHLines++;
            }else
            {
                // vertical
                if (_numVLines==0) _gridBox.height = dy;
                if (_vLines.add(new Float(_curPt.x))) _numVLines++;
            }
        }else
        {
            // Reaching a short line means the grid lines must be complete; initGrid throws if
            // their count is not supported.
            initGrid();

            int border;
            // (dx+dy) times the scale is the length in cell widths, so a solid line under 0.2 of a
            // cell also counts as a border.
            if (_curGS._dashed ||
                (dx + dy)*_pageToCellTM.getScaleX() < .2) // rough test for short line
            {
                float midX, midY;

                border = 0;
                midX = (_newPt.x+_curPt.x)*.5f;
                midY = (_newPt.y+_curPt.y)*.5f;
                // The midpoint picks the cell: cell coordinates (2.5, 3.05) give row 3, col 2,
                // rowF 0.05 and colF 0.5, so a horizontal segment there sets bit 1.
                _gridPt.setLocation(midX, midY);
                _pageToCellTM.transform(_gridPt, _gridPt); // convert to cell units, 0=left,0=top
                row = (int)Math.floor(_gridPt.y);
                col = (int)Math.floor(_gridPt.x);

                if (row < 0 || row >= _gridSize || col < 0 || col >= _gridSize)
                {
                    // falls outside grid
                }else
                {
                    colF = _gridPt.x-col;
                    rowF = _gridPt.y-row;
                    // border bits: 1=top, 2=right, 4=bottom, 8=left
                    if (dy <= Float.MIN_VALUE && (rowF < .15f || rowF > .85f) && colF > .25f && colF < .75f)
                    {
                        if (rowF < .5f)
                            border |= 1; // upper half
                        else
                            border |= 4; // lower half
                    }else if (dx <= Float.MIN_VALUE && (colF < .15f || colF > .85f) && rowF > .25f && rowF < .75f )
                    {
                        if (colF < .5f)
                            border |= 8; // left half
                        else
                            border |= 2; // right half
                    }

                    // Bits are ORed, so the same segment drawn twice leaves the cell unchanged.
                    filler.borders[row][col] |=border;
                }
            }
        }
        _curPt.setLocation(_newPt);
    }

    private void gsave()
    {
        // Pushes a deep copy, so later cm, d or text changes to _curGS never reach the saved
        // state.
        _gsStack.add(_curGS.clone());
    }

    private void grestore()
    {
        _curGS = (MyPDFGraphicState)_gsStack.removeLast();
    }

    private void concat(float a, float b, float c, float d, float e, float f)
    {

        // concatenate maps points through the new matrix first and then through the existing CTM.
        _curGS._ctm.concatenate(new AffineTransform(a,b,c,d,e,f));
    }

    private void setLineDash(COSArray array, float phase)
    {
        // Any non-empty dash array marks the lines that follow as dashed; the phase is not used.
        _curGS._dashed = (array.size()!=0);
    }

    private void beginText()
    {
        _curGS._textTM.setToIdentity();
    }

    private void textMatrix(float a, float b, float c, float d, float e, float f)
    {
        _curGS._textTM.setTransform(a, b, c, d, e, f);
    }

    private void nextTextLine(float tx, float ty)
    {
        // Shifts the text position relative to the current text matrix.
        _curGS._textTM.translate(tx, ty);
    }

    /**
     * Until more than four lines exist in each direction, strings are header text; after that,
     * integer strings become cage sums placed by the text origin.
     */
    private void textShow(COSString cos)  throws Exception
    {
        String s = cos.getString();
        if (_numHLines<=4 || _numVLines<=4 )
        {
            char c;
            c = ' ';
            // Only the text matrix translation is used. Below half the art box height gives 'C';
            // above it, the left half gives 'D' and the right half 'L'. A later string in the same
            // region replaces the earlier one.
            if (_curGS._textTM.getTranslateY() < _artBox.getHeight()*.5f)
                c = 'C';
            else
                if (_curGS._textTM.getTranslateX() < _artBox.getWidth()*.5f)
                    c = 'D';
                else
                    c = 'L';
            if (c !=' ')
            {
                // The map and buffer are created on first use; info collects every header string,
                // separated by newlines.
                if (reader.metaData == null) reader.metaData = new HashMap();
                reader.metaData.put(new Character(c), s);
            }
            if (reader.info==null)
                reader.info= new StringBuffer();
            else
                reader.info.append('\n');
            reader.info.append(s);
        }else
        {
            int value;
            int row, col;

            try
            {
                // Text inside the grid that is not an integer is skipped.
                value = Integer.parseInt(s);
            }catch(NumberFormatException ex)
            {
                return;
            }

            initGrid();

            // The text origin picks the cell: cell coordinates (4.3, 0.7) give row 0, col 4.
            _gridPt.setLocation(_curGS._textTM.getTranslateX(), _curGS._textTM.getTranslateY());
            _pageToCellTM.transform(_gridPt, _gridPt);
            row= (int)Math.floor(_gridPt.y);
            col= (int)Math.floor(_gridPt.x);
            if (row < 0 || row >= _gridSize || col < 0 || col >= _gridSize)
            {
                System.err.println("R,C out of bounds "+row+","+col);
            }else
            {
                _cageSums[row][col] = value;
            }
        }
    }

    /**
     * Sets up grid size, page-to-cell transform, filler, sum table and model when first needed;
     * each is built at most once per scan.
     */
    private void initGrid() throws Exception
    {
        if (_gridSize== 0)
        {
            // Eleven lines both ways are accepted by removing the greatest coordinate from each
            // set.
            if (_numHLines==11 && _numVLines==_numHLines)
            {
                // one grid line too many in each direction: drop the last one
                _numHLines = 10;
                _numVLines = 10;
                _hLines.remove(_hLines.last());
                _vLines.remove(_vLines.last());
            }

            // Only equal counts of 5 to 10 lines with a box wider and taller than one unit pass,
            // giving grid sizes 4 to 9.
            if (_numHLines<=4 || _numHLines>=11 || _numVLines!=_numHLines || !(_gridBox.width > 1) || !(_gridBox.height > 1))
                throw new GridReader.GridReaderException("Format not supported");
            _gridSize= _numHLines-1;
        }

        if (_pageToCellTM == null)
        {
            float scaleX, offsetX;
            float scaleY, offsetY;
            // Maps the grid box to cell units with y flipped so the top row is 0. Box x=100,
            // y=200, 360 square with 10 lines gives scaleX 0.025, scaleY -0.025, offsetX -2.5,
            // offsetY 14, so (100,560) maps to (0,0) and (460,200) to (9,9).
            scaleX = (_numHLines-1)/_gridBox.width;
            scaleY = -(_numVLines-1)/_gridBox.height;
            offsetX = -_gridBox.x*scaleX;
            offsetY = -(_gridBox.y+_gridBox.height)*scaleY;
            _pageToCellTM= new AffineTransform(scaleX, 0, 0, scaleY, offsetX, offsetY);
        }

        if (filler == null) filler = new GridReader.SeedFiller(_gridSize, _gridSize);
        if (_cageSums == null)
            _cageSums= new int[_gridSize][_gridSize];
        if (_grid == null)
        {
            _grid= new GridModel(_gridSize);
            _grid.makeRectangularBlocks(0,0);
        }
    }

    /**
     * Works in two passes: each cell whose id is still 0 starts a fill with a new packed id, then
     * every cell joins the cage named by its id.
     */
    private void createCages()
    {
        if (_grid == null) return;
        int nextID;
        int oldID;
        CellModel cell;

        nextID = 1;

        // fill every cage not yet reached with its id and sum
        for (int r=0; r<_gridSize; r++)
            for (int c=0; c<_gridSize; c++)
                if (filler.ids[r][c]==0)
                {
                    int fullID;
                    // The low 8 bits hold the cage number and the bits above hold the sum from the
                    // starting cell, the first unfilled cell in row-major order; number 3 with sum
                    // 15 gives 3 | 3840 = 3843.
                    fullID = (nextID++) | (_cageSums[r][c]<<8);
                    filler.fill(r,c, fullID);
                }


        // rebuild all the cages using cageID &0xff, sum=>>>8
        for (int r=0; r<_gridSize; r++)
            for (int c=0; c<_gridSize; c++)
            {
                cell= _grid.getCellAtRowColumn(r,c);
                oldID =filler.ids[r][c];
                // Unpacks the id: 3843 & 0xff = 3 and 3843 >>> 8 = 15.
                _grid.addCellToCage(cell, new Integer(oldID & 0xff), oldID>>>8);
            }
    }

    /**
     * Holds only the graphics state the reader needs: the CTM, whether lines are dashed, and the
     * text matrix.
     */
    private static class MyPDFGraphicState implements Cloneable
    {
        AffineTransform _ctm;
        boolean  _dashed;
        AffineTransform  _textTM;
        MyPDFGraphicState()
        {
            _ctm=new  AffineTransform();
            _dashed=false;
            _textTM= new AffineTransform();
        }

        /**
         * Copies both transforms so saved and current states are independent; super.clone copies
         * the dash flag.
         */
        public Object clone()
        {
            try
            {
                MyPDFGraphicState copy= (MyPDFGraphicState)super.clone();

                copy._ctm = (AffineTransform)_ctm.clone();
                copy._textTM = (AffineTransform)_textTM.clone();

                return copy;
            }catch(CloneNotSupportedException ex)
            {
                // Not reached, since the class implements Cloneable.
                throw new RuntimeException(ex);
            }
        }
    }
}
