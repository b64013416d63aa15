package eu.belvilor.vcs;

import eu.belvilor.vcs.client.MercurialClient;
import eu.belvilor.vcs.config.Configuration;

import java.io.IOException;

public class PathResolver {

	private static final String DEFAULT_PATH = "default";

	/**
	 * The configured origin when it is set and not empty, else the repository's default path.
	 */
	public static String resolvePath(MercurialClient client, Configuration config) throws IOException {
		String origin = config.getOrigin();
		if (origin != null && !origin.isEmpty()) {
			return origin;
		}
		return client.getPath(DEFAULT_PATH);
	}
}
