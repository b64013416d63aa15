/*
 * Integration tests for Executor.execute against real Mercurial repositories in temporary
 * directories. They use an origin with one committed three-line file, a source cloned from it, and
 * a merge directory. The tests expect the working clone at mergeDirectory/<source dir name>. They
 * cover resuming after a conflict, pulling at the start only when asked, pushing at the end only
 * when asked, pushing with nothing to push, and a merge directory path containing a space.
 */
package eu.belvilor.vcs.merge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.ConfigurationAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExecutorTest extends BaseTest {
    private File originDir;
    protected File sourceDir;
    protected File sourceFile;
    private File originFile;
    private File workingDirFile;
    private File mergeDirectory;

    private MercurialClient originClient;
    private MercurialClient sourceClient;
    private MercurialClient workingDirClient;
    private File workingDir;

    @Before
    public void setUp() throws IOException {
        // createTempFile followed by delete and mkdir yields a unique, empty directory.
        originDir = File.createTempFile("hg-test-origin", null);
        originDir.delete();
        originDir.mkdir();
        originFile = new File(originDir, "test");
        originClient = new MercurialClient(originDir);
        originClient.init();
        writeToFile(originFile, asList("James", "Linus", "Bill"));
        originClient.add(originFile.getName());
        originClient.commit("Initial");

        sourceDir = File.createTempFile("hg-test-source", null);
        // The source directory is deleted but not recreated, leaving an unused path for the clone
        // to create.
        sourceDir.delete();
        MercurialClient.clone(originDir, sourceDir);
        sourceFile = new File(sourceDir, "test");

        mergeDirectory = File.createTempFile("hg-test-merge", null);
        mergeDirectory.delete();
        mergeDirectory.mkdir();
        sourceClient = new MercurialClient(sourceDir);
        // workingDir is not created here. The first execute fills it, which the later reads and
        // writes rely on.
        workingDir = new File(mergeDirectory, sourceDir.getName());
        workingDirClient = new MercurialClient(workingDir);
        workingDirFile = new File(workingDir, "test");
    }

    @Test
    public void sourceUpdatedOnlyInTheEnd() throws IOException, MergeFailedException, BuildFailedException {
        sourceClient.createBranch("release-1");
        sourceClient.commit("Created branch");

        writeToFile(sourceFile, asList("Dennis", "Linus", "Bill"));
        sourceClient.commit("James to Dennis");

        sourceClient.updateTo(Branch.getByName("default"));
        writeToFile(sourceFile, asList("John", "Linus", "Bill"));
        sourceClient.commit("James to John");

        boolean failed = false;
        try {
            execute(false, true, false);
        } catch (MergeFailedException e) {
            failed = true;
        }
        assertTrue(failed);
        // The four changesets are Initial, Created branch, James to Dennis and James to John, so
        // the failed run added nothing to the source.
        assertEquals(4, sourceClient.getLogData().getChangesets().size()); // source not updated after failed merge

        // The conflict is resolved by hand in the working clone, and the next execute resumes and
        // commits.
        writeToFile(workingDirFile, asList("Dennis and John", "Linus", "Bill"));
        workingDirClient.resolve("test");

        execute(false, true, false);

        sourceClient.updateTo(Branch.getByName("default"));
        List<String> lines = readFromFile(sourceFile);
        assertEquals(asList("Dennis and John", "Linus", "Bill"), lines);

        sourceClient.updateTo(Branch.getByName("release-1"));
        lines = readFromFile(sourceFile);
        assertEquals(asList("Dennis", "Linus", "Bill"), lines);
        assertEquals(5, sourceClient.getLogData().getChangesets().size());
    }

    @Test
    public void pulledInTheBeginningIfSpecified() throws IOException, MergeFailedException, BuildFailedException {
        writeToFile(originFile, asList("Dennis", "Linus", "Bill"));
        originClient.commit("James to Dennis");
        // With pull on, the origin commit is fetched first, so the working clone sees Dennis.
        execute(false, false, true, false);
        workingDirClient.updateToTip();
        List<String> lines = readFromFile(workingDirFile);
        assertEquals(asList("Dennis", "Linus", "Bill"), lines);

        writeToFile(originFile, asList("John", "Linus", "Bill"));
        originClient.commit("Dennis to John");
        // With pull off, the origin's "Dennis to John" commit is not fetched, so the working clone
        // still shows Dennis.
        execute(false, false, false, false);
        workingDirClient.updateToTip();
        lines = readFromFile(workingDirFile);
        assertEquals(asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void pushedInTheEndIfSpecified() throws IOException, MergeFailedException, BuildFailedException {
        writeToFile(sourceFile, asList("Dennis", "Linus", "Bill"));
        sourceClient.commit("James to Dennis");
        execute(false, false, true);
        originClient.updateToTip();
        List<String> lines = readFromFile(originFile);
        assertEquals(asList("Dennis", "Linus", "Bill"), lines);

        writeToFile(sourceFile, asList("John", "Linus", "Bill"));
        sourceClient.commit("Dennis to John");
        // With push off, origin stays at the first pushed content.
        execute(false, false, false);
        originClient.updateToTip();
        lines = readFromFile(originFile);
        assertEquals(asList("Dennis", "Linus", "Bill"), lines);
    }

    @Test
    public void pushWithNothingToPushCompletes() throws IOException, MergeFailedException, BuildFailedException {
        // The source holds nothing that origin lacks, so hg push exits 1.
        execute(false, false, true);
    }

    @Test
    public void mergeDirectoryPathMayHoldSpaces() throws IOException, MergeFailedException, BuildFailedException {
        // The created directory is removed and replaced by a new, not yet existing path ending in
        // " with space". tearDown deletes that new path through the reassigned field.
        mergeDirectory.delete();
        mergeDirectory = new File(mergeDirectory.getPath() + " with space");
        // The clone into the merge directory and the pull back from it take the path as one
        // argument.
        execute(false, true, false);
    }

    /**
     * This overload always pulls.
     */
    private void execute(boolean mergeRemote, boolean mergeLocal, boolean push)
            throws IOException, MergeFailedException, BuildFailedException {
        execute(mergeRemote, mergeLocal, true, push);
    }

    private void execute(boolean mergeRemote, boolean mergeLocal, boolean pull, boolean push)
            throws IOException, MergeFailedException, BuildFailedException {
        // Dummy mode is always off in these tests.
        Executor.execute(sourceDir, new TestConfiguration(), mergeRemote, mergeLocal, false, pull, push);
    }

    /**
     * Non-static inner class, so getMergeDirectory reads the test's field on each call and sees
     * the reassignment made in mergeDirectoryPathMayHoldSpaces.
     */
    public class TestConfiguration extends ConfigurationAdapter {

        @Override
        public List<String> getBranchNamePrefixes() {
            return Arrays.asList("default", "release-");
        }

        @Override
        public File getMergeDirectory() {
            return ExecutorTest.this.mergeDirectory;
        }
    }

    @After
    public void tearDownWorkingDir() throws IOException {
        FileUtils.deleteDirectory(originDir);
        FileUtils.deleteDirectory(sourceDir);
        FileUtils.deleteDirectory(mergeDirectory);
    }
}
