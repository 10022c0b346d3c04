/*
 * Registers one builder per string id and uses reflection to create constraint collections of a
 * given class. The constructor checks that the id is new and that the class extends
 * ConstraintsCollection. It then looks up that class's (GridModel, ConstraintsBuilder, int,
 * String) constructor and, if present, a writable GridModel field named "_" plus the id.
 * allocCollection calls that constructor, and setGridField stores the resulting collection into
 * the grid's field. Builders live in the static map sBuildersById: getBuilder finds them by id,
 * and compareTo orders them by priority.
 */
package welvavex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.MissingResourceException;

public
class ConstraintsBuilder
	implements Comparable
{
	public ConstraintsBuilder(String id, Class colClass, int flags, int priority)
	{
		Constructor ctor;
		Field fld;

		// Duplicates are rejected before any state is set, and the builder is only added to the
		// map as its last step, so a builder whose constructor throws is never registered.
		if (sBuildersById.containsKey(id))
			throw new IllegalArgumentException(
				"ConstraintsBuilder.ctor duplicate entry for " + id);

		// The Class objects are cached in static fields on first use; classForName turns a
		// ClassNotFoundException into a NoClassDefFoundError.
		if (!(constraintsCollectionClass == null
			? constraintsCollectionClass = classForName("welvavex.ConstraintsCollection")
			: constraintsCollectionClass).isAssignableFrom(colClass))
		{
			throw new IllegalArgumentException(
				"ConstraintsBuilder.ctor invalid collection class for " + id);
		}

		_id = id;
		_colClass = colClass;
		this.flags = flags;
		_priority = priority;

		try
		{
			Class[] paramTypes = new Class[]{
				gridModelClass == null
				? gridModelClass = classForName("welvavex.GridModel")
				: gridModelClass,
				constraintsBuilderClass == null
				? constraintsBuilderClass = classForName("welvavex.ConstraintsBuilder")
				: constraintsBuilderClass,
				int.class,
				stringClass == null
				? stringClass = classForName("java.lang.String")
				: stringClass
			};
			// getDeclaredConstructor needs the exact parameter types, so the collection class must
			// declare this signature with a primitive int; newInstance in allocCollection unwraps
			// the Integer it is given.
			ctor = _colClass.getDeclaredConstructor(paramTypes);
		}
		catch (Exception ex)
		{
			System.err.println("ConstraintsBuilder.ctor exception " + ex);
			IllegalArgumentException e2 = new IllegalArgumentException();
			e2.initCause(ex);
			throw e2;
		}
		_colCtor = ctor;

		try
		{
			fld = (gridModelClass == null
				? gridModelClass = classForName("welvavex.GridModel")
				: gridModelClass).getDeclaredField("_" + id);
		}
		catch (NoSuchFieldException ex)
		{
			// A missing field is not an error: _gridField stays null and setGridField then does
			// nothing.
			fld = null;
		}
		catch (Exception ex)
		{
			System.err.println("ConstraintsBuilder.ctor exception " + ex);
			IllegalArgumentException e2 = new IllegalArgumentException();
			e2.initCause(ex);
			throw e2;
		}
		if (fld != null)
		{
			int mods = fld.getModifiers();
			// A static or final field, or one whose type is not ConstraintsCollection or a
			// subclass of it, is treated as absent.
			if ((Modifier.isStatic(mods) ||
				 Modifier.isFinal(mods) ||
				 !(constraintsCollectionClass == null
				   ? constraintsCollectionClass = classForName("welvavex.ConstraintsCollection")
				   : constraintsCollectionClass).isAssignableFrom(fld.getType())))
			{
				fld = null;
			}
		}
		_gridField = fld;

		sBuildersById.put(id, this);
	}

	public static
	ConstraintsBuilder getBuilder(String id)
	{
		ConstraintsBuilder ret = (ConstraintsBuilder)sBuildersById.get(id);
		if (ret == null)
			System.err.println("ConstraintsBuilder.getBuilder not found for " + id);
		return ret;
	}

	/** initializes attributes of a collection */
	protected
	void initCollectionAttrs(ConstraintsCollection col)
	{
		col.flags = flags;
	}

	/** 
	 * picks a display name from the resources using _id, falls back to _id
	 */
	public
	String getDisplayName()
	{
		try {
			return WelvaVex.getResString(_id + "DisplayName");
		} catch (MissingResourceException e) {
			return _id;
		}
	}

	/** returns the constraint's display name, or "?" if it has none */
	public
	String getDisplayName(ConstraintsCollection col, AbstractConstraint cstr)
	{
		return cstr.displayName != null ? cstr.displayName : "?";
	}

	/** returns a label to display above a cage "Sum:30", null otherwise to get default */
	public
	String getCageLabel(ConstraintsCollection col, AbstractConstraint cstr)
	{
		return cstr.cageLabel;
	}

	/** invalidates all cached cell reference display names */
	public
	void cellRefNotationChanged(ConstraintsCollection col)
	{
		// Clearing each cached name makes it get rebuilt the next time it is shown.
		for (int ii = col._constraints.size(); ii-- > 0; )
		{
			((AbstractConstraint)col._constraints.get(ii)).displayName = null;
		}
	}

	protected
	ConstraintsCollection allocCollection(GridModel grid, int flags, String strVal)
		throws GridModel.DesignException
	{
		try {
			Object[] args = new Object[]{grid, this, new Integer(flags), strVal};
			return (ConstraintsCollection)_colCtor.newInstance(args);
		} catch (Exception ex) {
			// newInstance wraps anything the constructor throws in InvocationTargetException; a
			// DesignException is unwrapped so callers can handle it, and every other failure
			// becomes a RuntimeException.
			if (ex instanceof InvocationTargetException
				&& ex.getCause() instanceof GridModel.DesignException)
				throw (GridModel.DesignException)ex.getCause();
			System.err.println("ConstraintsBuilder.allocCollection exception " + ex);
			throw new RuntimeException(ex);
		}
	}

	protected
	void setGridField(GridModel grid, ConstraintsCollection col)
	{
		if (_gridField != null)
		{
			try {
				_gridField.set(grid, col);
			} catch (Exception ex) {
				System.err.println("ConstraintsBuilder.setGridField exception " + ex);
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * By default there is nothing to rebuild.
	 */
	public
	void rebuildCollection(ConstraintsCollection col)
		throws GridModel.DesignException
	{
	}

	public
	void affineTransform(ConstraintsCollection col, MyTransform xform, int[] newIdxs)
		throws GridModel.DesignException
	{
		col.affineTransform(xform, newIdxs);
	}

	/**
	 * interface Comparable compare *this to one other Comparable object
	 * @param o1 the object to compare to
	 * @return 0 if both have the same priority,
	 *         negative to indicate this precedes o1,
	 *         positive to indicate this follows o1.
	 */
	public
	int compareTo(Object o1)
	{
		// An id string is replaced by its registered builder; an unknown id yields null and falls
		// through to -1.
		if (o1 instanceof String)
			o1 = sBuildersById.get(o1);

		if (o1 instanceof ConstraintsBuilder)
		{
			int p1 = ((ConstraintsBuilder)o1)._priority;
			// For example, priority 10 against 30 gives -20, so builders with lower priority sort
			// first.
			return _priority - p1;
		}
		// Any object that is not a builder is ranked after this one.
		return -1;
	}

	public final String _id;
	public final int flags;
	public final int _priority;
	public final Class _colClass;
	private final Constructor _colCtor;
	private final Field _gridField;
	/**
	 * Registry shared by every builder, filled only by the constructor.
	 */
	public static final HashMap sBuildersById;

	static {
		sBuildersById = new HashMap(48);
	}
	
	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
		}
	}
	
	static Class constraintsCollectionClass;
	static Class gridModelClass;
	static Class constraintsBuilderClass;
	static Class stringClass;
	
}
