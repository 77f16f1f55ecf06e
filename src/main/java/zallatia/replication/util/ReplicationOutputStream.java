/*
 * Abstract base that only hands the target stream to BufferedOutputStream, so writes are held in
 * its default-sized buffer until flushed.
 */
package zallatia.replication.util;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public abstract class ReplicationOutputStream extends BufferedOutputStream {
    public ReplicationOutputStream(OutputStream out) {
        super(out);
    }
}
