/*
 * Finds the version tag that applies to the working copy's current revision: it asks Mercurial for
 * that revision's id, loads its log entry, and passes the changeset to
 * MercurialClientUtil.getPreviousTag.
 */
package eu.belvilor.vcs.tag;

import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.client.MercurialClientUtil;

import java.io.File;
import java.io.IOException;

public class CurrentVersionResolver {

    public static String resolve(File workingDirectory) throws IOException {
        MercurialClient client = new MercurialClient(workingDirectory);
        String revision = client.id();
        // Only the first changeset in the log for this revision is looked at.
        Changeset changeset = client.getLogData(revision).getChangesets().get(0);
        return MercurialClientUtil.getPreviousTag(client, changeset);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Parameters: \nworking-directory");
            return;
        }
        File workingDirectory = new File(args[0]);
        String version = resolve(workingDirectory);
        System.out.println(version);
    }
}
