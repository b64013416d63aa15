/*
 * Orders branches by the natural String order of their names, so "default" sorts before
 * "release-1".
 */
package eu.belvilor.vcs.merge;

import eu.belvilor.vcs.client.Branch;

import java.util.Comparator;

class BranchNameComparator implements Comparator<Branch> {

    public int compare(Branch branch1, Branch branch2) {
        String name1 = branch1.getName();
        String name2 = branch2.getName();
        return name1.compareTo(name2);
    }

}
