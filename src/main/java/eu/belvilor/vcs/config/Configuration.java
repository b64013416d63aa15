package eu.belvilor.vcs.config;

import eu.belvilor.vcs.AntTarget;
import eu.belvilor.vcs.merge.NamedBranchMergeStrategy;

import java.io.File;
import java.util.List;

public interface Configuration {
    File getMergeDirectory();

    String getOrigin();

    List<String> getBranchNamePrefixes();

    /**
     * Name of the branch used when searching for the last version tag.
     */
    String getVersionTagBranch();

    List<AntTarget> getMergePreparationTargets();

    List<AntTarget> getMergeControlTargets();

    /**
     * A null strategy makes BranchComparatorFactory use topological ordering.
     */
    NamedBranchMergeStrategy getNamedBranchMergeStrategy();
}
