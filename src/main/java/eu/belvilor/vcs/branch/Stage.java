/*
 * Chooses which version part BranchCreator increments: first, second or third.
 */
package eu.belvilor.vcs.branch;

public enum Stage {
	MAJOR, MINOR, TEST
}
