/*
 * Orders branches by how they fork from one another in the repository history. For each branch it
 * records the first changeset and that changeset's parent, the ancestor, preloading the relevant
 * branches in the constructor and fetching others lazily through the client. A comparison first
 * checks for a branch that starts at the root, then for a shared parent branch, then for one
 * branch having forked from the other, and otherwise climbs toward the root and recurses on
 * ancestor branches. Results are remembered per ordered pair so the recursion can reuse them.
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;
import eu.belvilor.vcs.client.Changeset;
import eu.belvilor.vcs.client.LogData;
import eu.belvilor.vcs.client.MercurialClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BranchTopologicalComparator implements Comparator<Branch> {

    private MercurialClient client;
    private Map<Branch, BranchFirstAndAncestor> mapping;
    /**
     * Keyed by the ordered pair (branch1, branch2); List equality compares elements in order, so
     * (a, b) and (b, a) are separate entries.
     */
    private Map<List<Branch>, Integer> resultCache = new HashMap<List<Branch>, Integer>();

    BranchTopologicalComparator(MercurialClient client, List<Branch> relevantBranches) throws IOException {
        this.client = client;
        mapping = new HashMap<Branch, BranchFirstAndAncestor>();
        for (Branch branch : relevantBranches) {
            putToFirstAndAncestorMap(mapping, branch);
        }
    }

    /**
     * IOException is wrapped in RuntimeException because Comparator.compare cannot declare checked
     * exceptions; the result is cached only after a successful comparison.
     */
    public int compare(Branch branch1, Branch branch2) {
        int result;
        try {
            result = doCompare(branch1, branch2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        resultCache.put(Arrays.asList(branch1, branch2), result);
        return result;
    }

    private int doCompare(Branch branch1, Branch branch2) throws IOException {
        System.out.println("Comparing branches " + branch1 + " and " + branch2);
        BranchFirstAndAncestor firstAndAncestor1 = retrieveBranchFirstAndAncestor(branch1);
        BranchFirstAndAncestor firstAndAncestor2 = retrieveBranchFirstAndAncestor(branch2);
        System.out.println("First and ancestor of 1: " + firstAndAncestor1);
        System.out.println("First and ancestor of 2: " + firstAndAncestor2);

        Changeset first1 = firstAndAncestor1.first;
        Changeset first2 = firstAndAncestor2.first;

        Changeset ancestor1 = firstAndAncestor1.ancestor;
        Changeset ancestor2 = firstAndAncestor2.ancestor;

        // A branch whose first changeset is revision 0 has no ancestor and sorts after the other;
        // when both start at the root, branch1 is checked first and so sorts later.
        if (ancestor1 == null) {
            System.out.println("1 comes later than 2 since it starts from the root");
            return 1;
        }

        if (ancestor2 == null) {
            System.out.println("2 comes later than 1 since it starts from the root");
            return -1;
        }

        Branch ancestor1Branch = ancestor1.getBranch();
        Branch ancestor2Branch = ancestor2.getBranch();

        System.out.println("Ancestor branch of 1: " + ancestor1Branch);
        System.out.println("Ancestor branch of 2: " + ancestor2Branch);

        if (ancestor1Branch.equals(ancestor2Branch)) {
            System.out.println("Branches have the same ancestor branch");
            return compareChildrenOfSameParentBranch(first1, first2, ancestor1, ancestor2);

        } else if (ancestor1Branch.equals(branch2)) {
            System.out.println("2 comes later than 1 since it is its ancestor");
            return -1;
        } else if (ancestor2Branch.equals(branch1)) {
            System.out.println("1 comes later than 2 since it is its ancestor");
            return 1;
        } else {
            return compareDirectlyUnrelatedBranches(branch1, branch2, ancestor1Branch, ancestor2Branch);
        }
    }

    /**
     * The earlier fork point wins, so ancestors at indexes 5 and 9 give -1. Equal ancestors, as
     * when two branches fork from one changeset, fall back to comparing the indexes of the
     * branches' first changesets.
     */
    private int compareChildrenOfSameParentBranch(Changeset first1, Changeset first2, Changeset ancestor1, Changeset ancestor2) {
        System.out.println("Index of 1 ancestor: " + ancestor1.getIndex());
        System.out.println("Index of 2 ancestor: " + ancestor2.getIndex());
        int indexResult = Integer.valueOf(ancestor1.getIndex()).compareTo(Integer.valueOf(ancestor2.getIndex()));
        if (indexResult != 0) {
            return indexResult;
        }
        System.out.println("Index of 1: " + first1.getIndex());
        System.out.println("Index of 2: " + first2.getIndex());
        return Integer.valueOf(first1.getIndex()).compareTo(Integer.valueOf(first2.getIndex()));
    }

    /**
     * Replaces the deeper branch with its ancestor branch and compares again, or replaces both
     * when the depths are equal. For example, branch1 at depth 2 and branch2 at depth 3 compare
     * branch1 against branch2's ancestor branch. A cached result for that exact ordered pair is
     * reused; otherwise compare recurses and caches the result.
     */
    private int compareDirectlyUnrelatedBranches(Branch branch1, Branch branch2, Branch ancestor1Branch, Branch ancestor2Branch) throws IOException {
        int depth1 = getDepthFromBaseDevelopmentBranch(ancestor1Branch);
        int depth2 = getDepthFromBaseDevelopmentBranch(ancestor2Branch);
        Branch toCompare1;
        Branch toCompare2;
        if (depth1 < depth2) { // 2 lies deeper, compare 1 with the ancestor branch of 2
            toCompare1 = branch1;
            toCompare2 = ancestor2Branch;
        } else if (depth1 > depth2) { // 1 lies deeper, compare the ancestor branch of 1 with 2
            toCompare1 = ancestor1Branch;
            toCompare2 = branch2;
        } else {
            // depth1 == depth2, compare the ancestor branches
            toCompare1 = ancestor1Branch;
            toCompare2 = ancestor2Branch;
        }
        List<Branch> asList = Arrays.asList(toCompare1, toCompare2);
        if (resultCache.containsKey(asList)) {
            return resultCache.get(asList);
        }
        return compare(toCompare1, toCompare2);
    }

    /**
     * Counts the branches walked through ancestor links, including the starting one, until
     * reaching one that starts at revision 0: a root branch gives 1, and a branch forked from it
     * gives 2.
     */
    private int getDepthFromBaseDevelopmentBranch(Branch branch) throws IOException {
        int depth = 0;
        while (true) {
            depth++;
            BranchFirstAndAncestor branchFirstAndAncestor = retrieveBranchFirstAndAncestor(branch);
            Changeset ancestor = branchFirstAndAncestor.ancestor;
            if (ancestor == null) {
                break;
            }
            branch = ancestor.getBranch();
        }
        return depth;
    }

    /**
     * Computes and stores the entry only on a miss, so each branch is queried from the client at
     * most once.
     */
    private BranchFirstAndAncestor retrieveBranchFirstAndAncestor(Branch branch) throws IOException {
        BranchFirstAndAncestor branchFirstAndAncestor = mapping.get(branch);
        if (branchFirstAndAncestor == null) {
            branchFirstAndAncestor = putToFirstAndAncestorMap(mapping, branch);
        }
        return branchFirstAndAncestor;
    }

    private BranchFirstAndAncestor putToFirstAndAncestorMap(Map<Branch, BranchFirstAndAncestor> mapping, Branch branch) throws IOException {
        System.out.println("Searching for first and ancestor changesets of branch " + branch);
        BranchFirstAndAncestor firstAndAncestor = findBranchFirstAndAncestor(branch);
        System.out.println(firstAndAncestor);
        mapping.put(branch, firstAndAncestor);
        return firstAndAncestor;
    }

    private BranchFirstAndAncestor findBranchFirstAndAncestor(Branch branch) throws IOException {
        // Element 0 of the returned changesets is taken as the branch's first changeset.
        LogData data = client.getLogData(branch, 1, true);
        Changeset first = data.getChangesets().get(0);
        Changeset ancestor;
        if (first.getIndex() == 0) {
            ancestor = null;
        } else {
            Set<Changeset> parents = client.getParents(first);
            // When the first changeset has several parents, the one the set iterator yields first
            // becomes the ancestor.
            ancestor = parents.iterator().next();
        }
        return new BranchFirstAndAncestor(first, ancestor);
    }

    private static class BranchFirstAndAncestor {
        final Changeset first;
        final Changeset ancestor;

        BranchFirstAndAncestor(Changeset first, Changeset ancestor) {
            this.first = first;
            this.ancestor = ancestor;
        }

        @Override
        public String toString() {
            return "First: " + first + ", ancestor: " + ancestor;
        }
    }

}
