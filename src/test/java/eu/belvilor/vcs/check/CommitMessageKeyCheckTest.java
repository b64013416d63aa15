/*
 * Runs JiraIssueKeyCheck against a real Mercurial repository in a temporary directory. Setup
 * initialises the repository, adds a file and makes an initial commit; each test rewrites the
 * file, commits with a chosen message and checks revision "tip". Single-key tests use "TEST", the
 * multi-key test uses "FOO,BAR". Teardown removes the directory after every test.
 */
package eu.belvilor.vcs.check;

import eu.belvilor.vcs.client.MercurialClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CommitMessageKeyCheckTest {

    private static final String SINGLE_PROJECT_KEY = "TEST";

    private static final String MULTIPLE_PROJECT_KEYS = "FOO,BAR";

    protected File workingDir;

    protected MercurialClient client;

    protected File file;

    @Before
    public void setUp() throws IOException {
        // createTempFile reserves a unique name; deleting the file and creating a directory reuses
        // that name.
        workingDir = File.createTempFile("hg-test-working", null);
        workingDir.delete();
        workingDir.mkdir();

        file = new File(workingDir, "test");

        client = new MercurialClient(workingDir);
        client.init();

        // The file must be added once so later commits only need new contents.
        writeToFile();
        client.add(file.getName());
        client.commit("Initial");
    }

    @Test
    public void commitSucceedsIfSingleKeyIsPresentInBeginning() throws IOException {
        writeToFile();
        // "TEST-1 bla" matches ".*(?:TEST-[0-9]+).*".
        client.commit(SINGLE_PROJECT_KEY + "-1 bla");
        Assert.assertTrue(checkSingle());
    }

    @Test
    public void commitSucceedsIfSingleKeyIsPresentNotInBeginning() throws IOException {
        writeToFile();
        client.commit("bla " + SINGLE_PROJECT_KEY + "-1 bla");
        Assert.assertTrue(checkSingle());
    }

    @Test
    public void commitSucceedsIfKeyIsNotPresentAndNokeyIsPresentInBeginning() throws IOException {
        writeToFile();
        client.commit("#nokey bla");
        Assert.assertTrue(checkSingle());
    }

    @Test
    public void commitSucceedsIfKeyIsNotPresentAndNokeyIsPresentNotInBeginning() throws IOException {
        writeToFile();
        client.commit("bla #nokey bla");
        Assert.assertTrue(checkSingle());
    }

    @Test
    public void commitFailsIfKeyIsNotPresentAndNokeyIsNotPresent() throws IOException {
        writeToFile();
        // Neither a key nor "#nokey" appears, so check returns false.
        client.commit("bla");
        Assert.assertFalse(checkSingle());
    }

    @Test
    public void commitSucceedsIfOneOfMultipleKeysIsPresent() throws IOException {
        writeToFile();
        client.commit("FOO-1 bla");
        Assert.assertTrue(checkMultiple());

        writeToFile();
        client.commit("BAR-1 bla");
        Assert.assertTrue(checkMultiple());
    }

    private void writeToFile() throws IOException {
        final PrintWriter writer = new PrintWriter(new FileWriter(file));
        // A random value changes the contents, giving each commit a modification to record.
        writer.println(Math.random());
        writer.close();
    }

    private boolean checkSingle() throws IOException {
        return JiraIssueKeyCheck.check(workingDir, "tip", SINGLE_PROJECT_KEY);
    }

    private boolean checkMultiple() throws IOException {
        return JiraIssueKeyCheck.check(workingDir, "tip", MULTIPLE_PROJECT_KEYS);
    }

    @After
    public void tearDownWorkingDir() throws IOException {
        // Deletes recursively, including the repository metadata.
        FileUtils.deleteDirectory(workingDir);
    }

}
