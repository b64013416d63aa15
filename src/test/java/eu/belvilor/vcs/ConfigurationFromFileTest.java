/*
 * Checks how ConfigurationFromFile combines several property files given in order. Two temporary
 * files are written, and a third path is deleted so it does not exist. The expected values show
 * that a later file overrides an earlier one for the same key. They also show that a missing file
 * is tolerated, comma lists split into items, and an absent list key gives an empty list.
 */
package eu.belvilor.vcs;

import eu.belvilor.vcs.config.ConfigurationFromFile;
import eu.belvilor.vcs.merge.NamedBranchMergeStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationFromFileTest {

	private File configFileOne;
	private File configFileTwo;
	private File configFileNoExistent;
	private ConfigurationFromFile configuration;

	@Before
	public void setUp() throws IOException {
		configFileOne = File.createTempFile("config1.properties", null);
		configFileTwo = File.createTempFile("config2.properties", null);
		configFileNoExistent = File.createTempFile("config3.properties", null);
		// Creating and then deleting a temp file yields a unique path that is sure not to exist.
		configFileNoExistent.delete();
		PrintWriter writer1 = new PrintWriter(new FileWriter(configFileOne));
		PrintWriter writer2 = new PrintWriter(new FileWriter(configFileTwo));
		try {
			writer1.println("branchNamePrefixes=release-name-prefix,latest-name");
			writer1.println("origin=origin");
			writer1.println("versionTagBranch=version-tag-branch-one");
			writer2.println("versionTagBranch=version-tag-branch-two");
			writer2.println("mergeControlTargets=build.xml:clean,build");
			// The lower-case value "topological" is expected to map to the TOPOLOGICAL constant.
			writer1.println("namedBranchMergeStrategy=topological");
		} finally {
			writer1.close();
			writer2.close();
		}
		configuration = new ConfigurationFromFile(Arrays.asList(configFileOne, configFileTwo, configFileNoExistent));
	}
	
	@Test
	public void testConfiguration() {
		Assert.assertEquals(Arrays.asList("release-name-prefix", "latest-name"), configuration.getBranchNamePrefixes());
		Assert.assertEquals("origin", configuration.getOrigin());
		// versionTagBranch is set in both files, and the value from configFileTwo wins because it
		// comes later in the list.
		Assert.assertEquals("version-tag-branch-two", configuration.getVersionTagBranch());
		// "build.xml:clean,build" splits on the comma into two targets, one with a file prefix and
		// one without.
		Assert.assertEquals(Arrays.asList(new AntTarget("build.xml:clean"), new AntTarget("build")),
				configuration.getMergeControlTargets());
		// mergePreparationTargets appears in neither file and must come back as an empty list, not
		// null.
		Assert.assertEquals(Arrays.asList(), configuration.getMergePreparationTargets());
		Assert.assertEquals(NamedBranchMergeStrategy.TOPOLOGICAL, configuration.getNamedBranchMergeStrategy());
	}

	@After
	public void tearDown() {
		// configFileNoExistent was deleted in setUp, so it needs no cleanup here.
		configFileOne.delete();
		configFileTwo.delete();
	}
}
