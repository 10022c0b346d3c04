/*
 * Builds an outies-only sum formula for an innies/outies group; newFormula returns null unless the
 * group has _eachOnes set and reports no overlaps.
 */
package welvavex;

/**
 * outies only
 */
public class OutiesFormula
  extends AbstractSumIOFormula
  implements Comparable
{
  public OutiesFormula(InniesOutiesGroup group) {
    super(group);
  }
  //-----------------------------------------------------------
  public static AbstractIOFormula newFormula(InniesOutiesGroup group) {
    if (!group._eachOnes) {
      return null;
    }
    if (group.countOverlaps()!=0) {
      return null;
    }
    return new OutiesFormula(group);
  } // newFormula
  //-----------------------------------------------------------
  public void buildFormula() {
    // The cage terms are assembled first, so fixed cells and naked subsets are trimmed from the
    // finished set of terms.
    subtractConstraints(_group._constraints);
    addConstraintsIntersecting(_grid.getSumCages());
    subtractConstraintsAllIn(_grid.getSplitCages());
    removeFixedCells();
    removeNakedSubsets();
  }
  //-----------------------------------------------------------
} // class OutiesFormula
