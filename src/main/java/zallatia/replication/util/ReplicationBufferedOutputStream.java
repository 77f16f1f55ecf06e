/*
 * Concrete subclass that only passes the target stream up, adding no behaviour of its own.
 */
package zallatia.replication.util;

import java.io.OutputStream;

public class ReplicationBufferedOutputStream extends ReplicationOutputStream {
    public ReplicationBufferedOutputStream(OutputStream out) {
        super(out);
    }
}
