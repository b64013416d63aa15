/*
 * Chooses the branch ordering for a merge strategy: a null or TOPOLOGICAL strategy gives the
 * topological comparator built from the client and relevant branches, NAME gives plain name order,
 * and any other value raises IllegalArgumentException.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.MercurialClient;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public class BranchComparatorFactory {

    static Comparator<Branch> create(NamedBranchMergeStrategy strategy, MercurialClient client, List<Branch> relevantBranches) throws IOException {
        if (strategy == null || NamedBranchMergeStrategy.TOPOLOGICAL.equals(strategy)) {
            return new BranchTopologicalComparator(client, relevantBranches);
        } else if (NamedBranchMergeStrategy.NAME.equals(strategy)) {
            return new BranchNameComparator();
        }
        throw new IllegalArgumentException("Unknown strategy " + strategy);
    }

}
