/*
 * Writes the command prefix, the errorState keyword, one column separator, and then the given
 * integer error state as the only field.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import org.apache.http.util.ByteArrayBuffer;

public class ErrorStateMessage extends Message {

  public ErrorStateMessage(ByteArrayBuffer buffer, int errorState) {
    super(buffer);

    appendCommandPrefix();
    append(ProtocolSettings.MessageType.errorState.toString(), false);
    appendColumnSeparator();
    append(errorState);
  }
}
