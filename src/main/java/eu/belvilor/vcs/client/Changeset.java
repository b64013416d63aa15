/*
 * Holds the fields of one log entry: revision index, checksum, branch, tag, summary, user and
 * date. The setters are package-private, so only client-package code such as LogStreamParser fills
 * an instance, one field at a time. Equality and hashing use the index alone.
 */
package eu.belvilor.vcs.client;

public class Changeset {

    private int index;

    private String checksum;

    /**
     * An entry whose log lacks a branch field therefore reports the default branch.
     */
    private Branch branch = Branch.getByName(null);

    private String tag;

    private String summary;

    private String user;

    private String date;

    void parseChangesetString(String changesetString) {
        // "12:ab34cd" gives index 12 and checksum "ab34cd"; any other number of parts throws, and
        // a non-numeric index throws NumberFormatException.
        String[] parts = changesetString.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid changeset specification: " + changesetString);
        }
        index = Integer.parseInt(parts[0]);
        checksum = parts[1];
    }

    public int getIndex() {
        return index;
    }

    public String getChecksum() {
        return checksum;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    void setBranch(Branch branch) {
        this.branch = branch;
    }

    public Branch getBranch() {
        return branch;
    }

    void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public String getUser() {
        return user;
    }

    void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Changeset) {
            Changeset changeset = (Changeset) o;
            // Checksums are not compared, so two entries with the same index are equal.
            if (changeset.index == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public String toString() {
        return index + ":" + checksum;
    }

}
