package welvavex;

import java.io.Serializable;

/**
 * General fishy cycle whose strong links may also join groups of cells: the part of a line
 * inside a box stands for one end of a link.
 */
public class GroupedFishyCycleSolver extends GeneralFishyCycleSolver implements Serializable {

  public static final String helpPage = "fishesTechniques.html#grouped_x_wing";

  static final long serialVersionUID = 1L;

  public GroupedFishyCycleSolver() {
    super();
    includeGroupedLinks = true;
  }

  public GroupedFishyCycleSolver(int maxSize) {
    super(maxSize);
    includeGroupedLinks = true;
  }

  public String getHelpPage() {
    return helpPage;
  }
}
