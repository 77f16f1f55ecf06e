/*
 * Process-wide registry of pending RefreshElement changes, grouped by entity id in insertion
 * order. Producers add elements; components then call componentNeedsReload, which answers true
 * when an element for their refresh entity matches their condition and has not yet been consumed
 * by that component. It then marks the element as consumed and notifies the optional
 * IRAORefreshManager. Checks run only while the manager is active, and clear drops every pending
 * element.
 */
package zallatia.common;

import zallatia.common.component.IComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RefreshManager {

    /**
     * volatile lets the double-checked lazy creation in getInstance hand other threads a fully
     * built object.
     */
    private static volatile RefreshManager _instance = null;

    private Map<Integer, List<RefreshElement>> _refreshMap = new LinkedHashMap<Integer, List<RefreshElement>>();
    private IRAORefreshManager _raoRefreshManager;

    private boolean _active;

    public static RefreshManager getInstance() {
        if (_instance == null) {
            synchronized (RefreshManager.class) {
                if (_instance == null) {
                    _instance = new RefreshManager();
                }
            }
        }

        return _instance;
    }


    public Boolean active()
    {
        return this._active;
    }


    public synchronized void addRefreshElement(RefreshElement refreshElement)
    {
        // Unboxing means an element with a null entity id throws NullPointerException here.
        int entityId = refreshElement.getEntityId();
        List<RefreshElement> list;

        if(_refreshMap.containsKey(entityId))
        {
            list = _refreshMap.get(entityId);
        }
        else
        {
            list = new ArrayList<RefreshElement>();
            _refreshMap.put(entityId, list);
        }

        // Elements are appended without a duplicate check, so the same change can be queued twice.
        list.add(refreshElement);
    }

    public synchronized void clear()
    {
        _refreshMap.clear();
    }

    public synchronized boolean componentNeedsReload(IComponent component) throws Exception {
        boolean result = false;

        // While inactive the method returns false and leaves every log untouched.
        if(this._active)
        {
            Integer refreshEntityId = component.getRefreshEntityId();

            if(refreshEntityId != null)
            {
                String entityMapping = component.getRefreshConditionEntityMapping();
                UUID componentUUID = component.getObjectId();

                List<RefreshElement> list = _refreshMap.get(refreshEntityId);

                if(list != null)
                {
                    // The loop goes on after a match, so every matching element is marked in this
                    // one call, not just the first.
                    for(RefreshElement element : list)
                    {
                        // A component consumes each element at most once; later calls with the
                        // same UUID skip it.
                        if(!element.visited(componentUUID))
                        {
                            // With a condition mapping, an element counts only when its change
                            // value for that mapping equals the component's field value, e.g. a
                            // change {"ownerId": 5} matches a component whose value is 5 but not
                            // 6. Without a mapping, any unvisited element counts.
                            if(entityMapping != null)
                            {
                                Integer value = element.getChangeValue(entityMapping);
                                Integer conditionFieldValue = component.getRefreshConditionEntityFieldValue();

                                if(value != null && conditionFieldValue != null && value.equals(conditionFieldValue))
                                {
                                    element.addLog(componentUUID);
                                    result = true;
                                }
                            }
                            else
                            {
                                element.addLog(componentUUID);
                                result = true;
                            }
                        }
                    }

                }
            }

            // The listener is called at most once per call, after the loop, and only when
            // something matched.
            if(this._raoRefreshManager != null && refreshEntityId != null && result)
            {
                this._raoRefreshManager.onDataRefresh(refreshEntityId, component);
            }
        }


        return result;
    }


    public void setActive(boolean active )
    {
        this._active = active;
    }


    public void setRaoRefreshManager(IRAORefreshManager raoRefreshManager)
    {
        this._raoRefreshManager = raoRefreshManager;
    }


}
