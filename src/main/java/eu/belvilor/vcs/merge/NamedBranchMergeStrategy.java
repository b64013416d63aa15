package eu.belvilor.vcs.merge;

/**
 * Order in which the local merge chains the configured branches.
 */
public enum NamedBranchMergeStrategy {
    TOPOLOGICAL, NAME;

    /**
     * The name is case-insensitive, "topological" or "name". A null setting gives null; an unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    public static NamedBranchMergeStrategy parse(String strategy) {
        if (strategy == null) {
            return null;
        }
        return valueOf(strategy.toUpperCase());
    }
}
