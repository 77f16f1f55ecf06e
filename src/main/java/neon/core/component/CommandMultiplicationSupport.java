/*
 * Supplies the entity data for one multiplied window, given a business definition id.
 */
package neon.core.component;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityData;

public interface CommandMultiplicationSupport {

    @NonNull EntityData getDataForOpenBusinessWindow(int businessDefinitionId);

}
