package welvavex;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Naked subsets whose cells all see each other without lying in one constraint, as the cells of
 * a diagonal and of a row around a corner do: N such cells holding N candidates between them take
 * those candidates, so the candidates leave every unsolved cell that sees all of them.
 * NakedSubSetSolver covers the subsets inside one constraint.
 */
public class GeneralNakedSubSetSolver extends AbstractSubSetSolver
	implements Serializable
{
	public static final String helpPage =
		"simpleTechniques.html#general_naked_subset";
	static final long serialVersionUID = 1L;

	public GeneralNakedSubSetSolver()
	{
		super();
	}

	public GeneralNakedSubSetSolver( int maxSize )
	{
		super( maxSize );
	}

	public String getName()
	{
		final ParamString str =
			new ParamString( "GeneralNakedSubSetSolverName" );
		str.replaceFirst( "_COUNT_", nameForCount( _maxSize ) );
		return str.toString();
	}

	public String getDefaultID()
	{
		// "GN2" to "GN9"; a size of 10 or more gives "GN+".
		return ( _maxSize < 10 ) ? ( "GN" + _maxSize ) : "GN+";
	}

	public String getHelpPage()
	{
		return helpPage;
	}

	public void solveMsg( GridModel.CellSet subSetCells,
		MyBitSet nakedPossibilities, GridModel.CellSet removeFrom )
	{
		final ParamString str =
			new ParamString( "GeneralNakedSubSetSolveMsg" );
		// _CELLS_REMOVE_ first, since _CELLS_ is a part of it.
		str.replaceFirst( "_CELLS_REMOVE_",
			_doc._grid.getCellsListLabel( removeFrom ).toString() );
		str.replaceFirst( "_CELLS_",
			_doc._grid.getCellsListLabel( subSetCells ).toString() );
		str.replaceFirst( "_COUNT_",
			nameForCount( nakedPossibilities.count() ) );
		str.replaceAll( "_POSSIBILITIES_",
			_doc._grid.stringForPossibilities( nakedPossibilities ) );
		_doc.addLogString( str.strBuf );
	}

	public void foundMsg( int count )
	{
		final ParamString str =
			new ParamString( "GeneralNakedSubSetFoundMsg" );
		str.replaceFirst( "_COUNT_", nameForCount( count ) );
		_doc.setClueMessage( str.toString() );
	}

	public void cantSolveMsg()
	{
		_doc.setWarningMessage(
			WelvaVex.getResString( "GeneralNakedSubSetCantSolveMsg" ) );
	}

	public void bigClueMsg( GridModel.CellSet subSetCells,
		MyBitSet nakedPossibilities )
	{
		final ParamString str =
			new ParamString( "GeneralNakedSubSetBigClueMsg" );
		str.replaceFirst( "_CELLS_",
			_doc._grid.getCellsListLabel( subSetCells ).toString() );
		str.replaceFirst( "_COUNT_",
			nameForCount( nakedPossibilities.count() ) );
		str.replaceFirst( "_POSSIBILITIES_",
			_doc._grid.stringForPossibilities( nakedPossibilities ) );
		_doc.setClueMessage( str.toString() );
	}

	/**
	 * The search for one subset size: each unsolved cell in turn is the first cell of the subset,
	 * and the others are picked among its buddies further on in the grid, so every subset is
	 * tried once.
	 */
	class GeneralSubSetGetter
	{
		final GridModel grid = _doc._grid;
		final CellModel[] chosen = new CellModel[ grid._gridSize ];
		final GridModel.CellSet buddies = grid.newCellSet();
		CellModel[] candidates = new CellModel[ 0 ];
		int numCandidates;
		int size;

		final GridModel.CellSet subSetCells = grid.newCellSet();
		final MyBitSet nakedPossibilities = new MyBitSet();
		GridModel.CellSet removeFrom = grid.newCellSet();

		boolean findSubSet( CellModel first, int subSetSize )
		{
			size = subSetSize;
			if ( first.countPossibilities() > size )
				return false;
			first.getUnsolvedBuddies( buddies );
			candidates = (CellModel[]) buddies.toArray( candidates );
			numCandidates = 0;
			for ( int i = 0, n = buddies.size(); i < n; i++ )
			{
				CellModel cell = candidates[ i ];
				if ( cell._index > first._index
					&& cell.countPossibilities() <= size )
					candidates[ numCandidates++ ] = cell;
			}
			if ( numCandidates < size - 1 )
				return false;
			chosen[ 0 ] = first;
			return extend( 1, 0, first._possibilities._bits );
		}

		/**
		 * Adds to chosen[0..depth) a candidate from index start on that sees every cell chosen,
		 * while the cells hold at most size candidates between them.
		 */
		private boolean extend( int depth, int start, int bits )
		{
			if ( depth == size )
				return MyNumSet.count( bits ) == size && checkSubSet( bits );
			for ( int i = start; i <= numCandidates - ( size - depth ); i++ )
			{
				CellModel cell = candidates[ i ];
				int newBits = bits | cell._possibilities._bits;
				if ( MyNumSet.count( newBits ) > size )
					continue;
				int k = 1;
				while ( k < depth && cell.isBuddyOfCell( chosen[ k ] ) )
					k++;
				if ( k < depth )
					continue;
				chosen[ depth ] = cell;
				if ( extend( depth + 1, i + 1, newBits ) )
					return true;
			}
			return false;
		}

		/**
		 * A subset lying in one constraint is left to NakedSubSetSolver. Otherwise it counts when
		 * some common buddy still holds one of its candidates.
		 */
		private boolean checkSubSet( int bits )
		{
			subSetCells.clear();
			for ( int i = 0; i < size; i++ )
				subSetCells.add( chosen[ i ] );
			for ( Iterator it = chosen[ 0 ]._noDupConstraints.iterator(); it.hasNext(); )
			{
				AbstractConstraint c = (AbstractConstraint) it.next();
				if ( !( c instanceof AbstractInference )
					&& c._cells.containsAll( subSetCells ) )
					return false;
			}
			nakedPossibilities.setSet( bits );
			removeFrom = grid.getUnsolvedBuddiesOfCells( subSetCells, removeFrom );
			removeFrom.removeAll( subSetCells );
			grid.retainCellsWithPossibilities( removeFrom, nakedPossibilities );
			return !removeFrom.isEmpty();
		}
	}

	/**
	 * Smaller subsets first: the method acts on the first subset of the smallest size that removes
	 * something. Modes 0 and 4 highlight it, 1 and 2 give clues, 3 removes the candidates.
	 */
	public boolean runInMode( final int mode )
		throws GridModel.ConflictException
	{
		final GridModel grid = _doc._grid;
		final int gridSize = grid._gridSize;

		// _maxSize applies only between 2 and gridSize - 2, and never in mode 4.
		int maxSize = gridSize - 1;
		if ( _maxSize < maxSize && _maxSize > 1 && mode != 4 )
			maxSize = _maxSize;
		final int minSize = Math.max( _minSize, 2 );

		GeneralSubSetGetter getter = new GeneralSubSetGetter();
		for ( int size = minSize; size <= maxSize; size++ )
		{
			for ( Iterator it = grid._unsolvedCells.iterator(); it.hasNext(); )
			{
				if ( !getter.findSubSet( (CellModel) it.next(), size ) )
					continue;

				switch ( mode )
				{
					case 0:
					case 4:
						_doc.mGridView.highlightCells( getter.subSetCells );
						_doc.mGridView.highlightCells( getter.removeFrom, 2, false );
						// no break
					case 1:
						foundMsg( getter.subSetCells.size() );
						break;
					case 2:
						bigClueMsg( getter.subSetCells, getter.nakedPossibilities );
						break;
					case 3:
						for ( Iterator ct = getter.removeFrom.iterator(); ct.hasNext(); )
							( (CellModel) ct.next() ).removePossibilities(
								getter.nakedPossibilities );
						solveMsg( getter.subSetCells, getter.nakedPossibilities,
							getter.removeFrom );
						_numSolve++;
						break;
				}
				return true;
			}
		}
		return false;
	}
}
