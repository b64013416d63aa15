/*
 * Integration tests that build a real Mercurial repository in a temporary directory, run
 * Tagger.addVersions on it, and check the results. The checks cover how many changesets there are,
 * which tag each one carries (reading the log newest first) and what CurrentVersionResolver
 * reports. Each test starts from setUp's one committed file and its own client.tag calls, each of
 * which adds a changeset. The helper's configuration tags the "default" and "release-" branches
 * and commits tags on "default".
 */
package eu.belvilor.vcs.tag;

import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.ConfigurationAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TaggerTest {

    protected File workingDir;

    protected MercurialClient client;

    protected File file;

    @Before
    public void setUp() throws IOException {
        // The temporary file is deleted and recreated as a directory to get a unique directory
        // path.
        workingDir = File.createTempFile("hg-test-working", null);
        workingDir.delete();
        workingDir.mkdir();
        file = new File(workingDir, "test");
        client = new MercurialClient(workingDir);
        client.init();
        writeToFile(file);
        client.add(file.getName());
        client.commit("Initial");
    }

    private void writeToFile(File file) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        // Random content makes sure each commit has a change to record.
        writer.println(Math.random());
        writer.close();
    }

    @Test
    public void incrementedTagAddedForSingleChangesetInSingleDefaultBranch() throws IOException {
        client.tag("tip", "ver-1.1.1.1");
        writeToFile(file);
        client.commit("1");
        addVersions("2");
        List<Changeset> changesets = client.getLogData().getChangesets();
        Assert.assertEquals(4, changesets.size());
        Assert.assertEquals("ver-1.1.1.2", CurrentVersionResolver.resolve(workingDir));

        // Index 0 is Tagger's own tag commit, so index 1 is commit "1".
        Changeset last = changesets.get(1);
        Assert.assertEquals("ver-1.1.1.2", last.getTag());

    }

    @Test
    public void incrementedTagAddedForTwoChangesetsInSingleDefaultBranch() throws IOException {
        client.tag("tip", "ver-1.1.1.1");
        writeToFile(file);
        client.commit("1");
        writeToFile(file);
        client.commit("2");
        addVersions("2");
        List<Changeset> changesets = client.getLogData().getChangesets();
        Assert.assertEquals(5, changesets.size());
        Assert.assertEquals("ver-1.1.1.3", CurrentVersionResolver.resolve(workingDir));

        Changeset r1113 = changesets.get(1);
        Assert.assertEquals("ver-1.1.1.3", r1113.getTag());

        Changeset r1112 = changesets.get(2);
        Assert.assertEquals("ver-1.1.1.2", r1112.getTag());
    }

    @Test
    public void incrementedTagsAddedForSingleChangesetInTwoBranches() throws IOException {
        client.tag("tip", "ver-1.1.1.1");
        client.createBranch("release-1");
        client.commit("Created branch");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file);
        client.commit("1");
        client.tag("tip", "ver-1.2.1.1");
        writeToFile(file);
        client.commit("2");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file);
        client.commit("3");
        addVersions("5");
        List<Changeset> changesets = client.getLogData().getChangesets();
        Assert.assertEquals(8, changesets.size());

        client.updateTo(Branch.getByName("release-1"));
        // The resolver reads whichever branch the working copy is on, so it is updated to each
        // branch before checking.
        Assert.assertEquals("ver-1.1.1.2", CurrentVersionResolver.resolve(workingDir));

        client.updateTo(Branch.getByName("default"));
        Assert.assertEquals("ver-1.2.1.2", CurrentVersionResolver.resolve(workingDir));

        Changeset r1112 = changesets.get(1);
        Assert.assertEquals("ver-1.1.1.2", r1112.getTag());

        Changeset r1212 = changesets.get(2);
        Assert.assertEquals("ver-1.2.1.2", r1212.getTag());
    }

    @Test
    public void incrementedTagsAddedForTwoChangesetsInTwoBranches() throws IOException {
        client.tag("tip", "ver-1.1.1.1");
        client.createBranch("release-1");
        client.commit("Created branch");
        client.updateTo(Branch.getByName("default"));

        writeToFile(file);
        client.commit("1");
        client.tag("tip", "ver-1.2.1.1");
        writeToFile(file);
        client.commit("2");
        writeToFile(file);
        client.commit("3");

        client.updateTo(Branch.getByName("release-1"));
        writeToFile(file);
        client.commit("4");
        writeToFile(file);
        client.commit("5");
        addVersions("5");
        List<Changeset> changesets = client.getLogData().getChangesets();
        Assert.assertEquals(10, changesets.size());

        client.updateTo(Branch.getByName("release-1"));
        Assert.assertEquals("ver-1.1.1.3", CurrentVersionResolver.resolve(workingDir));

        client.updateTo(Branch.getByName("default"));
        Assert.assertEquals("ver-1.2.1.3", CurrentVersionResolver.resolve(workingDir));

        Changeset r1113 = changesets.get(1);
        Assert.assertEquals("ver-1.1.1.3", r1113.getTag());

        Changeset r1112 = changesets.get(2);
        Assert.assertEquals("ver-1.1.1.2", r1112.getTag());

        Changeset r1213 = changesets.get(3);
        Assert.assertEquals("ver-1.2.1.3", r1213.getTag());

        Changeset r1212 = changesets.get(4);
        Assert.assertEquals("ver-1.2.1.2", r1212.getTag());
    }

    @Test
    public void initialTagAddedIfNoPreviousVersionsFound() throws IOException {
        writeToFile(file);
        client.commit("1");
        writeToFile(file);
        client.commit("2");
        addVersions("1");
        List<Changeset> changesets = client.getLogData().getChangesets();
        Assert.assertEquals(4, changesets.size());
        Assert.assertEquals("ver-1.1.1.2", CurrentVersionResolver.resolve(workingDir));

        Changeset r1111 = changesets.get(2);
        Assert.assertEquals("ver-1.1.1.1", r1111.getTag());

        Changeset r1112 = changesets.get(1);
        Assert.assertEquals("ver-1.1.1.2", r1112.getTag());
    }

    /**
     * The "default" prefix matches the default branch and "release-" matches release-1.
     */
    private void addVersions(String revision) throws IOException {
        Tagger.addVersions(workingDir, new ConfigurationAdapter() {
            @Override
            public List<String> getBranchNamePrefixes() {
                return Arrays.asList("default", "release-");
            }

            @Override
            public String getVersionTagBranch() {
                return "default";
            }
        }, revision);
    }

    @After
    public void tearDownWorkingDir() throws IOException {
        // Removes the temporary repository so tests do not share state.
        FileUtils.deleteDirectory(workingDir);
    }
}
