/*
 * Combines MercurialClient queries to find the tag name that applies to a branch or changeset.
 */
package eu.belvilor.vcs.client;

import java.io.IOException;

public class MercurialClientUtil
{
	public static String getLastTagInBranch(MercurialClient client, Branch branch) throws IOException
	{
		// The revset lists tagged changesets newest first; with -l 1 and the branch filter, the
		// single result is the branch's latest tagged changeset.
		LogData data = client.getLogData(branch, 1, false, "tip:0 and tag()");
		if (!data.getChangesets().isEmpty())
		{
			return data.getChangesets().get(0).getTag();
		}

		return null;
	}

	public static String getPreviousTag(MercurialClient client, Changeset changeset) throws IOException
	{
		String previousTagInBranch = getLastTagInBranch(client, changeset.getBranch());
		if (previousTagInBranch != null)
		{
			return previousTagInBranch;
		}

		String latestTag = client.getLatestTag(changeset.getChecksum());
		if ("".equals(latestTag) || "null".equals(latestTag))
		{
			return "ver-1.1.1.0";
		}

		return latestTag;
	}
}
