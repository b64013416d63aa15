/*
 * Merges a chain of named branches pairwise, each into the next in sorted order, and can resume a
 * run that stopped midway. merge() either reloads the branch list kept by the state manager or
 * builds a new one. To build it, it refuses to start if a matching branch has several heads, picks
 * branches by configured name prefix, sorts them with the configured strategy and saves the list.
 * For each pair, mergeWithBranch updates to the destination, merges the source, checks for
 * conflicts, runs the control targets, commits and marks the source resolved.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.client.MergeUtil;
import eu.belvilor.vcs.config.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class LocalMerge extends Merge {
    /**
     * When true, the merge step calls MergeUtil.dummyMerge instead of client.merge, and the merge
     * output is never checked for structure conflicts.
     */
    private boolean dummy;

    LocalMerge(MercurialClient client, StateManager stateManager, Configuration config, boolean dummy)
            throws IOException {
        super(client, stateManager, config);
        this.dummy = dummy;
    }

    @Override
    public void merge() throws IOException, MergeFailedException, BuildFailedException {
        System.out.println("Will merge relevant branches in correct order");
        List<Branch> relevantBranches;
        if (stateManager.isOngoingMerge()) {
            relevantBranches = stateManager.getBranches();
            System.out.println("Resuming ongoing merge, branches left to merge: " + relevantBranches);
        } else {
            List<Branch> conflictingBranches = conflictingBranches();
            if (!conflictingBranches.isEmpty()) {
                throw MergeFailedException.conflictingBranches(conflictingBranches);
            }
            relevantBranches = findRelevantBranches();
            // With fewer than two matching branches there is no pair to merge. For example, a
            // repository holding only "default" returns here before any state is saved.
            if (relevantBranches.size() < 2) {
                System.out.println("There are no branches to merge, exiting");
                return;
            }
            System.out.println("Will merge branches " + relevantBranches);
            // The list is saved before the first merge, so a rerun after a failure takes the
            // resume path above with the same order.
            stateManager.setBranches(relevantBranches);
        }
        // Each branch merges into its successor. For [a, b, c], a goes into b, then b's head,
        // which is now the merge commit, goes into c, so c also receives a.
        Branch previous = null;
        for (Branch branch : relevantBranches) {
            if (previous != null) {
                mergeWithBranch(previous, branch);
            }
            previous = branch;
        }
    }

    private List<Branch> findRelevantBranches() throws IOException {
        List<Branch> branches = client.branches();
        List<Branch> relevantBranches = new ArrayList<Branch>();
        List<String> prefixes = config.getBranchNamePrefixes();

        // The labelled continue stops checking prefixes once one matches, so a branch that matches
        // two prefixes is added only once.
        branchLoop: for (Branch branch : branches) {
            String name = branch.getName();
            for (String prefix : prefixes) {
                if (name.startsWith(prefix)) {
                    relevantBranches.add(branch);
                    continue branchLoop;
                }
            }
        }
        Comparator<Branch> branchComparator = BranchComparatorFactory.create(config.getNamedBranchMergeStrategy(),
                client, relevantBranches);
        Collections.sort(relevantBranches, branchComparator);
        return relevantBranches;
    }

    /**
     * The in-progress flag splits this method in two. Skip detection, update and merge run only
     * when no merge was started yet. The conflict check, control targets and commit always run, so
     * a rerun after the user resolves conflicts picks up at the conflict check.
     */
    private void mergeWithBranch(Branch source, Branch dest) throws IOException, MergeFailedException,
            BuildFailedException {
        System.out.println("Merging branch " + source.getName() + " to branch " + dest.getName());
        if (!stateManager.isMergeInProgress()) {
            // The source head is the only changeset of a one-entry log of the source branch. If
            // any child of it lies on dest, the source was merged before, so it is marked resolved
            // without a new commit.
            Changeset sourceBranchHead = client.getLogData(source, 1, false).getChangesets().get(0);
            Set<Changeset> childrenOfSourceBranchHead = client.getChildren(sourceBranchHead);
            if (!childrenOfSourceBranchHead.isEmpty()) {
                for (Changeset child : childrenOfSourceBranchHead) {
                    if (child.getBranch().equals(dest)) {
                        System.out.println("Branch " + source.getName() + " is already merged to branch "
                                + dest.getName() + ", skipping");
                        stateManager.markResolved(source);
                        return;
                    }
                }
            }

            client.updateTo(dest);
            if (dummy) {
                MergeUtil.dummyMerge(client, source);
                // Recording the in-progress flag right after the merge keeps a rerun from merging
                // the same pair again.
                stateManager.markMergeInProgress();
            } else {
                String outputLines = client.merge(source, true, true);
                // The flag is set before the structure check, which may throw, so the started
                // merge is still on record when the user reruns.
                stateManager.markMergeInProgress();
                stopIfStructureConflicts(outputLines);
            }
        }
        String status = client.conflictStatus();
        if (hasUnresolvedConflicts(status)) {
            throw MergeFailedException.mergeConflicts(status, client.getWorkingDirectory());
        }

        System.out.println("Successfully merged branch " + source.getName() + " to branch " + dest.getName());
        runControlTargets();
        // The commit comes after the control targets, so a BuildFailedException leaves the merge
        // uncommitted and still marked in progress.
        client.commit("Merged with branch " + source, true);
        stateManager.markResolved(source);
    }
}
