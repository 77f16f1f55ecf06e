/*
 * Writes the getSynchronizationInfo command followed by a separator and, when present, the last
 * synchronization log id.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class SynchronizationInfoMessage extends Message {

  public SynchronizationInfoMessage(ByteArrayBuffer buffer, Integer lastSynchronizationLogId) {
    super(buffer);

    appendCommandPrefix();
    append(ProtocolSettings.MessageType.getSynchronizationInfo.toString(), false);
    appendColumnSeparator();
    // When the id is null, the separator is still written, so the message ends with an empty field
    // instead of omitting the column.
    if (lastSynchronizationLogId != null) {
      append(lastSynchronizationLogId);
    }
  }
}
