package welvavex;

/**
 * Used if a different class wants to supply updates for the progress dialog.
 */
public interface ProgressProvider {
    /**
     * Either method may return null to leave the displayed text unchanged.
     */
    public String getProgressMessage();
    public String getProgressString();
}
