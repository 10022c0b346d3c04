/*
 * Builds an outies-minus-innies sum formula, either from a group's own constraints or by starting
 * from an existing LoL formula's coefficients and sum and simplifying them with each kind of cage
 * in the grid. In both cases the result is then trimmed of fixed cells and naked subsets. The
 * static factory offers it only for groups with _eachOnes set and no overlaps.
 */
package welvavex;

/**
 * Outies (possibly) minus Innies
 */
public class OutiesMinusInniesFormula
  extends AbstractSumIOFormula
  implements Comparable
{
  /**
   * Null when the formula is built from a group; when set by the second constructor, it makes
   * buildFormula take the LoL path.
   */
  private LoLFormula _lolSource;

  public OutiesMinusInniesFormula(InniesOutiesGroup group) {
    super(group);
  }

  public OutiesMinusInniesFormula(LoLFormula lolSource) {
    super(lolSource._group);
    _lolSource = lolSource;
  }
  //-----------------------------------------------------------
  public static AbstractIOFormula newFormula(InniesOutiesGroup group) {
    if (!group._eachOnes) {
      return null;
    }
    if (group.countOverlaps()!=0) {
      return null;
    }
    return new OutiesMinusInniesFormula(group);
  } // newFormula
  //-----------------------------------------------------------
  public void buildFormula() {
    if (_lolSource != null) {
      // Starts from the source formula's cell coefficients and sum, then simplifies them with sum,
      // twin, kenken and split cages in that order.
      _coeffByCells.putAll(_lolSource._coeffByCells);
      _sum = _lolSource._sum;
      simplifyWithConstraintsAllIn(_grid.getSumCages());
      simplifyWithConstraintsAllIn(_grid.getTwinCages());
      simplifyWithConstraintsAllIn(_grid.getKenkenCages());
      simplifyWithConstraintsAllIn(_grid.getSplitCages());
    }
    else {
      // Without a source, the group's constraints are subtracted, sum cages mainly inside are
      // added, and split cages simplify the result.
      subtractConstraints(_group._constraints);
      addConstraintsMainlyIn(_grid.getSumCages(), false);
      simplifyWithConstraints(_grid.getSplitCages());
    }
    removeFixedCells();
    removeNakedSubsets();
  } // buildFormula
} // class OutiesMinusInniesFormula
