/*
 * Keeps no merge state: every write is ignored and every query reports no merge. Because
 * isOngoingMerge returns false, RemoteMerge computes its branch list itself and never reads the
 * null from getBranches, and each branch is merged from scratch.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class StateManagerNopImpl implements StateManager {

    @Override
    public void setBranches(final Collection<Branch> conflictingBranches) throws IOException {
    }

    @Override
    public void markResolved(final Branch branch) throws IOException {
    }

    @Override
    public boolean isOngoingMerge() {
        return false;
    }

    @Override
    public List<Branch> getBranches() {
        return null;
    }

    @Override
    public boolean isMergeInProgress() {
        return false;
    }

    @Override
    public void markMergeInProgress() throws IOException {
    }

}
