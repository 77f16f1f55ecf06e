/*
 * Groups ComponentRuleServer objects in a two-level map, first by RuleActionType and then by
 * layout component presentation type id, so callers can fetch all rules of one action type for one
 * position. addComponentRuleServer creates missing inner maps and lists on demand and keeps every
 * added rule, duplicates included, in insertion order. getComponentRuleServer only reads and never
 * creates entries.
 */
package zallatia.common;

import zallatia.common.component.RuleActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentRuleServerCollection
{
    /**
     * Key under which rules with a null presentation type id are filed, so a lookup with -1
     * returns them.
     */
    public static final int POSITION_COMPONENT = -1;

    private Map<RuleActionType, Map<Integer, List<ComponentRuleServer>>> _componentRules;

    public ComponentRuleServerCollection()
    {
        _componentRules = new HashMap<RuleActionType, Map<Integer, List<ComponentRuleServer>>>();
    }

    public void addComponentRuleServer(ComponentRuleServer componentRuleServer)
    {
        List<ComponentRuleServer> rules;

        RuleActionType ruleActionType = componentRuleServer.getRuleActionType();
        Integer layoutComponentPresentationTypeId = componentRuleServer.getLayoutComponentPresentationTypeId();

        // Without this substitution a null id would become its own HashMap key, which the int
        // parameter of the lookup method could never reach.
        if (layoutComponentPresentationTypeId == null)
        {
            layoutComponentPresentationTypeId = POSITION_COMPONENT;
        }

        Map<Integer, List<ComponentRuleServer>> rulesForActionType = _componentRules.get(ruleActionType);

        // A new action type gets both its inner map and its first list here; the else branch only
        // has to supply a missing list.
        if (rulesForActionType == null)
        {
            rulesForActionType = new HashMap<>();
            rules = new ArrayList<>();
            rulesForActionType.put(layoutComponentPresentationTypeId, rules);
            _componentRules.put(ruleActionType, rulesForActionType);
        }
        else
        {
            rules = rulesForActionType.get(layoutComponentPresentationTypeId);
            if (rules == null)
            {
                rules = new ArrayList<>();
                rulesForActionType.put(layoutComponentPresentationTypeId, rules);
            }
        }

        rules.add(componentRuleServer);
    }

    /**
     * Returns the stored list itself, not a copy, or null when either the action type or the
     * position has no rules yet.
     */
    public List<ComponentRuleServer> getComponentRuleServer(int componentPresentationTypeLayoutPositionId, RuleActionType ruleActionType)
    {
        List<ComponentRuleServer> result;
        Map<Integer, List<ComponentRuleServer>> rulesForActionType = _componentRules.get(ruleActionType);

        if (rulesForActionType == null)
        {
            result = null;
        }
        else
        {
            // The int id is boxed to Integer for the lookup, matching the keys stored by
            // addComponentRuleServer.
            result = rulesForActionType.get(componentPresentationTypeLayoutPositionId);
        }

        return result;
    }
}
