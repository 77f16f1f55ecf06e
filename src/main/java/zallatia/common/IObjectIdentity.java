/*
 * Gives an object a UUID identity, used by IControl and both column contracts.
 */
package zallatia.common;

import java.util.UUID;

public interface IObjectIdentity {
    UUID getObjectId();
}
