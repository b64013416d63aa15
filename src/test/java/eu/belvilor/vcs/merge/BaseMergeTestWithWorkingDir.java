/*
 * Gives merge tests a fresh Mercurial repository and merge directory in temp locations before each
 * test, and deletes both afterwards. The repository starts with one committed file, test, holding
 * three lines. Subclasses build branches on it and call the merge helpers, which fill in default
 * branch prefixes and a configuration and run MergeExecutor directly against that repository.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.Configuration;
import eu.belvilor.vcs.config.ConfigurationAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public abstract class BaseMergeTestWithWorkingDir extends BaseTest {

    protected File workingDir;
    protected MercurialClient client;
    protected File file;
    protected StateManager stateManager;
    protected File mergeDirectory;

    @Before
    public void setUp() throws IOException {
        // createTempFile reserves a unique name; deleting the file lets that path be created as a
        // directory, which initWorkingDir does later.
        workingDir = File.createTempFile("hg-test-working", null);
        workingDir.delete();
        file = new File(workingDir, "test");
        mergeDirectory = File.createTempFile("hg-test-merge", null);
        mergeDirectory.delete();
        mergeDirectory.mkdir();
        client = new MercurialClient(workingDir);

        initWorkingDir();
    }

    protected void initWorkingDir() throws IOException {
        // Fails fast if the directory cannot be made, since init and the initial commit need it.
        if (!workingDir.mkdir()) {
            throw new IllegalStateException("Could not create temp directory " + workingDir.getAbsolutePath());
        }
        client.init();

        writeToFile(file, Arrays.asList("James", "Linus", "Bill"));
        client.add(file.getName());

        client.commit("Initial");
    }

    protected void merge(boolean remote, boolean local) throws IOException, MergeFailedException, BuildFailedException {
        // Defaults the prefixes to release- and default, with no dummy merge.
        merge(Arrays.asList("release-", "default"), remote, local);
    }

    protected void merge(final List<String> prefixes, boolean remote, boolean local) throws IOException, MergeFailedException, BuildFailedException {
        merge(prefixes, remote, local, false);
    }

    protected void merge(final List<String> prefixes, boolean remote, boolean local, boolean dummy) throws IOException, MergeFailedException, BuildFailedException {
        // Only the prefixes and the merge directory are overridden; every other setting stays null
        // from ConfigurationAdapter.
        merge(new ConfigurationAdapter() {
            @Override
            public List<String> getBranchNamePrefixes() {
                return prefixes;
            }

            @Override
            public File getMergeDirectory() {
                return mergeDirectory;
            }
        }, remote, local, dummy);
    }

    protected String getOriginAddress() {
        return null;
    }

    protected void merge(Configuration config, boolean remote, boolean local, boolean dummy) throws IOException, MergeFailedException, BuildFailedException {
        // The test repository serves as both the source client and the working directory, which is
        // named after its temp directory.
        MergeExecutor.execute(client, config, remote, local, dummy, workingDir, workingDir.getName());
    }

    protected void mergeExpectingFailure(boolean remote, boolean local) throws IOException, BuildFailedException {
        mergeExpectingFailure("release-", "default", remote, local);
    }

    /**
     * Passes only if MergeFailedException is thrown and Mercurial then lists the file test as
     * unresolved (status U).
     */
    protected void mergeExpectingFailure(String releaseNamePrefix, String latestName, boolean remote, boolean local) throws IOException, BuildFailedException {
        boolean failed = false;
        try {
            merge(Arrays.asList(releaseNamePrefix, latestName), remote, local);
        } catch (MergeFailedException e) {
            failed = true;
        }
        Assert.assertTrue(failed);
        Assert.assertEquals("U test\n", client.conflictStatus());
    }

    @After
    public void tearDownWorkingDir() throws IOException {
        FileUtils.deleteDirectory(workingDir);
        FileUtils.deleteDirectory(mergeDirectory);
    }

}
