/*
 * Turns a control container into an exported print object.
 */
package zallatia.common.print;

import zallatia.common.IControlContainer;

public interface IPrintExporter {

    Object exportPrint(IControlContainer controlContainer) throws Exception;
}
