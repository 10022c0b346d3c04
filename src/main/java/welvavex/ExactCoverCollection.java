/*
 * Holds EachOneConstraints that must form an exact cover: gridSize × numSubGrids constraints with
 * gridSize cells each. sortOnTopLeft renumbers them after sorting. checkConsistency appends the
 * first problem found to a warning buffer, and for simple grids hands over to checkExactCover.
 */
package welvavex;

import java.io.Serializable;

public class ExactCoverCollection
    extends ConstraintsCollection
    implements Serializable
{

    public ExactCoverCollection(GridModel grid, ConstraintsBuilder builder,
                                 int id, String name)
    {
        super(grid, builder, id, name);
    }

    @Override
    public void sortOnTopLeft()
    {
        super.sortOnTopLeft();

        // The id map is rebuilt so that ids follow the new 1-based order. Each displayName is
        // cleared so it is rebuilt from the new id.
        _constraintsById.clear();
        int n = _constraints.size();
        for (int i = 0; i < n; i++) {
            AbstractConstraint constraint = (AbstractConstraint) _constraints.get(i);
            constraint._id = new Integer(i + 1);
            constraint.displayName = null;
            Object id = constraint._id;
            _constraintsById.put(id, constraint);
        }
    }

    @Override
    public StringBuffer checkConsistency(StringBuffer strBuf)
    {
        int n = _constraints.size();
        // For example, gridSize 9 with one sub-grid expects exactly 9 constraints.
        int exactSize = _grid._gridSize * _grid.numSubGrids();
        if (n != exactSize) {
            // A "Warning: " buffer is created for the first message, or a newline is appended to
            // the caller's buffer. The method returns at the first problem.
            if (strBuf == null)
                strBuf = new StringBuffer("Warning: ");
            else
                strBuf.append('\n');
            strBuf.append("There are ").append(n).append(' ').append(getDisplayName())
                .append(" whereas there should be ").append(exactSize).append('.');
            return strBuf;
        }
        for (int i = 0; i < n; i++) {
            AbstractConstraint constraint = (AbstractConstraint) _constraints.get(i);
            if ( constraint instanceof EachOneConstraint ) {
                int nC = constraint._cells.size();
                if (nC != _grid._gridSize) {
                    if (strBuf == null)
                        strBuf = new StringBuffer("Warning: ");
                    else
                        strBuf.append('\n');
                    strBuf.append("There are ").append(nC).append(" cells in ").append(constraint.getDisplayName())
                        .append(" whereas there should be ").append(_grid._gridSize).append('.');
                    return strBuf;
                }
            } else {
                if (strBuf == null)
                    strBuf = new StringBuffer("Warning: ");
                else
                    strBuf.append('\n');
                strBuf.append("Internal error: ").append(_id)
                    .append(" contains a constraint of class ")
                    .append(constraint.getClass().getName())
                    .append(" whereas it should be of class EachOneConstraint");
                return strBuf;
            }
        }
        if (_grid.isSimpleGrid())
            return checkExactCover(strBuf);
        return strBuf;
    }

    static final long serialVersionUID = 1L;

}
