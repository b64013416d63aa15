/*
 * Runs Ant targets in list order, each with a fresh Project parsed from the build file that the
 * target names under the given directory, and logs at info level to the console. The first
 * BuildException marks that build finished with the error and is rethrown as BuildFailedException,
 * so later targets in the list never run.
 */
package eu.belvilor.vcs;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntExecutor {

	public static void execute(File directory, List<AntTarget> targets) throws BuildFailedException {
		for (AntTarget target : targets) {
			File buildFile = new File(directory, target.file);
			Project antProject = new Project();
			antProject.setUserProperty("ant.file", buildFile.getAbsolutePath());

			BuildLogger logger = new DefaultLogger();
			logger.setMessageOutputLevel(Project.MSG_INFO);
			logger.setOutputPrintStream(System.out);
			logger.setErrorPrintStream(System.err);
			antProject.addBuildListener(logger);

			ProjectHelper helper = ProjectHelper.getProjectHelper();
			antProject.addReference("ant.projectHelper", helper);
			antProject.init();
			helper.parse(antProject, buildFile);

			antProject.fireBuildStarted();
			try {
				antProject.executeTarget(target.name);
			} catch (BuildException e) {
				antProject.fireBuildFinished(e);
				throw new BuildFailedException(e);
			}
			antProject.fireBuildFinished(null);
		}
	}

}
