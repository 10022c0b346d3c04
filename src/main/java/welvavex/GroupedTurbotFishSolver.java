package welvavex;

import java.io.Serializable;

/**
 * Turbot fish whose strong links may also join groups of cells: the part of a line inside a box
 * stands for one end of a link.
 */
public class GroupedTurbotFishSolver extends TurbotFishSolver implements Serializable {

    public static final String helpPage = "fishesTechniques.html#grouped_turbot";

    static final long serialVersionUID = 1L;

    public GroupedTurbotFishSolver() {
        super();
        includeGroupedLinks = true;
    }

    public GroupedTurbotFishSolver(int max) {
        super(max);
        includeGroupedLinks = true;
    }

    public String getHelpPage() {
        return helpPage;
    }
}
