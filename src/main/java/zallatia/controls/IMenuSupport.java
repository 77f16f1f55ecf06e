/*
 * Supplies the list of MenuItem entries a control offers.
 */
package zallatia.controls;

import zallatia.controls.menu.MenuItem;

import java.util.List;

public interface IMenuSupport {
    List<MenuItem> getMenuItems();
}
