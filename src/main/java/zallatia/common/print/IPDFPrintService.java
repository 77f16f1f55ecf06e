/*
 * Creates a PDF for an activity from the given print data id.
 */
package zallatia.common.print;

import zallatia.common.IActivity;

public interface IPDFPrintService {

    void createPDF(IActivity activity, int printHtmlDataId);
}
