/*
 * Tests BranchCreator on a fresh local repository holding one committed file. Each test tags tip
 * with a starting version, runs one or two cycles, then reads the log. Via getPreviousTag, index 1
 * is expected to carry the new version and index 2 the earlier one. A further test checks that
 * commit messages and users with spaces are recorded unchanged.
 */
package eu.belvilor.vcs.branch;

import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.client.MercurialClientUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BranchCreatorTest {

	protected File workingDir;
	protected MercurialClient client;
	protected File file;

	@Before
	public void setUp() throws IOException {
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
		// A random number makes every rewrite differ, so the file always has a change to commit.
		writer.println(Math.random());
		writer.close();
	}

	@Test
	public void testIncrementMajor() throws IOException {
		// MAJOR turns parts 1,1,1,1 into "2.1.1", and the appended ".1" gives ver-2.1.1.1.
		client.tag("tip", "ver-1.1.1.1");
		BranchCreator.createNewBranchAndTag(workingDir, "release-1.1", Stage.MAJOR);
		List<Changeset> changesets = client.getLogData().getChangesets();
		Assert.assertEquals("ver-2.1.1.1", MercurialClientUtil.getPreviousTag(client, changesets.get(1)));
		Assert.assertEquals("ver-1.1.1.1", MercurialClientUtil.getPreviousTag(client, changesets.get(2)));
	}

	@Test
	public void testIncrementMinor() throws IOException {
		client.tag("tip", "ver-1.1.1.1");
		BranchCreator.createNewBranchAndTag(workingDir, "release-1.1", Stage.MINOR);
		List<Changeset> changesets = client.getLogData().getChangesets();
		// MINOR bumps the second part from 1 to 2 and resets the third to 1.
		Assert.assertEquals("ver-1.2.1.1", MercurialClientUtil.getPreviousTag(client, changesets.get(1)));
		Assert.assertEquals("ver-1.1.1.1", MercurialClientUtil.getPreviousTag(client, changesets.get(2)));
	}

	@Test
	public void testIncrementTest() throws IOException {
		client.tag("tip", "ver-1.1.1.1");
		BranchCreator.createNewBranchAndTag(workingDir, "release-1.1", Stage.TEST);
		List<Changeset> changesets = client.getLogData().getChangesets();
		// TEST bumps only the third part, from 1 to 2.
		Assert.assertEquals("ver-1.1.2.1", MercurialClientUtil.getPreviousTag(client, changesets.get(1)));
		Assert.assertEquals("ver-1.1.1.1", MercurialClientUtil.getPreviousTag(client, changesets.get(2)));
	}

	@Test
	public void testTwoCyclesInARow() throws IOException {
		client.tag("tip", "ver-1.4.2.9");
		BranchCreator.createNewBranchAndTag(workingDir, "test-1.4.3", Stage.TEST);
		// The second cycle's commit must still have a change to record.
		BranchCreator.createNewBranchAndTag(workingDir, "release-3", Stage.MAJOR);
		List<Changeset> changesets = client.getLogData().getChangesets();
		Assert.assertEquals("ver-2.1.1.1", MercurialClientUtil.getPreviousTag(client, changesets.get(1)));
		Assert.assertEquals("ver-1.4.3.1", MercurialClientUtil.getPreviousTag(client, changesets.get(2)));
	}

	@Test
	public void commitsRecordMessageAndUserAsGiven() throws IOException {
		client.tag("tip", "ver-1.1.1.1");
		BranchCreator.createNewBranchAndTag(workingDir, "release-1.1", Stage.TEST);
		// A message or user with spaces reaches hg without added quote characters.
		Assert.assertEquals("Created branch release-1.1", client.getDescription("release-1.1"));
		// Fresh random content gives the following commit a change to record.
		writeToFile(file);
		client.commit("Next", "Jane Doe <jane@example.com>", "2026-01-01 12:00");
		Assert.assertEquals("Jane Doe <jane@example.com>", client.getLogData("tip").getChangesets().get(0).getUser());
	}

	@After
	public void tearDownWorkingDir() throws IOException {
		FileUtils.deleteDirectory(workingDir);
	}
}
