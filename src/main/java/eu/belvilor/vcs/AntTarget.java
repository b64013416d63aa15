package eu.belvilor.vcs;

/**
 * One entry of an Ant target list: "file:target", or "target" alone for build.xml in the
 * directory.
 */
public class AntTarget {

	private static final String DEFAULT_FILE = "build.xml";

	public final String file;

	public final String name;

	public AntTarget(String target) {
		int colon = target.lastIndexOf(':');
		file = colon < 0 ? DEFAULT_FILE : target.substring(0, colon);
		name = target.substring(colon + 1);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof AntTarget)) {
			return false;
		}
		AntTarget target = (AntTarget) object;
		return file.equals(target.file) && name.equals(target.name);
	}

	@Override
	public int hashCode() {
		return file.hashCode() * 31 + name.hashCode();
	}
}
