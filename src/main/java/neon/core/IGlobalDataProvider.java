/*
 * Declares operations to recalculate alerts, clear held data and return constant entity data.
 */
package neon.core;

import zallatia.common.entity.EntityData;

public interface IGlobalDataProvider {
    void forceRecalculateAlerts();

    void clearData();

    EntityData getConstData() throws Exception;
}
