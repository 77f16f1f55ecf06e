/*
 * Permission queries answered either for a single permission id or for a list of
 * ComponentPermission entries.
 */
package zallatia.common;

import zallatia.common.component.permission.ComponentPermission;

import java.util.List;

public interface OnPermissionCheck {

    public boolean hasPermission(Integer permissionId);
    public boolean hasPermission(List<ComponentPermission> componentPermissionList);
}
