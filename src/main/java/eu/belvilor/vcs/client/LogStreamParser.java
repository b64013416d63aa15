/*
 * Builds Changeset objects from a character stream of "name: value" lines separated into entries
 * by blank lines. Each character advances LogParserState, and the resulting state decides whether
 * it goes to the name buffer, the value buffer, or is dropped. Reaching NEW_FIELD commits the
 * buffered pair to the current entry; reaching NEW_ENTRY hands the entry to the subclass through
 * storeLogEntry. As a Runnable it can read the stream on its own thread.
 */
package eu.belvilor.vcs.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses changeset log output into {@link Changeset} entries.
 * 
 */
abstract class LogStreamParser implements Runnable {

    private static final String FIELD_NAME_CHANGESET = "changeset";

    private static final String FIELD_NAME_TAG = "tag";

    private static final String FIELD_NAME_BRANCH = "branch";

    private static final String FIELD_NAME_SUMMARY = "summary";

    private static final String FIELD_NAME_USER = "user";

    private static final String FIELD_NAME_DATE = "date";

    /**
     * Lines whose name is outside this set are consumed but change no entry.
     */
    private static final Set<String> KNOWN_FIELD_NAMES = new HashSet<String>();

    static {
        KNOWN_FIELD_NAMES.add(FIELD_NAME_CHANGESET);
        KNOWN_FIELD_NAMES.add(FIELD_NAME_TAG);
        KNOWN_FIELD_NAMES.add(FIELD_NAME_BRANCH);
        KNOWN_FIELD_NAMES.add(FIELD_NAME_SUMMARY);
        KNOWN_FIELD_NAMES.add(FIELD_NAME_USER);
        KNOWN_FIELD_NAMES.add(FIELD_NAME_DATE);
    }

    private InputStream inputStream;

    LogStreamParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void run() {
        // Decodes with the platform default charset.
        Reader reader = new InputStreamReader(inputStream);
        LogParserState state = LogParserState.NEW_ENTRY;
        StringBuilder fieldNameBuilder = new StringBuilder();
        StringBuilder fieldValueBuilder = new StringBuilder();
        Changeset logEntry = null;

        try {
            while (true) {
                int readResult = reader.read();
                // End of stream leaves the loop without storing, so an entry reaches storeLogEntry
                // only if a blank line follows it.
                if (readResult < 0) {
                    break;
                }

                char readCharacter = (char) readResult;

                // The switch acts on the state this character leads into: the ':' moves to COLON
                // and is not stored, padding spaces stay in SPACES, and the first value character
                // moves to FIELD_VALUE and is appended. "tag:\n" throws, because COLON accepts
                // only a space.
                state = state.parseCharacter(readCharacter);

                switch (state) {
                // Reached on the newline of a blank line; the entry is cleared so the next field
                // starts a new one.
                case NEW_ENTRY:
                    if (logEntry != null) {
                        storeLogEntry(logEntry);
                        logEntry = null;
                    }
                    break;
                case FIELD_NAME:
                    fieldNameBuilder.append(readCharacter);
                    break;
                case FIELD_VALUE:
                    fieldValueBuilder.append(readCharacter);
                    break;
                // "changeset:   5:abc\r\n" commits name "changeset" and value "5:abc"; "tag: \n"
                // commits an empty value.
                case NEW_FIELD:
                    String fieldName = fieldNameBuilder.toString();
                    removeTrailingCarriageReturn(fieldValueBuilder);
                    String fieldValue = fieldValueBuilder.toString();

                    if (KNOWN_FIELD_NAMES.contains(fieldName)) {
                        // Created at the first known field, so an entry made only of unknown
                        // fields produces nothing.
                        if (logEntry == null) {
                            logEntry = new Changeset();
                        }

                        if (FIELD_NAME_CHANGESET.equals(fieldName)) {
                            logEntry.parseChangesetString(fieldValue);
                        } else if (FIELD_NAME_TAG.equals(fieldName)) {
                            logEntry.setTag(fieldValue);
                        } else if (FIELD_NAME_BRANCH.equals(fieldName)) {
                            logEntry.setBranch(Branch.getByName(fieldValue));
                        } else if (FIELD_NAME_SUMMARY.equals(fieldName)) {
                            logEntry.setSummary(fieldValue);
                        } else if (FIELD_NAME_USER.equals(fieldName)) {
                            logEntry.setUser(fieldValue);
                        } else if (FIELD_NAME_DATE.equals(fieldName)) {
                            logEntry.setDate(fieldValue);
                        } else {
                            throw new IllegalStateException("Unrecognized field name: " + fieldName);
                        }
                    }

                    // Reset after every line, known or not, so no name or value text carries into
                    // the next field.
                    fieldNameBuilder = new StringBuilder();
                    fieldValueBuilder = new StringBuilder();
                    break;
                }
            }
        } catch (IOException e) {
            // Reading stops and any pending entry is not stored; exceptions thrown by the state
            // machine or parseChangesetString propagate out of run instead.
            e.printStackTrace();
        }
    }

    /**
     * Called once per completed entry, on the thread executing run.
     */
    abstract void storeLogEntry(Changeset logEntry);

    private void removeTrailingCarriageReturn(StringBuilder stringBuilder) {
        int length = stringBuilder.length();
        // Only one trailing carriage return is removed.
        if (length > 0 && stringBuilder.charAt(length - 1) == '\r') {
            System.out.println("\nCHOPPING");
            stringBuilder.deleteCharAt(length - 1);
        }
    }

}
