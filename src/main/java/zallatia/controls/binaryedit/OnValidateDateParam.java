/*
 * Declares one callback, validate, which returns a Date.
 */
package zallatia.controls.binaryedit;

import zallatia.common.Date;

public interface OnValidateDateParam {
    Date validate();
}
