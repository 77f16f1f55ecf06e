/*
 * Singleton that picks the geolocation definitions applying to a date, client and entity context.
 * getGpsSupport loads the definitions scheduled for the date and keeps those whose availability
 * rule passes and whose action addressation accepts the client. It then sorts them by mode id,
 * highest first, attaches the configuration elements for the entity and execution point, and
 * returns them in a GpsSupport with the distance and accuracy limits. The limits come from
 * application parameters via getInstance(clientContext) and are null before that or after clear().
 * It also tracks running GpsSupportProcessor tasks, which cancelAllTasks stops.
 */
package mobile.touch.domain.entity.gps;

import zallatia.common.Date;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.gps.GeolocationDefinitionRepository;
import mobile.touch.repository.gps.GeolocationExecutionPointConfigurationElementRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.rules.RulesManager;

public class GpsSupportManager {

    /**
     * volatile so the double-checked locking in both getInstance overloads hands other threads a
     * fully built instance.
     */
    private static volatile GpsSupportManager _instance = null;
    private Map<Integer, Boolean> _addressationCache = new HashMap<Integer, Boolean>();
    /**
     * Sorts by mode id descending: ids 1 and 5 sort as 5 then 1. If either id is null, the pair
     * compares equal.
     */
    private Comparator<? super GeolocationDefinition> _comparator =
            new Comparator<GeolocationDefinition>() {
                @Override
                public int compare(GeolocationDefinition geolocationDefinition, GeolocationDefinition geolocationDefinition2) {
                    return geolocationDefinition2.getGeolocationModeId() != null
                            && geolocationDefinition.getGeolocationModeId() != null
                            ? geolocationDefinition2.getGeolocationModeId().compareTo(geolocationDefinition.getGeolocationModeId()) : 0;
                }
            };
    private GeolocationExecutionPointConfigurationElementRepository _configurationElementRepository;
    private GeolocationDefinitionRepository _definitionRepository;
    private List<GpsSupportProcessor> _gpsSupportTasks;
    /**
     * Filled and cleared within one checkRulesAndAddressation call, so definitions sharing a rule
     * set evaluate it only once.
     */
    private Map<Integer, Boolean> _rulesCache = new HashMap<Integer, Boolean>();
    /**
     * These limits are copied into each GpsSupport built.
     */
    private Integer _maxCorrectDistance;
    private Integer _maxGeolocalizationAccuracy;
    private Integer _maxVerificationAccuracy;

    {
        _configurationElementRepository = new GeolocationExecutionPointConfigurationElementRepository();
        _definitionRepository = new GeolocationDefinitionRepository();
        _gpsSupportTasks = new ArrayList<GpsSupportProcessor>();
    }

    /**
     * Creates the instance on first use, then reloads the three limits on every call with this
     * context. A loading failure goes to ExceptionHandler and the instance is still returned,
     * possibly with only some limits updated.
     */
    public static GpsSupportManager getInstance(Object clientContext)
    {
        if (_instance == null)
        {
            synchronized (GpsSupportManager.class)
            {
                if (_instance == null)
                {
                    _instance = new GpsSupportManager();
                }
            }
        }

        try
        {
            _instance.loadParameters(clientContext);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return _instance;
    }

    /**
     * Does not load parameters, so the limits stay as the last getInstance(clientContext) or
     * clear() left them.
     */
    public static GpsSupportManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (GpsSupportManager.class)
            {
                if (_instance == null)
                {
                    _instance = new GpsSupportManager();
                }
            }
        }

        return _instance;
    }


    public void addGpsSupportTask(GpsSupportProcessor gpsSupportProcessor)
    {
        if (gpsSupportProcessor != null)
        {
            _gpsSupportTasks.add(gpsSupportProcessor);
        }
    }

    /**
     * Cancels the tasks in insertion order, then forgets all of them; if one cancelProcessing
     * throws, later tasks are not cancelled and the list is not cleared.
     */
    public void cancelAllTasks() throws Exception
    {
        if(!_gpsSupportTasks.isEmpty())
        {
            Iterator<GpsSupportProcessor> iterator = _gpsSupportTasks.iterator();

            while(iterator.hasNext())
            {
                GpsSupportProcessor gpsTask = iterator.next();
                gpsTask.cancelProcessing();
            }

            _gpsSupportTasks.clear();
        }

        return;
    }

    /**
     * After this, getGpsSupport passes null limits until getInstance(clientContext) runs again.
     */
    public void clear()
    {
        _rulesCache.clear();
        _addressationCache.clear();
        _maxCorrectDistance = null;
        _maxGeolocalizationAccuracy = null;
        _maxVerificationAccuracy = null;
    }

    public GpsSupport getGpsSupport(
            Date date,
            Integer clientId,
            Integer addressGeoId,
            Integer entityId,
            Integer entityElementId,
            Object contextEntity,
            GeolocationExecutionPoint geolocationExecutionPoint) throws Exception
    {
        GpsSupport result = new GpsSupport(_maxCorrectDistance, _maxGeolocalizationAccuracy, _maxVerificationAccuracy);

        List<GeolocationDefinition> definitionsList =
                _definitionRepository.getGeolocationDefinitionForSchedule(date);

        // Filtering must precede sorting, and sorting must precede loadConfigurationElements: that
        // method keeps only the first verification request it meets, which after the sort is the
        // one with the highest mode id.
        definitionsList = checkRulesAndAddressation(clientId, contextEntity, definitionsList);

        Collections.sort(definitionsList, _comparator);

        definitionsList = loadConfigurationElements(definitionsList, entityId, entityElementId, geolocationExecutionPoint);

        result.setClientId(clientId);
        result.setAddressId(addressGeoId);
        result.setContextEntity(contextEntity);

        // Set only when a point was given; otherwise GpsSupport keeps its own default.
        if (geolocationExecutionPoint != null)
        {
            result.setGeolocationExecutionPointId(geolocationExecutionPoint.getValue());
        }

        result.setGeolocationDefinitionCollection(definitionsList);
        return result;
    }

    public Integer getMaxCorrectDistance()
    {
        return _maxCorrectDistance;
    }

    public Integer getMaxGeolocalizationAccuracy()
    {
        return _maxGeolocalizationAccuracy;
    }

    public Integer getMaxVerificationAccuracy()
    {
        return _maxVerificationAccuracy;
    }

    /**
     * Sprawdza pryzdatnosc żądania do wykonania w zalezności od adresacji i wartości regułu dostępności.
     * @param clientId - id kontrahenta
     * @param contextEntity - encja dla adresacji regułki i dokumentu
     * @param geolocationDefinitionCollection - kolekcjia definicji geolokalizacji
     */
    private List<GeolocationDefinition> checkRulesAndAddressation(Integer clientId, Object contextEntity, List<GeolocationDefinition> geolocationDefinitionCollection) throws Exception
    {
        TaskPartyList taskPartyList = new TaskPartyList(null);
        List<GeolocationDefinition> result = new ArrayList<GeolocationDefinition>();
        RulesManager ruleSetManager = RulesManager.getInstance();

        try
        {

        for (GeolocationDefinition geolocationDefinition : geolocationDefinitionCollection) {

            // Sprawdzenie spełnienia reguly dostępności żądania
            Integer availabiliyRuleSetId = geolocationDefinition.getAvailabilityRuleSetId();
            // Each distinct rule set id is evaluated against contextEntity only once per call.
            if (!_rulesCache.containsKey(availabiliyRuleSetId))
            {
                boolean ruleResult = ruleSetManager.calculateFromRule(availabiliyRuleSetId, false, contextEntity);
                _rulesCache.put(availabiliyRuleSetId, ruleResult);
            }
            Boolean ruleResult = _rulesCache.get(availabiliyRuleSetId);

            if (ruleResult)
            {
                Integer actionDefinitionAvailabilityId = geolocationDefinition.getActionDefinitionAvailabilityId();
                if (!_addressationCache.containsKey(actionDefinitionAvailabilityId))
                {
                    // Addressation is checked only for definitions whose rule passed. The action
                    // availability id must be non-null here because intValue is called on it.
                    boolean addressationResult = taskPartyList.checkAddressation(actionDefinitionAvailabilityId.intValue(), clientId);
                    _addressationCache.put(actionDefinitionAvailabilityId, addressationResult);
                }
                Boolean isPassed = _addressationCache.get(actionDefinitionAvailabilityId);

                // Zakwalifikowanie do wyniku tylko jeżeli przeszło regułę dostępności (ruleResult) oraz adresację działania (isPassed)
                if (isPassed)
                {
                    result.add(geolocationDefinition);
                }
            }
        }

        }
        finally
        {
            // Clearing in finally keeps cached answers out of the next call, where clientId or
            // contextEntity may differ, even when a check throws.
            _addressationCache.clear();
            _rulesCache.clear();
        }

        return result;
    }

    private List<GeolocationDefinition> loadConfigurationElements(List<GeolocationDefinition> definitionsList,
                                                                  Integer entityId,
                                                                  Integer entityElementId,
                                                                  GeolocationExecutionPoint executionPoint) throws Exception
    {
        List<GeolocationDefinition> result = new ArrayList<GeolocationDefinition>();

        if (definitionsList != null)
        {
            boolean wasOneVerificationRequest = false;

            for (GeolocationDefinition geolocationDefinition : definitionsList)
            {
                Integer definitionId = geolocationDefinition.getId();
                List<GeolocationExecutionPointConfigurationElement> configurationList =
                        _configurationElementRepository.getElements(
                                definitionId,
                                entityId,
                                entityElementId,
                                executionPoint);

                // Elements are attached before the empty check, so definitions dropped below still
                // get theirs appended.
                geolocationDefinition.putGeolocationExecutionPointConfigurationElementCollection(configurationList);

                // A definition is kept only if it has at least one element. For example, with
                // sorted definitions of mode 5 (verification), mode 3 (verification) and mode 1
                // (geolocation request), all having elements, the result is mode 5 then mode 1.
                if (configurationList != null && !configurationList.isEmpty())
                {
                    // The type must be non-null for definitions with elements, since equals is
                    // called on it.
                    if (geolocationDefinition.getGeolocationType().equals(GeolocationType.VerificationRequest))
                    {
                        if (!wasOneVerificationRequest)
                        {
                            result.add(geolocationDefinition);
                            wasOneVerificationRequest = true;
                        }
                    }
                    else
                    {
                        result.add(geolocationDefinition);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads three application parameter values by numeric key and parses each as an integer. A
     * non-numeric value throws NumberFormatException; limits already assigned keep their new
     * values and the later ones keep their old values.
     */
    private void loadParameters(Object clientContext) throws Exception
    {
        IAppParameterValue appParameter = AppParameterValueManager.getInstance().getAppParameterValue(14, clientContext);
        String parameterValue = appParameter.getValue();
        _maxCorrectDistance = Integer.parseInt(parameterValue);

        _maxGeolocalizationAccuracy = Integer.parseInt(AppParameterValueManager.getInstance().getAppParameterValue(12, clientContext).getValue());

        _maxVerificationAccuracy = Integer.parseInt(AppParameterValueManager.getInstance().getAppParameterValue(13, clientContext).getValue());
    }
}
