/*
 * Parses one row of the replication wire protocol from an InputStream and binds its column values
 * to a prepared SQLite statement. parseResponseType classifies each row: a leading '#' starts a
 * named command with optional values, and a leading '|' marks a data row. For data rows,
 * setParametersValue then reads one field per expected column and binds each value or NULL. For
 * tables with multimedia it also stores the blob in a file named after the row's primary key.
 * Every read adds its byte count to _readLength, which must end equal to the row length passed to
 * parseResponseType. All reads share the one _buffer, so the calls for a row must run in that
 * order, after setInputStream.
 */
package zallatia.replication;

import zallatia.common.CharsetEncoder;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.files.ExternalFileManager;
import zallatia.sqlite3.SQLite3;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

class Response {

    /**
     * Bytes of the current row consumed so far. parseResponseType resets it to 0 and every read
     * advances it, so it can be checked against _rowLength.
     */
    private int _readLength;
    /**
     * Total byte length of the current row as given to parseResponseType; reads stop once
     * _readLength reaches it.
     */
    private int _rowLength;
    /**
     * Primary-key values of a multimedia row, each followed by '_', used to build the stored file
     * name. Reset at the start of each setParametersValue.
     */
    private final StringBuilder _keyBuilder;
    /**
     * Text of the extension column for a multimedia row; when it is empty the file name gets
     * ".mto" instead.
     */
    private final StringBuilder _extensionBuilder;
    private InputStream _stream;
    /**
     * Values following a command name. They are cleared at each parseResponseType, so the list
     * returned by getCommandValues changes with the next row.
     */
    private List<String> _commandValues = new ArrayList<>();
    private final SQLite3 _database;
    /**
     * Caller-supplied scratch buffer shared by every read. Each read clears it first, so it holds
     * only the most recent field.
     */
    private final ByteArrayBuffer _buffer;

    /**
     * Keeps the given buffer object itself, so clear and setValue act on the caller's instance
     * too.
     */
    Response(ByteArrayBuffer buffer) {
        this._extensionBuilder = new StringBuilder();
        this._keyBuilder = new StringBuilder();
        this._database = SQLite3.getInstance();
        this._buffer = buffer;
    }

    /**
     * Linear scan for the first position of b in buffer, from fromIndex up to but not including
     * length. Returns -1 when b is absent or fromIndex >= length. For buffer {7, 2, 9, 2}, b = 2,
     * fromIndex 2 and length 4, the scan checks 9, then finds 2 and returns 3.
     */
    public static int indexOf(byte b, int fromIndex, byte buffer[], int length) {
        int ret = -1;
        int i = fromIndex;
        while (ret == -1 && i < length) {
            byte buforByte = buffer[i];
            if (buforByte == b)
                ret = i;
            i++;
        }
        return ret;
    }


    /**
     * Maps a command name read from the wire to its ResponseType by exact, case-sensitive match.
     * Any other name throws a plain Exception, which parseResponseType rewraps as
     * UnknownCommandType.
     */
    static ProtocolSettings.ResponseType transformResponseType(String type) throws Exception {
        ProtocolSettings.ResponseType result;
        if (type.equals("data")) {
            result = ProtocolSettings.ResponseType.Data;
        } else if (type.equals("errorState")) {
            result = ProtocolSettings.ResponseType.ErrorState;
        } else if (type.equals("download")) {
            result = ProtocolSettings.ResponseType.Download;
        } else if (type.equals("delete")) {
            result = ProtocolSettings.ResponseType.Delete;
        } else if (type.equals("insertUpdate")) {
            result = ProtocolSettings.ResponseType.InsertUpdate;
        } else if (type.equals("end")) {
            result = ProtocolSettings.ResponseType.End;
        } else if (type.equals("endDownload")) {
            result = ProtocolSettings.ResponseType.EndDownload;
        } else if (type.equals("synchronizationInfo")) {
            result = ProtocolSettings.ResponseType.SynchronizationInfo;
        } else {
            throw new Exception(Dictionary.getInstance().translate("164b7b76-421d-42b8-9953-2db37fa6b7db", "Unknown type", ContextType.Error));
        }
        return result;
    }

    public void clear() {
        this._buffer.clear();
    }

    public int getBufferLength() {
        return this._buffer.length();
    }

    /**
     * Returns the first command value, or null when the command carried none.
     */
    public String getCommandValue() {
        String result = null;
        if (!this._commandValues.isEmpty()) {
            result = this._commandValues.get(0);
        }
        return result;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getCommandValues() {
        return this._commandValues;
    }

    /**
     * Starts a new row of len bytes: it resets the counters and command values, then classifies
     * the row by its first byte. For '#', the command name up to '|' is decoded and mapped, and
     * any bytes left in the row are parsed as that command's values. A row beginning with '|' is a
     * data row; setParametersValue reads its columns next, continuing from the count of 1 set
     * here.
     */
    public ProtocolSettings.ResponseType parseResponseType(Integer len) throws ReplicationException, IOException {
        ProtocolSettings.ResponseType result;
        this._rowLength = len;
        this._readLength = 0;
        this._commandValues.clear();
        // The lead byte counts toward _readLength like every other byte of the row.
        int beginLine = this._stream.read();
        this._readLength++;
        if (beginLine == '#') {
            this._buffer.clear();
            int length = this._stream.readUntil((byte) '|', this._buffer, this._readLength, this._rowLength);
            this._readLength += length;
            try {
                String type = CharsetEncoder.decode(this._buffer.buffer(), 0, _buffer.length());
                result = transformResponseType(type);
            } catch (Exception ex) {
                throw new ReplicationException(Dictionary.getInstance().translate("09e485db-6cbc-4faf-8cc3-70dd43cb9786", "Unknown command type.", ContextType.Error), ex,
                        ReplicationState.UnknownCommandType);
            }
            // A command line with no bytes after its name leaves _commandValues empty.
            if (this._rowLength > this._readLength) {

                this.parseCommandValue(result);
            }
            // An ErrorState with code 0 returns normally, and a positive code throws with the
            // state mapped from it. A missing value (parseInt(null) fails), unparseable text or
            // the literal -1 all end as BadResponseError. The exception thrown from finally
            // replaces any NumberFormatException from parsing.
            if (result == ProtocolSettings.ResponseType.ErrorState) {

                int errorCode = -1;
                try {
                    errorCode = Integer.parseInt(this.getCommandValue());
                } finally {
                    if (errorCode == -1) {
                        throw new ReplicationException(Dictionary.getInstance().translate("40e8f80f-3cc8-45ef-9273-163918702973", "Bad answer error (missing or incorrect parameter \"errorCode\").", ContextType.Error), ReplicationState.BadResponseError);
                    } else if (errorCode > 0) {
                        ReplicationState state = ReplicationState.getState(errorCode);
                        throw new ReplicationException(Dictionary.getInstance().translate("f9220ec4-08cc-42a2-a1ea-f2f90b386e37", "Server error.", ContextType.Error), state);
                    }
                }
            }
        } else if (beginLine == '|') {
            result = ProtocolSettings.ResponseType.Data;
        } else {
            throw new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
        }
        return result;
    }

    /**
     * Must be called before parseResponseType, which reads from this stream directly.
     */
    public void setInputStream(InputStream inputStream) {
        this._stream = inputStream;
    }

    /**
     * Reads one data-row field per entry in columns and binds it at position i + 1, while the
     * multimedia and primary-key indices are compared with the 0-based i. An empty field (the next
     * byte is '|') or a row already fully read binds NULL. For multimedia tables the primary-key
     * fields build the file name: with keys 12 and 7 and no extension value, the name becomes
     * "12_7.mto". The row must be consumed exactly, or CommunicationError is thrown.
     */
    public void setParametersValue(int statement, List<ProtocolSettings.ReplicationTypes> columns, SynchTableInfo table, Integer multimediaColumnIndex, Integer multimediaExtensionColumnIndex, List<Integer> columnPrimaryKeyIndex,
                                   File directory, ExternalFileManager fileManager) throws Exception {
        File tempFile = null;
        // Both builders are reused across rows, so they are emptied before the first column adds
        // to them.
        _extensionBuilder.setLength(0);
        _keyBuilder.setLength(0);
        boolean wasValue;
        boolean containsMultimedia = table.containsMultimedia();
        int columnCounter = 0;
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            ProtocolSettings.ReplicationTypes columnType = columns.get(i);
            int columnIndex = i + 1;
            wasValue = false;
            // Once the row's bytes are used up, the remaining columns get NULL without touching
            // the stream.
            if (this._rowLength > this._readLength) {

                int firstByte = this._stream.read();
                this._readLength++;

                // The byte already read is passed to the handler, which continues the field from
                // it.
                if (firstByte != '|') {
                    wasValue = true;
                    // C and Y fields carry a length before ':', and every other type is read up to
                    // '|'. A Y field goes to a file only when it is the table's multimedia column.
                    if (columnType == ProtocolSettings.ReplicationTypes.C) {
                        this.handleStringValue(firstByte, statement, columnIndex, containsMultimedia, multimediaExtensionColumnIndex, columnPrimaryKeyIndex);
                    } else if (columnType == ProtocolSettings.ReplicationTypes.Y) {
                        if (containsMultimedia && multimediaColumnIndex == i)
                            tempFile = this.handleBlobExternalValue(firstByte, directory);
                        else
                            this.handleBlobValue(firstByte, statement, columnIndex);
                    } else {
                        this.handleSimpleValue(firstByte, statement, columnIndex, containsMultimedia, columnPrimaryKeyIndex);
                    }
                }
            }
            if (!wasValue) {
                this._database.bindNullValue(statement, columnIndex);
            }
            columnCounter++;
        }
        if (size != columnCounter) {
            throw new ReplicationException(Dictionary.getInstance().translate("3e5c0303-4c09-455d-a284-9f7644e4cd77", "Nieprawidłowa ilość odczytanych kolumn na wierszu.", ContextType.Error),
                    ReplicationState.CommunicationError);
        }
        if (containsMultimedia) {
            // drop the trailing '_' separator of the key
            _keyBuilder.deleteCharAt(_keyBuilder.length() - 1);
            // When this row carried the multimedia blob, the temp file is renamed to the key plus
            // the extension text; for example, "12_7" with extension ".jpg" gives "12_7.jpg".
            if (tempFile != null) {
                if (_extensionBuilder.length() > 0)
                    _keyBuilder.append(_extensionBuilder.toString());
                else
                    _keyBuilder.append(".mto");

                // Resolving both paths canonically rejects names, built from key values, that
                // would place the file outside directory, such as "../x". The temporary file is
                // removed before throwing.
                File dest = new File(directory, _keyBuilder.toString());
                if (!isInsideDirectory(directory, dest)) {
                    tempFile.delete();
                    throw new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
                }
                tempFile.renameTo(dest);
            } else {
                // Without a blob in this row, the key name, with no extension, passes the same
                // containment check and is handed to fileManager.addFileToDelete for that
                // directory.
                String fileName = _keyBuilder.toString();
                if (!isInsideDirectory(directory, new File(directory, fileName))) {
                    throw new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
                }
                fileManager.addFileToDelete(directory, fileName);
            }
        }
        // Any mismatch means the fields did not line up with the declared row length.
        if (this._rowLength != this._readLength) {
            throw new ReplicationException(Dictionary.getInstance().translate("75b30b7f-3f0f-4b30-aa4f-e64d4548a9b3", "Nieprawidłowa ilość odczytanych danych na wierszu.", ContextType.Error),
                    ReplicationState.CommunicationError);
        }
    }

    /**
     * Replaces the buffer contents with the whole array.
     */
    public void setValue(byte[] value) {
        this.clear();
        this._buffer.append(value, 0, value.length);
    }

    /**
     * Copies only the first length bytes of the source's backing array, since buffer() may be
     * larger than the used part.
     */
    public void setValue(ByteArrayBuffer bytes) {
        this.clear();
        byte[] value = bytes.buffer();
        int length = bytes.length();
        this._buffer.append(value, 0, length);
    }

    /**
     * The separator is appended so a sibling directory with the same prefix does not pass. For
     * directory /data/files the base is "/data/files/", so /data/files2/a fails, and
     * /data/files/../a resolves to /data/a and fails too. A path equal to the directory itself
     * also fails.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reads the length text up to ':', then streams that many bytes into a new file with a random
     * UUID name in directory and returns it. setParametersValue renames the file once the key is
     * known. If the row continues, the next byte must be the '|' column separator.
     */
    private File handleBlobExternalValue(int firstByte, File directory) throws Exception {
        this._buffer.clear();
        int readLength = this._stream.readUntil(firstByte, (byte) ':', _buffer, _readLength, _rowLength);
        this._readLength += readLength;

        File result = new File(directory, UUID.randomUUID().toString());
        Integer length = IntegerParser.getIntValue(this._buffer.buffer(), 0, this._buffer.length());
        int bufferLength = this._stream.readBufferToFile(result, length, this._buffer);
        this._readLength += bufferLength;

        if (this._rowLength > this._readLength) {

            int readByte = this._stream.read();
            this._readLength++;
            if (readByte != '|') {
                throw new ReplicationException(Dictionary.getInstance().translate("0ac324d6-26a6-416a-897b-fd07beb4658c", "Błąd przy parsowaniu kolumny typu Blob.", ContextType.Error),
                        ReplicationState.BadResponseError);
            }
        }
        return result;
    }

    /**
     * Same framing as the external variant, but the counted bytes are read into _buffer and bound
     * as a blob.
     */
    private void handleBlobValue(int firstByte, int statement, int columnIndex) throws Exception {
        this._buffer.clear();
        int result = this._stream.readUntil(firstByte, (byte) ':', _buffer, _readLength, _rowLength);
        this._readLength += result;
        // The length text read before ':' is converted to the byte count of the value that
        // follows.
        Integer length = IntegerParser.getIntValue(this._buffer.buffer(), 0, this._buffer.length());

        int bufferLength = this._stream.readBuffer(length, this._buffer);
        this._readLength += bufferLength;

        if (this._rowLength > this._readLength) {

            int readByte = this._stream.read();
            this._readLength++;
            if (readByte != '|') {
                throw new ReplicationException(Dictionary.getInstance().translate("0ac324d6-26a6-416a-897b-fd07beb4658c", "Błąd przy parsowaniu kolumny typu Blob.", ContextType.Error),
                        ReplicationState.BadResponseError);
            }
        }

        this._database.bindBlobValue(statement, columnIndex, this._buffer.buffer(), 0, this._buffer.length());
    }

    /**
     * Reads an unprefixed field up to '|'; unlike the length-prefixed handlers, it reads no
     * separator byte afterwards. The value is bound via bindBlobStringValue. For multimedia
     * tables, a primary-key value is also appended to the key with a trailing '_'.
     */
    private void handleSimpleValue(int firstByte, int statement, int columnIndex, boolean containsMultimedia, List<Integer> columnPrimaryKeyIndex) throws Exception {
        this._buffer.clear();
        int result = this._stream.readUntil(firstByte, (byte) '|', _buffer, _readLength, this._rowLength);
        this._readLength += result;

        this._database.bindBlobStringValue(statement, columnIndex, this._buffer.buffer(), 0, this._buffer.length());

        if (containsMultimedia) {
            if (columnPrimaryKeyIndex.contains(columnIndex - 1)) {
                String key = CharsetEncoder.decode(this._buffer.buffer(), 0, this._buffer.length());
                this._keyBuilder.append(key);
                _keyBuilder.append('_');
            }
        }
    }

    /**
     * Length-prefixed field: length text before ':', then that many bytes, then a '|' if the row
     * goes on. The value is always bound. For multimedia tables, the column at
     * multimediaColumnIndex (the caller passes the extension column index) goes to
     * _extensionBuilder. Otherwise a primary-key column's text is added to the key, followed by
     * '_'.
     */
    private void handleStringValue(int firstByte, int statement, int columnIndex, boolean containsMultimedia, Integer multimediaColumnIndex, List<Integer> columnPrimaryKeyIndex) throws Exception {
        this._buffer.clear();
        int result = this._stream.readUntil(firstByte, (byte) ':', _buffer, _readLength, _rowLength);
        _readLength += result;
        Integer length = IntegerParser.getIntValue(this._buffer.buffer(), 0, _buffer.length());

        int bufferLength = this._stream.readBuffer(length, this._buffer);
        this._readLength += bufferLength;

        if (this._rowLength > this._readLength) {

            int readByte = this._stream.read();
            this._readLength++;
            if (readByte != '|') {
                throw new ReplicationException(Dictionary.getInstance().translate("0ac324d6-26a6-416a-897b-fd07beb4658c", "Błąd przy parsowaniu kolumny typu String.", ContextType.Error),
                        ReplicationState.BadResponseError);
            }
        }
        this._database.bindBlobStringValue(statement, columnIndex, this._buffer.buffer(), 0, this._buffer.length());
        if (containsMultimedia) {
            if (multimediaColumnIndex.equals(columnIndex - 1)) {
                String extension = CharsetEncoder.decode(this._buffer.buffer(), 0, this._buffer.length());
                this._extensionBuilder.append(extension);
            } else if (columnPrimaryKeyIndex.contains(columnIndex - 1)) {
                String key = CharsetEncoder.decode(this._buffer.buffer(), 0, this._buffer.length());
                this._keyBuilder.append(key);
                this._keyBuilder.append('_');
            }
        }
    }

    /**
     * Chooses how many values follow the command name. Download and ErrorState take one value up
     * to '|'; InsertUpdate and Delete take a value after a ':' prefix; SynchronizationInfo takes
     * all remaining '|' fields; the rest take none.
     */
    private void parseCommandValue(ProtocolSettings.ResponseType result) throws IOException, ReplicationException {
        switch (result) {
            case Download:
            case ErrorState:
                this.parseValue();
                break;
            case InsertUpdate:
            case Delete:
                this.parseStringValue();
                break;
            case SynchronizationInfo:
                this.parseValues();
                break;
            case Data:
                break;
            case End:
                break;
            case EndDownload:
                break;
            default:
                break;
        }
    }

    /**
     * The text before ':' is read and discarded; only the part after it, up to '|', becomes the
     * command value.
     */
    private void parseStringValue() throws IOException, ReplicationException {
        this._buffer.clear();
        int result = this._stream.readUntil((byte) ':', _buffer, _readLength, this._rowLength);
        this._readLength += result;

        this._buffer.clear();
        result = this._stream.readUntil((byte) '|', _buffer, _readLength, this._rowLength);
        this._readLength += result;

        String commandValue = CharsetEncoder.decode(this._buffer.buffer(), 0, this._buffer.length());
        this._commandValues.add(commandValue);
    }

    private void parseValue() throws IOException, ReplicationException {
        this._buffer.clear();
        int length = this._stream.readUntil((byte) '|', this._buffer, _readLength, this._rowLength);
        this._readLength += length;
        String commandValue = CharsetEncoder.decode(this._buffer.buffer(), 0, this._buffer.length());
        this._commandValues.add(commandValue);
    }

    /**
     * Keeps reading '|'-terminated values until the row's byte count is reached, so the number of
     * values depends only on the row.
     */
    private void parseValues() throws IOException, ReplicationException {
        while (this._readLength < this._rowLength) {
            this._buffer.clear();
            int length = this._stream.readUntil((byte) '|', this._buffer, _readLength, this._rowLength);
            this._readLength += length;
            String commandValue = CharsetEncoder.decode(this._buffer.buffer(), 0, this._buffer.length());
            this._commandValues.add(commandValue);
        }
    }
}
