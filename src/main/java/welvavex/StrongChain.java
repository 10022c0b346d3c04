package welvavex;

import java.util.ArrayList;
import java.util.HashSet;
import welvavex.GridModel.CellSet;

/**
 * An alternating chain strong, weak, strong, ..., strong from _end1 to _end2. One of its ends
 * holds whatever the other end does not, so the whole chain acts as one strong link between them.
 * <p>
 * _links lists the plain edges in order from _end1: even indexes strong, odd indexes weak. An
 * edge in the list may run either way, and a weak entry may be null when a builder found none.
 */
public class StrongChain extends LinkEdge
{
ArrayList _links;

/**
 * An empty chain; the caller sets both ends and fills _links.
 */
StrongChain(GridModel grid, int linksCapacity)
{
super(grid);
_kind = STRONG;
_links = new ArrayList(linksCapacity);
}

/**
 * Extends link1 at its far end by the weak link2 and the strong link3 reaching end2. link1 is a
 * plain strong edge or a shorter chain, and may run from end2's side; its edges are copied so
 * that _links holds plain edges only.
 * <p>
 * The chain is registered as a strong edge of both ends, so no later chain joins the same ends.
 */
StrongChain(GridModel grid, LinkEnd end1, LinkEdge link1, LinkEdge link2, LinkEdge link3, LinkEnd end2)
{
super(grid);
_kind = STRONG;
_end1 = end1;
_end2 = end2;
if (link1 instanceof StrongChain)
    {
    ArrayList prevLinks = ((StrongChain)link1)._links;
    _links = new ArrayList(prevLinks.size() + 2);
    if (link1._end1 == end1)
        _links.addAll(prevLinks);
    else
        for (int i = prevLinks.size(); --i >= 0; )
            _links.add(prevLinks.get(i));
    }
else
    {
    _links = new ArrayList(3);
    _links.add(link1);
    }
_links.add(link2);
_links.add(link3);
_end1.addEdge(this, _end2);
_end2.addEdge(this, _end1);
}

/**
 * The weak link closing the chain into a loop, or null when the ends don't exclude each other.
 */
LinkEdge getClosingLink()
{
LinkEdge closing = _end1.findWeakLinkTo(_end2, null);
return (closing != null && closing.isWeak()) ? closing : null;
}

/**
 * True when the ends are weakly linked: the chain and that link form a loop in which every weak
 * link is also strong.
 */
public boolean isStrongLoop()
{
return getClosingLink() != null;
}

/**
 * The weak-only links of the loop, the closing link included, whose turning strong removes
 * something: a value from the other cells of a no-duplicate constraint, other values from a
 * cell, or a constraint that could still lack both values. Empty when nothing can be removed.
 */
public ArrayList getStrongLoopInferences(ArrayList reuse)
{
if (reuse == null)
    reuse = new ArrayList();
else
    reuse.clear();
CellSet cells = _grid.newCellSet();
MyBitSet values = new MyBitSet();
for (int i = 1, n = _links.size(); i <= n; i += 2)
    {
    LinkEdge edge = (i < n) ? (LinkEdge)_links.get(i) : getClosingLink();
    if (edge == null || !edge.isWeakOnly())
        continue;
    int value1 = edge._end1._value, value2 = edge._end2._value;
    if (value1 == value2)
        {
        if (!(edge._link instanceof AbstractConstraint.NoDuplicate))
            continue;
        ((AbstractConstraint)edge._link).getCellsWithPossibility(value1, cells);
        edge._end1.removeCells(cells);
        edge._end2.removeCells(cells);
        if (!cells.isEmpty())
            reuse.add(edge);
        }
    else if (edge._link instanceof CellModel)
        {
        if (((CellModel)edge._link).countPossibilities() > 2)
            reuse.add(edge);
        }
    else if (edge._link instanceof AbstractConstraint.Combinable)
        {
        values.clear();
        values.add(value1);
        values.add(value2);
        if (((AbstractConstraint)edge._link).mayHaveNonePossibilities(values))
            reuse.add(edge);
        }
    }
return reuse;
}

public int numLinks()
{
return _links.size();
}

/**
 * Counts the strong links of the chain that go through an instance of constraintClass.
 */
public int numStrongLinks(Class constraintClass)
{
int num = 0;
for (int i = 0, n = _links.size(); i < n; i += 2)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null)
        num += edge.numStrongLinks(constraintClass);
    }
return num;
}

public HashSet addStrongLinks(HashSet v)
{
if (v == null)
    v = new HashSet();
for (int i = 0, n = _links.size(); i < n; i += 2)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null)
        edge.addStrongLinks(v);
    }
return v;
}

/**
 * Adds what the weak links go through, the link closing a loop included.
 */
public HashSet addWeakLinks(HashSet v)
{
if (v == null)
    v = new HashSet();
for (int i = 1, n = _links.size(); i < n; i += 2)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null)
        v.add(edge._link);
    }
LinkEdge closing = getClosingLink();
if (closing != null)
    v.add(closing._link);
return v;
}

/**
 * Return the cells of every end along the chain.
 */
public CellSet getCells(CellSet cs)
{
cs = super.getCells(cs);
for (int i = 0, n = _links.size(); i < n; ++i)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null)
        {
        edge._end1.addCells(cs);
        edge._end2.addCells(cs);
        }
    }
return cs;
}

protected void addAllEndsIdx(MyBigBitSet endsIdxSet)
{
for (int i = 0, n = _links.size(); i < n; ++i)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null)
        edge.addAllEndsIdx(endsIdxSet);
    }
}

public boolean containsStrongLink(LinkEdge le)
{
if (le == this)
    return true;
for (int i = 0, n = _links.size(); i < n; i += 2)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null && edge.containsStrongLink(le))
        return true;
    }
return false;
}

public boolean containsLink(LinkEntity link)
{
if (link == (LinkEntity)this)
    return true;
for (int i = 0, n = _links.size(); i < n; ++i)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge != null && edge.containsLink(link))
        return true;
    }
return false;
}

/**
 * The chain in AIC notation, each end as (value)cells, '=' for a strong link and '-' for a weak
 * one: (5)r1c1=(5)r1c7-(5)r3c8=(5)r3c2. A missing weak link still shows as '-'.
 */
public String getDisplayName()
{
StringBuffer buf = new StringBuffer();
LinkEnd cur = _end1;
appendEnd(buf, cur);
for (int i = 0, n = _links.size(); i < n; ++i)
    {
    LinkEdge edge = (LinkEdge)_links.get(i);
    if (edge == null)
        {
        cur = null;
        continue;
        }
    LinkEnd from = (edge._end2 == cur) ? edge._end2 : edge._end1;
    if (from != cur)
        {// after a missing link: show the start of this one
        buf.append((i & 1) == 0 ? '-' : '=');
        appendEnd(buf, from);
        }
    cur = edge.getOtherEnd(from);
    buf.append((i & 1) == 0 ? '=' : '-');
    appendEnd(buf, cur);
    }
return buf.toString();
}

private void appendEnd(StringBuffer buf, LinkEnd end)
{
buf.append('(').append(_grid.stringForValue(end._value)).append(')').append(end.getDisplayName());
}

}// class StrongChain
