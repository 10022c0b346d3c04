package welvavex;

/**
 * Something that takes part in a link and can be displayed.
 */
public interface LinkEntity
{
/**
 * LinkEdge uses this for its display name and toString.
 */
public String getDisplayName();
}
