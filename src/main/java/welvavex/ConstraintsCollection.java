package welvavex;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds a collection of constraints.
 *
 */
public class ConstraintsCollection implements Serializable, Comparable {

	static final long serialVersionUID = 1L;

	// -------------- Collection listener -----------------------------------------
	
	public interface CollectionListener extends EventListener {
		public void collectionChanged(ConstraintsCollection collection, int changeType, AbstractConstraint constraint);
	}

	// Constants passed to collectionChanged.
	
	// A change was made to a constraint
	public final static int kConstraintChanged = 0;
	// A constraint was added.
	public final static int kConstraintAdded = 1;
	// A constraint was removed.
	public final static int kConstraintRemoved = 2;
	// All constraints were removed.
	public final static int kCollectionCleared = 4;
	// A change that affected all the constraints in the collection was made
	public final static int kCollectionChanged = 8;

	/**
	  Add a listener. The listener will be called each time the collection changes.
	  @param listener the listener to add.
	*/
	
	public void addCollectionListener(CollectionListener listener) {
		// listenerList is a set, so adding the same listener twice is rejected rather than
		// notifying it twice.
		if (!listenerList.add(listener))
			throw new RuntimeException("listener already added "+listener);
	}

	/**
	  Remove a listener.
	  @param listener the listener to remove.
	*/
	
	public void removeCollectionListener(CollectionListener listener) {
		listenerList.remove(listener);
	}

	/**
	  Fire a collection changed event.
	  @param change the type of change (see the k.... constants).
	  @param constraint the constraint that changed (may be null).
	*/
	
	protected void fireCollectionChanged(int change, AbstractConstraint constraint) {
		// Listeners are copied into an array first, so a listener can add or remove listeners
		// while the event is being delivered.
		CollectionListener[] listeners
			= (CollectionListener[]) listenerList.toArray(
				new CollectionListener[listenerList.size()] );
		for (int i = listeners.length; --i>=0;)	// fire events in reverse order
			listeners[i].collectionChanged(this,change,constraint);
	}

	// ----self-defined------------

	/**
	  Specifies how the application chose to construct the collection.
	*/
	public int flags;

	// Kinds of flags.
	public static final int kNoFlags = 0;
	// User defined collection
	public static final int kUserDefined = 1;
	// Collection of inferences.
	public static final int kInferences = 2;
	// Constraints of the collection get a background color.
	public static final int kColored = 4;
	// Collection based on blocks.
	public static final int kBlocksBased = 8;
	// Set if we have an unknown builder for the collection. Never saved.
	public static final int kUnknownBuilder = 1<<15;
	// Mask of custom flags.
	public static final int kCustomFlags = 0xffff << 16;

	// self-defined methods

	public boolean isUserDefined() { return (flags&kUserDefined)!=0; }

	public void setUserDefined(boolean userDefined) {
		if (userDefined)
			flags |= kUserDefined;
		else
			flags &= ~kUserDefined;
	}

	public boolean isInferences() { return (flags&kInferences)!=0; }

	public boolean isColored() {return  (flags&kColored)!=0 ; }

	public boolean isBlocksBased(){ return (flags&kBlocksBased)!=0; }

	public boolean isUnknownBuilder(){ return (flags&kUnknownBuilder)!=0; };
	

	/**
	 Returns the priority of this collection, taken from its builder.
	 @see ConstraintsBuilder#_priority 
	 */
	public int getPriority() { return _builder._priority; }

	/**
	 Identifies the constraint that has exactly these cells.
	 @param cells a collection of CellModels.
	 @param constraintClass the expected class of the returned constraint, null if not important.
	 @return the constraint or null if not found.
	 */
	
	public AbstractConstraint getConstraint(Collection cells, Class constraintClass) {
		// An empty cell collection or an empty collection of constraints always yields null.
		if (cells.isEmpty() || _constraints.isEmpty())
			return null;
		// A CellSet argument is used as is; any other collection is converted so equals compares
		// like with like.
		GridModel.CellSet cellSet = 
			(cells instanceof GridModel.CellSet)
				? (GridModel.CellSet) cells
				: _grid.newCellSet(cells);
		int count = _constraints.size();
		for (int i = 0; i < count; ++i) {
			AbstractConstraint constraint = (AbstractConstraint) _constraints.get(i);
			if (constraint._cells.equals(cellSet)
				&& ( constraintClass==null || constraintClass.isInstance(constraint)) )
				return constraint;
		}
		return null;
	}

	/**
	 Get an id unique to this collection.
	 */
	public Integer getUniqueId() {
		if (_constraints.isEmpty())
			return Utils.getInteger(1); // optimize for special but frequent case
		int nextId = _constraints.size();
		AbstractConstraint lastConstraint = (AbstractConstraint)_constraints.get(nextId-1);
		if (lastConstraint._id instanceof Integer)
			nextId = ((Integer)lastConstraint._id).intValue();
		// Candidate ids start after the last constraint's Integer id, or after the list size if
		// that id is not an Integer. They then increase until one is free. Example: 3 constraints
		// with last id 7 try 8 first; if 8 is taken, 9.
		for (;;) {
			++nextId;
			Integer integer = new Integer(nextId);
			if (!_constraintsById.containsKey(integer))
				return integer;
		}
	}

	/**
	 Add a constraint, without updating its possibilities.
	 Fires collectionChanged.
	 Sets the constraint's id to a unique value if it is null or already
	 found in _constraintsById.
	 Does nothing if the constraint is already in the collection.
	 @param constraint the constraint to add. Must not be null.
	 @return true if the constraint was added, false if it couldn't (e.g. it was already in there).
	 */
	
	public boolean addConstraint(AbstractConstraint constraint) {
		if (!_constraints.contains(constraint)) {
			// An id that is null or already used by another constraint is replaced, so
			// _constraintsById never maps one id to two constraints.
			if (constraint._id==null || _constraintsById.containsKey(constraint._id))
				constraint._id = getUniqueId();
			constraint._collection = this;
			_constraints.add(constraint);
			_constraintsById.put(constraint._id,constraint);
			// Only colored collections assign a color, and only to constraints that have none yet
			// (0).
			if (isColored() && constraint._backgroundColor == 0)
				constraint.setBackgroundColor(_grid.getNextColor());
			// The collection event fires before the constraint's own event. Both fire after the
			// constraint is in the list and map.
			fireCollectionChanged(kConstraintAdded,constraint);
			constraint.fireConstraintChanged(1); // added
			return true;
		}
		return false;
	}

	/**
	 Add constraints, without updating their possibilities.
	 Fires collectionChanged.
	 Sets the constraints' id to a unique value if it is null or already
	 found in _constraintsById.
	 Constraints already in the collection are skipped.
	 @param constraints a collection of constraints to add.
	 For efficiency the collection is assumed to contain objects
	 of type AbstractConstraint, but this is never checked.
	 */
	public void addConstraints(Collection constraints) {
		Iterator iter = constraints.iterator();
		while (iter.hasNext()) {
			AbstractConstraint constraint = (AbstractConstraint) iter.next();
			addConstraint(constraint);
		}
	}

	/**
	 * Applies all the collection's constraints' values to their cells.
	 * @param onlyBasic if true, apply basic knowledge only.
	 */
	public void applyAllConstraints(boolean onlyBasic) {
		// The raw list is treated as holding only AbstractConstraint instances.
		for (AbstractConstraint c : (ArrayList<AbstractConstraint>) _constraints) {
			if (onlyBasic)
				c.applyBasic();
			else
				c.applyConstraint(false);
		}
	}

	/**
	 * Remove a constraint
	 * Fires collectionChanged.
	 * Updates CellModel possibilities.
	 * Does nothing if the constraint was not in the collection.
	 * @param constraint the constraint to remove. Must not be null.
	 * @param updatePossibilities if true update the cell possibilities.
	 *
	 * @return true if the constraint was removed, false if it couldn't (e.g. it wasn't in there).
	 */
	
	public boolean removeConstraint(AbstractConstraint constraint, boolean updatePossibilities) {
		if (_constraints.contains(constraint)) {
			// The removal event fires while the constraint is still in the collection, so
			// listeners can still find it there.
			fireCollectionChanged(kConstraintRemoved,constraint);
			_constraints.remove(constraint);
			_constraintsById.remove(constraint._id);
			constraint.fireConstraintChanged(2); // removed

			// Update possibilities
			if (updatePossibilities) {
				CellModel cell;
				MyBitSet possibilities = null;

				// Possibilities are recomputed only after the constraint has left the collection,
				// and only for its unsolved cells. The possibilities buffer is passed back in for
				// reuse on each cell.
				for (Iterator k = constraint._unsolvedCells.iterator(); k.hasNext();) {
					cell = (CellModel) k.next();
					possibilities = cell.getValidPossibilities(possibilities);
					cell.setPossibilities(possibilities);
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Remove all the constraints.
	 * Fires collectionChanged.
	 * Updates CellModel possibilities (if updatePossibilities is true).
	 * @param updatePossibilities if true update the cell possibilities.
	 */
	
	public void removeAllConstraints(boolean updatePossibilities) {
		CellModel cell;
		GridModel.CellSet cells = null;

		// Set of all the unsolved cells in all the constraints
		if (updatePossibilities)
			cells = _grid.newCellSet();
		
		// Unsolved cells are gathered before clearing, because the constraints are gone
		// afterwards. The set holds each cell once even when it belongs to several constraints.
		int constCount = _constraints.size();
		for (int j = 0; j < constCount; ++j) {
			AbstractConstraint constraint = (AbstractConstraint)_constraints.get(j);
			if (updatePossibilities)
				cells.addAll(constraint._unsolvedCells);
			fireCollectionChanged(kConstraintRemoved,constraint);
			constraint.fireConstraintChanged(2); // removed
		}
		// List and map are cleared together so they keep holding the same objects.
		_constraints.clear();
		_constraintsById.clear();
		// A single kCollectionCleared follows the per-constraint kConstraintRemoved events.
		fireCollectionChanged(kCollectionCleared,null);
		
		// Update possibilities
		if (updatePossibilities) {
			MyBitSet possibilities = null;
			for (Iterator i = cells.iterator(); i.hasNext();) {
				cell = (CellModel)i.next();
				possibilities = cell.getValidPossibilities(possibilities);
				cell.setPossibilities(possibilities);
			}
		}
	}

	/**
	 * Replace a constraint with another constraint.
	 * Fires collectionChanged with a kConstraintRemoved event followed by
	 * a kConstraintAdded event.
	 * Assigns replacement the id of constraint.
	 *
	 * @param constraint the constraint to replace.
	 * @param replacement the replacement constraint.
	 * @return true if it was replaced.
	 */
	
	public boolean replaceConstraint(AbstractConstraint constraint,
									 AbstractConstraint replacement)
	{
		// Do this only if the constraint is in the collection and
		// the replacement constraint is not in the collection
		int i = _constraints.indexOf(constraint);
		// Replacing fails if constraint is absent or replacement is already present. Both checks
		// happen before anything is changed or fired.
		if (i<0)
			return false;
		if (_constraints.contains(replacement))
			return false;

		// Replace
		Object id = constraint._id;
		// The removal event fires before the list changes, and the added event fires after,
		// matching removeConstraint and addConstraint.
		fireCollectionChanged(kConstraintRemoved,constraint);
		// The old constraint no longer carries the id that now belongs to replacement.
		constraint._id = null;
		_constraints.set(i,replacement);
		replacement._id = id;
		replacement._collection = this;
		// Same key as the old constraint, so this overwrites its map entry rather than adding a
		// second one.
		_constraintsById.put(id,replacement);
		fireCollectionChanged(kConstraintAdded,replacement);
		// Per-constraint events come only after both collection events.
		constraint.fireConstraintChanged(2); // removed
		replacement.fireConstraintChanged(1); // added

		return true;
	}

	/**
	 Add cell to a constraint, without revising possibilities.
	 Fires collectionChanged.
	 @param cell a cell to add to constraint. 
	 @param constraint a cell will be added to this constraint. 
	 If constraint is null nothing is done.
	 */
	
	public void addCell(CellModel cell, AbstractConstraint constraint) {
		if (constraint != null) {
			constraint.addCell(cell);
			fireCollectionChanged(kConstraintChanged,constraint);
		}
	}

	/**
	 Add cell to a constraint, without revising possibilities.
	 Fires collectionChanged.
	 @param cell a cell to add to the constraint identified by id.
	 @param id a constraint will be retrieved through this id and the cell added to it. 
	 If the constraint is not found nothing is done.
	 */
	
	public void addCell(CellModel cell, Object id) {
		addCell(cell, (AbstractConstraint)_constraintsById.get(id));
	}

	/**
	 Add cells to a constraint, without revising possibilities.
	 Fires collectionChanged.
	 @param cells a collection of CellModels to add to the constraint, 
	 Must contain only CellModel instances.
	 @param constraint a cell will be added to this constraint. 
	 If constraint is null nothing is done.
	 */
	
	public void addCells(Collection cells, AbstractConstraint constraint) {
		if (constraint != null) {
			constraint.addCells(cells);
			fireCollectionChanged(kConstraintChanged,constraint);
		}
	}

	/**
	 Add cells to a constraint, without revising possibilities.
	 Fires collectionChanged.
	 @param cells a collection of CellModels to add to the constraint, 
	 Must contain only CellModel instances.
	 @param id the constraint id.
	 If the constraint is not found nothing is done.
	 */
	
	public void addCells(Collection cells, Object id) {
		addCells(cells, (AbstractConstraint)_constraintsById.get(id));
	}

	/**
	 * Remove all cells in constraints without revising possibilities.
	 * Fires collectionChanged.
	 */
	public void removeAllCells() {
		// Constraints stay in the collection; only their cells are removed, and possibilities are
		// not revised. The kCollectionCleared event still fires.
		int many = _constraints.size();
		for (int i=0; i<many; ++i)
			((AbstractConstraint)_constraints.get(i)).removeAllCells();
		fireCollectionChanged(kCollectionCleared,null);
	}

	/**
	 * Return an array indexed by cell indexes that contains for each cell
	 * the index of the last constraint the cell belongs to, -1 if none.
	 */
	
	public int[] getIndexesByCells() {
		// Entries are indexed by each cell's _index. A cell in several constraints keeps the index
		// of the last one, since later constraints overwrite earlier entries.
		int[] indexesByCells = new int[_grid._cells.length];
		Arrays.fill(indexesByCells,-1); // unvisited
		Iterator iter;

		for (int j = 0, many=_constraints.size(); j<many; ++j) {
			iter = ((AbstractConstraint)_constraints.get(j))._cells.iterator();
			while (iter.hasNext())
				indexesByCells[((CellModel)iter.next())._index] = j;
		}

		return indexesByCells;
	}

	/**
	 * Sort by one cell at top left in each constraint
	 */

	public void sortOnTopLeft() {
		Collections.sort(_constraints,AbstractConstraint.getTopLeftComparator());
	}

	/**
	 * Apply the affine transform to each constraint.
	 * @param transform the MyTransform to apply.
	 * @param possibilitiesTransform the possibilities transform.
	 */
	
	public void affineTransform(MyTransform transform, int[] possibilitiesTransform) {
		// One kCollectionChanged event follows the whole pass instead of one per constraint.
		for (int i = 0, many=_constraints.size(); i<many; ++i)
			((AbstractConstraint)_constraints.get(i)).affineTransform(transform,possibilitiesTransform);
		fireCollectionChanged(kCollectionChanged,null);
	}

	/**
	 * Method to call when values of one or more cells has changed.
	 * Call constraints' didChangeValues.
	 * @exception GridModel.ConflictException if conflict is found.
	 */
	public void didChangeValues() throws GridModel.ConflictException {
		final int many = _constraints.size();
		// Every constraint is visited before the collection event fires, unless one throws a
		// ConflictException first.
		for (int i = 0; i < many; ++i)
			((AbstractConstraint)_constraints.get(i)).didChangeValues();
		fireCollectionChanged(kCollectionChanged,null);
	}

	/**
	 * @return the number of cells in all the constraints.
	 */
	public int countAllCells() {
		int count = 0;
		for (int i = 0, many=_constraints.size(); i<many; ++i)
			count += ((AbstractConstraint)_constraints.get(i))._cells.size();
		return count;
	}

	/**
	 Check the consistency of the constraints.
	 EachOneConstraint objects should have gridSize cells in them.
	 @param ret the buffer to append a warning to, may be null.
	 @return ret with the first warning found appended, a new buffer if ret was null
	 and a warning was found, otherwise ret unchanged.
	 */
	public StringBuffer checkConsistency(StringBuffer ret) {
		AbstractConstraint constraint;
		for (int i = 0, many=_constraints.size(); i<many; ++i) {
			constraint = (AbstractConstraint)_constraints.get(i);
			if (constraint instanceof EachOneConstraint) {
				int cells = constraint._cells.size();
				if (cells != _grid._gridSize) {
					if (ret==null)
						ret = new StringBuffer("Warning: ");
					else
						ret.append('\n');
					ret.append("There are ").append(cells)
						.append(" cells in ")
						.append(constraint.getDisplayName())
						.append(" whereas there should be ")
						.append(_grid._gridSize).append(".");
					// Only the first inconsistent constraint is reported.
					return ret;
				}
			}
		}
		return ret;
	}
	
	/**
	 Check that the constraints exactly cover the grid.
	 @param ret the buffer to append a warning to, may be null.
	 @return ret with the first warning found appended, a new buffer if ret was null
	 and a warning was found, otherwise ret unchanged.
	 */
	
	public StringBuffer checkExactCover(StringBuffer ret) {
		GridModel.CellSet cells = _grid.newCellSet();
		AbstractConstraint constraint;
		int count = 0;
		
		for (int i = 0, many=_constraints.size(); i<many; ++i) {
			constraint = (AbstractConstraint)_constraints.get(i);
			count += constraint._cells.size();
			cells.addAll(constraint._cells);
			// The union grows by less than the running total when a constraint shares a cell with
			// an earlier one. Example: two 9-cell constraints sharing one cell give count 18 but
			// union size 17.
			if (cells.size() != count) {
				if (ret==null)
					ret = new StringBuffer("Warning: ");
				else
					ret.append('\n');
				ret.append(constraint.getDisplayName())
					.append(" overlaps with another one in ")
					.append(getDisplayName())
					.append(" whereas they should exactly cover the grid.");
				return ret;
			}
		}

		// Without overlaps, a total different from _numCells means cells are left uncovered or the
		// grid is overfilled. On a 9x9 grid the total must be 81.
		if (count != _grid._numCells) {
			if (ret==null)
				ret = new StringBuffer("Warning: ");
			else
				ret.append('\n');
			ret.append("All ").append(getDisplayName())
				.append(" cover ").append(count)
				.append(" cells whereas they should exactly cover the grid with ")
				.append(_grid._numCells).append(" cells.");
			return ret;
		}

		return ret;
	}

	/**
	  Check there is no conflict in the constraints and in their unsolved cells.
	  @exception GridModel.ConflictException if a conflict is found.
	*/
	public void checkConflicts() throws GridModel.ConflictException {
		// Unsolved cells of all constraints are collected into one set, so each cell is checked
		// once after all constraints have passed.
		GridModel.CellSet cells = _grid.newCellSet();
		for (int i=0, many=_constraints.size(); i<many; ++i) {
			AbstractConstraint constraint = (AbstractConstraint)_constraints.get(i);
			constraint.checkConflicts();
			cells.addAll(constraint._unsolvedCells);
		}

		Iterator iter = cells.iterator();
		while (iter.hasNext())
			((CellModel)iter.next()).checkConflicts();
	}

	/**
	 * @return the title to display for the constraints of this collection
	 */
	public String getDisplayName() {
		try {
			// The resource key is the collection id followed by "DisplayName". Any exception falls
			// back to the id.
			return WelvaVex.getResString(_id + "DisplayName");
		} catch (Exception e) {}
		return _id; // fall back on the id if the resource is missing
	}

	/**
	 Compare me with another collection by priority.
	 */
	
	public int compareTo(Object other) {
		// Anything that is not a collection sorts before this one. Otherwise lower priority values
		// sort first.
		if (!(other instanceof ConstraintsCollection))
			return -1;
		return getPriority() - ((ConstraintsCollection)other).getPriority();
	}

	// ---------- used by undo manager -----------------------

	/**
	  A collection's save state. Allows to save and later restore a collection state.
	*/
	
	public static class SaveState {
		int flags;
		String kind;
	}

	/**
	  Save the current state into a SaveState instance and return it.
	  @param savedState a reused state where to save the collection, may be null
	  in which case a new instance is created.
	  @return savedState filled if it was not null otherwise a new instance.
	*/
	
	public SaveState saveInto(SaveState savedState) {
		if (savedState==null)
			savedState = new SaveState();
		savedState.flags = flags;
		savedState.kind = kind;
		return savedState;
	}

	/**
	  Restore the object's state from a SaveState.
	  The saved values must appear in the corresponding saveInto.
	  Does not update the display.
	  @param savedState the saved state to restore.
	  @param swapStates if true swap saved and current values otherwise just assign
	  current values from the saved state.
	  @return true if the object was modified.
	*/
	
	public boolean restoreFrom(SaveState savedState, boolean swapStates) {
		// No change is reported when flags and kind are already the saved ones. kind is compared
		// by reference.
		if (flags == savedState.flags && kind == savedState.kind)
			return false;
		
		// Swapping leaves the previous current values in savedState, so applying the same state
		// again reverts the change.
		if (swapStates) {
			int tmpFlags = flags; 
			flags = savedState.flags; 
			savedState.flags = tmpFlags; 
			
			String tmpKind = kind; 
			kind = savedState.kind; 
			savedState.kind = tmpKind;
		}
		else {
			// just one way assignments
			flags = savedState.flags;
			kind = savedState.kind;
		}
		return true;
	}

	
	// ---------- protected and private -----------------------

	/**
	 * Creates a collection and registers it with the grid.
	 * @param grid the grid the collection belongs to.
	 * @param builder the builder that created this collection.
	 * @param flags the initial flags of the collection.
	 * @param kind the collection kind.
	 */
	 
	public ConstraintsCollection(GridModel grid,
									ConstraintsBuilder builder,
									int flags, String kind)
	{
		_grid = grid;
		_builder = builder;
		_id = builder._id;
		this.flags = flags;
		this.kind = kind;
		// Initial capacity estimate, also used to size the id map.
		int estimatedNumConstraints = grid._gridSize * grid.numSubGrids();
		_constraints = new ArrayList(estimatedNumConstraints);
		initTransients(estimatedNumConstraints);

		// The collection is registered with the grid only after all of its fields are set.
		grid.addConstraintsCollection(this); 
	}

	/**
	  Init the collection fields which are not saved.
	*/

	private void initTransients(int estimatedNumConstraints) {
		// Sized so that no rehash is needed for the estimated number of constraints.
		_constraintsById 
			= new HashMap(estimatedNumConstraints*4/3+5);

		listenerList = new HashSet();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(_grid);
		out.writeObject(_id);
		out.writeObject(_constraints);
		// kUnknownBuilder is never saved; readObject sets it again when the builder id cannot be
		// resolved.
		out.writeInt(flags & ~kUnknownBuilder);
		out.writeObject(kind);
		// Builder flags and priority are saved so that readObject can recreate a builder whose id
		// getBuilder does not know.
		out.writeInt(_builder.flags & ~kUnknownBuilder);
		out.writeInt(_builder._priority);
	}

	/**
	 * Reads the fields in exactly the order writeObject wrote them: grid, id, constraint list,
	 * flags, kind, then builder flags and priority.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		_grid = (GridModel) in.readObject();
		_id = (String) in.readObject();
		_builder = ConstraintsBuilder.getBuilder(_id);
		_constraints = (ArrayList) in.readObject();
		boolean hasFlags;
		// Flags and kind may be absent from the stream. Reading past the end throws EOFException,
		// and hitting object data where an int is expected throws OptionalDataException.
		try {
			flags = in.readInt();
			kind = (String) in.readObject();
			hasFlags = true;
		} catch (EOFException | OptionalDataException e) {
			// flags and kind missing from the stream
			hasFlags = false;
		}
		if (!hasFlags) {
			// Without saved flags, the builder's flags are used, or 0 when the builder is unknown.
			flags = _builder != null ? _builder.flags : 0;
			kind = null;
		}
		// The trailing builder flags and priority are only read here. When getBuilder found the
		// builder, they stay unread.
		if (_builder == null) {
			// unknown builder: rebuild one from the saved builder flags and priority
			int builderFlags = in.readInt() | kUnknownBuilder;
			int priority = in.readInt();
			_builder = new ConstraintsBuilder(_id, getClass(), builderFlags, priority);
			flags |= kUnknownBuilder;
		}
		int count = _constraints.size();
		// The id map and listener set are transient and must be rebuilt. Listeners registered
		// before saving are not restored; the set starts empty.
		initTransients(count);
		for (int i = 0; i < count; ++i) {
			AbstractConstraint constraint = (AbstractConstraint) _constraints.get(i);
			// Rebuilds the id map from the list, so both hold the same constraint objects again.
			_constraintsById.put(constraint._id, constraint);
			constraint._collection = this;
		}
		// Collection attributes are only re-derived from the builder when the stream carried no
		// flags.
		if (!hasFlags && _builder != null)
			_builder.initCollectionAttrs(this);
	}

	// -------------- Instance fields -----------------------

	public GridModel _grid;

	/**
	  The builder of this collection.
	*/
	public transient ConstraintsBuilder _builder;

	/**
	  The id of the collection's builder.
	*/
	public String _id;

	/**
	  The collection kind.
	*/
	public String kind;

	public ArrayList _constraints;

	/**
	  Constraints of the collection by id.
	 */
	public transient HashMap _constraintsById; // contains the same objects as _constraints

	protected transient HashSet listenerList;

}
