/*
 * Turns a kind string stored on a constraint collection into concrete sudoku constraints for a
 * grid, using nested builders for value domains, anti-chess pairs, diagonals and windoku groups.
 * Each builder's rebuildCollection reaches the grid through coll._grid and reads _gridSize,
 * width/height or the overlapping variant's subgrids. It then empties the collection and refills
 * it, throwing DesignException when a kind or grid shape cannot be handled. The grid's cell array,
 * constraint set and colour counter are transient, so serialization keeps only the sizes and the
 * variant.
 */
package welvavex;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class GridModel
    implements ConstraintsCollection.CollectionListener, CellModel.CellListener, Serializable
{

    /**
     * Raised by the builders when a kind token cannot be parsed or the grid's shape does not suit
     * the requested constraints; it is a ConflictException, so code catching that type also
     * receives it.
     */
    public static class DesignException
        extends ConflictException
    {

        public DesignException(String mes)
        {
            super(mes);
        }

        public DesignException(String mes, Throwable th)
        {
            super(mes, th);
        }

        public DesignException(Throwable th)
        {
            super(th);
        }
    }

    public static class DomainsBuilder extends ConstraintsBuilder
    {

        /**
         * Returns at once for user-defined collections or a null kind, leaving their constraints
         * untouched; otherwise it rebuilds from scratch, so calling it twice yields the same set
         * rather than doubling it.
         */
        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            if (coll.isUserDefined() || coll.kind == null)
                return;
            GridModel model = coll._grid;
            int dim = model._gridSize;

            coll.removeAllConstraints(false);
            // The grid's _nextColorIdx is reset before any new constraint is created, so the
            // counter starts from zero on every rebuild.
            model._nextColorIdx = 0;

            // Tokens are handled independently, e.g. "even-odd;3-ranges" adds the two parity
            // domains and then the range domains; a token matching none of the forms is skipped
            // silently.
            String kinds[] = coll.kind.split(";");
            for (int i = 0; i < kinds.length; i++)
                if ("even-odd".equals(kinds[i]))
                {
                    // Index 0 is labelled as the even set and index 1 as the odd set, each label
                    // being the resource text followed by the set's values in braces.
                    MyBitSet domains[] = model.getEvenOddDomains();
                    coll.addConstraint(new DomainConstraint(model, domains[0],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainEvenLabel")))).append(" {").append(model.stringForPossibilities(domains[0])).append('}').toString()));
                    coll.addConstraint(new DomainConstraint(model, domains[1],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainOddLabel")))).append(" {").append(model.stringForPossibilities(domains[1])).append('}').toString()));
                } else
                if ("low-high".equals(kinds[i]))
                {
                    MyBitSet domains[] = model.getLowHighDomains();
                    coll.addConstraint(new DomainConstraint(model, domains[0],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainLowLabel")))).append(" {").append(model.stringForPossibilities(domains[0])).append('}').toString()));
                    coll.addConstraint(new DomainConstraint(model, domains[1],
                        (new StringBuilder(String.valueOf(WelvaVex.getResString("domainHighLabel")))).append(" {").append(model.stringForPossibilities(domains[1])).append('}').toString()));
                } else
                {
                    int idx;
                    // indexOf must be greater than 0, so a numeric prefix is required: "3-cyclic"
                    // gives idx 1 and parses "3", while a bare "-cyclic" matches neither branch
                    // and is ignored.
                    if ((idx = kinds[i].indexOf("-cyclic")) > 0)
                    {
                        try
                        {
                            dim = Integer.parseInt(kinds[i].substring(0, idx));
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric prefix such as "x-cyclic" is reported with the whole
                            // token in the message instead of leaking a NumberFormatException.
                            throw new DesignException((new StringBuilder("Unsupported domain kind ")).append(kinds[i]).toString());
                        }
                        MyBitSet domains[] = model.getCyclicDomains(dim);
                        for (int j = 0; j < domains.length; j++)
                            coll.addConstraint(new DomainConstraint(model, domains[j]));

                    } else
                    if ((idx = kinds[i].indexOf("-ranges")) > 0)
                    {
                        try
                        {
                            dim = Integer.parseInt(kinds[i].substring(0, idx));
                        }
                        catch (NumberFormatException e)
                        {
                            throw new DesignException((new StringBuilder("Unsupported domain kind ")).append(kinds[i]).toString());
                        }
                        MyBitSet domains[] = model.getRangeDomains(dim);
                        for (int j = 0; j < domains.length; j++)
                            coll.addConstraint(new DomainConstraint(model, domains[j]));

                    }
                }
        }

        /**
         * These strings are the literal forms tested above; k3Cyclic and k3Ranges are particular
         * cases of the N-cyclic and N-ranges forms, whose prefix may be any integer.
         */
        public static final String kEvenOdd = "even-odd";
        public static final String kLowHigh = "low-high";
        public static final String k3Cyclic = "3-cyclic";
        public static final String k3Ranges = "3-ranges";

        public DomainsBuilder()
        {
            super("domains", DomainCollection.class, 4, 100);
        }
    }

    public static class AntiChessBuilder extends ConstraintsBuilder
    {

        /**
         * The collection moves its cells first, and only then are names recomputed, because a
         * two-cell constraint's name is built from its cells' current display names in the form "A
         * <> B".
         */
        public void affineTransform(ConstraintsCollection coll, MyTransform trans, int size[])
            throws DesignException
        {
            coll.affineTransform(trans, size);
            if (coll._constraints.isEmpty())
                return;
            CellModel pair[] = new CellModel[2];
            int i = 0;
            for (int cnt = coll._constraints.size(); i < cnt; i++)
            {
                AbstractConstraint cons = (AbstractConstraint)coll._constraints.get(i);
                if (cons._cells.size() == 2)
                {
                    // toArray reuses the two-slot array, which fits because only constraints with
                    // exactly two cells reach this line.
                    pair = (CellModel[])cons._cells.toArray(pair);
                    cons.displayName = (new StringBuilder(String.valueOf(pair[0].getDisplayName()))).append(" <> ").append(pair[1].getDisplayName()).toString();
                }
            }

        }

        /**
         * Each token is looked up in sChessDXDY; a token with no entry adds nothing.
         */
        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            if (coll.isUserDefined() || coll.kind == null)
                return;
            coll.removeAllConstraints(false);
            
            GridModel model = coll._grid;
            int width = model._gridWidth;
            int height = model._gridHeight;
            String kinds[] = coll.kind.split(";");
            for (int i = 0; i < kinds.length; i++)
            {
                int basis[] = (int[])sChessDXDY.get(kinds[i]);
                if (basis != null)
                {
                    // The basis is read as consecutive (column, row) offset pairs; the bound
                    // basis.length - 1 drops a trailing unpaired element.
                    for (int j = 0; j < basis.length - 1; j += 2)
                    {
                        int c0 = basis[j];
                        int r0 = basis[j + 1];
                        // orthogonal moves are already excluded by rows and columns of a simple latin square
                        if ((c0 == 0 || r0 == 0) && model.isSimpleGrid() && model.isKindOfLatinSquare())
                            continue;
                        // Every existing cell is paired with up to four partners at (r+r0, c∓c0)
                        // and the transposed (r+c0, c∓r0). For offset (1,2), cell (0,0) gets (2,1)
                        // and (1,2), while (2,-1) and (1,-2) fall outside the grid, return null
                        // and are skipped.
                        for (int r = 0; r < height; r++)
                        {
                            for (int c = 0; c < width; c++)
                            {
                                CellModel c1 = model.getCellAtRowColumn(r, c);
                                if (c1 == null)
                                    continue;
                                CellModel c2 = model.getCellAtRowColumn(r + r0, c - c0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                                c2 = model.getCellAtRowColumn(r + r0, c + c0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                                // With equal offsets, e.g. (1,1), the transposed positions
                                // coincide with the two just tried, so they are skipped.
                                if (c0 == r0)
                                    continue;
                                c2 = model.getCellAtRowColumn(r + c0, c - r0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                                c2 = model.getCellAtRowColumn(r + c0, c + r0);
                                if (c2 != null)
                                    model.addNoDup(coll, c1, c2);
                            }

                        }

                    }

                }
            }

        }

        public AntiChessBuilder()
        {
            super("antiChess", ConstraintsCollection.class, 0, 40);
        }
    }

    public static class DiagonalsBuilder extends ConstraintsBuilder
    {

        /**
         * The name is computed once and cached in con.displayName. A constraint without cells
         * returns "" and caches nothing.
         */
        public String getDisplayName(ConstraintsCollection coll, AbstractConstraint con)
        {
            if (con.displayName == null)
            {
                CellModel start = con.firstCell();
                if (start == null)
                    return "";
                CellModel end = con.lastCell();
                GridModel model = con._grid;
                ParamString format = new ParamString(DocFrame.resbundle, "diagonalsLabel");
                // "\" is chosen when the diagonal runs to a higher column, e.g. from (0,0) to
                // (8,8), and "/" otherwise. Only a full-length EachOneConstraint on a simple grid
                // shows the bare symbol; other diagonals add their end cells' names.
                String c0 = start._column < end._column ? "\\" : "/";
                if ((con instanceof EachOneConstraint) && model.isSimpleGrid())
                    format.replaceFirst("_IDX_", c0);
                else
                    format.replaceFirst("_IDX_", (new StringBuilder(String.valueOf(c0))).append(start.getDisplayName()).append('-').append(end.getDisplayName()).toString());
                con.displayName = format.toString();
            }
            return con.displayName;
        }

        /**
         * Two constraints including an EachOneConstraint are read as the main pair and given kind
         * "2-main". Anything else gets a null kind, which makes rebuildCollection leave it
         * unchanged.
         */
        protected void initCollectionAttrs(ConstraintsCollection coll)
        {
            if (coll._constraints.size() == 2 && coll._grid.hasConstraintsOfClass(coll._constraints, EachOneConstraint.class))
            {
                coll.flags = 0;
                coll.kind = "2-main";
            } else
            {
                coll.flags = 1;
                coll.kind = null;
            }
        }

        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            if (coll.isUserDefined() || coll.kind == null)
                return;
            // An unknown kind returns before anything is removed, so the existing constraints
            // stay.
            int ddispl[] = (int[])sDiagonalsDX.get(coll.kind);
            if (ddispl == null)
                return;
            GridModel model = coll._grid;
            int dim = model._gridSize;
            int displlen = ddispl.length;
            // The largest offset is checked before removeAllConstraints, so a grid that is too
            // small throws while the old constraints are still in place.
            if (ddispl[displlen - 1] > dim)
                throw new DesignException("The grid size is too small");
             
            coll.removeAllConstraints(false);
            // Four scratch sets are reused for every subgrid and offset and cleared after each
            // constraint is built from them.
            CellSet ss[] = {
                model.newCellSet(), model.newCellSet(), model.newCellSet(), model.newCellSet()
            };
            OverlappingVariant variant = model._overlapVariant;
            OverlappingVariant.SubGrid subgrids[];
            
            // With no overlapping variant, sSimpleGrid supplies the subgrid list, so the same loop
            // serves plain and overlapping grids.
            if (variant != null)
                subgrids = variant._subGrids;
            else
                subgrids = OverlappingVariant.sSimpleGrid;
            
            for (int s = 0; s < subgrids.length; s++)
            {
                OverlappingVariant.SubGrid subGrid = subgrids[s];
                for (int c = 0; c < displlen; c++)
                {
                    int rowinc = ddispl[c];
                    // Offset 0 means the two full diagonals, which must hold every value once. On
                    // a 9-grid the second runs (0,8), (1,7) … (8,0).
                    if (rowinc == 0)
                    {
                        for (int r = 0; r < dim; r++)
                        {
                            ss[0].add(model.getCellAtRowColumn(subGrid, r, r));
                            ss[1].add(model.getCellAtRowColumn(subGrid, r, dim - r - 1));
                        }

                        EachOneConstraint main0 = new EachOneConstraint(ss[0], model);
                        if (variant == null) // ID for main diagonals
                            main0._id = "D\\";
                        coll.addConstraint(main0);
                        ss[0].clear();

                        EachOneConstraint main1 = new EachOneConstraint(ss[1], model);
                        if (variant == null)
                            main1._id = "D/";
                        coll.addConstraint(main1);
                        ss[1].clear();
                    } else
                    {
                        // Offset k gives four shorter diagonals of dim - k cells, parallel to the
                        // main ones. For dim 9 and k 3: (0,3)…(5,8), (0,5)…(5,0), (3,0)…(8,5) and
                        // (3,8)…(8,3). A range below 2 would produce a single cell and is skipped.
                        int range = dim - rowinc;
                        if (range >= 2)
                        {
                            for (int i0 = 0; i0 < range; i0++)
                            {
                                ss[0].add(model.getCellAtRowColumn(subGrid, i0, rowinc + i0));
                                ss[1].add(model.getCellAtRowColumn(subGrid, i0, dim - (1 + rowinc + i0)));
                                ss[2].add(model.getCellAtRowColumn(subGrid, rowinc + i0, i0));
                                ss[3].add(model.getCellAtRowColumn(subGrid, rowinc + i0, dim - (1 + i0)));
                            }

                            for (int i0 = 0; i0 < 4; i0++)
                            {
                                // Shorter diagonals only forbid repeats, and a cell set already
                                // holding a NoDuplicateConstraint in this collection is not added
                                // a second time.
                                if (coll.getConstraint(ss[i0], NoDuplicateConstraint.class) == null)
                                    coll.addConstraint(new NoDuplicateConstraint(ss[i0], model));
                                ss[i0].clear();
                            }

                        }
                    }
                }

            }

        }

        public static final String kDiagonals2Main = "2-main";
        public static final String kDiagonalsBoldX = "bold-x";
        public static final String kDiagonalsLargeX = "large-x";
        public static final String kDiagonalsSnowflake = "snowflake";
        public static final String kDiagonalsArgyle = "argyle";
        /**
         * Maps a diagonals kind to its offsets: 0 stands for the two main diagonals, and k > 0
         * stands for the four diagonals k cells away. The last entry is the largest, which is the
         * one compared with the grid size.
         */
        static final HashMap sDiagonalsDX = new HashMap();
        static 
        {
            sDiagonalsDX.put("2-main", new int[] {
                0
            });
            sDiagonalsDX.put("bold-x", new int[] {
                0, 1
            });
            sDiagonalsDX.put("large-x", new int[] {
                0, 2
            });
            sDiagonalsDX.put("snowflake", new int[] {
                0, 3
            });
            sDiagonalsDX.put("argyle", new int[] {
                1, 4
            });
        }

        public DiagonalsBuilder()
        {
            super("diagonals", ConstraintsCollection.class, 0, 30);
        }
    }

    public static class WindokuGroupsBuilder extends ExactCoverBuilder
    {

        /**
         * Creating the collection is refused unless the default block height squared equals the
         * grid size and is at least 2, e.g. a 9-grid whose block height is 3.
         */
        protected ConstraintsCollection allocCollection(GridModel grid, int ord, String kind)
            throws DesignException
        {
            int size = grid._gridSize;
            int blkheight = GridModel.getDefaultBlockHeight(size);
            if (blkheight < 2 || blkheight * blkheight != size)
                throw new DesignException("Windoku groups requires a square grid (2x2, 3x3, 4x4...)");
            else
                return super.allocCollection(grid, ord, kind);
        }

        /**
         * Unlike the other builders it ignores isUserDefined and kind and always rebuilds. The
         * constraints are removed before the shape check, so a failing check leaves the collection
         * empty.
         */
        public void rebuildCollection(ConstraintsCollection coll)
            throws DesignException
        {
            GridModel model = coll._grid;
            coll.removeAllConstraints(false);
            
            int size = model._gridSize;
            int blkheight = GridModel.getDefaultBlockHeight(size);
            if (blkheight < 2 || blkheight * blkheight != size)
                throw new DesignException("Windoku groups requires a square grid (2x2, 3x3, 4x4...)");
            
            CellSet domain = model.newCellSet();
            OverlappingVariant variant = model._overlapVariant;
            OverlappingVariant.SubGrid subgrids[];
            if (variant != null)
                subgrids = variant._subGrids;
            else
                subgrids = OverlappingVariant.sSimpleGrid;
            for(int g=0; g<subgrids.length; ++g)
            {
                OverlappingVariant.SubGrid subGrid = subgrids[g];
                // the first band is spread over the grid, the others are the windows offset by one
                for (int sr=0, rowbase=0, rowinc=blkheight+1; sr < blkheight; rowbase += sr == 0 ? 1 : blkheight+1, sr++, rowinc=1)
                {
                    for (int sc=0, colbase=0, colinc=blkheight+1; sc < blkheight; colbase += sc == 0 ? 1 : blkheight+1, sc++, colinc=1)
                    {
                        for (int r=0, rr=rowbase; r < blkheight; r++, rr += rowinc)
                            for (int c=0, cc=colbase; c < blkheight; c++, cc += colinc)
                                domain.add(model.getCellAtRowColumn(subGrid, rr, cc));
                        coll.addConstraint(new EachOneConstraint(domain, model));
                        domain.clear();
                    }
                }
            }
        }

        public WindokuGroupsBuilder()
        {
            super("windoku", 0, 10, "GroupsIndexes");
        }
    }

    /**
     * Reset to 0 by DomainsBuilder at the start of each rebuild; being transient, it is not
     * restored by deserialization.
     */
    private transient int _nextColorIdx = 0;

    /**
     * The number of values and the side length used by the diagonal and windoku builders, which
     * index rows and columns from 0 to _gridSize - 1.
     */
    int _gridSize;
    /**
     * Width and height bound the anti-chess scan, which covers every row and column position and
     * skips those without a cell.
     */
    int _gridWidth;
    int _gridHeight;
    /**
     * When null the builders treat the grid as one simple grid and use sSimpleGrid.
     */
    OverlappingVariant _overlapVariant;

    /**
     * The cells and constraint set are transient and are not written by serialization.
     */
    transient CellModel _cells[];
    transient Set _constraints;
    /**
     * Maps an anti-chess kind to a flat array of (column, row) offset pairs that AntiChessBuilder
     * reads two at a time.
     */
    static final HashMap sChessDXDY;
    
}
