/*
 * Writes a delete upload header: the command prefix, the delete keyword, a separator, the table
 * name, and then the name of each listed replication type.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;

import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class StartUploadDeleteMessage extends Message {
    public StartUploadDeleteMessage(ByteArrayBuffer buffer, String tableName, List<ProtocolSettings.ReplicationTypes> columns) {
        super(buffer);

        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.delete.toString(), false);
        this.appendColumnSeparator();
        this.append(tableName);

        // Each type is preceded by its own separator, so there is no trailing separator. An empty
        // list ends the message at the table name, and two types add two separator-name pairs.
        for(ProtocolSettings.ReplicationTypes column : columns)
        {
            this.appendColumnSeparator();
            this.append(column.toString(), false);
        }
    }
}
