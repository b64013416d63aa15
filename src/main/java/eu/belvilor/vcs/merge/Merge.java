/*
 * Base class for merge strategies. It holds the client, state manager and configuration that
 * subclasses share, and offers checks they call around a merge. Subclasses implement merge(). The
 * helpers count heads per matching branch, detect unresolved lines in conflict-status output and
 * run the configured Ant control targets. They also parse merge output for deleted-versus-modified
 * and multiple-rename notes, and abort with a MergeFailedException that lists them.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.AntExecutor;
import eu.belvilor.vcs.AntTarget;
import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.LogData;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Merge {
    /**
     * Both deletion patterns must match a whole line, since callers use matches(). The leading
     * ".?" allows one optional character before "file", and group 1 captures the file name.
     */
    private static final Pattern REMOTE_CHANGES_LOCAL_DELETED = Pattern
            .compile(".?file '(.*)' was deleted in local \\[.*\\] but was modified in other \\[.*\\]\\.");
    private static final Pattern LOCAL_CHANGES_REMOTE_DELETED = Pattern
            .compile(".?file '(.*)' was deleted in other \\[.*\\] but was modified in local \\[.*\\]\\.");
    /**
     * Group 1 is the old name. The new names follow on indented lines, which
     * stopIfStructureConflicts reads.
     */
    private static final Pattern RENAMED_MULTIPLE_TIMES = Pattern
            .compile("note: possible conflict - (.*) was renamed multiple times to:");

    protected MercurialClient client;
    protected StateManager stateManager;
    protected Configuration config;

    protected Merge(MercurialClient client, StateManager stateManager, Configuration config) throws IOException{
        this.client = client;
        this.stateManager = stateManager;
        this.config = config;
    }

    abstract void merge() throws IOException, MergeFailedException, BuildFailedException;

    /**
     * The status is split into lines, and any line starting with "U " counts as unresolved. For
     * example, "R a\nU b" gives true, and an empty status gives false.
     */
    protected boolean hasUnresolvedConflicts(String status) {
        for (String line : status.split("\n")) {
            if (line.startsWith("U ")) {
                return true;
            }
        }
        return false;
    }

    protected void runControlTargets() throws BuildFailedException {
        System.out.println("Running merge control targets");
        List<AntTarget> targets = config.getMergeControlTargets();
        // A null or empty target list skips the Ant run, although the message above has already
        // been printed.
        if (targets != null && !targets.isEmpty()) {
            AntExecutor.execute(client.getWorkingDirectory(), targets);
        }
    }

    /**
     * Returns the branches matching one of the configured prefixes which have more than one head.
     */
    protected List<Branch> conflictingBranches() throws IOException {
        List<String> prefixes = config.getBranchNamePrefixes();
        LogData heads = client.getHeads();
        // Only head changesets whose branch passes the same startsWith prefix test as LocalMerge
        // uses are counted. Two heads on "default" give a count of 2, which marks it as
        // conflicting.
        Map<Branch, Integer> branchNumberInHeads = new HashMap<Branch, Integer>(heads.getBranches().size());
        for (Changeset entry : heads.getChangesets()) {
            String name = entry.getBranch().getName();
            boolean relevant = false;
            for (String prefix : prefixes) {
                if (name.startsWith(prefix)) {
                    relevant = true;
                    break;
                }
            }
            if (relevant) {
                Integer number = branchNumberInHeads.get(entry.getBranch());
                if (number == null) {
                    number = 0;
                }
                number++;
                branchNumberInHeads.put(entry.getBranch(), number);
            }
        }
        List<Branch> conflictingBranches = new ArrayList<Branch>();
        for (Map.Entry<Branch, Integer> entry : branchNumberInHeads.entrySet()) {
            if (entry.getValue() > 1) {
                conflictingBranches.add(entry.getKey());
            }
        }
        // Sorting gives the error message a fixed order. It needs Branch to be Comparable.
        Collections.sort(conflictingBranches);
        return conflictingBranches;
    }

    /**
     * Parses the output of a merge and throws an exception if there are directory structure conflicts.
     * Files changed on one side and deleted on the other are marked resolved on their changed version.
     */
    protected void stopIfStructureConflicts(String mergeOutputLines) throws MergeFailedException, IOException {
        List<String> filesChangedLocallyRemovedRemotelly = new ArrayList<String>();
        List<String> filesRemovedLocallyChangedRemotelly = new ArrayList<String>();
        Map<String, List<String>> renamedMultipleTimes = new HashMap<String, List<String>>();
        String[] linesArray = mergeOutputLines.split("\n");
        for (int i = 0; i < linesArray.length; i++) {
            String line = linesArray[i];
            Matcher remoteChangedLocalDeletedMatch = REMOTE_CHANGES_LOCAL_DELETED.matcher(line);
            // Each deleted-versus-modified file is resolved right away, keeping its changed
            // version, even though the method throws afterwards. The remote-changed, local-deleted
            // pattern fills the removed-locally list.
            if (remoteChangedLocalDeletedMatch.matches()) {
                String file = remoteChangedLocalDeletedMatch.group(1);
                filesRemovedLocallyChangedRemotelly.add(file);
                client.resolve(file);
            } else {
                Matcher localChangedRemoteDeletedMatch = LOCAL_CHANGES_REMOTE_DELETED.matcher(line);
                if (localChangedRemoteDeletedMatch.matches()) {
                    String file = localChangedRemoteDeletedMatch.group(1);
                    filesChangedLocallyRemovedRemotelly.add(file);
                    client.resolve(file);
                } else {
                    Matcher renamedMultipleTimesMatch = RENAMED_MULTIPLE_TIMES.matcher(line);
                    if (renamedMultipleTimesMatch.matches()) {
                        String oldName = renamedMultipleTimesMatch.group(1);
                        List<String> newNames = new ArrayList<String>();
                        // The new names are the indented lines that follow, with the leading space
                        // removed; for example, "a" followed by " b" and " c" maps a to [b, c]. The
                        // first line that is not indented is left to the outer loop.
                        while (i < linesArray.length - 1) {
                            i++;
                            String newName = linesArray[i];
                            if (!newName.startsWith(" ")) {
                                i--;
                                break;
                            }
                            newNames.add(newName.substring(1));
                        }
                        // An entry with no new names still makes the map non-empty, so it still
                        // fails the merge.
                        renamedMultipleTimes.put(oldName, newNames);
                    }
                }
            }
        }

        // The method returns normally only when all three collections are empty. Otherwise it
        // throws after the resolves above have already run.
        if (filesChangedLocallyRemovedRemotelly.isEmpty() && filesRemovedLocallyChangedRemotelly.isEmpty()
                && renamedMultipleTimes.isEmpty()) {
            return;
        }
        throw MergeFailedException.removedAndChanged(filesChangedLocallyRemovedRemotelly,
                filesRemovedLocallyChangedRemotelly, renamedMultipleTimes, client.getWorkingDirectory());
    }

}
