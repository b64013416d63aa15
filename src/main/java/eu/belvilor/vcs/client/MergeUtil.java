package eu.belvilor.vcs.client;

import java.io.IOException;

public class MergeUtil
{
	/**
	 * Records the merge of branch into the working copy but keeps the working copy's content: the
	 * merge leaves every conflict unresolved, the files are reverted to the working copy's parent
	 * and all are then marked resolved.
	 */
	public static void dummyMerge(MercurialClient client, Branch branch) throws IOException
	{
		client.mergeInternalFail(branch);
		client.revertAll();
		client.resolveAll();
	}
}
