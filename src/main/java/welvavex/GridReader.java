package welvavex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a grid in the background from a file, a stream or a string. A stream that starts with the
 * Java serialization header is a grid the window saved; one that starts with "%PDF" is a killer
 * puzzle read by PDFReader; anything else is text in one of the forms
 * GridModel.toDefinitionString writes. The thread only stores its result: the caller reads
 * getGrid() or getException() once it has ended. A failed read never leaves a half-made grid.
 */
public class GridReader extends Thread implements ProgressProvider
{
    /**
     * Thrown for input that holds no grid in a known format.
     */
    public static class GridReaderException extends Exception
    {
        public GridReaderException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Flood fills areas of a grid bounded by borders, as PDFReader does to find cages.
     */
    public static class SeedFiller
    {
        final int _rows;
        final int _cols;
        /** per cell, the sides that are blocked: 1 top, 2 right, 4 bottom, 8 left */
        int[][] borders;
        /** per cell, the id of the area it was filled with; 0 means not yet filled */
        int[][] ids;

        public SeedFiller(int rows, int cols)
        {
            _rows = rows;
            _cols = cols;
            borders = new int[rows][cols];
            ids = new int[rows][cols];
        }

        /**
         * Gives id to the cell and to every unfilled cell reached from it through unblocked sides.
         * A side counts as blocked when either of the two cells sharing it has a border there, as
         * a cage line may be found on one side of the grid line or on the other.
         */
        public void fill(int row, int col, int id)
        {
            int[] stack = new int[_rows * _cols * 4 + 2];
            int top = 0;
            stack[top++] = row;
            stack[top++] = col;
            while (top > 0)
            {
                int c = stack[--top];
                int r = stack[--top];
                if (ids[r][c] != 0) continue;
                ids[r][c] = id;
                int b = borders[r][c];
                if (r > 0 && (b & 1) == 0 && (borders[r-1][c] & 4) == 0 && ids[r-1][c] == 0)
                {
                    stack[top++] = r-1;
                    stack[top++] = c;
                }
                if (c < _cols-1 && (b & 2) == 0 && (borders[r][c+1] & 8) == 0 && ids[r][c+1] == 0)
                {
                    stack[top++] = r;
                    stack[top++] = c+1;
                }
                if (r < _rows-1 && (b & 4) == 0 && (borders[r+1][c] & 1) == 0 && ids[r+1][c] == 0)
                {
                    stack[top++] = r+1;
                    stack[top++] = c;
                }
                if (c > 0 && (b & 8) == 0 && (borders[r][c-1] & 2) == 0 && ids[r][c-1] == 0)
                {
                    stack[top++] = r;
                    stack[top++] = c-1;
                }
            }
        }
    }

    // Tokens of the per-cell operator format: operator, value, then 'J' and the block index.
    private static final Pattern OPERATOR_TOKEN = Pattern.compile("([=+\\-*/,])(\\d+)(?:J(-?\\d+))?");
    // Header of the colon cage format: block height 'x' block width, flags, then ":k:".
    private static final Pattern COLON_HEADER = Pattern.compile("(\\d+)x(\\d+):(\\d*|d):k:");
    private static final String ARROWS = "^<>v`',.";
    // Overlapping variants in the order they are tried when the text does not tell them apart.
    private static final String[] VARIANT_IDS = {
        OverlappingVariant.SENSEI_VARIANT_ID, OverlappingVariant.DOUBLE_DOKU_VARIANT_ID,
        OverlappingVariant.GATTAI_NEAR_2_VARIANT_ID, OverlappingVariant.GATTAI_3_VARIANT_ID,
        OverlappingVariant.WING_3_VARIANT_ID, OverlappingVariant.SOHEI_VARIANT_ID,
        OverlappingVariant.BUTTERFLY_VARIANT_ID, OverlappingVariant.FLOWER_4_VARIANT_ID,
        OverlappingVariant.SAMURAI_VARIANT_ID, OverlappingVariant.WING_VARIANT_ID,
        OverlappingVariant.KAZAGURUMA_VARIANT_ID, OverlappingVariant.GATTAI_8_VARIANT_ID,
        OverlappingVariant.SHOGUN_VARIANT_ID, OverlappingVariant.SUMO_VARIANT_ID,
        OverlappingVariant.SHAOLIN_VARIANT_ID, OverlappingVariant.CLUELESS_SPECIAL_VARIANT_ID,
        OverlappingVariant.CLUELESS_EXPLOSION_VARIANT_ID,
    };

    private final File _file;
    private final InputStream _stream;
    private final String _text;
    private final String _name;
    // The layout grid, serialized when it is set so the reader never touches the window's grid.
    private byte[] _layout;
    private volatile GridModel _grid;
    private volatile Exception _exception;
    /** Metadata found while reading (Character to String); it is copied into the grid. */
    Map metaData;
    /** Text PDFReader found around the grid. */
    StringBuffer info;

    public GridReader(File file)
    {
        this(file, null, null, file.getName());
    }

    public GridReader(InputStream stream, String name)
    {
        this(null, stream, null, name);
    }

    public GridReader(String text)
    {
        this(null, null, text, null);
    }

    private GridReader(File file, InputStream stream, String text, String name)
    {
        super("GridReader");
        _file = file;
        _stream = stream;
        _text = text;
        _name = name;
    }

    /**
     * Plain givens whose layout fits this grid are read into a copy of it, cleared by
     * clearForReading, so the variant, blocks and extra groups the text cannot carry are kept.
     * Call it on the thread that owns the grid, before the reader starts.
     */
    public void setLayout(GridModel grid) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(grid);
        out.close();
        _layout = bytes.toByteArray();
    }

    /**
     * Reads the grid. Afterwards exactly one of getGrid() and getException() is set, unless the
     * thread was interrupted while reading a PDF, which leaves both null.
     */
    public void run()
    {
        try
        {
            _grid = read();
        } catch (Exception ex)
        {
            _exception = ex;
        }
    }

    public GridModel getGrid()
    {
        return _grid;
    }

    public Exception getException()
    {
        return _exception;
    }

    public String getProgressMessage()
    {
        if (_name == null) return null;
        return new ParamString("readingGrid").replaceFirst("_NAME_", _name).toString();
    }

    public String getProgressString()
    {
        return null;
    }

    private GridModel read() throws Exception
    {
        if (_text != null) return readText(_text);

        GridModel grid;
        InputStream in = new BufferedInputStream((_file != null) ? new FileInputStream(_file) : _stream);
        try
        {
            in.mark(8);
            byte[] head = new byte[4];
            int len = 0;
            for (int n; len < head.length && (n = in.read(head, len, head.length - len)) > 0; ) len += n;
            in.reset();
            if (len >= 2 && (head[0] & 0xff) == 0xac && (head[1] & 0xff) == 0xed)
            {
                // STREAM_MAGIC of java.io.ObjectOutputStream: a grid the window saved
                Object obj = new ObjectInputStream(in)
                {
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        if (!isGridClass(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "not part of a grid");
                        return super.resolveClass(desc);
                    }
                }.readObject();
                if (!(obj instanceof GridModel))
                    throw new GridReaderException("The file holds no grid");
                grid = (GridModel)obj;
            } else if (len == 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F')
            {
                PDFReader pdfReader = new PDFReader(this);
                if (_file != null)
                {
                    in.close();
                    grid = pdfReader.gridWithFile(_file);
                } else
                {
                    grid = pdfReader.gridWithStream(in);
                }
                if (grid == null)
                {
                    if (isInterrupted()) return null;
                    throw new GridReaderException("No grid found in the PDF");
                }
                applyCageSums(grid);
                if (metaData != null) grid.metaData.putAll(metaData);
            } else
            {
                // the platform encoding, as the window writes its text files
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                grid = readText(bytes.toString());
            }
        } finally
        {
            in.close();
        }
        grid._file = _file;
        grid._fileName = _name;
        return grid;
    }

    /**
     * Reads any text form toDefinitionString writes, after the "#" metadata lines. Design errors
     * of the grid being built are reported as malformed text.
     */
    GridModel readText(String text) throws Exception
    {
        List lines = new ArrayList();
        String[] all = text.split("\r\n|\r|\n");
        for (int i = 0; i < all.length; i++)
        {
            String line = all[i];
            if (line.trim().length() == 0) continue;
            if (line.charAt(0) == '#' && line.length() >= 2)
            {
                if (metaData == null) metaData = new HashMap();
                metaData.put(Character.valueOf(line.charAt(1)), line.substring(2));
                continue;
            }
            lines.add(line);
        }
        if (lines.isEmpty())
            throw new GridReaderException("No grid found");

        GridModel grid;
        String first = ((String)lines.get(0)).trim();
        try
        {
            if (first.startsWith("SumoCueV1") || first.startsWith("SquareWisdomV1"))
                grid = readOperatorFormat(lines);
            else if (COLON_HEADER.matcher(first).lookingAt())
                grid = readColonFormat(lines);
            else if (lines.size() == 1 && first.length() == 81 && hasArrow(first))
                grid = readKillerString(first);
            else
                grid = readGivens(lines);
            applyCageSums(grid);
        } catch (GridModel.ConflictException ex)
        {
            throw malformed(ex);
        } catch (IllegalArgumentException ex)
        {
            // bad numbers and unsupported grid sizes
            throw malformed(ex);
        }
        if (metaData != null) grid.metaData.putAll(metaData);
        return grid;
    }

    /**
     * Whether a saved grid may hold the class: the program's own classes, the platform's
     * java classes and arrays of these or of primitives.
     */
    private static boolean isGridClass(String name)
    {
        boolean array = name.startsWith("[");
        String type = name.replaceFirst("^\\[+L?", "");
        return (array && type.length() == 1) || type.startsWith("welvavex.") || type.startsWith("java.");
    }

    private static GridReaderException malformed(Exception cause)
    {
        GridReaderException ex = new GridReaderException(cause.getMessage());
        ex.initCause(cause);
        return ex;
    }

    private static boolean hasArrow(String s)
    {
        // '.' is also an arrow, but it is the empty cell of the plain givens.
        for (int i = 0; i < ARROWS.length() - 1; i++)
            if (s.indexOf(ARROWS.charAt(i)) >= 0) return true;
        return false;
    }

    /**
     * "SumoCueV1" (irregular blocks, with sum cages or givens) or "SquareWisdomV1" (kenken), an
     * optional 'D' for the main diagonals, then one token per cell; one line per subgrid.
     */
    private GridModel readOperatorFormat(List lines) throws Exception
    {
        String first = ((String)lines.get(0)).trim();
        boolean kenken = first.startsWith("SquareWisdomV1");
        String header = kenken ? "SquareWisdomV1" : "SumoCueV1";
        boolean diagonals = false;
        List tokenLines = new ArrayList();
        for (int i = 0; i < lines.size(); i++)
        {
            String line = ((String)lines.get(i)).trim();
            if (!line.startsWith(header))
                throw new GridReaderException("Line " + (i+1) + " does not start with " + header);
            int pos = header.length();
            if (pos < line.length() && line.charAt(pos) == 'D')
            {
                diagonals = true;
                pos++;
            }
            List tokens = new ArrayList();
            Matcher m = OPERATOR_TOKEN.matcher(line);
            while (pos < line.length())
            {
                m.region(pos, line.length());
                if (!m.lookingAt())
                    throw new GridReaderException("Unexpected \"" + line.substring(pos, Math.min(pos + 8, line.length())) + "\"");
                tokens.add(new String[] { m.group(1), m.group(2), m.group(3) });
                pos = m.end();
            }
            tokenLines.add(tokens.toArray(new String[tokens.size()][]));
        }
        Layout layout = layoutOfLines(tokenLines, false);
        GridModel grid = layout.newGrid();
        if (diagonals) grid.makeMainDiagonals();

        int numCells = grid._cells.length;
        char[] ops = new char[numCells];
        int[] values = new int[numCells];
        TreeMap blocks = new TreeMap();
        for (int i = 0; i < tokenLines.size(); i++)
        {
            String[][] tokens = (String[][])tokenLines.get(i);
            OverlappingVariant.SubGrid subGrid = layout._subGrids[i];
            for (int k = 0; k < tokens.length; k++)
            {
                CellModel cell = grid.getCellAtRowColumn(subGrid, k / layout._size, k % layout._size);
                ops[cell._index] = tokens[k][0].charAt(0);
                values[cell._index] = Integer.parseInt(tokens[k][1]);
                if (tokens[k][2] != null && Integer.parseInt(tokens[k][2]) >= 0)
                {
                    Integer block = Integer.valueOf(tokens[k][2]);
                    GridModel.CellSet set = (GridModel.CellSet)blocks.get(block);
                    if (set == null) blocks.put(block, set = grid.newCellSet());
                    set.add(cell);
                }
            }
        }
        // in the order of their indexes, so each block gets its index back
        for (Iterator it = blocks.values().iterator(); it.hasNext();)
            grid.addIrregularBlock((GridModel.CellSet)it.next());

        boolean cages = kenken;
        for (int i = 0; i < numCells; i++)
            if (ops[i] != 0 && ops[i] != '=') cages = true;
        if (!cages)
        {
            // irregular blocks alone: the values are the givens
            for (int i = 0; i < numCells; i++)
                if (ops[i] != 0 && values[i] != 0)
                    setGiven(grid, grid._cells[i], Integer.toString(values[i]));
            return grid;
        }

        // every other cell names the index of the first cell of its cage
        TreeMap cageCells = new TreeMap();
        char[] cageOps = new char[numCells];
        for (int i = 0; i < numCells; i++)
        {
            if (ops[i] != '=') continue;
            GridModel.CellSet set = grid.newCellSet();
            set.add(grid._cells[i]);
            cageCells.put(Integer.valueOf(i), set);
        }
        for (int i = 0; i < numCells; i++)
        {
            if (ops[i] == 0 || ops[i] == '=') continue;
            int head = values[i];
            if (head < 0 || head >= numCells || ops[head] != '=')
                throw new GridReaderException("Cell " + i + " refers to no first cell of a cage");
            ((GridModel.CellSet)cageCells.get(Integer.valueOf(head))).add(grid._cells[i]);
            cageOps[head] = ops[i];
        }
        int nextId = 1;
        for (Iterator it = cageCells.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            int head = ((Integer)entry.getKey()).intValue();
            GridModel.CellSet set = (GridModel.CellSet)entry.getValue();
            int result = values[head];
            // a single cell with 0 is in no cage
            if (set.size() == 1 && result == 0) continue;
            if (kenken)
            {
                CageOperator operator = (set.size() == 1) ? CageOperator.OPER_SINGLE_CELL : operatorFor(cageOps[head], result);
                AbstractConstraint constraint = operator.createConstraint(grid, set, Long.valueOf(result), null);
                constraint._id = null;
                grid.getMakeConstraintsCollection(GridModel.KENKEN_ID).addConstraint(constraint);
                constraint.applyConstraint(false);
            } else
            {
                addCage(grid, set, Integer.valueOf(nextId++), result);
            }
        }
        return grid;
    }

    private static CageOperator operatorFor(char op, int result)
    {
        switch (op)
        {
        case '-': return CageOperator.OPER_DIFFERENCE;
        case '*': return CageOperator.OPER_PRODUCT;
        case '/': return CageOperator.OPER_QUOTIENT;
        case ',': return CageOperator.OPER_NONE;
        // a cage without an operator is written with "+" and result 0
        default: return (result == 0) ? CageOperator.OPER_NONE : CageOperator.OPER_SUM;
        }
    }

    /**
     * The sums limit their cages' candidates from the start, as Design > New Cage does. A cage
     * without a sum (0) is left alone: applied, a sum of 0 would leave its cells no candidate.
     */
    private static void applyCageSums(GridModel grid)
    {
        if (grid._cages == null) return;
        List cages = grid._cages._constraints;
        for (int i = 0; i < cages.size(); i++)
            if (((AbstractConstraint)cages.get(i)).getSum() != 0)
                ((AbstractConstraint)cages.get(i)).applyConstraint(false);
    }

    private static void addCage(GridModel grid, GridModel.CellSet cells, Integer key, int sum)
    {
        for (Iterator it = cells.iterator(); it.hasNext();)
            grid.addCellToCage((CellModel)it.next(), key, sum);
    }

    /**
     * "<block height>x<block width>:", flags, ":k:", then "(sum << 8 | cage id):" per cell; one line
     * per subgrid.
     */
    private GridModel readColonFormat(List lines) throws Exception
    {
        Matcher header = COLON_HEADER.matcher(((String)lines.get(0)).trim());
        header.lookingAt();
        String headerText = header.group();
        int blockHeight = Integer.parseInt(header.group(1));
        int blockWidth = Integer.parseInt(header.group(2));
        String flagsText = header.group(3);
        List tokenLines = new ArrayList();
        for (int i = 0; i < lines.size(); i++)
        {
            String line = ((String)lines.get(i)).trim();
            if (!line.startsWith(headerText))
                throw new GridReaderException("Line " + (i+1) + " does not start with " + headerText);
            String rest = line.substring(headerText.length());
            if (!rest.matches("(\\d+:)*\\d*"))
                throw new GridReaderException("Line " + (i+1) + " holds more than cage numbers");
            tokenLines.add(rest.split(":"));
        }
        // an uncaged cell (sum 0) gets another id on each line: compare only whether it is uncaged
        List cagedLines = new ArrayList();
        for (int i = 0; i < tokenLines.size(); i++)
        {
            String[] caged = ((String[])tokenLines.get(i)).clone();
            for (int k = 0; k < caged.length; k++)
                if (caged[k].length() > 0 && Integer.parseInt(caged[k]) >>> 8 == 0) caged[k] = "0";
            cagedLines.add(caged);
        }
        Layout layout = layoutOfLines(cagedLines, true);
        if (blockHeight * blockWidth != layout._size)
            throw new GridReaderException("Blocks " + blockHeight + "x" + blockWidth + " do not fit a grid of size " + layout._size);
        GridModel grid = layout.newGrid();
        // "1x<size>" is written for a grid without rectangular blocks
        if (blockHeight > 1 && blockWidth > 1) grid.makeRectangularBlocks(blockWidth, blockHeight);
        int flags = flagsText.equals("d") ? 1 : (flagsText.length() == 0) ? 0 : Integer.parseInt(flagsText);
        if ((flags & 1) != 0) grid.makeMainDiagonals();
        if ((flags & 2) != 0) grid.makeWindokuGroups();
        if ((flags & 4) != 0) grid.addNonConsecutives(GridModel.kAdjacent);

        TreeMap cages = new TreeMap();
        Map sums = new HashMap();
        for (int i = 0; i < tokenLines.size(); i++)
        {
            String[] tokens = (String[])tokenLines.get(i);
            OverlappingVariant.SubGrid subGrid = layout._subGrids[i];
            for (int k = 0; k < tokens.length; k++)
            {
                int cageIdPlusSum = Integer.parseInt(tokens[k]);
                Integer id = Integer.valueOf(cageIdPlusSum & 0xff);
                GridModel.CellSet set = (GridModel.CellSet)cages.get(id);
                if (set == null) cages.put(id, set = grid.newCellSet());
                set.add(grid.getCellAtRowColumn(subGrid, k / layout._size, k % layout._size));
                sums.put(id, Integer.valueOf(cageIdPlusSum >>> 8));
            }
        }
        for (Iterator it = cages.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            GridModel.CellSet set = (GridModel.CellSet)entry.getValue();
            int sum = ((Integer)sums.get(entry.getKey())).intValue();
            // cells outside every cage were written as one-cell cages without a sum
            if (set.size() == 1 && sum == 0) continue;
            addCage(grid, set, (Integer)entry.getKey(), sum);
        }
        return grid;
    }

    /**
     * The 81-character killer: the first cell of a cage holds its sum (0-9, A-Z, a-z), each
     * other cell an arrow to a cell of the same cage nearer the first one.
     */
    private GridModel readKillerString(String s) throws Exception
    {
        final int width = 9;
        int[] arrowDirections = new int[] { -width, -1, 1, width, -width-1, -width+1, width-1, width+1 };
        int[] next = new int[81];
        int[] sums = new int[81];
        for (int i = 0; i < 81; i++)
        {
            char ch = s.charAt(i);
            int arrow = ARROWS.indexOf(ch);
            next[i] = -1;
            if (arrow >= 0)
            {
                next[i] = i + arrowDirections[arrow];
                if (next[i] < 0 || next[i] >= 81)
                    throw new GridReaderException("Arrow '" + ch + "' points out of the grid");
            } else if (ch >= '0' && ch <= '9')
                sums[i] = ch - '0';
            else if (ch >= 'A' && ch <= 'Z')
                sums[i] = ch - 'A' + 10;
            else if (ch >= 'a' && ch <= 'z')
                sums[i] = ch - 'a' + 36;
            else
                throw new GridReaderException("Unexpected '" + ch + "' in a killer grid");
        }
        GridModel grid = new GridModel(9);
        grid.makeRectangularBlocks(0, 0);
        TreeMap cages = new TreeMap();
        for (int i = 0; i < 81; i++)
        {
            int head = i;
            for (int steps = 0; next[head] >= 0; steps++)
            {
                if (steps > 81)
                    throw new GridReaderException("Arrows run in a circle");
                head = next[head];
            }
            Integer key = Integer.valueOf(head);
            GridModel.CellSet set = (GridModel.CellSet)cages.get(key);
            if (set == null) cages.put(key, set = grid.newCellSet());
            set.add(grid._cells[i]);
        }
        int nextId = 1;
        for (Iterator it = cages.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            GridModel.CellSet set = (GridModel.CellSet)entry.getValue();
            int sum = sums[((Integer)entry.getKey()).intValue()];
            if (set.size() == 1 && sum == 0) continue;
            addCage(grid, set, Integer.valueOf(nextId++), sum);
        }
        return grid;
    }

    /**
     * Plain givens: a boxed grid, a space separated grid, one character per cell (on one line or
     * one line per row), or one line of 81 characters per subgrid of an overlapping variant.
     */
    private GridModel readGivens(List lines) throws Exception
    {
        String first = ((String)lines.get(0)).trim();
        boolean boxed = first.startsWith("+");
        boolean compact = !boxed;
        for (int i = 0; i < lines.size() && compact; i++)
            if (((String)lines.get(i)).trim().indexOf(' ') >= 0) compact = false;

        if (compact)
        {
            int len = first.length();
            for (int i = 1; i < lines.size(); i++)
                if (((String)lines.get(i)).trim().length() != len)
                    throw new GridReaderException("Lines of different lengths");
            if (lines.size() == 1 || len == lines.size())
            {
                // the whole grid, on one line or one line per row
                StringBuffer all = new StringBuffer();
                for (int i = 0; i < lines.size(); i++)
                    all.append(((String)lines.get(i)).trim());
                int size = (int)Math.round(Math.sqrt(all.length()));
                if (size * size != all.length())
                    throw new GridReaderException("Unknown format");
                String[][] cells = new String[size][size];
                for (int i = 0; i < all.length(); i++)
                    cells[i / size][i % size] = all.substring(i, i+1);
                GridModel grid = layoutGrid(cells);
                if (grid == null)
                {
                    grid = new GridModel(size);
                    makeDefaultBlocks(grid);
                }
                setGivens(grid, cells);
                return grid;
            }
            // one line per subgrid
            List tokenLines = new ArrayList();
            for (int i = 0; i < lines.size(); i++)
            {
                String line = ((String)lines.get(i)).trim();
                String[] tokens = new String[line.length()];
                for (int k = 0; k < tokens.length; k++)
                    tokens[k] = line.substring(k, k+1);
                tokenLines.add(tokens);
            }
            GridModel grid = layoutGrid(tokenLines);
            Layout layout = null;
            if (grid == null)
            {
                layout = layoutOfLines(tokenLines, false);
                grid = layout.newGrid();
                makeDefaultBlocks(grid);
            } else
                layout = new Layout(grid._gridSize, grid._overlapVariant);
            for (int i = 0; i < tokenLines.size(); i++)
            {
                String[] tokens = (String[])tokenLines.get(i);
                for (int k = 0; k < tokens.length; k++)
                    setGiven(grid, grid.getCellAtRowColumn(layout._subGrids[i], k / layout._size, k % layout._size), tokens[k]);
            }
            return grid;
        }

        // a boxed or space separated grid of the whole board
        int blockWidth = 0;
        int blockHeight = 0;
        List rows = new ArrayList();
        if (boxed)
        {
            // "+-" and "--" per cell of the first block
            blockWidth = (first.indexOf('+', 1) - 2) / 2;
            for (int i = 1; i < lines.size(); i++)
            {
                String line = ((String)lines.get(i)).trim();
                if (line.startsWith("+"))
                {
                    if (blockHeight == 0) blockHeight = rows.size();
                } else if (line.startsWith("|"))
                {
                    // keep the cells two characters apart, as in the unboxed grid
                    line = line.replace("| ", "");
                    rows.add(line.endsWith("|") ? line.substring(0, line.length() - 1) : line);
                } else
                    throw new GridReaderException("Unexpected line \"" + line + "\"");
            }
        } else
        {
            for (int i = 0; i < lines.size(); i++)
                rows.add(lines.get(i));
        }
        int height = rows.size();
        String[][] cells = new String[height][];
        boolean square = true;
        for (int r = 0; r < height; r++)
        {
            String row = ((String)rows.get(r)).trim();
            cells[r] = (row.length() == 0) ? new String[0] : row.split("\\s+");
            if (cells[r].length != height) square = false;
        }
        if (!square)
        {
            // void cells of an overlapping variant: a space, two characters per cell
            int width = 0;
            for (int r = 0; r < height; r++)
                width = Math.max(width, (((String)rows.get(r)).length() + 1) / 2);
            for (int r = 0; r < height; r++)
            {
                String row = (String)rows.get(r);
                cells[r] = new String[width];
                for (int c = 0; c < width; c++)
                {
                    char ch = (2*c < row.length()) ? row.charAt(2*c) : ' ';
                    cells[r][c] = (ch == ' ') ? null : String.valueOf(ch);
                }
            }
        }
        GridModel grid = layoutGrid(cells);
        if (grid == null)
        {
            // a board without void cells whose blocks cannot fill its rows, as butterfly's
            if (square && (!boxed || blockWidth * blockHeight == height))
                grid = new GridModel(height);
            else
                grid = new GridModel(9, null, null, variantOfCells(cells));
            if (blockWidth > 1 && blockHeight > 1)
                grid.makeRectangularBlocks(blockWidth, blockHeight);
        }
        setGivens(grid, cells);
        return grid;
    }

    private static void makeDefaultBlocks(GridModel grid) throws Exception
    {
        int height = GridModel.getDefaultBlockHeight(grid._gridSize);
        if (height > 1 && grid._gridSize / height > 1)
            grid.makeRectangularBlocks(0, 0);
    }

    /**
     * The overlapping variant whose cells are the non-void cells of the board, the default
     * variant first.
     */
    private static OverlappingVariant variantOfCells(String[][] cells) throws GridReaderException
    {
        List candidates = candidateVariants();
        for (int v = 0; v < candidates.size(); v++)
        {
            OverlappingVariant variant = (OverlappingVariant)candidates.get(v);
            if (variant.getHeight(9) == cells.length && variant.getWidth(9) == cells[0].length
                && sameCells(variant, cells))
                return variant;
        }
        throw new GridReaderException("Unknown grid of " + cells[0].length + " by " + cells.length + " cells");
    }

    private static boolean sameCells(OverlappingVariant variant, String[][] cells)
    {
        boolean[][] covered = new boolean[cells.length][cells[0].length];
        for (int g = 0; g < variant._subGrids.length; g++)
            for (int r = 0; r < 9; r++)
                for (int c = 0; c < 9; c++)
                    covered[variant._subGrids[g].globalRow(r)][variant._subGrids[g].globalColumn(c)] = true;
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++)
                if (covered[r][c] != (cells[r][c] != null)) return false;
        return true;
    }

    private static List candidateVariants()
    {
        List candidates = new ArrayList();
        OverlappingVariant preferred = OverlappingVariant.getDefaultOverlappingVariant();
        if (preferred != null) candidates.add(preferred);
        for (int i = 0; i < VARIANT_IDS.length; i++)
        {
            OverlappingVariant variant = OverlappingVariant.getOverlappingVariant(VARIANT_IDS[i]);
            if (variant != null && variant != preferred) candidates.add(variant);
        }
        return candidates;
    }

    /**
     * Size and overlapping variant of text written one line per subgrid.
     */
    private static class Layout
    {
        final int _size;
        final OverlappingVariant _variant;
        // the subgrids the lines were written for, in order
        final OverlappingVariant.SubGrid[] _subGrids;

        Layout(int size, OverlappingVariant variant)
        {
            _size = size;
            _variant = variant;
            OverlappingVariant.SubGrid[] all = (variant != null) ? variant._subGrids : OverlappingVariant.sSimpleGrid;
            List subGrids = new ArrayList();
            for (int i = 0; i < all.length; i++)
                if (all[i].shouldReadWriteGivens()) subGrids.add(all[i]);
            _subGrids = (OverlappingVariant.SubGrid[])subGrids.toArray(new OverlappingVariant.SubGrid[subGrids.size()]);
        }

        GridModel newGrid()
        {
            return new GridModel(_size, null, null, _variant);
        }
    }

    /**
     * One line: a simple grid of the size its token count gives. Several lines: the overlapping
     * variant with as many subgrids written, preferring the default variant, then one whose shared
     * cells get the same tokens from every line (and, for cages, whose cages meet on shared cells).
     */
    private static Layout layoutOfLines(List tokenLines, boolean cages) throws GridReaderException
    {
        int count = ((Object[])tokenLines.get(0)).length;
        for (int i = 1; i < tokenLines.size(); i++)
            if (((Object[])tokenLines.get(i)).length != count)
                throw new GridReaderException("Lines of different lengths");
        int size = (int)Math.round(Math.sqrt(count));
        if (size * size != count || size < GridModel.MIN_SIZE || size > GridModel.MAX_SIZE)
            throw new GridReaderException("No grid has " + count + " cells");
        if (tokenLines.size() == 1) return new Layout(size, null);

        Layout fallback = null;
        List candidates = candidateVariants();
        for (int v = 0; size == 9 && v < candidates.size(); v++)
        {
            Layout layout = new Layout(size, (OverlappingVariant)candidates.get(v));
            if (layout._subGrids.length != tokenLines.size()) continue;
            if (fallback == null) fallback = layout;
            if (sameSharedTokens(layout, tokenLines, cages)) return layout;
        }
        if (fallback == null)
            throw new GridReaderException("No overlapping variant has " + tokenLines.size() + " subgrids of " + count + " cells");
        return fallback;
    }

    private static boolean sameSharedTokens(Layout layout, List tokenLines, boolean cages)
    {
        int width = layout._variant.getWidth(layout._size);
        Map seen = new HashMap();
        // cages: a cage on several lines shares a cell between them; "0" is outside every cage
        Map cagePositions = new HashMap();
        for (int i = 0; i < tokenLines.size(); i++)
        {
            Object[] tokens = (Object[])tokenLines.get(i);
            OverlappingVariant.SubGrid subGrid = layout._subGrids[i];
            Map lineCages = new HashMap();
            for (int k = 0; k < tokens.length; k++)
            {
                Integer pos = Integer.valueOf(subGrid.globalRow(k / layout._size) * width + subGrid.globalColumn(k % layout._size));
                String token = (tokens[k] instanceof String[]) ? String.join("|", (String[])tokens[k]) : (String)tokens[k];
                Object other = seen.put(pos, token);
                if (other != null && !other.equals(token)) return false;
                if (cages && !token.equals("0"))
                    ((Set)lineCages.computeIfAbsent(token, t -> new HashSet())).add(pos);
            }
            for (Iterator it = lineCages.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                Set before = (Set)cagePositions.putIfAbsent(entry.getKey(), entry.getValue());
                if (before != null && Collections.disjoint(before, (Set)entry.getValue())) return false;
                if (before != null) before.addAll((Set)entry.getValue());
            }
        }
        return true;
    }

    /**
     * A copy of the layout grid, cleared for reading, when its board has the cells given.
     */
    private GridModel layoutGrid(String[][] cells) throws Exception
    {
        GridModel grid = layoutCopy();
        if (grid == null || grid._gridHeight != cells.length || grid._gridWidth != cells[0].length) return null;
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++)
                if ((grid.getCellAtRowColumn(r, c) == null) != (cells[r][c] == null)) return null;
        grid.clearForReading();
        return grid;
    }

    private GridModel layoutGrid(List tokenLines) throws Exception
    {
        GridModel grid = layoutCopy();
        if (grid == null || grid._overlapVariant == null) return null;
        Layout layout = new Layout(grid._gridSize, grid._overlapVariant);
        if (layout._subGrids.length != tokenLines.size()) return null;
        for (int i = 0; i < tokenLines.size(); i++)
            if (((Object[])tokenLines.get(i)).length != grid._gridSize * grid._gridSize) return null;
        grid.clearForReading();
        return grid;
    }

    private GridModel layoutCopy() throws Exception
    {
        if (_layout == null) return null;
        return (GridModel)new ObjectInputStream(new ByteArrayInputStream(_layout)).readObject();
    }

    private static void setGivens(GridModel grid, String[][] cells) throws GridReaderException
    {
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++)
                if (cells[r][c] != null)
                    setGiven(grid, grid.getCellAtRowColumn(r, c), cells[r][c]);
    }

    /**
     * "." (or "0" when 0 is not a value of the grid) leaves the cell empty.
     */
    private static void setGiven(GridModel grid, CellModel cell, String text) throws GridReaderException
    {
        if (text.equals(".")) return;
        int value = valueIndex(grid, text);
        if (value < 0)
        {
            if (text.equals("0")) return;
            throw new GridReaderException("\"" + text + "\" is not a value of the grid");
        }
        cell.setValueState(value, CellModel.STATE_GIVEN);
    }

    /**
     * The index of the value text names: the value shown as text (in any case), else the value
     * of that number, in base 36 for one character (A = 10); -1 for none.
     */
    static int valueIndex(GridModel grid, String text)
    {
        for (int i = 0; i < grid._gridSize; i++)
            if (grid._allValues[i].equalsIgnoreCase(text)) return i;
        try
        {
            int value = grid.bitForNumber(Integer.parseInt(text, (text.length() == 1) ? 36 : 10));
            return (value >= 0) ? value : -1;
        } catch (NumberFormatException ex)
        {
            return -1;
        }
    }
}
