/*
 * Receives a data-refresh call with an RAO id and its component.
 */
package zallatia.common;

import zallatia.common.component.IComponent;

public interface IRAORefreshManager {
    void onDataRefresh(Integer raoId, IComponent raoComponent) throws Exception;
}
