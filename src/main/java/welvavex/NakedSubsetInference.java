/*
 * Restricts a group of cells to the values of a given set, as an inference created for naked
 * subsets. Its sum is fixed at construction and each cell counts once. Propagation only intersects
 * a member cell's possibilities with the set. _subsetDone marks the subset as handled and is reset
 * on state restore and on deserialization.
 */
package welvavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;

public class NakedSubsetInference extends AbstractInference
	implements AbstractConstraint.NoDuplicate, Serializable
{
	int _sum;
	transient boolean _subsetDone;
		// set once the subset has been handled

	static final long serialVersionUID = 1L;

	//-----------------------------------------------------------------------

	public NakedSubsetInference
	(
		GridModel grid,
		Collection cells,
		MyBitSet possibilities
	)
	{
		super( grid, cells, possibilities );

		// Totals the grid's integer values for the set bits. For example, values whose integer
		// values are 1, 4 and 6 give _sum 11.
		_sum = possibilities.getSum( grid._intValues );
	}

	//-----------------------------------------------------------------------

	public String getDisplayName()
	{
		// Built once and cached, as the cells' label followed by " = {values}".
		if
		(
			displayName == null
		)
		{
			StringBuffer name = _grid.getCellsListLabel( _cells );
			name.append( " = {" ).
				append( _grid.stringForPossibilities( _numSet ) ).
				append( '}' );

			displayName = name.toString();
		}

		return displayName;
	}

	//-----------------------------------------------------------------------

	public void checkConflicts() throws GridModel.ConflictException
	{}

	//-----------------------------------------------------------------------

	public void removeInvalidPossibilities(
		CellModel cell,
		MyBitSet possibilities )
	{
		// restricts the cell to the values of the subset
		possibilities.intersectSet( this._numSet );
	}

	//-----------------------------------------------------------------------

	// calculated in constructor
	public int getSum() { return _sum; }
	/**
	 * The sum cannot vary because the value set is fixed. With simple and per-cell coefficients of
	 * 1, it is the plain total over the cells.
	 */
	public boolean isFixedSum(){ return true; }

	//-----------------------------------------------------------------------

	public int getSimpleSumCoeff(){ return 1; }
	public int getCellCoeff( CellModel cell ){ return 1; }

	//----------------------------------------------------------------------

	public void restoreFrom( SaveState sstate,
		boolean full )
	{
		super.restoreFrom( sstate, full );
		// A restored state starts with the subset not yet handled.
		_subsetDone = false;
	}

	//----------------------------------------------------------------------

	private void writeObject( ObjectOutputStream os )
		throws IOException
	{
		// Only _sum is written here; _subsetDone is transient and reset when read back.
		os.writeInt( _sum );
	}

	//----------------------------------------------------------------------

	private void readObject( ObjectInputStream is )
		throws IOException, ClassNotFoundException
	{
		_sum = is.readInt(); 
		_subsetDone = false;
	}

	//-----------------------------------------------------------------------
}
