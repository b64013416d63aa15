/*
 * Interns branches by name in a static map, so each name yields a single Branch instance, and a
 * null or empty name becomes "default". Equality, hashing, ordering and toString all go by the
 * name alone.
 */
package eu.belvilor.vcs.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Branch in a repository. Instances of this class are created through {@link #getByName(String)}.
 */
public class Branch implements Serializable, Comparable<Branch> {

    private static final long serialVersionUID = -7460364386610922555L;

    private static final String DEFAULT_NAME = "default";

    /**
     * Filled only by getByName and never emptied, so the map grows by one entry per distinct name
     * requested.
     */
    private static Map<String, Branch> instancesByName = new HashMap<String, Branch>();

    private String name;

    public static Branch getByName(String name) {
        // Null and "" both resolve here, so getByName(null) returns the same instance as
        // getByName("default").
        if (name == null || "".equals(name)) {
            name = DEFAULT_NAME;
        }
        if (!instancesByName.containsKey(name)) {
            Branch branch = new Branch(name);
            instancesByName.put(name, branch);
        }
        return instancesByName.get(name);
    }

    private Branch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(object instanceof Branch)) {
            return false;
        }
        return name.equals(((Branch) object).getName());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Branch b) {
        // Plain String ordering: "default" sorts before "stable".
        return name.compareTo(b.name);
    }

}
