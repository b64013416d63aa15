package eu.belvilor.vcs.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.StreamPumper;

/**
 * Parses the standard output of hg into {@link LogData} and passes standard error on to
 * System.err.
 */
class LogStreamHandler implements ExecuteStreamHandler {

    private final LogData data = new LogData();

    private Thread outputThread;

    private Thread errorThread;

    @Override
    public void setProcessInputStream(OutputStream os) throws IOException {
        // hg gets no input.
        os.close();
    }

    @Override
    public void setProcessErrorStream(InputStream is) {
        errorThread = new Thread(new StreamPumper(is, System.err));
    }

    @Override
    public void setProcessOutputStream(InputStream is) {
        outputThread = new Thread(new LogStreamParser(is) {
            @Override
            void storeLogEntry(Changeset logEntry) {
                data.add(logEntry);
            }
        });
    }

    @Override
    public void start() {
        outputThread.start();
        errorThread.start();
    }

    /**
     * Returns once both streams are read to their end, so that getData holds every changeset.
     */
    @Override
    public void stop() {
        try {
            outputThread.join();
            errorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    LogData getData() {
        return data;
    }
}
