/*
 * Checks whether a Mercurial revision's description contains an issue key for one of a
 * comma-separated list of project keys, or the "#nokey" marker. The description is read through
 * MercurialClient, and a regex alternation built from the keys is matched against the whole text.
 * main wraps the check for command-line use and exits with status 1 when it fails.
 */
package eu.belvilor.vcs.check;

import eu.belvilor.vcs.client.MercurialClient;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraIssueKeyCheck {

    public static boolean check(File workingDirectory, String revision, String jiraProjectKeys) throws IOException {

        final MercurialClient client = new MercurialClient(workingDirectory);

        final String description = client.getDescription(revision);

        // For "FOO,BAR" the loop yields ".*(?:FOO-[0-9]+|BAR-[0-9]+|", and the next two steps drop
        // the trailing "|" and close the group.
        final StringBuilder sb = new StringBuilder(".*(?:");
        for (final String jiraProjectKey : jiraProjectKeys.split(",")) {
            sb.append(jiraProjectKey + "-[0-9]+|");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(").*");
        // DOTALL lets ".*" cross newlines; matches() must cover the whole description, so a key on
        // a later line only matches with it.
        final Pattern pattern = Pattern.compile(sb.toString(), Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(description);
        if(matcher.matches()) {
            return true;
        }

        // The marker is a case-sensitive substring test and may appear anywhere.
        if (description.contains("#nokey")) {
            return true;
        }

        return false;
    }

    public static void main(String[] args) throws IOException {
        // With fewer than three arguments it prints usage and returns normally, exiting with
        // status 0.
        if (args.length < 3) {
            System.out.println("Parameters: \nworking-directory \nrevision \nJIRA project keys");
            return;
        }
        final File workingDirectory = new File(args[0]);
        final String revision = args[1];
        final String jiraProjectKeys = args[2];

        final boolean valid = check(workingDirectory, revision, jiraProjectKeys);
        if (!valid) {
            System.err.println("Commit message doesn't contain the required issue key or #nokey");
            System.exit(1);
        }
    }
}
