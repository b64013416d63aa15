/*
 * Checks RemoteMerge end to end against two repositories set up by the base test class: a working
 * clone and a remote it pulls from. Each test commits diverging changes on one or both sides, then
 * calls the local merge helper, which pulls from the origin and runs the merge. Afterwards the
 * test reads the working file to check the merged lines. Conflict tests expect the first run to
 * fail, resolve the file by hand with client.resolve and run again, which exercises the resume
 * path.
 */
package eu.belvilor.vcs.merge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.belvilor.vcs.BaseMergeTestWithWorkingAndRemoteDir;
import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class RemoteMergeTest extends BaseMergeTestWithWorkingAndRemoteDir {

    @Test
    public void mergeSucceedsForSingleBranchModifiedOnlyLocally() throws IOException,
        MergeFailedException, BuildFailedException {
        // Only the local side changes, so after pulling and merging the file keeps the local edit.
        writeToFile(file, asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();

        List<String> lines = readFromFile(file);
        assertEquals(asList("James", "Linus", "Richard"), lines);
    }

    @Test
    public void mergeSucceedsForSingleBranchModifiedOnlyRemotelly() throws IOException,
        MergeFailedException, BuildFailedException {
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        merge();
        // Pulling alone leaves the working directory at its old revision, so it is moved to tip
        // before the remote edit can be read.
        client.updateToTip();

        List<String> lines = readFromFile(file);
        assertEquals(asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeSucceedsForSingleBranchWithoutConflicts() throws IOException,
        MergeFailedException, BuildFailedException {
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        writeToFile(file, asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();

        // The remote changed the first line and the local side the third, so a clean merge gives
        // Dennis, Linus, Richard.
        List<String> lines = readFromFile(file);
        assertEquals(asList("Dennis", "Linus", "Richard"), lines);
    }

    @Test
    public void mergeSucceedsForTwoBranchesBothWithoutConflicts() throws IOException,
        MergeFailedException, BuildFailedException {
        createRemoteBranchAndPull();
        client.updateToTip();

        // Each branch receives the same pair of non-overlapping edits, so both must end up as
        // Dennis, Linus, Richard.
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis on branch 1.0.0");

        writeToFile(file, asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard on branch 1.0.0");

        remoteClient.updateTo(Branch.getByName("default"));
        // default branch
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        client.updateTo(Branch.getByName("default"));
        writeToFile(file, asList("James", "Linus", "Richard"));
        client.commit("Bill to Richard");

        merge();
        List<String> lines = readFromFile(file);
        assertEquals(asList("Dennis", "Linus", "Richard"), lines);

        // Checked separately so that each branch is shown to be merged, not just the one the
        // working directory ends on.
        client.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(file);
        assertEquals(asList("Dennis", "Linus", "Richard"), lines);
    }

    @Test
    public void mergeFailsForSingleBranchWithConflicts() throws IOException, MergeFailedException,
        BuildFailedException {
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        writeToFile(file, asList("John", "Linus", "Bill"));
        client.commit("James to John");

        // Both sides changed the first line from James, so the first run stops with a conflict.
        mergeExpectingFailure();

        writeToFile(file, asList("Dennis and John", "Linus", "Bill"));
        // Once the hand-written line is marked resolved, the rerun is expected to commit it
        // without another conflict.
        client.resolve("test");

        merge();

        List<String> lines = readFromFile(file);
        assertEquals(asList("Dennis and John", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeFailsForTwoBranchesBothWithConflicts() throws IOException,
        MergeFailedException, BuildFailedException {
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        writeToFile(file, asList("John", "Linus", "Bill"));
        client.commit("James to John");

        createRemoteBranchAndPull();
        client.updateToTip();

        writeToFile(remoteFile, asList("Martin", "Linus", "Bill"));
        remoteClient.commit("Dennis to Martin on branch 1.0.0");

        writeToFile(file, asList("Kent", "Linus", "Bill"));
        client.commit("Dennis to Kent on branch 1.0.0");

        // Both branches conflict on the first line; the first run stops at the first branch it
        // tries, which the final assertions show is default.
        mergeExpectingFailure();

        writeToFile(file, asList("Dennis and John", "Linus", "Bill"));
        client.resolve("test");

        // The second run is expected to fail again, this time on the release branch's conflict.
        mergeExpectingFailure();

        writeToFile(file, asList("Martin and Kent", "Linus", "Bill"));
        client.resolve("test");

        // Third run: only the release branch is left, and its conflict is already resolved.
        merge();
        List<String> lines = readFromFile(file);
        assertEquals(asList("Martin and Kent", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        assertEquals(asList("Dennis and John", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeFailsForTwoBranchesOneWithConflicts() throws IOException, MergeFailedException,
        BuildFailedException {
        createRemoteBranchAndPull();
        remoteClient.updateTo(Branch.getByName("default"));

        // default
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        client.updateTo(Branch.getByName("default"));
        writeToFile(file, asList("John", "Linus", "Bill"));
        client.commit("James to John");

        // Only default conflicts; the release branch got no new commits on either side, so it has
        // a single head.
        mergeExpectingFailure();

        writeToFile(file, asList("Dennis and John", "Linus", "Bill"));
        client.resolve("test");

        merge();

        client.updateTo(Branch.getByName("release-1"));
        List<String> lines = readFromFile(file);
        // The release branch keeps the content it had when it was created, since neither side
        // changed it.
        assertEquals(asList("James", "Linus", "Bill"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        assertEquals(asList("Dennis and John", "Linus", "Bill"), lines);
    }

    @Test
    public void mergeFailsIfFileIsRemovedInRemoteAndChangedInLocal() throws IOException,
            BuildFailedException, MergeFailedException {
        writeToFile(file, asList("Dennis", "Linus", "Bill"));
        client.commit("James to Dennis");

        remoteClient.rm("test");
        remoteClient.commit("removed");

        // A change on one side against a removal on the other must fail the first run rather than
        // merge silently.
        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException me) {
            System.out.println(me.getMessage());
            failed = true;
        }
        assertTrue(failed);

        // No resolve call comes between the runs, so the second run is expected to finish from the
        // saved progress alone.
        merge();
    }

    @Test
    public void mergeFailsIfFileIsRemovedInLocalAndChangedInRemote() throws IOException,
            BuildFailedException, MergeFailedException {
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        // Mirror of the previous test, with the removal on the local side and the edit on the
        // remote.
        client.rm("test");
        client.commit("removed");

        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException me) {
            System.out.println(me.getMessage());
            failed = true;
        }
        assertTrue(failed);

        merge();
    }

    @Test
    public void mergeFailsIfFileIsRenamedInBothLocalAndRemote() throws IOException,
            BuildFailedException, MergeFailedException {
        // Each side renames the same file to a different name, a conflict in structure rather than
        // in lines.
        client.mv("test", "test1");
        client.commit("renamed");

        remoteClient.mv("test", "test2");
        remoteClient.commit("renamed");

        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException me) {
            System.out.println(me.getMessage());
            failed = true;
        }
        assertTrue(failed);

        merge();
    }

    @Test
    public void removedAndChangedFileWithSpaceInNameIsMarkedResolved() throws IOException,
            BuildFailedException, MergeFailedException {
        // The space in the name checks that the file is still found and marked resolved.
        writeToFile(new File(remoteDir, "my notes"), asList("James"));
        remoteClient.add("my notes");
        remoteClient.commit("Added notes");
        client.pull();
        client.updateToTip();
        writeToFile(new File(workingDir, "my notes"), asList("Dennis"));
        client.commit("James to Dennis");

        remoteClient.rm("my notes");
        remoteClient.commit("removed");

        boolean failed = false;
        try {
            merge();
        } catch (MergeFailedException me) {
            failed = true;
        }
        assertTrue(failed);
        // The first run marked the file resolved, so the second one completes.
        merge();
    }

    private void merge() throws IOException, MergeFailedException, BuildFailedException {
        // Pulls the remote's new heads into the working clone first, so the merge has multiple
        // heads to find.
        client.pull(getOriginAddress());

        merge(true, false);
    }

    /**
     * Same pull as merge(), for runs that are expected to stop with a failure.
     */
    private void mergeExpectingFailure() throws IOException, BuildFailedException {
        client.pull(getOriginAddress());

        mergeExpectingFailure(true, false);
    }

}
