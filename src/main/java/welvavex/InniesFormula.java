package welvavex;

/**
 * Innies formula for a group of each-one
 * constraints that do not overlap.
 */
public class InniesFormula extends AbstractSumIOFormula
        implements Comparable
{

    /**
     * Construct the formula for the given group.
     *
     * @param group our group
     */
    public InniesFormula( InniesOutiesGroup group )
    {
        super( group );
    } // ctor

    /**
     * Test if the formula can be built.
     * If not, then return null.
     * If so, construct and return one.
     *
     * @param group group of cages to
     *              try to use.
     * @return null if the group of cages
     *         cannot be used, otherwise
     *         a new formula.
     */
    public static AbstractIOFormula newFormula( InniesOutiesGroup group )
    {
        // Only groups of each-one constraints qualify.

        if ( ! group._eachOnes ) return null;

        // Any overlap between the group's constraints makes it unusable, so null is returned.
        if ( group.countOverlaps() != 0 ) return null;

        return new InniesFormula( group );
    } // newFormula

    /**
     * Do everything needed to construct the formula.
     */
    public void buildFormula()
    {
        // Add the basic constraints themselves.
        addConstraints( _group._constraints );

        // Subtract any cages that lie entirely
        // within the region being worked on.

        subtractConstraintsAllIn( _grid.getSumCages() );
        // Each cage kind is subtracted the same way, only where the whole cage lies inside the
        // region.
        subtractConstraintsAllIn( _grid.getTwinCages() );
        subtractConstraintsAllIn( _grid.getKenkenCages() );
        subtractConstraintsAllIn( _grid.getSplitCages() );

        // Fixed cells and naked subsets are removed only after every cage has been added or
        // subtracted.
        removeFixedCells();
        removeNakedSubsets();
    } // buildFormula

} // class InniesFormula
