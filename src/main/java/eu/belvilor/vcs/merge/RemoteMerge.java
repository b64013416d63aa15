/*
 * Merges the heads of each branch that has more than one head, one branch at a time, and records
 * progress in a StateManager so that a run stopped by conflicts or a failed control build can be
 * rerun and pick up where it stopped. merge() either reuses the branch list the state manager
 * holds or computes a fresh one and persists it. mergeBranchHeads then updates, merges, checks for
 * conflicts, runs the control targets, commits and marks the branch resolved.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.Configuration;

import java.io.IOException;
import java.util.List;

/**
 * Executes basic merge: merges the heads of every branch that has multiple heads.
 */
class RemoteMerge extends Merge {

    RemoteMerge(MercurialClient client, StateManager stateManager, Configuration config) throws IOException {
        super(client, stateManager, config);
    }

    @Override
    public void merge() throws IOException, MergeFailedException, BuildFailedException {
        System.out.println("Will merge branches with multiple heads");
        List<Branch> conflictingBranches;

        // A resumed run reuses the saved branch list rather than asking the repository again.
        if (stateManager.isOngoingMerge()) {
            conflictingBranches = stateManager.getBranches();
            System.out.println("Resuming ongoing merge, branches left to merge: " + conflictingBranches);
        } else {
            conflictingBranches = conflictingBranches();

            if (conflictingBranches.isEmpty()) {
                System.out.println("There are no branches with multiple heads, exiting");
                return;
            }

            System.out.println("There are branches with multiple heads, merging: " + conflictingBranches);
            // Persisted before any branch is touched, so that a failure on any branch leaves a
            // list to resume from.
            stateManager.setBranches(conflictingBranches);
        }
        for (Branch branch : conflictingBranches) {
            mergeBranchHeads(branch);
        }
    }

    private void mergeBranchHeads(Branch branch) throws IOException, MergeFailedException, BuildFailedException {
        System.out.println("Merging heads of branch " + branch.getName());

        // True only when an earlier run merged this branch and then stopped; skipping the update
        // and merge keeps the user's conflict resolutions in the working directory.
        if (!stateManager.isMergeInProgress()) {
            client.updateTo(branch);

            String result = client.merge(true, true);
            // Recorded before the structure check, so that if that check throws, the next run goes
            // straight to the conflict status instead of merging again.
            stateManager.markMergeInProgress();
            stopIfStructureConflicts(result);
        }

        String status = client.conflictStatus();

        if (hasUnresolvedConflicts(status)) {
            throw MergeFailedException.mergeConflicts(status, client.getWorkingDirectory());
        }

        System.out.println("Successfully merged heads of branch " + branch.getName());
        runControlTargets();

        client.commit("Merged heads of branch " + branch.getName(), true);

        // Clears the in-progress flag, so the next branch in the loop starts with its own update
        // and merge.
        stateManager.markResolved(branch);
    }

}
