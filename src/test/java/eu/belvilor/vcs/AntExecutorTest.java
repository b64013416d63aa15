/*
 * Tests AntExecutor against a copy of test/build.xml in a temporary directory, where the content
 * of src/Test.java decides the outcome. A valid class must build through the clean and compile
 * targets. Invalid text must make execution throw BuildFailedException. Each test writes the
 * source file itself, and the whole directory is removed after each test.
 */
package eu.belvilor.vcs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AntExecutorTest {

	private File workingDir;
	private File file;

	@Before
	public void init() throws IOException {
		workingDir = File.createTempFile("hg-test-working", null);
		// createTempFile reserves a unique name as a file. Deleting it frees that name so copyFile
		// can create it as a directory, the parent of build.xml.
		workingDir.delete();

		// This relative path resolves against the JVM's current directory, so the tests must run
		// from the project root.
		File buildFile = new File("test/build.xml");
		File targetBuildFile = new File(workingDir, "build.xml");
		FileUtils.copyFile(buildFile, targetBuildFile);

		File srcDir = new File(workingDir, "src");
		srcDir.mkdir();
		file = new File(srcDir, "Test.java");
	}

	@Test
	public void buildSucceedsForLegalCode() throws BuildFailedException, FileNotFoundException {
		PrintWriter writer = new PrintWriter(file);
		writer.println("class Test { public static void main(String[] args) {} }");
		writer.close();

		AntExecutor.execute(workingDir, Arrays.asList(new AntTarget("clean"), new AntTarget("build.xml:compile")));
	}

	@Test(expected = BuildFailedException.class)
	public void buildFailsForIllegalCode() throws BuildFailedException, FileNotFoundException {
		PrintWriter writer = new PrintWriter(file);
		writer.println("qwerty");
		writer.close();

		AntExecutor.execute(workingDir, Arrays.asList(new AntTarget("clean"), new AntTarget("build.xml:compile")));
	}

	@After
	public void tearDownWorkingDir() throws IOException {
		FileUtils.deleteDirectory(workingDir);
	}
}
