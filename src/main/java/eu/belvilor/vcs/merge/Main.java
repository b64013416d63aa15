/*
 * Command-line entry point. It reads six positional arguments: the working directory,
 * comma-separated configuration files, and four flags for remote merge, local merge, pull and
 * push. It hands them to Executor.execute and maps the two merge failure kinds to distinct exit
 * codes.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.config.ConfigurationFromFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Main {
    public static void main(String[] args) throws IOException {
        // With fewer than six arguments it prints the usage text and returns without running
        // anything.
        if (args.length < 6) {
            System.out.println("Parameters: \n" //
                    + "source-working-directory \n" //
                    + "configuration-file \n" //
                    + "pull-and-merge \n" //
                    + "merge-local-branches \n" //
                    + "pull \n" //
                    + "push");
            return;
        }
        File sourceDir = new File(args[0]);
        List<File> configFiles = ConfigurationFromFile.parseCommaSeparatedFileNames(args[1]);
        // Boolean.valueOf is true only for "true" in any letter case. Any other text, such as
        // "yes" or "1", means false.
        boolean remote = Boolean.valueOf(args[2]);
        boolean local = Boolean.valueOf(args[3]);
        boolean pull = Boolean.valueOf(args[4]);
        boolean push = Boolean.valueOf(args[5]);
        // Dummy mode comes from a system property and defaults to false, for example
        // -Dhgdk.merge.dummy=true.
        boolean dummy = Boolean.parseBoolean(System.getProperty("hgdk.merge.dummy", "false"));

        try {
            // A conflict or multi-head failure exits with 1, failed control targets exit with 2,
            // and an IOException propagates out of main.
            Executor.execute(sourceDir, configFiles, remote, local, dummy, pull, push);
        } catch (MergeFailedException e) {
            System.err.println(e.getMessage()); // don't dump stack trace
            System.exit(1);
        } catch (BuildFailedException e) {
            System.err.println("Running merge control targets failed! Resolve problems and re-run.");
            e.printStackTrace(System.err);
            System.exit(2);
        }
    }
}
