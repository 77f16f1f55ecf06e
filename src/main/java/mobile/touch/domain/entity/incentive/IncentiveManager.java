/*
 * Keeps a process-wide list of incentives loaded for calculation and recalculates the ones
 * affected when targets are recalculated. `initialize` loads the incentives and initializes each
 * incentive formula and component formula through the rules manager. From those formulas it builds
 * two maps: entity id to entity element id to the components bound to that element, and each
 * source component to the components whose formulas read it. It then registers itself as a target
 * calculation listener. `afterTargetCalculation` feeds the target ids into
 * `recalculateDependentIncentives`. That method walks the component graph, recalculates each
 * component in normal and estimated mode, flags incentives caught in a component loop with a
 * calculation error, and persists the results. `initialize` appends rather than replaces, which is
 * why `reinitialize` runs `clear` first.
 */
package mobile.touch.domain.entity.incentive;

import android.support.annotation.NonNull;

import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.OnTargetCalculation;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.repository.incentive.IncentiveRepository;

import neon.core.rules.Rule;
import neon.core.rules.RulesManager;

public class IncentiveManager
    implements OnTargetCalculation
{
    /**
     * Incentives loaded by `initialize`. They are the roots of both dependency maps and the set
     * that `zeroIncentives` resets.
     */
    private List<Incentive> _incentives;
    private IncentiveRepository _incentiveRepository;
    /**
     * Declared `volatile` so the double-checked locking in `getInstance` publishes a fully built
     * instance to other threads.
     */
    private static volatile IncentiveManager _instance;
    /**
     * Source component to the components whose formulas read it. Recalculation follows these edges
     * to push a change downstream.
     */
    private Map<IncentiveComponent, List<IncentiveComponent>> _componentDependenciesMap
            = new HashMap<IncentiveComponent, List<IncentiveComponent>>();
    /**
     * Entity id to entity element id to the components bound to that element. It is the entry
     * point for outside changes; for example, recalculated targets are looked up under the Target
     * entity's value.
     */
    private Map<Integer, Map<Integer, List<IncentiveComponent>>> _dependenciesMap
            = new HashMap<Integer, Map<Integer, List<IncentiveComponent>>>();
    /**
     * Translated user message written to incentives where a loop was detected. It is resolved
     * once, when the class loads.
     */
    private static final String LoopErrorMessage = Dictionary.getInstance().translate("2277f5fc-dadd-4a51-8534-7341638a808d",
            "B\u0142\u0105d podczas wyliczania. Wykryto zap\u0119tlenia w definicji sk\u0142adnik\u00f3w z\u0142o\u017conych.",
            ContextType.UserMessage);
    /**
     * Component id to the sorted id list of the calculated components at the last loop check. It
     * is cleared for each entity element id in `recalculateDependentIncentives` and read by
     * `pairWasChecked`.
     */
    private HashMap<Integer, String> _recursionRemember = new HashMap<Integer, String>();
    
    
    /**
     * Public constructor, so instances other than the singleton can exist; each one has its own
     * list and maps.
     */
    public IncentiveManager()
    {
        _incentives = new ArrayList<Incentive>();
    }
    
    
    /**
     * Double-checked locking. The second null check inside the lock stops two threads that both
     * saw null from creating two instances.
     */
    public static IncentiveManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (IncentiveManager.class)
            {
                if (_instance == null)
                {
                    _instance = new IncentiveManager();
                }
            }
        }
        return _instance;
    }
    
    
    /**
     * Maps each target to its id and recalculates whatever depends on those ids under the Target
     * entity.
     */
    @Override
    public void afterTargetCalculation(@NonNull List<Target> targets)
            throws Exception
    {
        List<Integer> targetIdentifiers = CSVUtil.arrayListToObjectList(targets,
                new CSVUtilElementCreator<Target, Integer>()
        {
            @Override
            public Integer getValue(Target object)
            {
                return object.getTargetId();
            }
        });
        
        recalculateDependentIncentives(EntityType.Target.getValue(), targetIdentifiers);
    }
    
    
    /**
     * Undoes `initialize`: it empties the list and both maps and stops listening for target
     * calculations. The repository is kept, and `_recursionRemember` is reset at each
     * recalculation anyway.
     */
    public void clear()
    {
        _incentives.clear();
        _dependenciesMap.clear();
        _componentDependenciesMap.clear();
        
        TargetCalculationManager.getInstance().removeOnTargetCalculation(this);
    }
    
    
    /**
     * Creates the repository on first use, without locking.
     */
    public IncentiveRepository getIncentiveRepository()
            throws Exception
    {
        if (_incentiveRepository == null)
        {
            _incentiveRepository = new IncentiveRepository(null);
        }
        return _incentiveRepository;
    }
    
    
    /**
     * The dependency maps are built before the listener is registered, so the first callback
     * already sees complete maps.
     */
    public void initialize()
            throws Exception
    {
        IncentiveRepository incentiveRepository = getIncentiveRepository();
        List<Incentive> incentives = incentiveRepository.findAllForCalculation();
        
        _incentives.addAll(incentives);

        initializeDependenciesMap();
        
        TargetCalculationManager.getInstance().addOnTargetCalculation(this);
    }
    
    
    public void reinitialize()
            throws Exception
    {
        clear();
        initialize();
    }
    
    
    /**
     * Resets every loaded incentive, then saves them all in one call without the sync-state
     * trigger. A failing save is only logged, and an empty list skips the save entirely.
     */
    public void zeroIncentives()
    {
        boolean empty = _incentives.isEmpty();
        if (!empty)
        {
            try
            {
                for (Incentive incentive : _incentives)
                {
                    zeroIncentive(incentive);
                }
                
                getIncentiveRepository().modifyIncentivesWithoutSynchStateTrigger(_incentives);
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
    }
    
    
    /**
     * Recalculates the component as an estimate. The estimated flags on both the component and its
     * incentive are set only around the call. If `recalculateValue` returns true, the incentive is
     * queued for recalculation once. If that call throws, the flags stay set and the exception
     * propagates.
     */
    private void calculateEstimateComponentValue(
            List<Incentive> incentivesToRecalculate, IncentiveComponent component,
            Incentive incentive)
            throws Exception
    {
        component.setEstimatedMode(true);
        incentive.setEstimatedMode(true);

        if (component.recalculateValue() == true && incentivesToRecalculate.contains(incentive) == false)
        {
            incentivesToRecalculate.add(incentive);
        }

        incentive.setEstimatedMode(false);
        component.setEstimatedMode(false);
    }
    
    
    /**
     * Sorts the ids so that the same set gives the same string whatever the visit order;
     * components 7, 3 and 5 give "[3, 5, 7]".
     */
    private String convertToIdsList(List<IncentiveComponent> calculatedComponents)
    {
        List<Integer> result = new ArrayList<Integer>();
        for (IncentiveComponent incentiveComponent : calculatedComponents)
        {
            result.add(incentiveComponent.getIncentiveComponentId());
        }
        
        Collections.sort(result);
        
        return result.toString();
    }
    
    
    private void initializeDependenciesMap()
        throws Exception
    {
        for (Incentive incentive : _incentives)
        {
            initializeDependenciesMapForIncentive(incentive);
        }
    }
    

    /**
     * Incentives without a component map are skipped. The incentive formula is initialized with
     * the incentive as context, and its returned source list is not used for the maps.
     */
    private void initializeDependenciesMapForIncentive(Incentive incentive)
        throws Exception
    {
        Map<Integer, IncentiveComponent> incentiveComponentMap = incentive.getIncentiveComponentMap();
        
        if (incentiveComponentMap == null)
        {
            return;
        }

        Rule transformedFormula = incentive.getIncentiveDefinition().getTransformedFormula();

        if (transformedFormula != null)
        {
            RulesManager.getInstance().initializeRule(transformedFormula, incentive, null, null);
        }

        for(IncentiveComponent component : incentiveComponentMap.values())
        {
            initializeDependenciesMapForIncentiveComponent(component);
        }
    }


    /**
     * Registers the component in two ways. It is bound directly to its entity element when both
     * ids are set, and it is added as a dependent of every component its formula reads. The
     * `contains` checks keep each list free of duplicates.
     */
    private void initializeDependenciesMapForIncentiveComponent(IncentiveComponent incentiveComponent)
            throws Exception
    {
        Integer entityId = incentiveComponent.getEntityId();
        Integer entityElementId = incentiveComponent.getEntityElementId();
        if (entityId != null && entityElementId != null)
        {
            Map<Integer, List<IncentiveComponent>> dependenciesForEntity =
                    _dependenciesMap.get(entityId);

            if (dependenciesForEntity == null)
            {
                dependenciesForEntity = new HashMap<Integer, List<IncentiveComponent>>();
                _dependenciesMap.put(entityId, dependenciesForEntity);
            }

            List<IncentiveComponent> dependenciesForEntitElement =
                    dependenciesForEntity.get(entityElementId);

            if (dependenciesForEntitElement == null)
            {
                dependenciesForEntitElement = new ArrayList<IncentiveComponent>();
                dependenciesForEntity.put(entityElementId, dependenciesForEntitElement);
            }
            
            if (!dependenciesForEntitElement.contains(incentiveComponent))
            {
                dependenciesForEntitElement.add(incentiveComponent);
            }
        }

        IncentiveComponentDefinition incentiveComponentDefinition =
                incentiveComponent.getIncentiveComponentDefinition();

        // A null formula, or a formula that reads no components, leaves the component with no
        // upstream edges.
        List<IncentiveComponent> sourceComponents =
                initializeRules(incentiveComponentDefinition.getTransformedFormula(), incentiveComponent);

        if (sourceComponents == null || sourceComponents.isEmpty())
        {
            return;
        }

        for (IncentiveComponent sourceComponent : sourceComponents)
        {
            List<IncentiveComponent> dependendComponents =
                    _componentDependenciesMap.get(sourceComponent);

            if (dependendComponents == null)
            {
                dependendComponents = new ArrayList<IncentiveComponent>();
                _componentDependenciesMap.put(sourceComponent, dependendComponents);
            }
            if (!dependendComponents.contains(incentiveComponent))
            {
                dependendComponents.add(incentiveComponent);
            }
        }
    }


    /**
     * Returns null, not an empty list, when the rule is null, when it has no source elements, or
     * when none of them is an incentive component. That is why callers check for both null and
     * empty.
     */
    private List<IncentiveComponent> initializeRules(Rule rule, IncentiveComponent incentiveComponent)
            throws Exception
    {
        List<IncentiveComponent> result = null;
        if (rule != null)
        {
            List<EntityElement> sourceElements =
                    RulesManager.getInstance().initializeRule(rule, incentiveComponent, null, null);

            if (sourceElements != null)
            {
                for (EntityElement element : sourceElements)
                {
                    if (element instanceof IncentiveComponent)
                    {
                        if (result == null)
                        {
                            result = new ArrayList<IncentiveComponent>();
                        }
                        result.add((IncentiveComponent) element);
                    }
                }
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns true only when this component is reached again with the same calculated set as at
     * its last check; otherwise it stores the current set and returns false. Component 4 seen
     * first with {3,4} stores "[3, 4]" and returns false; seen again with {3,4} it returns true.
     */
    private boolean pairWasChecked(Integer incentiveComponentId, List<IncentiveComponent> calculatedComponents)
    {
        String incentiveComponentIds = _recursionRemember.get(incentiveComponentId);
        
        if (incentiveComponentIds == null)
        {
            _recursionRemember.put(incentiveComponentId, convertToIdsList(calculatedComponents));
        }
        else
        {
            if (convertToIdsList(calculatedComponents).equals(incentiveComponentIds))
            {
                return true;
            }
            else
            {
                _recursionRemember.put(incentiveComponentId, convertToIdsList(calculatedComponents));
            }
        }
        
        return false;
    }
    
    
    /**
     * Handles each changed element in turn. It seeds a first-in, first-out queue with the
     * components bound to that element, recalculates each one, and queues its dependents.
     * Afterwards every affected incentive is recalculated and saved, and every incentive found in
     * a loop is saved with an error status instead.
     */
    private void recalculateDependentIncentives(
            @NonNull Integer entityId, @NonNull List<Integer> entityElementIds)
            throws Exception
    {
        Map<Integer, List<IncentiveComponent>> dependenciesMap = _dependenciesMap.get(entityId);
        
        // Nothing is bound to this entity, so no recalculation is needed.
        if (dependenciesMap == null || dependenciesMap.isEmpty())
        {
            return;
        }
        
        
        List<Incentive> incentivesToRecalculate = new ArrayList<Incentive>();
        // Both lists span all element ids, so an incentive flagged for one element is skipped for
        // the rest of the elements too.
        List<Incentive> errorIncentives = new ArrayList<Incentive>();
        for (Integer entityElementId : entityElementIds)
        {
            List<IncentiveComponent> dependentComponents = dependenciesMap.get(entityElementId);
            
            if (dependentComponents == null || dependentComponents.isEmpty())
            {
                continue;
            }

            // A copy, so removing items from the queue does not alter the list stored in the
            // dependency map.
            List<IncentiveComponent> componentsToRecalculate = new ArrayList<IncentiveComponent>(dependentComponents);
            IncentiveComponent component;
            Incentive incentive;
            List<IncentiveComponent> calculatedComponents = new ArrayList<IncentiveComponent>();
            List<IncentiveComponent> dependendComponents;
            
            // Reset for each element id, so loop checks from a previous element's walk do not
            // count.
            _recursionRemember.clear();
            
            while (componentsToRecalculate.isEmpty() == false)
            {
                // Taking from the front while appending dependents at the back makes the walk
                // breadth-first.
                component = componentsToRecalculate.remove(0);
                component.setEstimatedMode(false);
                incentive = (Incentive) component.getOwnerEntity();

                if (errorIncentives.contains(incentive) == true)
                {
                    continue;
                }
                
                // Only components whose active flag equals 1 are recalculated; their dependents
                // are not queued from this visit either.
                if (component.getIsActive().equals(1) == false)
                {
                    continue;
                }

                // Normal recalculation runs first, then the estimated one. A change in either
                // queues the owning incentive.
                if (component.recalculateValue() == true && incentivesToRecalculate.contains(incentive) == false)
                {
                    incentivesToRecalculate.add(incentive);
                }

                calculateEstimateComponentValue(incentivesToRecalculate, component, incentive);
                
                // Kept as a set, so a cycle that comes round again gives the same list of ids.
                if (!calculatedComponents.contains(component))
                {
                    calculatedComponents.add(component);
                }
                
                // Dependents are queued once each. A dependent that has already been calculated is
                // queued again unless the loop check below stops it.
                dependendComponents = _componentDependenciesMap.get(component);
                
                if (dependendComponents != null)
                {
                    for (IncentiveComponent dependendComponent : dependendComponents)
                    {
                        // Loop check. For A→B→A the walk goes A, then B (storing {A,B} for B),
                        // then A (storing {A,B} for A), then B again; B now finds A calculated
                        // with an unchanged set, so the incentive is flagged.
                        if (calculatedComponents.contains(dependendComponent) == true
                                && pairWasChecked(component.getIncentiveComponentId(),
                                    calculatedComponents) == true)
                        {
                            // Only an incentive that was queued for recalculation moves to the
                            // error list. Otherwise the loop edge is simply not followed.
                            if (incentivesToRecalculate.remove(incentive) == true)
                            {
                                errorIncentives.add(incentive);
                            }
                            
                            continue;
                        }
                        
                        if (componentsToRecalculate.contains(dependendComponent) == false)
                        {
                            componentsToRecalculate.add(dependendComponent);
                        }
                    }
                }
            }
        }
        
        // Each changed incentive is recalculated in normal mode, then in estimated mode, then
        // persisted.
        if (incentivesToRecalculate.isEmpty() == false)
        {
            for (Incentive incentive : incentivesToRecalculate)
            {
                incentive.recalculateValue();
                incentive.setEstimatedMode(true);
                incentive.recalculateValue();
                incentive.setEstimatedMode(false);
                incentive.persist();
            }
        }
        
        // Incentives with a loop get the calculation-error marker and the loop message, and are
        // persisted without being recalculated.
        if (errorIncentives.isEmpty() == false)
        {
            for (Incentive incentive : errorIncentives)
            {
                incentive.setStatusWithMarker(
                        StatusMarkerDefinition.CalculationError);
                incentive.setComments(LoopErrorMessage);
                incentive.persist();
            }
        }
    }
    
    
    /**
     * Sets the daily accomplished value to zero. The previous status is restored, with comments
     * cleared, only when the incentive has a previous status id and no calculation-error marker.
     * Any exception is logged, so the other incentives are still processed.
     */
    private void zeroIncentive(Incentive incentive)
    {
        try
        {
            incentive.setDailyAccomplishedValue(BigDecimal.ZERO);
            List<StatusMarkerDefinition> statusMarker = incentive.getStatusMarker();
            Integer previousStatusId = incentive.getPreviousStatusId();
            if (!StatusMarkerDefinition.containsMarkerDefinition(statusMarker, StatusMarkerDefinition.CalculationError)
                    && previousStatusId != null)
            {
                incentive.setComments(null);
                incentive.setStatusId(previousStatusId);
                incentive.setPreviousStatusId(null);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }
}
