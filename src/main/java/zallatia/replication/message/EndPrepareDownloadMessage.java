/*
 * Writes the command prefix followed by the endPrepareDownload keyword, with no fields or
 * separators after it.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class EndPrepareDownloadMessage extends Message {
    public EndPrepareDownloadMessage(ByteArrayBuffer buffer) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.endPrepareDownload.toString(), false);
    }
}
