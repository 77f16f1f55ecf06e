/*
 * Resolves configuration parameter values for the logged-in user. The values can be narrowed to a
 * single client when the caller passes a context. loadAllParametersValueForUserLevel replaces two
 * pieces of shared state: a cache of user-level values and a list of parameters that may hold only
 * client-dependent values. getAppParameterValue reads both and, for client-aware parameters with a
 * context, asks the repository for client-scoped values with a better priority, taking the first
 * one whose level element ids match the client. Before the load, or when nothing matches, lookups
 * fall back to the cached user value or to a fresh AppParameterValue for the id.
 */
package mobile.touch.domain.entity.appparameter;

import android.annotation.SuppressLint;
import android.util.Pair;

import zallatia.common.IAppParameterValueManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.appparameter.AppParameterValueRepository;
import mobile.touch.repository.appparameter.ParameterDefinitionLevelProvider;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class AppParameterValueManager
        implements IAppParameterValueManager
{
    /**
     * Marked volatile so that the double-checked locking in getInstance never publishes a partly
     * constructed manager to another thread.
     */
    private static volatile AppParameterValueManager _instance;

    private AppParameterValueRepository _appParameterValueRepository
            = new AppParameterValueRepository();

    /**
     * Created lazily, both in the PartyRoleAttribute branch of getAppParameterValue and in
     * getParameterValueExtraValue, whichever runs first.
     */
    private AttributeValueRepository _attributeValueRepository;

    /**
     * The key is (parameterId, presentationDefinitionId, or -1 when none is given). The value's
     * first element says whether client-context lookup applies, and its second holds the values,
     * whose first entry is the user-level value. Loading replaces the whole map.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Pair<Integer,Integer>,Pair<Boolean,List<IAppParameterValue>>> _appParameterValueUserLevelCache
            = new LinkedHashMap<Pair<Integer,Integer>,Pair<Boolean,List<IAppParameterValue>>>();

    /**
     * Holds parameters that have no user-level value but may still resolve through client context;
     * loading replaces it. Membership alone enables the client lookup for an uncached parameter.
     */
    private List<Integer> _paramsCanBeClientContext
            = new ArrayList<Integer>();

    /**
     * Returns defaultValue when the lookup yields null or a value without hasValue(). Otherwise it
     * returns the stored value converted by getValueAsInt.
     */
    public static int getAppParameterSimpleValue(Integer parameterId, Integer presentationDefinitionId, Integer defaultValue)
            throws Exception
    {
        IAppParameterValue appParameterValue
                = getInstance().getAppParameterValue(parameterId, presentationDefinitionId);

        return appParameterValue != null && appParameterValue.hasValue()
                ? appParameterValue.getValueAsInt()
                : defaultValue;
    }

    /**
     * Integer.valueOf parses the default before any lookup, so "5" becomes 5, and a non-numeric
     * string throws NumberFormatException even when the parameter has a value.
     */
    public static int getAppParameterSimpleValue(Integer parameterId, Integer presentationDefinitionId, String defaultValue)
            throws Exception
    {
        return getAppParameterSimpleValue(parameterId, presentationDefinitionId, Integer.valueOf(defaultValue));
    }

    public static int getAppParameterSimpleValue(Integer parameterId, Integer presentationDefinitionId)
            throws Exception
    {
        return getAppParameterSimpleValue(parameterId, presentationDefinitionId, 0);
    }


    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from creating separate managers.
     */
    public static AppParameterValueManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (AppParameterValueManager.class)
            {
                if (_instance == null)
                {
                    _instance = new AppParameterValueManager();
                }
            }
        }

        return _instance;
    }

    public void clearCache()
    {

    }

    /**
     * Empties only the user-level cache. The client-context parameter list stays, so client-aware
     * parameters still reach the repository.
     */
    public void clearUserLevelCache()
    {
        _appParameterValueUserLevelCache.clear();
    }

    /**
     * These overloads pass null for the missing argument, and a null context means the
     * client-dependent search is never run.
     */
    public IAppParameterValue getAppParameterValue (Integer parameterId)
            throws Exception
    {
        return this.getAppParameterValue(parameterId, null, null);
    }

    public IAppParameterValue getAppParameterValue (Integer parameterId, Object context)
            throws Exception
    {
        return this.getAppParameterValue(parameterId, null, context);
    }

    public IAppParameterValue getAppParameterValue (Integer parameterId, Integer presentationDefinitionId)
            throws Exception
    {
        return this.getAppParameterValue(parameterId, presentationDefinitionId, null);
    }

    public IAppParameterValue getAppParameterValue (Integer parameterId, Integer presentationDefinitionId, Object context)
            throws Exception
    {
        IAppParameterValue appParameterValue = null;

        // A null presentation definition is looked up under -1, so the cache must use the same key
        // for parameter-wide values.
        Pair<Boolean,List<IAppParameterValue>> appParameterValuesAndIsClientFromContextFlag
                = _appParameterValueUserLevelCache.get(Pair.create(parameterId, presentationDefinitionId == null ? -1 : presentationDefinitionId));

        // This is a linear scan of the list loaded from the repository.
        Boolean canHaveOnlyClientContextValue = _paramsCanBeClientContext.contains(parameterId);

        // The parameter is neither cached nor client-aware, so a new AppParameterValue built from
        // the id alone is returned.
        if (appParameterValuesAndIsClientFromContextFlag == null
                && !canHaveOnlyClientContextValue)
        {
            appParameterValue = new AppParameterValue(parameterId);
        }
        else
        {
            Boolean isClientContext = null;
            List<IAppParameterValue> appParameterValues = null;

            if (appParameterValuesAndIsClientFromContextFlag != null)
            {
                isClientContext = appParameterValuesAndIsClientFromContextFlag.first;
                appParameterValues = appParameterValuesAndIsClientFromContextFlag.second;
            }
            else
            {
                // The parameter has no cached entry but is in the client-context list, so the
                // client search runs with no user-level fallback value.
                isClientContext = canHaveOnlyClientContextValue;
            }

            if (context != null
                && isClientContext)
            {
                IAppParameterValue appParameterValueWithoutClientContext = null;
                // Integer.MAX_VALUE lets any client-scoped value pass the priority test when no
                // user-level value is cached.
                Integer priorityValueFromCache = Integer.MAX_VALUE;

                if (appParameterValues != null
                        && !appParameterValues.isEmpty())
                {
                    // The first cached value serves two purposes: it is the fallback, and its
                    // level's priority becomes the limit that client values must beat.
                    appParameterValueWithoutClientContext = appParameterValues.get(0);

                    priorityValueFromCache = ParameterDefinitionLevelProvider.getInstance()
                            .getParameterDefinitionLevel(appParameterValueWithoutClientContext.getParameterDefinitionLevelId())
                            .getPriority();
                }

                // This is null when the context is of a type that getClientFromContext does not
                // handle.
                Integer clientId = this.getClientFromContext(context);

                // Which match wins depends on the order of this list, because the loop below stops
                // at the first matching value.
                List<IAppParameterValue> clientDependentAppParameterValues
                        = _appParameterValueRepository.getClientContextAppParameterValues(parameterId, presentationDefinitionId, priorityValueFromCache);

                Iterator<IAppParameterValue> clientDependentAppParameterValuesIterator
                        = clientDependentAppParameterValues.iterator();

                IAppParameterValue appParameterValueTmp = null;

                // The loop ends as soon as appParameterValueTmp is set, so later candidates are
                // never checked.
                while(clientDependentAppParameterValuesIterator.hasNext() && appParameterValueTmp == null)
                {
                    // Wybierana jest pierwsza wartość spełniająca warunki

                    IAppParameterValue appParameterValueWithClientContext = clientDependentAppParameterValuesIterator.next();

                    Integer parameterDefinitionLevelId = appParameterValueWithClientContext.getParameterDefinitionLevelId();

                    ParameterDefinitionLevel parameterDefinitionLevel
                            = ParameterDefinitionLevelProvider.getInstance().getParameterDefinitionLevel(parameterDefinitionLevelId);

                    Integer priorityValueWithClientContext = parameterDefinitionLevel.getPriority();

                    // A smaller priority number wins. For example, with a cached value at priority
                    // 3, a client value at level priority 2 is examined, while values at priority
                    // 3 or 5 are skipped.
                    if (priorityValueWithClientContext < priorityValueFromCache)
                    {
                        ParameterDefinitionLevelType clientFromContextParameterDefinitionLevelType
                                = parameterDefinitionLevel.getParameterDefinitionLevelTypeId();

                        List<Integer> levelElementIds = new ArrayList<Integer>();

                        // A single value contributes its one level element id. Any other
                        // implementation is cast to AppParameterValueManyOfMany and contributes
                        // the id of each sub-value, so a different implementation type would throw
                        // ClassCastException here.
                        if (appParameterValueWithClientContext instanceof AppParameterValue)
                        {
                            levelElementIds.add(((AppParameterValue)appParameterValueWithClientContext).getLevelElementId());
                        }
                        else // Jeden z typów AppParameterValueMany
                        {
                            List<AppParameterValue> appParameterValuesSubValues = ((AppParameterValueManyOfMany) appParameterValueWithClientContext).getAppParameterValues();

                            Iterator<AppParameterValue> appParameterValuesSubValuesIterator = appParameterValuesSubValues.iterator();

                            while (appParameterValuesSubValuesIterator.hasNext())
                            {
                                AppParameterValue appParameterValueTmp1 = appParameterValuesSubValuesIterator.next();

                                levelElementIds.add(appParameterValueTmp1.getLevelElementId());
                            }
                        }

                        // PartyRole levels match when the client id itself is listed.
                        // PartyRoleAttribute levels match through the client's attribute entry.
                        // Every other level type never matches.
                        switch(clientFromContextParameterDefinitionLevelType)
                        {
                            case PartyRole:

                                if (levelElementIds.contains(clientId))
                                {
                                    appParameterValueTmp = appParameterValueWithClientContext;
                                }

                                break;

                            case PartyRoleAttribute:

                                if (_attributeValueRepository == null)
                                {
                                    _attributeValueRepository
                                            = (AttributeValueRepository) RepositoryFactory.getInstance()
                                            .getEntityRepository(EntityType.AttributeValue.getValue());
                                }

                                // For attribute-based levels, the level's feature entity element
                                // id names the attribute to read from the client.
                                Integer attributeId = parameterDefinitionLevel.getFeatureEntityElementId();

                                Integer attributeValueId
                                        = _attributeValueRepository.getAttributeValueId(EntityType.PartyRole.getValue(), clientId, attributeId);

                                // A client without this attribute has no value id, so this
                                // candidate is skipped.
                                if (attributeValueId != null)
                                {
                                    AttributeValue attributeValue
                                            = (AttributeValue) _attributeValueRepository.find(new EntityIdentity("AttributeValueId", attributeValueId));

                                    // The attribute's value is taken as an entry id. For example,
                                    // entry 17 matches a candidate whose level element ids are
                                    // [12, 17].
                                    Integer attributeEntryId = (Integer) attributeValue.getValue();

                                    if (levelElementIds.contains(attributeEntryId))
                                    {
                                        appParameterValueTmp = appParameterValueWithClientContext;
                                    }
                                }

                                break;

                            default:

                                break;
                        }
                    }
                }

                // Precedence is the matching client value first, then the cached user-level value,
                // then an empty value for the id.
                if (appParameterValueTmp != null)
                {
                    appParameterValue = appParameterValueTmp;
                }
                else if (appParameterValueWithoutClientContext != null)
                {
                    appParameterValue = appParameterValueWithoutClientContext;
                }
                else
                {
                    appParameterValue = new AppParameterValue(parameterId);
                }
            }
            else
            {
                // With no context, or when the flag is false, only the first cached value is used
                // and no client-scoped values are fetched.
                if (appParameterValues != null
                        && !appParameterValues.isEmpty())
                {
                    appParameterValue = appParameterValues.get(0);
                }
                else
                {
                    appParameterValue = new AppParameterValue(parameterId);
                }
            }
        }

        return appParameterValue;
    }

    /**
     * Looks up the value with no presentation definition and no context, then returns it converted
     * by getValueAsInt.
     */
    @Override
    public Integer getParameterValueAsInt(Integer parameterId)
            throws Exception
    {
        IAppParameterValue appParameterValue = this.getAppParameterValue(parameterId, null, null);

        return appParameterValue != null
                ? appParameterValue.getValueAsInt()
                : null;
    }


    @Override
    public String getParameterValueAsString(Integer parameterId)
            throws Exception
    {
        IAppParameterValue appParameterValue = this.getAppParameterValue(parameterId, null, null);

        return appParameterValue != null
            ? appParameterValue.getValue()
            : null;
    }

    @Override
    public String getParameterValueExtraValue(Integer attributeValueAttributeId, Integer attributeEntryId) throws Exception
    {
        // Uses the same lazy creation as the PartyRoleAttribute branch, so whichever call runs
        // first builds the repository.
        if (_attributeValueRepository == null)
        {
            _attributeValueRepository
                    = (AttributeValueRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AttributeValue.getValue());
        }
        // The result is cast to String, and a missing value becomes an empty string rather than
        // null.
        String val = (String) _attributeValueRepository.getAttributeEntryAttributeValue(attributeEntryId, attributeValueAttributeId);

        if (val == null)
            val = "";

        return val;
    }

    @Override
    public Map<Integer, String> getParameterValueManyOfManyAsString(Integer parameterId) throws Exception {
        // Uses the same parameter-wide lookup with no context, returning the value's named entries
        // as a map.
        IAppParameterValue appParameterValue = getAppParameterValue(parameterId, null, null);
        return appParameterValue != null
                ? appParameterValue.getNamedValues()
                : null;
    }

    /**
     * Must run before lookups can return anything other than fallbacks. It clears the old map and
     * then swaps in freshly loaded state for both fields.
     */
    public void loadAllParametersValueForUserLevel()
            throws Exception
    {
        this.clearUserLevelCache();

        _appParameterValueUserLevelCache
                = _appParameterValueRepository.getAppParameterValuesForUserLevel();

        _paramsCanBeClientContext
                = _appParameterValueRepository.getAppParametersWithoutSpecifiedUserValue();
    }

    /**
     * An Integer is taken directly as the client id. A PartyRole gives its own id, any other
     * EntityElement gives its associated PartyRole's id, and EntityData gives the PartyRole found
     * in its entity collection. Anything else, or a missing association, yields null.
     */
    private Integer getClientFromContext(Object context)
            throws Exception
    {
        Integer clientId = null;

        EntityElement workingEntityElement = null;

        if (context instanceof Integer) // Najprostszy przypadek, bezpośrednio ID klienta
        {
            clientId = (Integer) context;
        }
        else if (context instanceof EntityElement)
        {
            workingEntityElement = (EntityElement) context;

            if (workingEntityElement instanceof PartyRole)
            {
                PartyRole partyRoleTmp = ((PartyRole) workingEntityElement);

                clientId = partyRoleTmp.getId();
            }
            else
            {
                PartyRole client
                        = (PartyRole) workingEntityElement.getAssociatedEntity(EntityType.PartyRole.getValue());

                if (client != null)
                {
                    clientId = client.getId();
                }
            }
        }
        else if (context instanceof EntityData)
        {
            Entity partyRoleEntity = EntityType.PartyRole.getEntity();

            PartyRole clientTmp = (PartyRole) (((EntityData) context).getAssociatedEntityFromEntityCollection(partyRoleEntity));

            if (clientTmp != null)
            {
                clientId = clientTmp.getId();
            }
        }

        return clientId;
    }
}
