/*
 * Holds one rule definition: ids of its component, container, layout position, collecting data and
 * repository, its action type, name and a user message template, all fixed at construction, plus a
 * collecting data relation that can be set later. createMessage fills the template from a rule
 * result, turning mapping names into values.
 */
package zallatia.common;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.RuleActionType;

import java.util.List;

public class ComponentRuleServer {

    private final Integer _componentCollectingDataId;
    private final Integer _componentId;
    private final String _userMessage;
    private final RuleActionType _ruleActionType;
    private final Integer _componentPresentationTypeLayoutPositionId;
    private final Integer _componentRuleServerId;
    private final Integer _containerId;
    private final Integer _layoutComponentPresentationTypeId;
    private final String _name;
    private final Integer _originalId;
    private final Integer _previousId;
    private final Integer _repositoryId;

    /**
     * The only mutable field; null until setCollectingDataRelation is called.
     */
    private CollectingDataRelation _collectingDataRelation;

    /**
     * layoutComponentPresentationTypeId may be null; all arguments are stored as given, without
     * checks.
     */
    public ComponentRuleServer(Integer componentRuleServerId, Integer containerId,
                               Integer componentId, Integer componentPresentationTypeLayoutPositionId,
                               RuleActionType ruleActionType, Integer componentCollectingDataId,
                               Integer previousId, Integer originalId, String name,
                               Integer repositoryId, String userMessage, @Nullable Integer layoutComponentPresentationTypeId) {
        this._componentRuleServerId = componentRuleServerId;
        this._containerId = containerId;
        this._componentId = componentId;
        this._componentPresentationTypeLayoutPositionId = componentPresentationTypeLayoutPositionId;
        this._ruleActionType = ruleActionType;
        this._componentCollectingDataId = componentCollectingDataId;
        this._previousId = previousId;
        this._originalId = originalId;
        this._name = name;
        this._repositoryId = repositoryId;
        this._userMessage = userMessage;
        this._layoutComponentPresentationTypeId = layoutComponentPresentationTypeId;
    }

    /**
     * Tworzy komunikat, zastępując znaczniki @mapowanie w komunikacie użytkownika wartościami z wyniku reguły.
     *
     * @return Komunikat z podstawionymi wartościami
     */
    public String createMessage(List<Pair<String, String>> ruleResult) {
        String message = _userMessage;

        // A null template or null result returns the template unchanged, which may itself be null.
        if (_userMessage != null && ruleResult != null) {
            StringBuilder mappingBuilder = new StringBuilder();

            for(Pair<String, String> element : ruleResult){
                String mapping = element.first;
                String value = element.second;
                // The builder is reset for each pair so that it holds only "@" plus the current
                // mapping.
                mappingBuilder.setLength(0);
                mappingBuilder.append("@");
                mappingBuilder.append(mapping);
                // String.replace swaps every literal occurrence, pair by pair: "Qty @qty of @max"
                // with (qty, 5) and (max, 10) gives "Qty 5 of 10". Since matching is plain text,
                // pair order matters when one mapping is a prefix of another: replacing @id first
                // also changes the start of @idx. A null value throws NullPointerException.
                message = message.replace(mappingBuilder.toString(), value);
            }
        }

        return message;
    }


    public CollectingDataRelation getCollectingDataRelation() {

        return _collectingDataRelation;
    }

    public void setCollectingDataRelation(CollectingDataRelation collectingDataRelation) {
        this._collectingDataRelation = collectingDataRelation;
    }

    public Integer getComponentCollectingDataId() {

        return _componentCollectingDataId;
    }

    public Integer getComponentId() {
        return _componentId;
    }

    public Integer getComponentPresentationTypeLayoutPositionId() {
        return _componentPresentationTypeLayoutPositionId;
    }

    public Integer getComponentRuleServerId() {
        return _componentRuleServerId;
    }

    public Integer getContainerId() {
        return _containerId;
    }

    public Integer getLayoutComponentPresentationTypeId() {
        return _layoutComponentPresentationTypeId;
    }

    public String getName() {
        return _name;
    }

    public Integer getOriginalId() {
        return _originalId;
    }

    public Integer getPreviousId() {
        return _previousId;
    }

    public Integer getRepositoryId() {
        return _repositoryId;
    }

    public RuleActionType getRuleActionType() {
        return _ruleActionType;
    }

    public String getUserMessage() {
        return _userMessage;
    }

}
