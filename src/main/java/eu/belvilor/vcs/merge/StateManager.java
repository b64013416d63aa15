package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Stores state of merge, can be used to resume merge in case of failed builds.
 */
public interface StateManager {

    /**
     * Sets the branches still needing their heads merged.
     */
    void setBranches(Collection<Branch> conflictingBranches) throws IOException;

    void markResolved(Branch branch) throws IOException;

    /**
     * True when an earlier run left saved state. isMergeInProgress concerns only the current
     * branch.
     */
    boolean isOngoingMerge();

    List<Branch> getBranches();

    /**
     * When merge is in progress, recovery from errors (conflicts, control build failures etc.)
     * continues the current merge instead of starting a new one.
     */
    boolean isMergeInProgress();

    void markMergeInProgress() throws IOException;

}
