package eu.belvilor.vcs;

import org.junit.extensions.cpsuite.ClasspathSuite;
import org.junit.extensions.cpsuite.ClasspathSuite.ClassnameFilters;
import org.junit.runner.RunWith;

/**
 * Runs every test class on the classpath whose name matches eu.belvilor.vcs.*.
 */
@RunWith(ClasspathSuite.class)
@ClassnameFilters({"eu.belvilor.vcs.*"})
public class AllTests {
}
