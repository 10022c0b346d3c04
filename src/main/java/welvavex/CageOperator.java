/*
 * Defines the fixed set of cage operators a puzzle designer can choose from, each an anonymous
 * subclass held in a public constant. Every operator both feeds the cage settings dialog and
 * builds the grid constraint for a selected group of cells. createConstraint checks the cell count
 * and the given result; when no result is given, it derives one from the grid's solved values or
 * from the union of the cells' possibilities, then picks the concrete constraint class.
 * updateMinMax reads the grid through the dialog's owner frame and sends back either a numeric
 * range or a list of allowed results. Identity rests on an ordinal taken from a static counter at
 * construction, which drives equality, ordering and the mapping of a deserialized operator back to
 * its shared constant.
 */
package welvavex;

import java.awt.Component;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * A class that represents all possible operators in a cage.
 */
public abstract class CageOperator extends MyComboBox.MyAbstractItem implements Serializable, Comparable {
    /**
     * Declared above the constants so that it is already 0 when the first constant is built;
     * static initializers run in textual order.
     */
    private static int sNextOrdinal = 0;
    /**
     * Each construction takes the next counter value, so the constants get 0 to 6 in declaration
     * order (SUM 0 through NONE 6); equals, hashCode, compareTo and readResolve all rely on these
     * numbers.
     */
    private final int mOrdinal = sNextOrdinal++;


    ///////////////////////// PUBLIC CONSTANTS /////////////////////////

    /** Add all cells */
    public static final CageOperator OPER_SUM = new CageOperator() {
        public String getDisplayName() { return "Add +"; }
        public String getResultLabel() { return "Sum:"; }
        public String getOperatorStr(boolean ascii) { return "+"; }
        public String getToolTipStr() { return "All cells add up to the given sum"; }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd)
                throws GridModel.DesignException {
            int cellCount = cells.size();
            // Index counts into _intValues and the cell sets below are bounded by this size.
            int gridSize = grid._gridSize;
            if (cellCount < 1 || cellCount > gridSize) {
                throw new GridModel.DesignException(
                    "Should select one to " + gridSize + " cells");
            }
            // A null n means "derive the sum"; the 0 here is only a placeholder until one of the
            // branches below computes it.
            int sum = (n==null) ? 0 : n.intValue();
            // An explicit cd wins; otherwise repeats are forbidden exactly when the grid reports
            // the cells as buddies.
            CageDuplicate _cd = (cd==null)
                ? (grid.areCellsBuddies(cells) ? CageDuplicate.CANNOT_DUPLICATE
                    : CageDuplicate.MAY_DUPLICATE)
                : cd;
            if (_cd == CageDuplicate.CANNOT_DUPLICATE) {
                // The union of all candidate values across the cage, used to check that enough
                // distinct values exist for distinct cells.
                MyBitSet possibilities = new MyBitSet();
                for (Iterator it=cells.iterator(); it.hasNext();) {
                    CellModel cm = (CellModel)it.next();
                    possibilities.unionSet(cm._possibilities);
                }
                if (n == null) {

                    // To derive a sum without a solved grid, the union must hold exactly one value
                    // per cell, so the sum is fixed. For example, three cells whose candidates
                    // together are {1,2,4} give a sum of 7, while {1,2,3,4} leaves the sum
                    // undecided and throws.
                    if (possibilities.count() != cellCount) {
                        throw new GridModel.DesignException("There are " +
                            possibilities.count() + " possibilities for " +
                            cellCount + " cells");
                    }
                    sum = possibilities.getSum(grid._intValues);
                }
                else {
                    // With a given sum, distinct cells need at least as many distinct candidate
                    // values as cells.
                    if (possibilities.count() < cellCount) {
                        throw new GridModel.DesignException(
                            "There are only " + possibilities.count() + 
                            " possibilities for " + cellCount + " cells");
                    }
                }
                // A cage as large as the grid size must hold every value once, so its sum can only
                // be _eachOneSum, and the more specific EachOneConstraint is used.
                if (cellCount == gridSize) {
                    if (sum != grid._eachOneSum) {
                        throw new GridModel.DesignException(
                            "Sum does not equal " + grid._eachOneSum);
                    }
                    return new EachOneConstraint(cells, grid);
                }
                return new SumConstraint(cells, grid, sum);
            }
            else {
                if (n == null) {
                    // With repeats allowed, the union says nothing about the sum, so the sum can
                    // only be read from a fully solved grid.
                    if (!grid.isSolved()) {
                        throw new GridModel.DesignException("The grid is not solved");
                    }
                    sum = 0;
                    for (Iterator it=cells.iterator(); it.hasNext();) {
                        CellModel cm = (CellModel)it.next();
                        // _value is an index into _intValues, not the displayed number; the table
                        // maps it to the value being summed.
                        sum += grid._intValues[cm._value];
                    }
                }
                return new PlusMinusConstraint(cells, grid, sum);
            }
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            GridModel grid = ((DocFrame)dlg.getOwner())._grid;
            int gridSize = grid._gridSize;
            // getMaxRepeat counts extra repeats, so 0 means each value may appear once; the +1
            // turns it into copies allowed per value.
            int maxRepeat = dlg.getMaxRepeat()+1;
            int cellCount = dlg.getNumCells();
            int minSum = 0;
            int maxSum = 0;
            int i = 0;
            // Fills the cage greedily, taking up to maxRepeat copies of the smallest values for
            // the minimum and of the largest for the maximum. With _intValues {1,2,3,4}, 3 cells
            // and maxRepeat 2, the loop gives min 2*1+1*2=4 and max 2*4+1*3=11.
            while (cellCount > 0) {
                int rcount = Math.min(maxRepeat,cellCount);
                minSum += rcount*grid._intValues[i];
                maxSum += rcount*grid._intValues[gridSize-1-i];
                cellCount -= maxRepeat;
                ++i;
            }
            dlg.setResultMinMax(minSum, maxSum);
        }
    };

    /** Subtract two cells */
    public static final CageOperator OPER_DIFFERENCE = new CageOperator() {
        public String getDisplayName() { return "Subtract -"; }
        public String getResultLabel() { return "Difference:"; }
        public String getOperatorStr(boolean ascii) { return "-"; }
        public String getToolTipStr() {
            // The tool tip switches on mEnabled, which stays true until setEnabled changes it.
            return (mEnabled) ?
                "The absolute difference between the two cells equals the given number" :
                "Requires to select two cells"; }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd)
                throws GridModel.DesignException {
            if (cells.size() != 2) {
                throw new GridModel.DesignException("Should select two cells");
            }
            // The array has exactly the collection's size of 2, so toArray fills it instead of
            // allocating another one.
            CellModel[] cms = (CellModel[])cells.toArray(new CellModel[2]);
            int diff = 0;
            if (n == null) {
                if (!grid.isSolved()) {
                    throw new GridModel.DesignException("The grid is not solved");
                }
                // Order of the two cells does not matter because only the absolute difference is
                // kept.
                diff = Math.abs(grid._intValues[cms[0]._value] - grid._intValues[cms[1]._value]);
            }
            else {
                diff = n.intValue();
            }
            if (diff < 0) {
                throw new GridModel.DesignException("Difference is negative");
            }
            // A difference of 0 means the two cells hold the same value, so EqualConstraint
            // replaces DifferenceConstraint.
            if (diff != 0) {
                return new DifferenceConstraint(grid, cms[0], cms[1], diff);
            }
            return new EqualConstraint(grid, cms[0], cms[1], this);
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            GridModel grid = ((DocFrame)dlg.getOwner())._grid;
            int gridSize = grid._gridSize;
            // A difference of 0 needs a repeated value, so the minimum is 1 when no repeats are
            // allowed; the maximum is the largest value minus the smallest.
            int minDif = dlg.getMaxRepeat()==0 ? 1 : 0;
            dlg.setResultMinMax(minDif, grid._intValues[gridSize-1]-grid._intValues[0]);
        }
    };

    /** Multiply all cells */
    public static final CageOperator OPER_PRODUCT = new CageOperator() {
        public String getDisplayName() { return "Multiply \u00d7"; }
        public String getResultLabel() { return "Product:"; }
        // Only this operator and OPER_QUOTIENT give a different string in ASCII mode.
        public String getOperatorStr(boolean ascii) { return ascii ? "*" : "\u00d7"; }
        public String getToolTipStr() {
            return "The product of all cells equals the given number. Alias times";
        }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd) 
                throws GridModel.DesignException {
            int cellCount = cells.size();
            int gridSize = grid._gridSize;
            if (cellCount < 1 || cellCount > gridSize) {
                throw new GridModel.DesignException(
                    "Should select one to " + gridSize + " cells");
            }
            // Kept as long because a product of several cells can outgrow int.
            long prod = (n==null) ? 0 : n.longValue();
            CageDuplicate _cd = (cd==null)
                ? (grid.areCellsBuddies(cells) ? CageDuplicate.CANNOT_DUPLICATE
                    : CageDuplicate.MAY_DUPLICATE)
                : cd;
            if (_cd == CageDuplicate.CANNOT_DUPLICATE) {
                MyBitSet possibilities = new MyBitSet();
                for (Iterator it=cells.iterator(); it.hasNext();) {
                    CellModel cm = (CellModel)it.next();
                    possibilities.unionSet(cm._possibilities);
                }
                if (n == null) {
                    if (possibilities.count() != cellCount) {
                        throw new GridModel.DesignException("There are " +
                            possibilities.count() + " possibilities for " +
                            cellCount + " cells");
                    }
                    // As for the sum, a derived product needs exactly one candidate value per
                    // cell, e.g. candidates {2,3,5} for three cells give 30.
                    prod = possibilities.getProduct(grid._intValues);
                }
                else {
                    if (possibilities.count() < cellCount) {
                        throw new GridModel.DesignException(
                            "There are only " + possibilities.count() + 
                            " possibilities for " + cellCount + " cells");
                    }
                }
                // A full-size cage with distinct values can only have _eachOneProduct; unlike the
                // sum case, it still gets a ProductNoDupConstraint.
                if (cellCount == gridSize &&
                    prod != grid._eachOneProduct) {
                    throw new GridModel.DesignException(
                        "Product does not equal " + grid._eachOneProduct);
                }
                return new ProductNoDupConstraint(cells, grid, prod);
            }
            else {
                if (n == null) {
                    if (!grid.isSolved()) {
                        throw new GridModel.DesignException("The grid is not solved");
                    }
                    prod = 1;
                    for (Iterator it=cells.iterator(); it.hasNext();) {
                        CellModel cm = (CellModel)it.next();
                        // Starts from 1 so an empty product is neutral; each solved cell's mapped
                        // value multiplies in.
                        prod *= grid._intValues[cm._value];
                    }
                }
                return new ProductConstraint(cells, grid, prod);
            }
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            GridModel grid = ((DocFrame)dlg.getOwner())._grid;
            int maxRepeat = dlg.getMaxRepeat();
            int cellCount = dlg.getNumCells();
            // Products are not a continuous range, so the dialog gets a list of possible products
            // instead of a min/max pair.
            dlg.setResultListModel(
                ProductConstraint.getProducts(cellCount,
                                              maxRepeat,
                                              grid));
        }
    };

    /** One cell divided by another one */
    public static final CageOperator OPER_QUOTIENT = new CageOperator() {
        public String getDisplayName() { return "Divide \u00f7"; }
        public String getResultLabel() { return "Quotient:"; }
        public String getOperatorStr(boolean ascii) { return ascii ? "/" : "\u00f7"; }
        public String getToolTipStr() { 
            return (mEnabled)
                ? "The division of the two cells equals the given number. Rationals are not permitted, remainder is zero"
                : "Requires to select two cells";
        }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd)
                throws GridModel.DesignException {
            if (cells.size() != 2) {
                throw new GridModel.DesignException("Should select two cells");
            }
            CellModel[] cms = (CellModel[])cells.toArray(new CellModel[2]);
            int one = 0;
            if (n == null) {
                if (!grid.isSolved()) {
                    throw new GridModel.DesignException("The grid is not solved");
                }
                int i0 = grid._intValues[cms[0]._value];
                int i1 = grid._intValues[cms[1]._value];
                // Swaps so i0 is the larger value and the division is at least 1 whatever the cell
                // order.
                if (i0 < i1) {
                    int t = i0;
                    i0 = i1;
                    i1 = t;
                }
                // Only exact positive divisions qualify: cells 6 and 2 give 3, while 6 and 4 throw
                // because 6 % 4 is 2.
                if (i1 <= 0 || i0%i1 != 0) {
                    throw new GridModel.DesignException("Remainder is not zero");
                }
                one = i0/i1;
            }
            else {
                one = n.intValue();
            }
            if (one <= 0) {
                throw new GridModel.DesignException("Quotient is negative or zero");
            }
            // A quotient of 1 means equal values, so EqualConstraint is built with this operator
            // passed along.
            if (one != 1) {
                return new QuotientConstraint(grid, cms[0], cms[1], one);
            }
            return new EqualConstraint(grid, cms[0], cms[1], this);
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            GridModel grid = ((DocFrame)dlg.getOwner())._grid;
            int gridSize = grid._gridSize;
            // A quotient of 1 needs a repeated value, so the minimum is 2 when repeats are not
            // allowed.
            int minRatio = dlg.getMaxRepeat()==0 ? 2 : 1;
            int maxRatio = grid._intValues[gridSize-1];
            // The largest value is divided by the smallest only when that smallest exceeds 1; with
            // values 2 to 9 the maximum becomes 9/2 = 4 by integer division.
            if (grid._intValues[0] > 1) {
                maxRatio /= grid._intValues[0];
            }
            dlg.setResultMinMax(minRatio, maxRatio);
        }
    };

    /** One cell divided/multipled by another as rational. */
    public static final CageOperator OPER_RATIO = new CageOperator() {
        public String getDisplayName() { return "Ratio /"; }
        public String getResultLabel() { return "Ratio:"; }
        public String getOperatorStr(boolean ascii) { return "/"; }
        public String getToolTipStr() {
            return (mEnabled) ?
                "The division of the two cells equals the given ratio" :
                "Requires to select two cells"; }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd)
                throws GridModel.DesignException {
            if (cells.size() != 2) {
                throw new GridModel.DesignException("Should select two cells");
            }
            CellModel[] cms = (CellModel[])cells.toArray(new CellModel[2]);
            Rational ratio;
            if (n == null) {
                if (!grid.isSolved()) {
                    throw new GridModel.DesignException("The grid is not solved");
                }
                int i0 = grid._intValues[cms[0]._value];
                int i1 = grid._intValues[cms[1]._value];

                // Put the value with the larger absolute value first.
                if (Math.abs(i0) < Math.abs(i1)) {
                    int t = i0;
                    i0 = i1;
                    i1 = t;
                }
                ratio = new Rational(i0, i1);
            }
            else {
                // The given number is cast straight to Rational, matching what this operator's
                // stringToValue returns.
                ratio = (Rational)n;
            }

            // A ratio of one means equal values, handled by EqualConstraint as in the quotient and
            // difference cases.
            if (!ratio.isOne()) {
                return new RatioConstraint(grid, cms[0], cms[1], ratio);
            }
            return new EqualConstraint(grid, cms[0], cms[1], this);
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            GridModel grid = ((DocFrame)dlg.getOwner())._grid;
            boolean repeat = dlg.getMaxRepeat()!=0;
            // Like the product, ratios are offered as a list, built according to whether repeats
            // are allowed.
            dlg.setResultListModel(RatioConstraint.getRatios(repeat, grid));
        }

        public Object stringToValue(String s) throws NumberFormatException {
            return Rational.valueOf(s);
        }
    };

    /** A cell without arithmetic operator */
    public static final CageOperator OPER_SINGLE_CELL = new CageOperator() {
        public String getDisplayName() { return "Given cell"; }
        public String getResultLabel() { return "Equals:"; }
        public String getOperatorStr(boolean ascii) { return "="; }
        public String getToolTipStr() {
            return (mEnabled)
                ? "The cell contains the given number"
                : "Requires to select one cell";
        }

        // Returns false here and in OPER_NONE, while the base class returns true.
        public boolean mayDuplicate() { return false; }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd)
                throws GridModel.DesignException {
            if (cells.size() != 1) {
                throw new GridModel.DesignException("Should select one cell");
            }
            int temp = 0;
            if (n == null) {
                CellModel cm = (CellModel)cells.iterator().next();
                // Only this one cell has to be solved, not the whole grid as the multi-cell
                // operators require.
                if (cm.isUnsolved()) {
                    throw new GridModel.DesignException("The cell is not solved");
                }
                temp = grid._intValues[cm._value];
            }
            else {
                temp = n.intValue();
            }
            // A single given cell is expressed as a one-cell sum equal to its value.
            return new SumConstraint(cells, grid, temp);
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            GridModel grid = ((DocFrame)dlg.getOwner())._grid;
            int gridSize = grid._gridSize;
            dlg.setResultMinMax(grid._intValues[0], grid._intValues[gridSize-1]);
        }
    };

    /** A cage without arithmetic operator and without sums */
    public static final CageOperator OPER_NONE = new CageOperator() {
        public String getDisplayName() { return "None"; }
        public String getResultLabel() { return "N.A.:"; }
        public String getOperatorStr(boolean ascii) { return ","; }
        public String getToolTipStr() {
            return "A zero cage without sum, product... Goes with Cannot repeat";
        }

        public boolean mayDuplicate() { return false; }

        public AbstractConstraint createConstraint(final GridModel grid,
                                                   final Collection cells,
                                                   final Number n,
                                                   final CageDuplicate cd)
                throws GridModel.DesignException {
            // This operator only makes sense with distinct values, so an explicit choice other
            // than CANNOT_DUPLICATE is rejected; null is accepted.
            if (cd != null && cd != CageDuplicate.CANNOT_DUPLICATE) {
                throw new GridModel.DesignException("Values cannot repeat");
            }
            int cellCount = cells.size();
            int gridSize = grid._gridSize;
            if (cellCount < 1 || cellCount > gridSize) {
                throw new GridModel.DesignException(
                    "Should select one to " + gridSize + " cells");
            }
            MyBitSet possibilities = new MyBitSet();
            for (Iterator it=cells.iterator(); it.hasNext();) {
                CellModel cm = (CellModel)it.next();
                possibilities.unionSet(cm._possibilities);
            }
            // The cells' candidates together must offer at least one distinct value per cell.
            if (possibilities.count() < cellCount) {
                throw new GridModel.DesignException(
                    "There are only " + possibilities.count() + 
                    " possibilities for " + cellCount + " cells");
            }
            // A full-size cage must contain every value once, so it becomes EachOneConstraint
            // rather than a plain no-repeat constraint.
            if (cellCount == gridSize) {
                return new EachOneConstraint(cells, grid);
            }
            return new NoDuplicateConstraint(cells, grid);
        }

        public void updateMinMax(final CageSettingsDialog dlg) {
            // With no arithmetic result, the dialog is given a fixed result of 0 instead of a
            // range.
            dlg.setFixedSum(0);
        }
    };


    //////////////////////// CONSTRUCTOR //////////////////////////

    private CageOperator() { }


    //////////////////////// MEMBER GETTERS //////////////////////////

    public abstract String getResultLabel();
    /**
     * When ascii is true, the returned symbol uses plain ASCII characters (* and / for product and
     * quotient); otherwise it may be a Unicode sign.
     */
    public abstract String getOperatorStr(boolean ascii);
    /**
     * The flag lives per shared constant, so setting it affects every user of that operator.
     */
    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean b) { mEnabled = b; }
    public abstract String getToolTipStr();

    //////////////////////// RENDERER ///////////////////////

    public void setupRendererComponent(final Component comp) {
        // Other component types are left unchanged and get no tool tip.
        if (comp instanceof JComponent) {
            ((JComponent)comp).setToolTipText(getToolTipStr());
        }
    }

    //////////////////////// CONSTRAINT CREATOR //////////////////////////

    /**
    * Creates the constraint for the given cells
    */
    public abstract AbstractConstraint createConstraint(final GridModel grid,
                                                        final Collection cells,
                                                        final Number n,
                                                        final CageDuplicate cd)
        throws GridModel.DesignException;
        
    //////////////////////// MIN/MAX //////////////////////////

    public abstract void updateMinMax(final CageSettingsDialog dlg);


    //////////////////////// OVERRIDES //////////////////////////

    public boolean mayDuplicate() { return true; }

    /**
     * The default reads a Long; OPER_RATIO overrides it to return a Rational, which its
     * createConstraint then casts its n back to.
     */
    public Object stringToValue(String s)
            throws NumberFormatException {
        return Long.valueOf(s);
    }

    /**
     * The ordinal is unique per constant, so it serves directly as a hash that agrees with equals.
     */
    public int hashCode() { return mOrdinal; }

    public boolean equals(Object o) {
        if (o instanceof CageOperator) {
            // Compares ordinals, not references, so a separately deserialized copy still equals
            // its constant.
            return mOrdinal == ((CageOperator)o).mOrdinal;
        }
        return false;
    }

    public int compareTo(Object o) {
        // Orders by declaration, e.g. SUM (0) against PRODUCT (2) gives -2; a non-CageOperator
        // argument fails with ClassCastException from the cast.
        return mOrdinal - ((CageOperator)o).mOrdinal;
    }

    Object readResolve()
            throws ObjectStreamException {
        // The ordinal is a non-transient field, so it is restored from the stream and used to
        // return the shared constant in its place. The transient mEnabled therefore comes from the
        // live constant, not the stream.
        if (mOrdinal >= 0 && mOrdinal < sValues.length) {
            return sValues[mOrdinal];
        }
        return null;
    }


    ///////////////////////////////// MEMBERS /////////////////////////////////

    transient boolean mEnabled = true;

    /**
     * Declared after the constants so it is built once all seven exist; its order matches the
     * ordinals, so sValues[mOrdinal] returns the operator that holds that ordinal.
     */
    private static final CageOperator[] sValues = {
        OPER_SUM,
        OPER_DIFFERENCE,
        OPER_PRODUCT,
        OPER_QUOTIENT,
        OPER_RATIO,
        OPER_SINGLE_CELL,
        OPER_NONE
    };

    /**
     * Fixed so that streams written earlier still match this class when it is read back.
     */
    private static final long serialVersionUID = 1L;
}
