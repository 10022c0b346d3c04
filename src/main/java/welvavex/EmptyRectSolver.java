package welvavex;

import java.io.Serializable;

/** optimized single-digit pattern solver to find Empty Rectangle patterns in GroupedLinks collections. */
public class EmptyRectSolver extends TurbotFishSolver
                             implements Serializable {

    public static final String helpPage = "fishesTechniques.html#empty_rect"; //$NON-NLS-1$
    public static final String enabledKeys = "blocks"; //$NON-NLS-1$
    
    static final long serialVersionUID = 1L;
    
    public EmptyRectSolver() {
        // Pattern size 2 with grouped links enabled.
        super(2);
        includeGroupedLinks = true;
    }
    
    public boolean hasPatternSize() {
        return false;
    }
    
    public int getDefaultMaxSize() {
        return 2;
    }
    
    public String getDefaultID() {
        return "ER";		//$NON-NLS-1$
    }
    
    public String getHelpPage() {
        return helpPage;
    }
    
    public boolean isEnabled() {
        // Enabled only when the grid has blocks, matching enabledKeys.
        return _doc._grid.hasBlocks();
    }
    
    // must be overridden to provide a custom name
    protected String getKeyName() {
        // Also forms the resource key "EmptyRectSolverName" read by getName.
        return "EmptyRect";        //$NON-NLS-1$
    }
    
    public String getName() {
        return WelvaVex.getResString(getKeyName()+"SolverName"); //$NON-NLS-1$
    }
    
    protected LinkBuilder.ChainFilter getChainFilter() {
        return LinkBuilder.getEmptyRectFilter();
    }
    
}
