/*
 * Reads merge settings from one or more properties files and serves them through the Configuration
 * getters. The constructor loads each existing file into one shared Properties object in list
 * order, so a key in a later file replaces the same key from an earlier one, and files that do not
 * exist are skipped. The getters then read that object on each call, splitting comma-separated
 * values into lists.
 */
package eu.belvilor.vcs.config;

import eu.belvilor.vcs.AntTarget;
import eu.belvilor.vcs.merge.NamedBranchMergeStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ConfigurationFromFile implements Configuration {

    public static final String MERGE_DIRECTORY = "mergeDirectory";
    public static final String ORIGIN = "origin";
    public static final String BRANCH_NAME_PREFIXES = "branchNamePrefixes";
    public static final String VERSION_TAG_BRANCH = "versionTagBranch";
    public static final String MERGE_CONTROL_TARGETS = "mergeControlTargets";
    public static final String MERGE_PREPARATION_TARGETS = "mergePreparationTargets";
    public static final String NAMED_BRANCH_MERGE_STRATEGY = "namedBranchMergeStrategy";

    private Properties properties = new Properties();

    /**
     * A missing file is skipped without error; an unreadable one raises IOException, and the
     * finally block closes the stream even when load fails.
     */
    public ConfigurationFromFile(List<File> configFiles) throws IOException {
        for (File configFile : configFiles) {
            if (configFile.exists()) {
                FileInputStream inputStream = new FileInputStream(configFile);
                try {
                    properties.load(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        }
    }

    public File getMergeDirectory() {
        return new File(properties.getProperty(MERGE_DIRECTORY));
    }

    public List<String> getBranchNamePrefixes() {
        // The key must be set, and values are split on commas without trimming, so "release-,
        // default" yields "release-" and " default".
        String prefixes = properties.getProperty(BRANCH_NAME_PREFIXES);
        return Arrays.asList(prefixes.split(","));
    }

    public String getOrigin() {
        return properties.getProperty(ORIGIN);
    }

    public String getVersionTagBranch() {
        return properties.getProperty(VERSION_TAG_BRANCH);
    }

    public List<AntTarget> getMergePreparationTargets() {
        return parseAntTargets(MERGE_PREPARATION_TARGETS);
    }

    public List<AntTarget> getMergeControlTargets() {
        return parseAntTargets(MERGE_CONTROL_TARGETS);
    }

    /**
     * Returns an empty, never null, list when the property is absent; "clean,test" gives two
     * targets, one per comma-separated name.
     */
    private List<AntTarget> parseAntTargets(String propertyName) {
        List<AntTarget> targets = new ArrayList<AntTarget>();
        String targetsProperty = properties.getProperty(propertyName);
        if (targetsProperty != null) {
            String[] targetStr = targetsProperty.split(",");
            for (String target : targetStr) {
                targets.add(new AntTarget(target));
            }
        }
        return targets;
    }

    /**
     * Splits on commas with no trimming, so "a.properties,b.properties" gives two files, suitable
     * for the constructor's list.
     */
    public static List<File> parseCommaSeparatedFileNames(String filesAsString) {
        String[] fileNames = filesAsString.split(",");
        List<File> files = new ArrayList<File>(fileNames.length);
        for (String fileName : fileNames) {
            files.add(new File(fileName));
        }
        return files;
    }

    public NamedBranchMergeStrategy getNamedBranchMergeStrategy() {
        return NamedBranchMergeStrategy.parse(properties.getProperty(NAMED_BRANCH_MERGE_STRATEGY));
    }

}
