/*
 * Writes the end-upload command: the command prefix followed by the endUpload keyword and nothing
 * else.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class EndUploadMessage extends Message {
    public EndUploadMessage(ByteArrayBuffer buffer) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.endUpload.toString(), false);
    }
}
