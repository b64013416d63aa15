/*
 * Checked exception whose only content is its message. Its three static factories build the
 * message for merge conflicts, branches with several heads, and structure conflicts found in merge
 * output. Main prints just this message for these failures.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MergeFailedException extends Exception {
    private MergeFailedException(String message) {
        super(message);
    }

    /**
     * The message carries the absolute merge directory and the raw conflict status, so the user
     * knows where to resolve.
     */
    public static MergeFailedException mergeConflicts(String fileStatus, File mergeDirectory) {
        return new MergeFailedException("Merge failed! Resolve merge conficts and re-run.\n" + //
                "Merge location: " + mergeDirectory.getAbsolutePath() + "\n" + //
                fileStatus);
    }

    public static MergeFailedException conflictingBranches(List<Branch> branches) {
        return new MergeFailedException("Some branches contain multiple heads: " + branches
                + ". Merge them first.");
    }

    public static MergeFailedException removedAndChanged(List<String> filesChangedLocallyRemovedRemotelly,
            List<String> filesRemovedLocallyChangedRemotelly, Map<String, List<String>> renamedMultipleTimes,
            File mergeDirectory) {
        StringBuilder sb = new StringBuilder();
        // The note about keeping changed versions appears only when at least one
        // deleted-versus-modified list is non-empty. For example, changed-locally file "a" with no
        // renames gives the "changed locally" line, the note, then "Resolve if required and
        // re-run." and the merge location.
        if (!filesChangedLocallyRemovedRemotelly.isEmpty() || !filesRemovedLocallyChangedRemotelly.isEmpty()) {
            if (!filesChangedLocallyRemovedRemotelly.isEmpty()) {
                sb.append("The following files were changed locally but removed remotelly: ")
                        .append(filesChangedLocallyRemovedRemotelly)
                        .append("\n");
            }
            if (!filesRemovedLocallyChangedRemotelly.isEmpty()) {
                sb.append("The following files were removed locally but changed remotelly: ")
                        .append(filesRemovedLocallyChangedRemotelly)
                        .append("\n");
            }
            sb.append(
                    "Currently using changed versions of the files listed previously (non are deleted).\n");
        }
        if (!renamedMultipleTimes.isEmpty()) {
            sb.append("The following files were renamed multiple times: ").append(renamedMultipleTimes)
                    .append("\n");
        }
        // Every message ends with the absolute merge directory.
        sb.append("Resolve if required and re-run.\nMerge location: ")
                .append(mergeDirectory.getAbsolutePath());
        return new MergeFailedException(sb.toString());
    }
}
