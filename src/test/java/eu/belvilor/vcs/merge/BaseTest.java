package eu.belvilor.vcs.merge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads a file as a list of entries. Mercurial reports a conflict for changes on
 * adjacent lines, so an unchanged separator line stands between entries and edits to different
 * entries merge cleanly.
 */
public abstract class BaseTest {

    private static final String SEPARATOR = "-";

    protected void writeToFile(File file, List<String> entries) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            for (String entry : entries) {
                writer.println(entry);
                writer.println(SEPARATOR);
            }
        } finally {
            writer.close();
        }
    }

    protected List<String> readFromFile(File file) throws IOException {
        List<String> entries = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!SEPARATOR.equals(line)) {
                    entries.add(line);
                }
            }
        } finally {
            reader.close();
        }
        return entries;
    }
}
