/*
 * Writes the upload command: the command prefix followed by the upload keyword, with nothing after
 * it.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class UploadMessage extends Message {
    public UploadMessage(ByteArrayBuffer buffer) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.upload.toString(), false);
    }
}
