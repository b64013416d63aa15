package eu.belvilor.vcs.merge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import eu.belvilor.vcs.BaseMergeTestWithWorkingAndRemoteDir;
import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class FullMergeTest extends BaseMergeTestWithWorkingAndRemoteDir {
    @Test
    public void mergeSucceedsForRemoteFailsForLocalThenResumes() throws IOException, MergeFailedException,
            BuildFailedException {
        createRemoteBranchAndPull();

        remoteClient.updateToTip();
        writeToFile(remoteFile, asList("Dennis", "Linus", "Bill"));
        remoteClient.commit("James to Dennis");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file, asList("James", "Steve", "Bill"));
        client.commit("Linus to Steve");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file, asList("James", "Richard", "Bill"));
        client.commit("Linus to Richard");
        // The differing line-2 edits on release-1 and default make this run stop with a
        // MergeFailedException.
        mergeExpectingFailure();

        // The manual resolution includes the remote Dennis line as well as both line-2 edits.
        writeToFile(file, asList("Dennis", "Steve and Richard", "Bill"));
        client.resolve("test");
        merge();

        client.updateTo(Branch.getByName("release-1"));
        List<String> lines = readFromFile(file);
        // release-1 has Steve but not Richard, so default's changes did not flow back into it.
        assertEquals(asList("Dennis", "Steve", "Bill"), lines);

        client.updateTo(Branch.getByName("default"));
        lines = readFromFile(file);
        assertEquals(asList("Dennis", "Steve and Richard", "Bill"), lines);
    }

    /**
     * Each run first pulls from origin and then requests both remote and local merging.
     */
    private void merge() throws IOException, MergeFailedException, BuildFailedException {
        client.pull(getOriginAddress());
        merge(true, true);
    }

    private void mergeExpectingFailure() throws IOException, BuildFailedException {
        client.pull(getOriginAddress());
        mergeExpectingFailure(true, true);
    }
}
