/*
 * Maps numeric codes to print exporter kinds, with Unknown as the fallback.
 */
package zallatia.common.print;

public enum PrintExporterType {

    Unknown(0),
    Bitmap(1);

    private int _value;

    PrintExporterType(int value) {
        _value = value;
    }

    /**
     * Returns Unknown for any unmatched value; value 0 also yields Unknown.
     */
    public static PrintExporterType getType(int value){
        PrintExporterType result = Unknown;

        for(PrintExporterType tmp : PrintExporterType.values()){
            if (result != Unknown)
                break;

            if (tmp.getValue() == value)
                result = tmp;
        }

        return result;
    }

    public int getValue() {
        return _value;
    }
}
