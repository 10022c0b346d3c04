package welvavex;

import java.util.HashSet;
import java.util.Iterator;
import welvavex.GridModel.CellSet;

/**
 * An edge between two LinkEnds, wrapping the LinkEntity it came from; _kind holds the STRONG and
 * WEAK bits, so one edge may be both.
 */
public class LinkEdge implements LinkEntity
{
LinkEnd _end1;
LinkEnd _end2;
LinkEntity _link;
byte _kind; // a combination of constants below

final GridModel _grid;

// Edge kind constants; can be combined.
public static final byte STRONG = 0x01;
public static final byte WEAK = 0x02;
// Combination constants - convenience only.
public static final byte STRONG_WEAK = 0x03;

/**
 * Bit tests, so a STRONG_WEAK edge answers true to both isStrong and isWeak.
 */
public boolean isStrong()
    { return (_kind & 1) != 0; }
public boolean isWeak()
    { return (_kind & 2) != 0; }
public boolean isStrongAndWeak()
    { return (_kind == 3); }
public boolean isStrongOnly()
    { return _kind == 1; }
public boolean isWeakOnly()
    { return _kind == 2; }

//--------------------------------------------------------------------------------------------------------------------
// Construction.

LinkEdge(GridModel grid)
{
_grid = grid;
}

public LinkEdge(GridModel grid, LinkEnd end1, LinkEntity link, LinkEnd end2, byte kind)
{
_grid = grid;
_end1 = end1;
_end2 = end2;
_link = link;
_kind = kind;
// Registers the edge with both ends, each keyed by the opposite end; a kind of 3 lands in both the
// strong and weak maps of each end.
_end1.addEdge(this, _end2);
_end2.addEdge(this, _end1);
}

//--------------------------------------------------------------------------------------------------------------------
// Implementation.

/**
 * Look for new chains that extend this edge on either end by a weak link
 * followed by a strong link, and report them to the builder.
 */
public void enlarge(LinkBuilder builder)
{
MyBigBitSet endsIdxSet = builder._endsIdxSet;

// The builder's shared scratch set is cleared on every call, then filled with this edge's ends so
// a found chain never loops back onto them.
endsIdxSet.clear();
addAllEndsIdx(endsIdxSet);

// Run in both directions, so the chain can be extended from either end.
enlarge(builder, _end1, _end2);
enlarge(builder, _end2, _end1);
}

/**
 * Examine the otherEnd to see if any weak-strong patterns exist.
 */
private void enlarge(LinkBuilder builder, LinkEnd myEnd, LinkEnd otherEnd)
{
if (otherEnd._weakEdges == null)
    return;
MyBigBitSet endsIdxSet = builder._endsIdxSet;

for (Iterator i = otherEnd._weakEdges.values().iterator(); i.hasNext(); )
    {// Found a weak link - see if it goes to a 3rd end having strong link(s)
    LinkEdge weakLink = (LinkEdge)i.next();
    LinkEnd weakEnd = weakLink.getOtherEnd(otherEnd);
    if (weakEnd._strongEdges == null)
        continue; // dead-end weak link
    if (endsIdxSet.contains(weakEnd._index))
        continue; // already one of our ends
    
    if (!builder.mayIncludeLink(weakLink, false))
        continue; // excluded from the search
    
    for (Iterator si = weakEnd._strongEdges.values().iterator(); si.hasNext(); )
        {// Found a 2nd strong link - we might be onto something
        LinkEdge strongLink2 = (LinkEdge)si.next();
        // Exact class test: subclasses are skipped, only plain two-end edges qualify.
        if (strongLink2.getClass() != LinkEdge.class)
            continue; // only handle simple 2-link groups
        LinkEnd strongEnd2 = strongLink2.getOtherEnd(weakEnd);
        if (endsIdxSet.contains(strongEnd2._index))
            continue; // already one of our ends
        
        if (!builder.mayIncludeLink(strongLink2, true))
            continue; // excluded from the search
        
        // Skip when the new chain would only repeat a strong link that already exists.
        if (myEnd.isStrongLinkedTo(strongEnd2))
            { // already strongly linked to this end
            continue;
            }
        builder.foundNewChain(myEnd, this, weakLink, strongLink2, strongEnd2);
        }
    } // next possible weak link
}

protected void addAllEndsIdx(MyBigBitSet endsIdxSet)
{
endsIdxSet.add(_end1._index);
endsIdxSet.add(_end2._index);
}

public LinkEnd getOtherEnd(LinkEnd end)
{
// Identity first; equals is a fallback with a warning, and null comes back when the end belongs to
// neither side.
if (end == _end1)
    return _end2;
else if (end == _end2)
    return _end1;
else
    {System.err.println("Warning: LinkEdge.getOtherEnd not found");
    if (end.equals(_end1))
        return _end2;
    else if (end.equals(_end2))
        return _end1;
    return null;
    }
}

public boolean isStrongLoop()
{
return true;
}

public boolean isKindOfXLink()
{
// Same value on both ends; isKindOfXChain uses the identical test.
return _end1._value == _end2._value;
}
public boolean isKindOfXYLink()
{
return _end1._value != _end2._value;
}
public boolean isKindOfXChain()
{
return _end1._value == _end2._value;
}

public boolean containsStrongLink(LinkEdge le)
{
// A StrongChain argument is asked the reverse question, whether it contains this edge.
if (le instanceof StrongChain)
    return ((StrongChain)le).containsStrongLink(this);
return le == this;
}

public boolean containsLink(LinkEntity link)
{
// Matches either the wrapped link or this edge itself.
return link == _link || link == (LinkEntity)this;
}

public String getDisplayName()
{
return _link.getDisplayName();
}
public String toString()
{
return getDisplayName();
}

public int numLinks()
{
return 1;
}
public int numStrongLinks()
{
return 1;
}
public int numStrongLinks(Class constraintClass)
{
return constraintClass.isInstance(_link) ? 1 : 0;
}
public int numNodes()
{
return 2;
}
public HashSet addStrongLinks(HashSet v)
{
// A null set is allocated here, so callers may start with null and keep the returned set.
if (v == null)
    v = new HashSet();
v.add(_link);
return v;
}
public HashSet addWeakLinks(HashSet v)
{
// A single edge adds no weak links; v comes back unchanged, even when null.
return v;
}

/**
 * Return the union of CellSets in both ends.
 */
public CellSet getCells(CellSet cs)
{
// A supplied set is reused and cleared first, so earlier contents are lost.
if (cs != null)
    cs.clear();
else
    cs = _grid.newCellSet();
_end1.addCells(cs);
_end2.addCells(cs);
return cs;
}

public int hashCode()
{
// XOR is symmetric, so swapping the ends keeps the hash, matching equals, which accepts the ends
// in either order.
return _end1.hashCode() ^ _end2.hashCode();
}

public boolean equals(Object o)
{
if (o == this)
    return true;
if (o instanceof LinkEdge)
    {// compare ends
    LinkEdge e = (LinkEdge)o;
    if (_end1.equals(e._end1))
        return _end2.equals(e._end2);
    else if (_end1.equals(e._end2))
        return _end2.equals(e._end1);
    else
        return false; // no match
    }
return false;
}

}// class LinkEdge
