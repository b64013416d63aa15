/*
 * Gives new version tags to changesets from a chosen revision up to tip and records all of them in
 * .hgtags with a single commit. A changeset gets a tag only if it has no tag yet, does not just
 * edit .hgtags, and sits on a branch whose name starts with a configured prefix. The first such
 * changeset on a branch looks back through history for that branch's last tag. Later ones continue
 * from the version held in lastVersionByBranch. The tags collected in tagById are written only
 * after the working copy moves to the configured tag branch.
 */
package eu.belvilor.vcs.tag;

import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.LogData;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.client.MercurialClientUtil;
import eu.belvilor.vcs.config.Configuration;
import eu.belvilor.vcs.config.ConfigurationFromFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tagger {

    public static void addVersions(File workingDirectory, List<File> configFiles, String revision) throws IOException {
        addVersions(workingDirectory, new ConfigurationFromFile(configFiles), revision);
    }

    public static void addVersions(File workingDirectory, Configuration config, String revision) throws IOException {
        MercurialClient client = new MercurialClient(workingDirectory);
        System.out.println("First received revision: " + revision);
        // Versions are handed out in the order this range query returns changesets, so two
        // changesets on one branch get consecutive numbers in that order.
        LogData data = client.getLogData(revision + ":tip");
        // New tags are not in the repository until the end, so each branch's latest number in this
        // run must come from here and not from history.
        Map<Branch, String> lastVersionByBranch = new HashMap<Branch, String>();
        List<String> prefixes = config.getBranchNamePrefixes();
        Map<String, String> tagById = new HashMap<String, String>();
        // The label lets a match skip the remaining prefixes, so a changeset whose branch matches
        // several prefixes is tagged once.
        Changesets: for (Changeset changeset : data.getChangesets()) {
            // Skip changesets that already carry a version tag and those that only touch .hgtags
            if ((changeset.getTag() == null || "tip".equals(changeset.getTag())) && !isTaggingChangeset(client, changeset)) {
                // A changeset whose only tag is "tip" still counts as untagged, since Mercurial
                // puts that label on the newest changeset.
                Branch branch = changeset.getBranch();
                for (String prefix : prefixes) {
                    if (branch.getName().startsWith(prefix)) {
                        System.out.println("Processing branch " + branch);
                        String lastVersion = lastVersionByBranch.get(branch);
                        if (lastVersion == null) {
                            System.out.println("Searching for previous version tag");
                            lastVersion = MercurialClientUtil.getPreviousTag(client, changeset);
                        }
                        System.out.println("Last version for branch " + branch + ": " + lastVersion);
                        String nextVersion = increment(lastVersion);
                        System.out.println("Next version for branch " + branch + ": " + nextVersion);
                        // The full id is kept because each .hgtags line pairs a full node hash
                        // with a tag name.
                        String longId = client.getId(changeset);
                        tagById.put(longId, nextVersion);
                        lastVersionByBranch.put(branch, nextVersion);
                        continue Changesets;
                    }
                }
            }
        }
        // Every tag is committed on the configured branch, whatever branch the tagged changeset
        // belongs to.
        client.updateTo(Branch.getByName(config.getVersionTagBranch()));
        tag(client, tagById);
    }

    /**
     * Arguments are the working directory, a comma-separated list of configuration files and the
     * first revision to tag.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("Parameters: \nworking-directory \nconfiguration-file \nfirst revision");
            return;
        }
        File workingDirectory = new File(args[0]);
        List<File> configFiles = ConfigurationFromFile.parseCommaSeparatedFileNames(args[1]);
        addVersions(workingDirectory, configFiles, args[2]);
    }

    /**
     * A missing .hgtags is created and added so the commit includes it, and the writer is closed
     * before the commit so the file's lines are written first.
     */
    private static void tag(MercurialClient client, Map<String, String> tagById) throws IOException {
        PrintWriter tagsWriter = null;
        try {
            File hgtags = new File(client.getWorkingDirectory(), ".hgtags");
            if (!hgtags.exists()) {
                hgtags.createNewFile();
                client.add(".hgtags");
            }
            // Append mode keeps the tags already in the file.
            tagsWriter = new PrintWriter(new FileWriter(hgtags, true));
            for (Map.Entry<String, String> entry : tagById.entrySet()) {
                tagsWriter.println(entry.getKey() + " " + entry.getValue());
            }
        } finally {
            if (tagsWriter != null) {
                tagsWriter.close();
            }
        }
        client.commit("Added version tags");
    }

    /**
     * Only an exact ".hgtags" result counts, so a changeset that touches .hgtags and other files
     * is still tagged.
     */
    private static boolean isTaggingChangeset(MercurialClient client, Changeset changeset) throws IOException {
        return ".hgtags".equals(client.getFiles(changeset.getChecksum()));
    }

    private static String increment(String versionTag) {
        int lastDotIndex = versionTag.lastIndexOf(".");
        String lastPart = versionTag.substring(lastDotIndex + 1);
        String lastPartIncremented = String.valueOf(Long.parseLong(lastPart) + 1);
        return versionTag.substring(0, lastDotIndex) + "." + lastPartIncremented;
    }
}
