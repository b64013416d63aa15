/*
 * Keeps merge state in a MergeState object serialized to one file in the configured merge
 * directory, named after the working directory plus a local or remote suffix. The constructor
 * decides whether a merge is ongoing from whether that file already exists, and loads it if so.
 * Each state change made through the StateManager methods updates the in-memory state and then
 * rewrites the whole file.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.config.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores merge state in a serialized file in the merge directory.
 */
class StateManagerFileImpl implements StateManager {

    protected File file;

    final MergeState state;

    /**
     * Fixed at construction from whether the state file existed; setBranches does not change it,
     * so it stays false for the rest of a fresh run.
     */
    private boolean ongoing;

    private StateManagerFileImpl(final Configuration config, final String workingDirName, final String suffix)
            throws IOException {

        // For example, a working directory named repo with suffix remote gives
        // repo-merge-state-remote.
        String fileName = workingDirName + "-merge-state-" + suffix;

        file = new File(config.getMergeDirectory(), fileName);

        if (!file.exists()) {
            state = new MergeState();
            ongoing = false;
        } else {
            state = readState();
            ongoing = true;
        }

    }

    static boolean isOngoingMerge(final Configuration config, final String workingDirName) {
        // Matches any suffix, so a saved local or remote state for this working directory both
        // count as ongoing.
        File[] files = config.getMergeDirectory().listFiles(new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith(workingDirName + "-merge-state-");
            }
        });

        // listFiles returns null when the merge directory is missing or cannot be read, and that
        // case counts as no ongoing merge.
        if (files != null && files.length > 0) {
            return true;
        }
        return false;
    }

    static StateManagerFileImpl remote(final Configuration config, final String name) throws IOException {
        return new StateManagerFileImpl(config, name, "remote");
    }

    static StateManagerFileImpl local(final Configuration config, final String name) throws IOException {
        return new StateManagerFileImpl(config, name, "local");
    }

    private MergeState readState() throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(fileInputStream);
            return (MergeState) ois.readObject();
        } catch (ClassNotFoundException e) {
            // A saved file naming a class that is not on the classpath fails unchecked rather than
            // as an IOException.
            throw new RuntimeException(e);
        } finally {
            if (ois != null) {
                ois.close();
            }
            // Also closes the file when its stream header could not be read.
            fileInputStream.close();
        }
    }

    private void writeState() throws IOException {
        ObjectOutputStream oos = null;
        try {
            // Opening a FileOutputStream truncates the file, so each write replaces the whole
            // previous state.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(state);
        } finally {
            if (oos != null) {
                oos.close();
            }
        }
    }

    void clearState() {
        file.delete();
    }

    @Override
    public void setBranches(final Collection<Branch> conflictingBranches) throws IOException {
        state.setBranches(conflictingBranches);
        writeState();
    }

    @Override
    public void markResolved(final Branch branch) throws IOException {
        state.markResolved(branch);
        // Changes memory only; the writeState below persists both the resolved branch and the
        // cleared flag in one write.
        unmarkMergeInProgress();
        writeState();
    }

    @Override
    public boolean isOngoingMerge() {
        return ongoing;
    }

    @Override
    public List<Branch> getBranches() {
        // A fresh list, so a caller can iterate it while markResolved changes the state
        // underneath.
        return new ArrayList<Branch>(state.getBranches());
    }

    @Override
    public boolean isMergeInProgress() {
        return state.isMergeInProgress();
    }

    @Override
    public void markMergeInProgress() throws IOException {
        state.markMergeInProgress();
        writeState();
    }

    private void unmarkMergeInProgress() {
        state.unmarkMergeInProgress();
    }

}
