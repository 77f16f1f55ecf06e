/*
 * Wraps a ReplicationOutputStream so that every byte written through it is counted and turned into
 * a periodic transfer-rate report. Each send overload and sendFile writes to the wrapped stream
 * first and then passes the byte count to calculateSentBytes. That method adds the count to two
 * totals: a lifetime total that only grows, and a per-window total that is cleared whenever a rate
 * is reported. A rate is reported to the Traffic callback once at least one second has passed
 * since the window started. close and flush simply delegate.
 */
package zallatia.replication;

import android.support.annotation.NonNull;

import zallatia.replication.util.ReplicationOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class OutputStream {

    /**
     * Start of the current rate-measuring window, as a System.nanoTime reading; it is set in the
     * constructor and moved forward only when a rate is reported.
     */
    private long _lastTime;
    /**
     * Bytes written since _lastTime; cleared to zero on each report.
     */
    private long _lastSentBytes;
    /**
     * Running total of all bytes written through this object; never reset.
     */
    private long _bytesSent;

    private final Traffic _traffic;
    private final ReplicationOutputStream _stream;
    public static final long BILLION = 1000000000L;

    public OutputStream(final ReplicationOutputStream stream, @NonNull final Traffic traffic) {
        this._stream = stream;
        this._traffic = traffic;
        this._lastTime = System.nanoTime();
    }

    public void close() throws IOException {
        this._stream.close();
    }

    public void flush() throws IOException {
        this._stream.flush();
    }

    public long getBytesSent() {
        return this._bytesSent;
    }

    public void send(final byte[] buffer, final int offset, final int length) throws IOException {
        this._stream.write(buffer, offset, length);
        this.calculateSentBytes(length);
    }

    public void send(final int byteToSend) throws IOException {
        this._stream.write(byteToSend);
        this.calculateSentBytes(1);
    }

    public void send(final byte[] buffer) throws IOException {
        this._stream.write(buffer);
        this.calculateSentBytes(buffer.length);
    }

    /**
     * Copies the file in chunks no larger than the backing array of the supplied ByteArrayBuffer,
     * writing straight from that array, and returns the number of bytes read. The file length is
     * cast to int, so the loop target is that truncated value. The file stream is closed in the
     * finally block even when a read or write throws.
     */
    public int sendFile(final File file, final ByteArrayBuffer buffer) throws IOException {
        final FileInputStream stream = new FileInputStream(file);
        final int length = (int) file.length();
        int readBytes = 0;
        int leftBytes = length - readBytes;
        int read;
        final byte[] buf = buffer.buffer();
        final int bufLength = buf.length;

        try {
            while (readBytes < length) {
                buffer.clear();
                // With a 1,048,576-byte array and 2,500,000 bytes left, the first two passes read
                // 1,048,576 each and the third reads the remaining 402,928.
                final int toRead = Math.min(leftBytes, bufLength);
                read = stream.read(buf, 0, toRead);
                this._stream.write(buf, 0, read);
                readBytes += read;
                leftBytes = length - readBytes;
                this.calculateSentBytes(read);
            }
        } finally {
            stream.close();
        }

        return readBytes;
    }

    /**
     * Called after every successful write, so the counters include only bytes the wrapped stream
     * accepted without throwing.
     */
    private void calculateSentBytes(final long bytes) {
        final long currTime = System.nanoTime();
        this._bytesSent += bytes;
        this._lastSentBytes += bytes;
        long diff = currTime - this._lastTime;

        // Report the transfer rate at most once per second
        if (diff >= OutputStream.BILLION) {
            // diff is at least BILLION here, so the divisor is never zero; whole seconds are used,
            // so 5,000,000 bytes over 2.7 s gives 5,000,000 / 2 = 2,500,000.
            final long transfer = this._lastSentBytes / (diff / OutputStream.BILLION);
            this._lastSentBytes = 0;
            this._lastTime = currTime;
            this._traffic.onSentReceivedBytes(transfer);

        }
    }
}
