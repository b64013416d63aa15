/*
 * Writes each byte to every wrapped stream in array order; array writes inherited from
 * OutputStream reach them one byte at a time through write(int).
 */
package eu.belvilor.vcs.client;

import java.io.IOException;
import java.io.OutputStream;

class CompositeOutputStream extends OutputStream {

    private OutputStream[] streams;

    CompositeOutputStream(OutputStream... streams) {
        this.streams = streams;
    }

    @Override
    public void write(int b) throws IOException {
        for (OutputStream stream : streams) {
            stream.write(b);
        }
    }

}
