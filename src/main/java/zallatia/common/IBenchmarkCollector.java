/*
 * Records timings around command execution, component actions and repository calls. Before-calls
 * pass a start Date, a component and a UUID, and after-calls pass a UUID back along with ids.
 * Definitions are loaded and reloaded through calls that may throw.
 */
package zallatia.common;

import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;

import java.util.UUID;

/**
 * Date here is zallatia.common.Date from this package, not java.util.Date.
 */
public interface IBenchmarkCollector {
    void loadDefinitions() throws Exception;
    void reloadDefinitions() throws Exception;

    void beforeExecuteCommand(IComponent component, ICommand command, Date date, UUID bladeGuid, boolean partially);
    void afterExecuteCommand(UUID bladeGuid);

    void beforeComponentAction(Date loadStartDate, IComponent component, Integer componentId, UUID bladeGuid);
    void afterComponentAction(UUID uuid, Integer definitionId, Integer componentId);

    void handleRepositoryExecution(Date start, Date now, Integer definitionId);

    void storeUnclosedLineBenchmarks();

    void clearCache();

    /**
     * Getter and setter for a Date that the implementer holds as an additional-action start.
     */
    Date getAdditionalActionStartDate();
    void setAdditionalActionStartDate(Date value);
}
