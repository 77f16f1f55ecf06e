/*
 * Possible states reported by a printer, including several error kinds.
 */
package zallatia.common.print;

public enum PrinterStatus {
    READY,
    PRINTING,
    PAUSED,
    BUSY,
    ERROR_PAPER_OUT,
    ERROR_HEAD_OPEN,
    ERROR,
    ERROR_OVERHEATED

}
