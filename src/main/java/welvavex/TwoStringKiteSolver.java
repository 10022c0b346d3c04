/*
 * Reports the two-string kite technique. TurbotFishSolver does the search on chains of size 2,
 * restricted by the kite chain filter, and this subclass supplies only the name, help page and
 * messages.
 */
package welvavex;

import java.io.Serializable;
import java.util.ArrayList;

public class TwoStringKiteSolver extends TurbotFishSolver implements Serializable
{

	public static final String helpPage =
		"fishesTechniques.html#2_string_kite";

	static final long serialVersionUID = 1L;

	public TwoStringKiteSolver()
	{
		super(2);
	}
	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#hasPatternSize()
	 */
	public boolean hasPatternSize()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getDefaultMaxSize()
	 */
	public int getDefaultMaxSize()
	{
		return 2;
	}

	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getHelpPage()
	 */
	public String getHelpPage()
	{
		return helpPage;
	}

	public String getDefaultID()
	{
		return "2SK";
	}

	/**
	 * Gives the prefix for resource keys; getName appends SolverName to it, which yields
	 * TwoStringKiteSolverName.
	 */
	protected String getKeyName()
	{
		return "TwoStringKite";
	}
	/* (non-Javadoc)
	 * @see welvavex.AbstractSolver#getName()
	 */
	public String getName()
	{
		return WelvaVex.getResString(getKeyName() + "SolverName");
	}

	/**
	 * Casts the chain to StrongChain, which must have at least three links: the areas of links 0
	 * and 2, joined by " & ", name the two strings, and _VALUE_ is replaced everywhere it occurs.
	 */
	public void solveMsg(int value, LinkEdge a, String cellsDel)
	{
		ParamString		s = new ParamString("TwoStringKiteSolveMsg");
		StrongChain		sc = (StrongChain) a;
		ArrayList			fl = sc._links;
		LinkEdge			fl0 = (LinkEdge) fl.get(0),
									fl2 = (LinkEdge) fl.get(2);

		s.replaceFirst("_AREA_IN_",new StringBuffer()
			.append(fl0.getDisplayName())
			.append(" & ")
			.append(fl2.getDisplayName()).toString());
		s.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
		s.replaceFirst("_AIC_",a.getDisplayName());
		s.replaceFirst("_CELLS_REMOVE_", cellsDel);

		_doc.addLogString(s.strBuf);
	}
	
	public void bigClueMsg(int value, LinkEdge a)
	{
		ParamString		s = new ParamString("TwoStringKiteBigClueMsg");
		
		s.replaceAll("_VALUE_", _doc._grid.stringForValue(value));
		
		StrongChain		sc = (StrongChain) a;
		ArrayList			fl = sc._links;
		LinkEdge			fl0 = (LinkEdge) fl.get(0),
									fl2 = (LinkEdge) fl.get(2);

		s.replaceFirst("_AREA_IN_",new StringBuffer()
			.append(fl0.getDisplayName())
			.append(" & ")
			.append(fl2.getDisplayName()).toString());

		_doc.setClueMessage(s.toString());
	}

	/* (non-Javadoc)
	 * @see welvavex.TurbotFishSolver#getChainFilter()
	 */
	protected LinkBuilder.ChainFilter getChainFilter()
	{
		// Returns the filter that limits the chains the inherited search accepts to the kite
		// shape.
		return LinkBuilder.getTwoStringKiteFilter();
	}

}
