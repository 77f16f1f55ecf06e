/*
 * Writes the end-connection command: the command prefix followed by the endConnection keyword and
 * nothing else.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class EndConnectionMessage extends Message {
    public EndConnectionMessage(ByteArrayBuffer buffer) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.endConnection.toString(), false);
    }
}
