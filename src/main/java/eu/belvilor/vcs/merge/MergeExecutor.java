/*
 * Runs the requested remote and local merges against a client on workingDir, each with its own
 * file-based state. Saved state is cleared only after every requested merge succeeds. MergeUnits
 * keeps the pairs in order, remote first and then local. An exception from either merge skips
 * clear(), leaving the state files for a resumed run.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.BuildFailedException;
import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MergeExecutor {
    static void execute(MercurialClient sourceClient, Configuration config, boolean remote, boolean local, boolean dummy, File workingDir, String name) throws IOException, MergeFailedException, BuildFailedException {
        // Both merges share this single client on workingDir, so the local merge starts from
        // whatever the remote merge left there.
        MercurialClient client = new MercurialClient(workingDir);

        MergeUnits units = new MergeUnits();
        if (remote) {
            StateManagerFileImpl stateManager = StateManagerFileImpl.remote(config, name);
            Merge merge = new RemoteMerge(client, stateManager, config);
            units.add(stateManager, merge);
        }
        if (local) {
            StateManagerFileImpl stateManager = StateManagerFileImpl.local(config, name);
            Merge merge = new LocalMerge(client, stateManager, config, dummy);
            units.add(stateManager, merge);
        }
        units.execute();
        // clear() runs only after execute() returns normally, because any exception from execute()
        // leaves this method first.
        units.clear();
        System.out.println("Merge completed successully");
    }

    /**
     * Holds associations of {@link StateManagerFileImpl} and {@link Merge} objects
     * 
     */
    private static class MergeUnit {
        final StateManagerFileImpl stateManager;
        final Merge merge;

        MergeUnit(StateManagerFileImpl stateManager, Merge merge) {
            this.stateManager = stateManager;
            this.merge = merge;
        }
    }

    /**
     * Keeps the units in insertion order, so execute() and clear() both go remote first, then
     * local.
     */
    private static class MergeUnits {
        private List<MergeUnit> units = new ArrayList<MergeUnit>();

        void add(StateManagerFileImpl stateManager, Merge merge) {
            units.add(new MergeUnit(stateManager, merge));
        }

        void execute() throws IOException, MergeFailedException, BuildFailedException {
            for (MergeUnit unit : units) {
                unit.merge.merge();
            }
        }

        void clear() {
            for (MergeUnit unit : units) {
                unit.stateManager.clearState();
            }
        }
    }
}
