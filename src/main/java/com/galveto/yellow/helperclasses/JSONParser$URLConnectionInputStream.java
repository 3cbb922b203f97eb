package com.galveto.yellow.helperclasses;

import com.galveto.yellow.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Wraps a connection's input stream so that closing it also disconnects the connection. Every
 * other call goes to the wrapped stream.
 */
public class JSONParser$URLConnectionInputStream extends InputStream {
    private final InputStream stream;
    private final HttpURLConnection connection;

    public JSONParser$URLConnectionInputStream(InputStream stream, HttpURLConnection connection) {
        this.stream = stream;
        this.connection = connection;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        AppLog.log("URLConnectionInputStream close called.");
        // The stream is closed first, then the connection is disconnected.
        stream.close();
        connection.disconnect();
    }

    @Override
    public boolean equals(Object o) {
        return stream.equals(o);
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return stream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount)
            throws IOException {
        return stream.read(buffer, offset, byteCount);
    }

    @Override
    public synchronized void reset() throws IOException {
        // Works only if the wrapped stream supports mark; otherwise it behaves as that stream
        // does.
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return stream.skip(byteCount);
    }

    @Override
    public String toString() {
        return stream.toString();
    }
}
