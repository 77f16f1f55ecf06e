/*
 * Writes the end command: the command prefix followed by the end keyword, with no further fields
 * or separators.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class EndCommandMessage extends Message {
    public EndCommandMessage(ByteArrayBuffer buffer) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.end.toString(), false);
    }
}
