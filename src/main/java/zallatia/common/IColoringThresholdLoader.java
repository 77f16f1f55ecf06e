/*
 * Resolves a coloring range string from an EntityData record.
 */
package zallatia.common;

import zallatia.common.entity.EntityData;

public interface IColoringThresholdLoader {
    String getColoringRange(EntityData entityData) throws Exception;
}
