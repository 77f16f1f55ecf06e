/*
 * Unlike the other messages here, this writes no command prefix and no separator. It writes only
 * the data-transfer and communication protocol versions from the config, back to back, each with
 * the false flag.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ReplicationConfig;

import org.apache.http.util.ByteArrayBuffer;

public class ProtocolMessage extends Message {
    public ProtocolMessage(ByteArrayBuffer buffer, ReplicationConfig replicationSettings) {
        super(buffer);

        this.append(replicationSettings.getDataTransferProtocolVersion(), false);
        this.append(replicationSettings.getCommunicationProtocolVersion(), false);
    }
}
