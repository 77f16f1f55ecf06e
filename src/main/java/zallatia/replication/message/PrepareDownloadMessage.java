/*
 * Writes the command prefix followed by the prepareDownload keyword, with no fields or separators
 * after it.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class PrepareDownloadMessage extends Message {
    public PrepareDownloadMessage(ByteArrayBuffer buffer) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.prepareDownload.toString(), false);
    }
}
