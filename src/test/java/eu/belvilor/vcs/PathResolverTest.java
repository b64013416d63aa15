/*
 * Tests PathResolver.resolvePath with a stub configuration that supplies only the origin. A null
 * origin falls back to the repository's default path, which is the remote directory for the clone.
 * A non-null origin is returned as given. A repository without a default path yields null.
 */
package eu.belvilor.vcs;

import eu.belvilor.vcs.config.ConfigurationAdapter;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class PathResolverTest extends BaseMergeTestWithWorkingAndRemoteDir {

	@Test
	public void pathResolvedToDefaultIfNotDefinedInConfig() throws IOException {
		String path = PathResolver.resolvePath(client, new TestConfiguration(null));
		Assert.assertTrue(remoteDir.getAbsolutePath().equalsIgnoreCase(path));
	}

	@Test
	public void pathResolvedToSpecifiedInConfigIfNotEmpty() throws IOException {
		String custom = "test";
		String path = PathResolver.resolvePath(client, new TestConfiguration(custom));
		Assert.assertTrue(custom.equalsIgnoreCase(path));
	}

	@Test
	public void pathResolvedToNullIfRepositoryHasNoDefault() throws IOException {
		// The remote was created by init, not cloned, so it has no default path.
		Assert.assertNull(PathResolver.resolvePath(remoteClient, new TestConfiguration(null)));
	}

	/**
	 * Only getOrigin is overridden, and every other getter comes from ConfigurationAdapter.
	 */
	private class TestConfiguration extends ConfigurationAdapter {
		private String origin;

		TestConfiguration(String origin) {
			this.origin = origin;
		}

		@Override
		public String getOrigin() {
			return origin;
		}
	}
}
