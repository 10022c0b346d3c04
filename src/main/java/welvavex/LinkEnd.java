package welvavex;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import welvavex.GridModel.CellSet;

/**
 * One end of a link, standing for a value; subclasses decide which cells it covers.
 */
abstract public class LinkEnd
{
/**
 * The value this end of a link stands for.
 */
int _value;
/**
 * Both maps stay null until the first edge arrives; each holds at most one edge per other end.
 */
Map _strongEdges; // keyed by LinkEnd at other end
Map _weakEdges;
/**
 * Index of this end, or -1 if not yet assigned.
 * Used to record ends compactly in a MyBigBitSet.
 */
int _index = -1;
static final MyBitSet sTestPair = new MyBitSet();

LinkEnd()
{
}

public LinkEnd(int value)
{
_value = value;
}

//--------------------------------------------------------------------------------------------------------------------
// Each subclass must override these to provide CellSet accessor functions.

/**
 * Add cells to "target" CellSet.
 */
abstract public CellSet addCells(CellSet target);
/**
 * Remove cells from "target" CellSet.
 */
abstract public CellSet removeCells(CellSet target);
/**
 * Keep only these cells in "target" CellSet.
 */
abstract public CellSet retainCells(CellSet target);
abstract public int numCells();

/**
 * Return true if this LinkEnd's set of cells is "contained in" the
 * other CellSet.
 */
abstract public boolean containedIn(CellSet cells);
/**
 * Return true if this LinkEnd's set of cells is exactly equal to
 * the other CellSet.
 */
abstract public boolean equalsCells(CellSet cells);

abstract public HashSet getConstraints();
abstract public HashSet getNoDupConstraints();
abstract public HashSet getCombinableConstraints();

/**
 * Add an edge to this LinkEnd's list of edges.
 * <p>
 * A duplicate replaces the old edge, with a warning message.
 */
final public void addEdge(LinkEdge edge, LinkEnd otherEnd)
{
// An edge that is both strong and weak is recorded in both maps.
if (edge.isStrong())
    {
    if (_strongEdges == null)
        _strongEdges = new HashMap();
    // A non-null result from put means an edge to the same other end was overwritten.
    if (_strongEdges.put(otherEnd, edge) != null)
        System.err.println("addEdge replaced existing strong edge");
    }
if (edge.isWeak())
    {
    if (_weakEdges == null)
        _weakEdges = new HashMap();
    if (_weakEdges.put(otherEnd, edge) != null)
        System.err.println("addEdge replaced existing weak edge");
    }
}

final public boolean isStrongLinkedTo(LinkEnd otherEnd)
{
// A null map means no strong edges at all.
if (_strongEdges != null && _strongEdges.containsKey(otherEnd))
    return true;
return false;
}

final public LinkEdge getExistingWeakLinkTo(LinkEnd otherEnd)
{
if (_weakEdges != null)
    return (LinkEdge)_weakEdges.get(otherEnd);
return null;
}

/**
 * Return a weak LinkEdge to the other end, if there is one.
 */
protected abstract LinkEdge findWeakLinkTo(LinkEnd otherEnd, LinkBuilder linkBuilder);

/**
 * Return true if this LinkEnd is a buddy of the other LinkEnd.
 */
public abstract boolean isBuddyOf(LinkEnd otherEnd);

public abstract boolean hasPossibility(int inty);

public abstract AbstractConstraint findCageWithBothPossibilities(MyBitSet mbs, CellSet ignoreCS);

public abstract boolean containsLinkEnd(LinkEnd otherEnd);

public abstract CellSet getUnsolvedBuddies(CellSet target);

public abstract String getDisplayName();

public abstract void getBounds(Rectangle target);

/**
 * Ends serve as keys in the edge maps, and LinkEdge combines their hashes, so subclasses must keep
 * these consistent.
 */
abstract public int hashCode();

abstract public boolean equals(Object o);

}// class LinkEnd
