package eu.belvilor.vcs.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Changesets parsed from one hg log, heads, parents or children call, in hg's output order.
 */
public class LogData {

    private List<Changeset> changesets = new ArrayList<Changeset>();

    void add(Changeset changeset) {
        changesets.add(changeset);
    }

    public List<Changeset> getChangesets() {
        return changesets;
    }

    /**
     * The distinct branches of the changesets, in order of first appearance.
     */
    public Set<Branch> getBranches() {
        Set<Branch> branches = new LinkedHashSet<Branch>();
        for (Changeset changeset : changesets) {
            branches.add(changeset.getBranch());
        }
        return branches;
    }
}
