package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The branches still to merge and whether the current one is being merged, as saved by
 * {@link StateManagerFileImpl}.
 */
class MergeState implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Branch> branches = new ArrayList<Branch>();

    private boolean mergeInProgress;

    void setBranches(Collection<Branch> branches) {
        this.branches = new ArrayList<Branch>(branches);
    }

    void markResolved(Branch branch) {
        branches.remove(branch);
    }

    List<Branch> getBranches() {
        return branches;
    }

    boolean isMergeInProgress() {
        return mergeInProgress;
    }

    void markMergeInProgress() {
        mergeInProgress = true;
    }

    void unmarkMergeInProgress() {
        mergeInProgress = false;
    }
}
