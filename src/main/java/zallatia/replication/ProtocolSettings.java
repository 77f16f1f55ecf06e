/*
 * Shared constants of the replication wire protocol. They cover the size of the message buffer,
 * the single-byte markers used to frame records, lengths, commands and columns, and the enums
 * naming message, replication and response types. The class cannot be instantiated.
 */
package zallatia.replication;

public final class ProtocolSettings {

    /**
     * 3 * 2048 * 1024 = 6,291,456 bytes.
     */
    public static final int MESSAGE_BUFFER_SIZE = 3 * 2048 * 1024;
    public static final String DefaultMultimediaExtension = ".mto";

    private ProtocolSettings() {
    }

    /**
     * RECORD_PREFIX and COLUMN_SEPARATOR are the same '|' byte, so which one a '|' stands for
     * depends on its position.
     */
    public static final byte RECORD_PREFIX = '|';
    public static final byte LENGTH_SEPARATOR = ':';
    public static final byte COMMAND_PREFIX = '#';
    public static final byte COLUMN_SEPARATOR = '|';

    public enum MessageType {
        /**
         * Each constant carries a string identical to its own name, and toString returns that
         * string.
         */
        connection("connection"), endConnection("endConnection"), upload("upload"), endUpload(
                "endUpload"), insert("insert"), update("update"), delete("delete"), end("end"), prepareDownload(
                "prepareDownload"), endPrepareDownload("endPrepareDownload"), errorState("errorState"), getSynchronizationInfo(
                "getSynchronizationInfo");

        private String _value;

        MessageType(final String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }

        ;
    }

    public enum ReplicationTypes {
        C, F, I, B, D, Y
    }

    public enum ResponseType {
        Data, ErrorState, Download, Delete, InsertUpdate, End, EndDownload, SynchronizationInfo
    }

}
