/*
 * Starts a release cycle in a Mercurial working directory. When a name is given, it creates that
 * branch, commits it, and returns to the original branch. It then appends to .dummy and bumps one
 * part of the original branch's last version tag by stage. Finally it commits and tags tip as
 * "ver-<cycle>.1".
 */
package eu.belvilor.vcs.branch;

import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.client.MercurialClientUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BranchCreator {
	public static void createNewBranchAndTag(File workingDirectory, String newBranchName, Stage stage)
			throws IOException {
		MercurialClient client = new MercurialClient(workingDirectory);
		Branch currentBranch = client.getBranch();
		if (newBranchName != null) {
			client.createBranch(newBranchName);
			client.commit("Created branch " + newBranchName);
			// Going back to the original branch makes the cycle commit and tag below land there,
			// not on the new branch.
			client.updateTo(currentBranch);
		}
		PrintWriter writer = null;
		try {
			File dummyFile = new File(workingDirectory, ".dummy");
			boolean newDummyFile = !dummyFile.exists();
			// Appending a line to .dummy gives the commit a change to record. It is added only when
			// newly created.
			writer = new PrintWriter(new FileWriter(dummyFile, true));
			writer.println("-");
			if (newDummyFile) {
				client.add(".dummy");
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		String lastVersion = MercurialClientUtil.getLastTagInBranch(client, currentBranch);
		String nextCycle = incrementCycle(lastVersion, stage);
		client.commit("Starting new release cycle " + nextCycle);
		client.tag("tip", "ver-" + nextCycle + ".1");
	}

	private static String incrementCycle(String lastVersion, Stage stage) {
		String[] parts = lastVersion.substring("ver-".length()).split("\\.");
		if (Stage.MAJOR.equals(stage)) {
			return increment(parts[0]) + ".1.1";
		} else if (Stage.MINOR.equals(stage)) {
			return parts[0] + "." + increment(parts[1]) + ".1";
		} else if (Stage.TEST.equals(stage)) {
			return parts[0] + "." + parts[1] + "." + increment(parts[2]);
		} else {
			throw new IllegalArgumentException("Unknown type " + stage);
		}
	}

	private static String increment(String num) {
		// A non-numeric part throws NumberFormatException.
		return "" + (Long.parseLong(num) + 1);
	}
}
