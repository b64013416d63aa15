/*
 * Test base that adds a second Mercurial repository acting as the remote. setUp initialises the
 * remote and commits one file with three lines, then runs the superclass setup. initWorkingDir
 * clones the remote into workingDir and updates to tip. createRemoteBranchAndPull lets subclasses
 * put a new branch changeset on the remote and pull it into the clone.
 */
package eu.belvilor.vcs;

import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.merge.BaseMergeTestWithWorkingDir;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;

public abstract class BaseMergeTestWithWorkingAndRemoteDir extends BaseMergeTestWithWorkingDir {

	protected File remoteDir;
	protected MercurialClient remoteClient;
	protected File remoteFile;

	@Override
	@Before
	public void setUp() throws IOException {
		remoteDir = File.createTempFile("hg-test-remote", null);
		remoteDir.delete();
		if (!remoteDir.mkdir()) {
			throw new IllegalStateException("Could not create remote temp directory " + remoteDir.getAbsolutePath());
		}

		remoteFile = new File(remoteDir, "test");
		remoteClient = new MercurialClient(remoteDir);
		remoteClient.init();

		writeToFile(remoteFile, Arrays.asList("James", "Linus", "Bill"));
		remoteClient.add(remoteFile.getName());
		remoteClient.commit("Initial");
		// Called last, because the remote must already hold its commit before anything clones it
		// through initWorkingDir.
		super.setUp();
	}

	@Override
	protected void initWorkingDir() throws IOException {
		MercurialClient.clone(remoteDir, workingDir);
		client.updateToTip();
	}

	protected void createRemoteBranchAndPull() throws IOException {
		remoteClient.createBranch("release-1");
		remoteClient.commit("Created branch");
		client.pull();
	}

	@Override
	protected String getOriginAddress() {
		return remoteDir.getAbsolutePath();
	}

	@After
	public void tearDownRemoteDir() throws IOException {
		FileUtils.deleteDirectory(remoteDir);
	}
}
