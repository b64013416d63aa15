/*
 * Command-line entry that passes the working directory, branch name and stage to BranchCreator, or
 * prints usage when given fewer than three arguments.
 */
package eu.belvilor.vcs.branch;

import java.io.File;
import java.io.IOException;

public class Main {
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("Parameters: \nworking-directory \nnew branch namey \ntransition type [major, minor, test]");
			return;
		}
		File workingDirectory = new File(args[0]);
		String newBranchName = args[1];
		// Stage names are case-insensitive, and an unknown one throws IllegalArgumentException.
		Stage stage = Stage.valueOf(args[2].toUpperCase());
		BranchCreator.createNewBranchAndTag(workingDirectory, newBranchName, stage);
	}
}
