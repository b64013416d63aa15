/*
 * Wraps an Ant BuildException as a checked exception, keeping it as the cause.
 */
package eu.belvilor.vcs;

import org.apache.tools.ant.BuildException;

/**
 * An Ant target failed.
 */
public class BuildFailedException extends Exception {

	public BuildFailedException(BuildException cause) {
		super(cause);
	}
}
