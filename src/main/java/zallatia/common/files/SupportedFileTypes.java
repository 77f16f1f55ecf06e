/*
 * Maps numeric type ids to the directory name used for files of that type; getType resolves an id
 * back to its constant.
 */
package zallatia.common.files;

public enum SupportedFileTypes {
    AttributeValueBinary(27,"dbo_AttributeValueBinary"),
    SurveySectionEntryBinaryValue(247,"dbo_SurveySectionEntryBinaryValue"),
    ExternalDataSource(-389, "frm_ExternalDataSource"),
    Replication(-228, "Replication");

    private int _typeId;
    private String _directoryName;

    SupportedFileTypes(int typeId,String directoryName) {
        _typeId = typeId;
        _directoryName = directoryName;
    }

    /**
     * Returns the first constant whose id equals value, or null when none matches, for example
     * 999.
     */
    public static SupportedFileTypes getType(int value) {
        SupportedFileTypes result = null;

        for(SupportedFileTypes tmp : SupportedFileTypes.values())
        {
            // The loop ends on the pass after a match, so the later constants are not compared.
            if (result != null)
                break;

            if (tmp.getTypeId() == value)
                result = tmp;
        }

        return result;
    }

    public String getDirectoryName(){
        return _directoryName;
    }

    public int getTypeId() {
        return _typeId;
    }
}
