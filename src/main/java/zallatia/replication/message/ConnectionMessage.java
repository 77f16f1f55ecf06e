/*
 * Builds the connection command by writing, after the command prefix and connection keyword, a
 * fixed sequence of device, application, version, credential and environment values taken from the
 * replication config. No field carries a name in the output. Only its position between column
 * separators identifies it, so adding, removing or reordering a field shifts every later one. The
 * last field has no trailing separator.
 */
package zallatia.replication.message;

import zallatia.replication.Message;
import zallatia.replication.ProtocolSettings;
import zallatia.replication.ReplicationConfig;

import org.apache.http.util.ByteArrayBuffer;

public class ConnectionMessage extends Message {
    public ConnectionMessage(ByteArrayBuffer buffer, ReplicationConfig replicationSettings) {
        super(buffer);

        // Only the protocol keyword is passed with the false flag. Every config value goes through
        // the single-argument append overloads.
        this.appendCommandPrefix();
        this.append(ProtocolSettings.MessageType.connection.toString(), false);
        this.appendColumnSeparator();
        this.append(replicationSettings.getDeviceNumber());
        this.appendColumnSeparator();
        this.append(replicationSettings.getAppName());
        this.appendColumnSeparator();
        this.append(Integer.toString(replicationSettings.getAppId()));
        this.appendColumnSeparator();
        this.append(replicationSettings.getAppVersionName());
        this.appendColumnSeparator();
        this.append(Integer.toString(replicationSettings.getAppVersionId()));
        this.appendColumnSeparator();
        this.append(replicationSettings.getScriptVersionName());
        this.appendColumnSeparator();
        this.append(replicationSettings.getLogin());
        this.appendColumnSeparator();
        this.append(replicationSettings.getPassword());
        this.appendColumnSeparator();
        this.append(replicationSettings.isEmptyDatabase());
        this.appendColumnSeparator();
        this.append(replicationSettings.getCodeVersionName());
        this.appendColumnSeparator();
        this.append(replicationSettings.getServiceLogin());
        this.appendColumnSeparator();
        this.append(replicationSettings.getConnectionQuality());
        this.appendColumnSeparator();
        this.append(replicationSettings.getIsUserContextChanged());
        this.appendColumnSeparator();
        this.append(replicationSettings.getOsNumber());
        this.appendColumnSeparator();
        this.append(replicationSettings.getUseHighResImage());
        this.appendColumnSeparator();
        // Null ids are written as an empty string rather than skipped, so the separator stays and
        // later positions do not move. For example, a null publication id leaves two adjacent
        // separators.
        Integer synchPublicationId = replicationSettings.getSynchPublicationId();
        this.append(synchPublicationId != null ? String.valueOf(synchPublicationId) : "");
        this.appendColumnSeparator();
        Integer languageId = replicationSettings.getLanguageId();
        this.append(languageId != null ? String.valueOf(languageId) : "");
    }
}
