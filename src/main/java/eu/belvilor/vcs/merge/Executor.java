/*
 * Runs one merge cycle for a repository. It prepares a separate working clone under the merge
 * directory, optionally pulls the remote, runs the preparation Ant targets and the merge, pulls
 * the results back into the source repository, and optionally pushes. The file-list overload only
 * builds a ConfigurationFromFile and delegates.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.AntExecutor;
import eu.belvilor.vcs.AntTarget;
import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.PathResolver;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.Configuration;
import eu.belvilor.vcs.config.ConfigurationFromFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

class Executor {

    static void execute(File sourceDirectory, List<File> configFiles, boolean remoteMerge, boolean localMerge, boolean dummyMerge, boolean pull, boolean push) throws IOException,
            MergeFailedException, BuildFailedException {
        execute(sourceDirectory, new ConfigurationFromFile(configFiles), remoteMerge, localMerge, dummyMerge, pull, push);
    }

    static void execute(File sourceDirectory, Configuration config, boolean remoteMerge, boolean localMerge, boolean dummyMerge, boolean pull, boolean push) throws IOException,
            MergeFailedException,
            BuildFailedException {
        MercurialClient sourceClient = new MercurialClient(sourceDirectory);

        String name = sourceDirectory.getName();
        // The clone is named after the last path element of the source directory, so sources with
        // equal names share one working clone.
        File workingDir = new File(config.getMergeDirectory(), name);
        MercurialClient workingDirClient = new MercurialClient(workingDir);

        // mkdir creates only the last path level, so the merge directory's parent must already
        // exist; this runs before cloning into it.
        if (!config.getMergeDirectory().exists()) {
            config.getMergeDirectory().mkdir();
        }
        if (!workingDir.exists()) {
            MercurialClient.clone(sourceDirectory, workingDir);
        } else {
            workingDirClient.pull(sourceDirectory.getAbsolutePath());
        }

        String remotePath = PathResolver.resolvePath(sourceClient, config);

        // The remote pull is skipped while StateManagerFileImpl reports an ongoing merge for this
        // name.
        if (pull && !StateManagerFileImpl.isOngoingMerge(config, name)) {
            workingDirClient.pull(remotePath);
        }

        if (remoteMerge || localMerge) {
            List<AntTarget> mergePreparationTargets = config.getMergePreparationTargets();
            if (mergePreparationTargets != null && !mergePreparationTargets.isEmpty()) {
                AntExecutor.execute(sourceDirectory, mergePreparationTargets);
            }

            MergeExecutor.execute(sourceClient, config, remoteMerge, localMerge, dummyMerge, workingDir, name);

            System.out.println("Updating working directory");
            // The source repository pulls from the working clone so that merge results produced
            // there reach the source.
            sourceClient.pull(workingDir.getAbsolutePath());
        }

        if (push) {
            sourceClient.push(remotePath);
        }
    }

}
