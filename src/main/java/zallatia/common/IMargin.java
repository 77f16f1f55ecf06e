/*
 * Lets a caller set the implementer's margin as an OffsetValue.
 */
package zallatia.common;

import zallatia.common.layout.OffsetValue;

public interface IMargin {
    void setMargin(OffsetValue value);
}
