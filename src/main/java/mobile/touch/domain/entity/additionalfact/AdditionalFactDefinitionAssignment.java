/*
 * Holds the link between an additional fact definition and a target entity and element, together
 * with the ids of rule sets that govern adding, deleting and modifying facts. An instance is
 * created empty and filled through its setters, or fetched by AdditionalFactDefinitionAssignmentId
 * through find. Each of the three UI getters passes its rule set id to one private helper. The
 * helper evaluates the rule with this assignment as context and reduces the outcome to 1 or 0.
 */
package mobile.touch.domain.entity.additionalfact;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

import neon.core.rules.RulesManager;

public class AdditionalFactDefinitionAssignment extends TouchEntityElement
{
    /** Entity. */
    private static final Entity _entity = EntityType.AdditionalFactDefinitionAssignment.getEntity();

    /** Entity identifier. */
    private Integer _additionalFactDefinitionAssignmentId;

    /** Additional fact definition id. */
    private Integer _additionalFactDefinitionId;

    /** Allow add rule set id. */
    private Integer _allowAddRuleSetId;

    /** Allow delete rule set id. */
    private Integer _allowDeleteRuleSetId;

    /** Allow edit rule set id. */
    private Integer _allowModifyRuleSetId;

    /** Entity element id. */
    private Integer _entityElementId;

    /** Target entity id. */
    private Integer _targetEntityId;

    /**
     * Entity constructor.
     */
    public AdditionalFactDefinitionAssignment()
    {
        // Only the entity descriptor is set here; every data field stays null until its setter is
        // called.
        super(_entity);
    }

    /**
     * Find definition assignment for specified id.
     * @param id Id.
     * @return Element.
     * @throws Exception Exception.
     */
    public static AdditionalFactDefinitionAssignment find(int id) throws Exception
    {
        // The lookup key is the assignment's own identity column, not the fact definition id.
        EntityIdentity entityIdentity = new EntityIdentity("AdditionalFactDefinitionAssignmentId", id);
        // A null finder result passes through the cast as null.
        return (AdditionalFactDefinitionAssignment)(EntityElementFinder.find(entityIdentity, _entity));
    }

    public Integer getAdditionalFactDefinitionAssignmentId()
    {
        return _additionalFactDefinitionAssignmentId;
    }

    public void setAdditionalFactDefinitionAssignmentId(Integer additionalFactDefinitionAssignmentId)
    {
        _additionalFactDefinitionAssignmentId = additionalFactDefinitionAssignmentId;
    }

    public Integer getAdditionalFactDefinitionId()
    {
        return _additionalFactDefinitionId;
    }

    public void setAdditionalFactDefinitionId(Integer additionalFactDefinitionId)
    {
        _additionalFactDefinitionId = additionalFactDefinitionId;
    }

    public Integer getAllowAddRuleSetId()
    {
        return _allowAddRuleSetId;
    }

    public void setAllowAddRuleSetId(Integer allowAddRuleSetId)
    {
        _allowAddRuleSetId = allowAddRuleSetId;
    }

    public Integer getAllowDeleteRuleSetId()
    {
        return _allowDeleteRuleSetId;
    }

    public void setAllowDeleteRuleSetId(Integer allowDeleteRuleSetId)
    {
        _allowDeleteRuleSetId = allowDeleteRuleSetId;
    }

    public Integer getAllowModifyRuleSetId()
    {
        return _allowModifyRuleSetId;
    }

    public void setAllowModifyRuleSetId(Integer allowModifyRuleSetId)
    {
        _allowModifyRuleSetId = allowModifyRuleSetId;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    public Integer getTargetEntityId()
    {
        return _targetEntityId;
    }

    public void setTargetEntityId(Integer targetEntityId)
    {
        _targetEntityId = targetEntityId;
    }

    /**
     * Get UI visibility of button add.
     * @return Visibility.
     */
    public Integer getUICanAddFact()
    {
        // Reads the id through its getter, so a null rule set id is passed straight to the rules
        // engine.
        return calculateVisibilityFromRule(getAllowAddRuleSetId());
    }

    /**
     * Get UI visibility of button delete.
     * @return Visibility.
     */
    public Integer getUICanDeleteFact()
    {
        return calculateVisibilityFromRule(getAllowDeleteRuleSetId());
    }

    /**
     * Get UI visibility of button modify.
     * @return Visibility.
     */
    public Integer getUICanModifyFact()
    {
        return calculateVisibilityFromRule(getAllowModifyRuleSetId());
    }

    /**
     * Evaluates the rule set; returns 1 when allowed, 0 otherwise or on error.
     */
    private Integer calculateVisibilityFromRule(Integer ruleSetId)
    {
        // Defaults to false so that a failed evaluation reports 0.
        boolean isVisible = false;

        try
        {
            // The false argument and this assignment go to the rules engine along with the rule
            // set id, so the rule can read this object's fields.
            isVisible = RulesManager.getInstance().calculateFromRule(ruleSetId, false, this);
        }
        catch (Exception ex)
        {
            // The error is handled and not rethrown, so a failing rule reads as 0 rather than
            // reaching the caller. For example, a rule that throws leaves isVisible false and the
            // method returns 0.
            ExceptionHandler.handleException(ex);
        }

        // Maps true to 1 and false to 0, giving an Integer flag in place of a boolean.
        return (isVisible ? 1 : 0);
    }
}
