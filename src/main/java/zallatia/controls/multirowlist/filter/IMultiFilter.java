/*
 * Supplies a collection of filter controls and may throw while building it.
 */
package zallatia.controls.multirowlist.filter;

import zallatia.common.IControl;

import java.util.Collection;

public interface IMultiFilter
{
	Collection<IControl> getFilerControls() throws Exception;
}
