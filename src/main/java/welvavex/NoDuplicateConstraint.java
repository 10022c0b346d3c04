/*
 * Defines a plain NoDuplicate constraint over a group of cells; both constructors hand their
 * arguments to AbstractConstraint and add no behaviour of their own.
 */
package welvavex;

import java.io.Serializable;
import java.util.Collection;

public class NoDuplicateConstraint
	extends AbstractConstraint
	implements AbstractConstraint.NoDuplicate, Serializable
{
	static final long serialVersionUID = 1L;

	//-----------------------------------------------------------------------

	public NoDuplicateConstraint( GridModel grid )
	{
		super( grid );
	}
	public NoDuplicateConstraint
	(
		Collection cells,
		GridModel grid
	)
	{
		super( cells, grid );
	}

	//-----------------------------------------------------------------------
}
