/*
 * Builds the overlaps formula of an innies-outies group by adding the group's constraints,
 * subtracting the grid's cages, and then simplifying the result.
 */
package welvavex;

public class OverlapsFormula
        extends AbstractSumIOFormula
        implements Comparable {

    public OverlapsFormula(final InniesOutiesGroup group) {
        super(group);
    }

    /**
     * Returns null instead of a formula when the group lacks _eachOnes or counts no overlaps, so
     * callers must check for null.
     */
    public static AbstractIOFormula newFormula(final InniesOutiesGroup group) {
        if (!group._eachOnes) {
            return null; // there can not be overlaps
        }
        if (group.countOverlaps() == 0) {
            return null; // there are not overlaps
        }
        return new OverlapsFormula(group);
    }

    public void buildFormula() {
        addConstraints(_group._constraints);
        subtractConstraintsAllIn(_grid.getSumCages());
        subtractConstraintsAllIn(_grid.getTwinCages());
        subtractConstraintsAllIn(_grid.getKenkenCages());
        subtractConstraintsAllIn(_grid.getSplitCages());
        subtractConstraintsMainlyIn(_grid.getSumCages(), false);

        simplifyWithConstraints(_grid.getSplitCages());
        removeFixedCells();
        removeNakedSubsets();
    }

}
