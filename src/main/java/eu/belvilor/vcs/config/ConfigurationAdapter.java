/*
 * Implements every Configuration getter as returning null, so a subclass, such as an anonymous one
 * in a test, overrides only the settings it needs and leaves the rest null for callers to handle.
 */
package eu.belvilor.vcs.config;

import eu.belvilor.vcs.AntTarget;
import eu.belvilor.vcs.merge.NamedBranchMergeStrategy;

import java.io.File;
import java.util.List;

public class ConfigurationAdapter implements Configuration {

    public File getMergeDirectory() {
        return null;
    }

    public String getOrigin() {
        return null;
    }

    public List<String> getBranchNamePrefixes() {
        return null;
    }

    public String getVersionTagBranch() {
        return null;
    }

    public List<AntTarget> getMergePreparationTargets() {
        return null;
    }

    public List<AntTarget> getMergeControlTargets() {
        return null;
    }

    public NamedBranchMergeStrategy getNamedBranchMergeStrategy() {
        return null;
    }
}
