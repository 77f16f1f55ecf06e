/*
 * Command strings that ZebraZQ510Printer sends around each image to frame and set up the job.
 */
package mobile.touch.service.printing.printer.zebra;

class ZebraZPLCommand
{
    static final String START_FORMAT = "^XA";
    static final String END_FORMAT = "^XZ";
    static final String PRINT_ORIENTATION_INVERTED = "^POI";
    static final String LABEL_LENGTH = "^LL";
    static final String MEDIA_TRACKING_CONTINUOUS = "^MNN,0";
}
