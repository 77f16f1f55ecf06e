/*
 * Exposes the incentive entity held in the HTML control's context to JavaScript as JSON. Each
 * public callback method fetches the incentive through getIncentiveEntity, converts all or part of
 * it, and passes the object and an error text to returnFunctionResult. An HTMLException message
 * becomes the error; any other exception is only logged, so the script gets an empty or partial
 * object and no error. incentiveComponentToJSON walks a component and its children recursively,
 * adding target or KPI details, features, additional facts and thresholds. The ranking path
 * queries a ranking repository and turns each row into JSON with the anonymous converter built in
 * the constructor.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.Threshold;
import mobile.touch.domain.entity.incentive.Incentive;
import mobile.touch.domain.entity.incentive.IncentiveComponent;
import mobile.touch.domain.entity.incentive.IncentiveComponentDefinition;
import mobile.touch.domain.entity.incentive.IncentiveDefinition;
import mobile.touch.domain.entity.incentive.IncentiveSystemType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetKind;
import mobile.touch.domain.entity.target.TargetStereotype;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.repository.attribute.ThresholdValueRepository;
import mobile.touch.repository.incentive.IncentiveRankingListExtensionRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.IDataRowToJSON;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;
import neon.core.repository.Repository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper bound to one HTML window and bridge through its base class; all entity data comes from
 * the context, so the callbacks only work while an Incentive is present there.
 */
public class HTMLHelperIncentive extends HTMLHelper
{
    /**
     * Translated labels, resolved once when the class loads, that fill the "concerns" field of a
     * component: no target, a KPI, or a regular target.
     */
    private static final String CONCERNS_TARGET_NONE = Dictionary
            .getInstance().translate("4bd07184-4742-4e62-aa8f-081fd5c5ed08", "Brak", ContextType.UserMessage);
    private static final String CONCERNS_TARGET_KPI = Dictionary.getInstance()
            .translate("7fa164d2-17fc-441e-853e-e74298ffc37d", "KPi", ContextType.UserMessage);
    private static final String CONCERNS_TARGET_TARGET = Dictionary.getInstance()
            .translate("0fe476e8-1e0e-4932-8123-fef56b69b5f5", "Target", ContextType.UserMessage);

    /**
     * Row converter shared by every ranking request; its column indexes are kept between calls and
     * set again by initialize.
     */
    private final IDataRowToJSON _rowToJSONForIncentiveRanking;

    /**
     * Creates the incentive helper.
     *
     * @param globalDataProvider Control workspace global data provider.
     * @param htmlWindow HTML window.
     * @param javaScriptToNativeBridge Javascript-native bridge in the control.
     */
    public HTMLHelperIncentive(@NonNull IGlobalDataProvider globalDataProvider,
                               @NonNull IHTMLWindow htmlWindow, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
    {
        super(globalDataProvider, htmlWindow, javaScriptToNativeBridge);

        // Maps a ranking row to an object with id, name, value and place. rowToJSON reads column
        // indexes that only initialize sets, so initialize must run for the column layout before
        // any row is converted.
        this._rowToJSONForIncentiveRanking = new IDataRowToJSON()
        {
            // Indexes stay -1 until initialize looks the columns up by name.
            private Integer _partyRoleIdIdx = -1;
            private Integer _nameIdx = -1;
            private Integer _valueIdx = -1;
            private Integer _rowIdIdx = -1;

            // Resolves the four ranking columns by their names, so column order in the query
            // result does not matter.
            public void initialize(DataColumnCollection columnCollection)
            {
                this._partyRoleIdIdx = columnCollection.getColumnIndex("PartyRoleId");
                this._nameIdx = columnCollection.getColumnIndex("Name");
                this._valueIdx = columnCollection.getColumnIndex("Value");
                this._rowIdIdx = columnCollection.getColumnIndex("RowId");
            }

            // Nothing to clear: the only state is the column indexes, which stay valid as long as
            // the column layout is the same.
            public void reset()
            {
            }

            // The party role id becomes "id" and the RowId column becomes "place", so the row
            // number supplied by the query is the rank shown. It always returns true, so no row is
            // rejected here.
            public boolean rowToJSON(DataColumnCollection dataColumns, DataRow dataRow, JSONObject jsonObject)
            {
                Integer id = dataRow.getValueAsInt(this._partyRoleIdIdx);
                String name = dataRow.getValueAsString(this._nameIdx);
                BigDecimal value = dataRow.getValueAsReal(this._valueIdx);
                Integer place = dataRow.getValueAsInt(this._rowIdIdx);
                putValueIntoJSONObject(jsonObject, "id", id);
                putValueIntoJSONObject(jsonObject, "name", name);
                putValueIntoJSONObject(jsonObject, "value", value);
                putValueIntoJSONObject(jsonObject, "place", place);
                return true;
            }
        };
    }

    /**
     * Gets incentive entity.
     *
     * @param callbackHandle JavaScript callback handle.
     */
    public void getIncentive(int callbackHandle)
    {
        // Starts as null so a failure in any step leads to the empty-object fallback below.
        JSONObject result = null;
        String error = null;

        try
        {
            result = this.getIncentive();
        }
        catch (HTMLException ex)
        {
            // An HTMLException, for example when no incentive is in the context, carries a message
            // meant for the script, so it becomes the error text.
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            // Any other exception is logged and error stays null, so the script gets an empty
            // object with no error message.
            ExceptionHandler.logException(ex);
        }

        // Guarantees a non-null object for the callback in every path, including failures.
        if (result == null)
        {
            result = new JSONObject();
        }

        this.returnFunctionResult(callbackHandle, result, error);
    }

    /**
     * Gets incentive component.
     *
     * @param callbackHandle JavaScript callback handle.
     * @param incentiveComponentDefinitionId Incentive component definition id identifier.
     */
    public void getIncentiveComponent(int callbackHandle, int incentiveComponentDefinitionId)
    {
        JSONObject result = null;
        String error = null;

        try
        {
            Incentive incentive = this.getIncentiveEntity();

            Map<Integer, IncentiveComponent> incentiveComponentMap = incentive.getIncentiveComponentMap();

            // The map is keyed by component definition id, not by component id. An id with no
            // entry leaves result null, and the script gets an empty object and no error.
            IncentiveComponent incentiveComponent = incentiveComponentMap.get(incentiveComponentDefinitionId);

            if (incentiveComponent != null)
            {
                // true makes the conversion recurse through all child components under the
                // "components" key.
                result = this.incentiveComponentToJSON(incentiveComponent, true);
            }
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        if (result == null)
        {
            result = new JSONObject();
        }

        this.returnFunctionResult(callbackHandle, result, error);
    }

    /**
     * Gets incentive component without children.
     *
     * @param callbackHandle JavaScript callback handle.
     * @param incentiveComponentDefinitionId Incentive component definition id identifier.
     */
    public void getIncentiveComponentWithoutChildren(int callbackHandle, int incentiveComponentDefinitionId)
    {
        JSONObject result = null;
        String error = null;

        try
        {
            Incentive incentive = this.getIncentiveEntity();

            Map<Integer, IncentiveComponent> incentiveComponentMap = incentive.getIncentiveComponentMap();

            // Same definition-id lookup as getIncentiveComponent; an unknown id gives an empty
            // object.
            IncentiveComponent incentiveComponent = incentiveComponentMap.get(incentiveComponentDefinitionId);

            if (incentiveComponent != null)
            {
                // false skips the child branch, so the object has no "components" key at all
                // rather than an empty one.
                result = this.incentiveComponentToJSON(incentiveComponent, false);
            }
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        if (result == null)
        {
            result = new JSONObject();
        }

        this.returnFunctionResult(callbackHandle, result, error);
    }

    /**
     * Gets content of incentive entity.
     *
     * @param callbackHandle JavaScript callback handle.
     */
    public void getIncentiveContent(int callbackHandle)
    {
        // Created before the try so the callback always gets an object; both groups are attached
        // only at the end, so any failure leaves it empty.
        JSONObject result = new JSONObject();
        String error = null;

        try
        {
            Incentive incentive = this.getIncentiveEntity();

            JSONObject mainComponents = new JSONObject();

            List<IncentiveComponent> incentiveMainComponents = incentive.getMainComponents();

            for (IncentiveComponent incentiveMainComponent : incentiveMainComponents)
            {
                Integer componentId = incentiveMainComponent.getIncentiveComponentDefinitionId();

                JSONObject jsonIncentiveComponent = this.incentiveComponentToJSON(incentiveMainComponent, true);

                // Main components are keyed by definition id as a string, e.g. definition 12
                // becomes "12"; JSONObject.put replaces a value already stored under the same key.
                mainComponents.put(componentId.toString(), jsonIncentiveComponent);
            }

            JSONObject supportComponents = new JSONObject();

            List<IncentiveComponent> incentiveSupportComponents = incentive.getSupportComponents();

            for (IncentiveComponent incentiveSupportComponent : incentiveSupportComponents)
            {
                Integer componentId = incentiveSupportComponent.getIncentiveComponentDefinitionId();

                JSONObject jsonIncentiveComponent = this.incentiveComponentToJSON(incentiveSupportComponent, true);

                // Support components use the same keying and full child recursion as main
                // components, but go into a separate object.
                supportComponents.put(componentId.toString(), jsonIncentiveComponent);
            }

            // Both keys are always present after a successful run, even if a list was empty.
            result.put("mainComponents", mainComponents);
            result.put("supportComponents", supportComponents);
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callbackHandle, result, error);
    }

    /**
     * Gets incentive ranking entity.
     *
     * @param callbackHandle JavaScript callback handle.
     */
    public void getIncentiveRanking(int callbackHandle)
    {
        // Stays empty when the definition has no ranking, so the script can tell "no ranking"
        // apart from a ranking with no rows.
        JSONObject result = new JSONObject();
        String error = null;

        try
        {
            Incentive incentive = this.getIncentiveEntity();
            IncentiveDefinition incentiveDefinition = incentive.getIncentiveDefinition();

            Integer incentiveDefinitionId = incentiveDefinition.getIncentiveDefinitionId();
            Integer id = incentiveDefinition.getIncentiveRankingDefinitionId();

            // A null ranking definition id means the incentive has no ranking; no name and no list
            // are added then.
            if (id != null)
            {
                String name = incentiveDefinition.getIncentiveRankingDefinitionName();

                putValueIntoJSONObject(result, "id", id);
                putValueIntoJSONObject(result, "name", name);

                // The list is filtered by the incentive definition id, not the ranking id,
                // together with the incentive's own party role and time period.
                JSONArray rankingList = this.getRankingList(incentiveDefinitionId, incentive.getPartyRoleId(), incentive.getTimePeriodId());
                putValueIntoJSONObject(result, "rankingList", rankingList);
            }
        }
        catch (HTMLException ex)
        {
            error = ex.getMessage();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        this.returnFunctionResult(callbackHandle, result, error);
    }

    /**
     * Converts incentive component to JSON.
     *
     * @param incentiveComponent Incentive component.
     * @param toCreateChildComponents To create child components.
     * @return Incentive component in JSON format.
     */
    @NonNull
    public JSONObject incentiveComponentToJSON(IncentiveComponent incentiveComponent, boolean toCreateChildComponents)
            throws Exception
    {
        // Builds one component object; with toCreateChildComponents true it calls itself for every
        // child, so the whole subtree below the component is converted in one call.
        JSONObject result = new JSONObject();

        IncentiveComponentDefinition incentiveComponentDefinition = incentiveComponent.getIncentiveComponentDefinition();

        /* Id. */
        Integer id = incentiveComponent.getIncentiveComponentId();
        putValueIntoJSONObject(result, "id", id);

        /* Name. */
        String name = incentiveComponentDefinition.getName();
        putValueIntoJSONObject(result, "name", name);

        if (toCreateChildComponents)
        {
            /* Child components. */
            JSONObject childIncentiveComponents = new JSONObject();

            List<IncentiveComponent> childComponents = incentiveComponent.getChildComponents();

            for (IncentiveComponent childIncentiveComponent : childComponents)
            {
                Integer childComponentId = childIncentiveComponent.getIncentiveComponentId();

                // Children are keyed by their component id, whereas the top-level maps built by
                // the callbacks use definition ids.
                JSONObject jsonChildComponent = this.incentiveComponentToJSON(childIncentiveComponent, true);

                childIncentiveComponents.put(childComponentId.toString(), jsonChildComponent);
            }

            putValueIntoJSONObject(result, "components", childIncentiveComponents);
        }

        /* Value. */
        BigDecimal value = incentiveComponent.getValue();
        putValueIntoJSONObject(result, "value", value);

        /* Adjusted value. */
        BigDecimal adjustedValue = incentiveComponent.getAdjustedValue();
        putValueIntoJSONObject(result, "adjustedValue", adjustedValue);

        /* Daily accomplished value. */
        BigDecimal dailyAccomplishedValue = incentiveComponent.getDailyAccomplishedValue();
        putValueIntoJSONObject(result, "dailyAccomplishedValue", dailyAccomplishedValue);

        /* Estimated value. */
        BigDecimal estimatedValue = incentiveComponent.getEstimatedValue();
        putValueIntoJSONObject(result, "estimatedValue", estimatedValue);

        /* Activity flag. */
        Boolean isActive = Integer.valueOf(1).equals(incentiveComponent.getIsActive());
        putValueIntoJSONObject(result, "isActive", isActive);

        /* Target or KPI. */
        Target target = incentiveComponent.getTarget();

        // A component with a target gets target or KPI fields chosen by the stereotype of the
        // target's kind; without one it only gets the "none" label.
        if (target != null)
        {
            TargetTemplate targetTemplate = target.getTargetTemplate();
            TargetKind targetKind = targetTemplate.getTargetKind();
            TargetStereotype targetStereotype = targetKind.getTargetStereotype();

            // A stereotype matched by neither case adds no target fields and no "concerns" key.
            switch (targetStereotype)
            {
                case Target:
                {
                    /* Missing percentages are reported as zero. */
                    BigDecimal accomplishedPercentageInTime = target.getAccomplishedPercentageInTime();
                    putValueIntoJSONObject(result, "targetAccomplishedPercentageInTime", accomplishedPercentageInTime, BigDecimal.ZERO);

                    BigDecimal accomplishedValue = target.getAccomplishedValue();
                    putValueIntoJSONObject(result, "targetAccomplishedValue", accomplishedValue);

                    BigDecimal timePercentage = target.getTimePercentage();
                    putValueIntoJSONObject(result, "targetTimePercentage", timePercentage);

                    BigDecimal targetValue = target.getTargetValue();
                    putValueIntoJSONObject(result, "targetValue", targetValue);

                    BigDecimal accomplishedPercentage = target.getBaseAccomplishedPercentage();
                    putValueIntoJSONObject(result, "targetAccomplishedPercentage", accomplishedPercentage, BigDecimal.ZERO);

                    putValueIntoJSONObject(result, "concerns", CONCERNS_TARGET_TARGET);

                    break;
                }
                case KPI:
                {
                    Threshold threshold = target.getThreshold();
                    // Without a threshold the id, name and colour are all null, and the null
                    // colour is still passed on to convertIntToHex.
                    Integer thresholdId = (threshold == null) ? null : threshold.getThresholdId();
                    String thresholdName = (threshold == null) ? null : threshold.getName();
                    Integer colorRGB = (threshold == null) ? null : threshold.getColorRGB();
                    String colorValue = convertIntToHex(colorRGB);
                    // The threshold set name and id come from the template, so they are filled
                    // even when the target has no threshold of its own.
                    String thresholdSetName = targetTemplate.getThresholdSetName();
                    Integer TresholdSetId = targetTemplate.getThresholdSetId();

                    BigDecimal accomplishedValue = target.getAccomplishedValue();
                    putValueIntoJSONObject(result, "KPIAccomplishedValue", accomplishedValue);

                    putValueIntoJSONObject(result, "KPIThreshold", thresholdName);

                    putValueIntoJSONObject(result, "KPIThresholdSet", thresholdSetName);

                    putValueIntoJSONObject(result, "KPIThresholdSetId", TresholdSetId);

                    putValueIntoJSONObject(result, "KPIThresholdId", thresholdId);

                    putValueIntoJSONObject(result, "KPIThresholdColorValue", colorValue);

                    putValueIntoJSONObject(result, "concerns", CONCERNS_TARGET_KPI);

                    break;
                }
            }
        }
        else
        {
            // Marks components with no target at all, so "concerns" is set for every component
            // that has no target.
            putValueIntoJSONObject(result, "concerns", CONCERNS_TARGET_NONE);
        }
        /* Features. */
        JSONArray features = this.getEntityFeatures(incentiveComponentDefinition);

        putValueIntoJSONObject(result, "features", features);

        /* Additional facts. */
        Map<AdditionalFactDefinition, List<AdditionalFactInstance>> additionalFactInstanceMap =
                incentiveComponentDefinition.getAdditionalFactInstanceMap();

        JSONObject additionalFacts = new JSONObject();

        // Each additional fact definition of the component definition becomes one entry keyed by
        // its id as a string, holding that definition's instances.
        for (Map.Entry<AdditionalFactDefinition, List<AdditionalFactInstance>> item : additionalFactInstanceMap.entrySet())
        {
            AdditionalFactDefinition additionalFactDef = item.getKey();

            Integer additionalFactDefinitionId = additionalFactDef.getAdditionalFactDefinitionId();

            List<AdditionalFactInstance> additionalFactInstances = item.getValue();

            JSONObject additionalFact = this.additionalFactDefinitionToJSON(additionalFactDef, additionalFactInstances, 0);

            additionalFacts.put(additionalFactDefinitionId.toString(), additionalFact);
        }

        putValueIntoJSONObject(result, "additionalFacts", additionalFacts);

        // Always written, even without a target or a threshold list, so the script can read
        // "targetThresholds" as an array and find it empty.
        JSONArray thresholds = new JSONArray();

        if (target != null)
        {
            TargetTemplate targetTemplate = target.getTargetTemplate();
            // The threshold list comes from the target template, so every target sharing a
            // template reports the same thresholds.
            List<ThresholdValueRepository.ThresholdInfo> thresholdSetInfoList = targetTemplate.getThresholdSetInfoList();
            if (thresholdSetInfoList != null)
            {
                for (ThresholdValueRepository.ThresholdInfo thresholdInfo : thresholdSetInfoList)
                {
                    JSONObject jsonThreshold = this.thresholdInfoToJSON(thresholdInfo);

                    thresholds.put(jsonThreshold);
                }
            }
        }

        putValueIntoJSONObject(result, "targetThresholds", thresholds);

        return result;
    }

    /**
     * Gets incentive entity.
     *
     * @return Incentive entity.
     * @throws Exception
     */
    @NonNull
    private JSONObject getIncentive()
            throws Exception
    {
        // Converts only the incentive's header fields; its components are sent by the separate
        // content and component callbacks.
        Incentive incentive = this.getIncentiveEntity();

        JSONObject result = this.incentiveToJSON(incentive);

        return result;
    }

    /**
     * Gets incentive entity from context.
     *
     * @return Incentive entity.
     * @throws HTMLException
     */
    @NonNull
    private Incentive getIncentiveEntity()
            throws HTMLException
    {
        // Reads the Incentive entity type from the control context and casts it, so a different
        // object stored under that type would fail the cast.
        Incentive incentive = (Incentive) this.getEntityFromContext(EntityType.Incentive.getEntity());

        if (incentive == null)
        {
            // Callers turn this message into the error text returned to JavaScript.
            throw new HTMLException("Incentive not found");
        }

        return incentive;
    }

    /**
     * Gets incentive ranking details as JSON array.
     *
     * @param incentiveDefinitionId Incentive definition identifier.
     * @param selectedPartyRoleId SelectedPartyRoleId identifier.
     * @param timePeriodId TimePeriod identifier.
     * @return Incentive ranking list in JSON format.
     * @throws Exception
     */
    @NonNull
    private JSONArray getRankingList(Integer incentiveDefinitionId, Integer selectedPartyRoleId, Integer timePeriodId)
            throws Exception
    {
        // Builds the query parameters from the definition, party role and time period; a null
        // party role or period is passed through unchanged.
        EntityData entityData = IncentiveRankingListExtensionRepository
                .createEntityData(incentiveDefinitionId, 0, selectedPartyRoleId, timePeriodId);

        // A new repository instance is created for each request, so no repository state is kept
        // between ranking calls.
        IncentiveRankingListExtensionRepository incentiveRankingListExtensionRepository
                = new IncentiveRankingListExtensionRepository(new RepositoryIdentity(Repository.IncentiveRankingListRepository.getValue()));

        IData rankingListData = incentiveRankingListExtensionRepository.getRepositoryData(entityData, true);

        // Each row of the query result goes through the shared ranking converter, so the resulting
        // array has the query's row order.
        JSONArray result = this.dataToJSON(rankingListData, this._rowToJSONForIncentiveRanking);

        return result;
    }

    /** Converts incentive to JSON format.
     *
     * @param incentive Incentive entity.
     * @return Incentive in JSON format.
     * @throws Exception
     */
    @NonNull
    private JSONObject incentiveToJSON(Incentive incentive)
            throws Exception
    {
        // Builds the header object sent by getIncentive; the values come from the incentive, its
        // definition, the system type and the party role.
        JSONObject result = new JSONObject();

        IncentiveDefinition incentiveDefinition = incentive.getIncentiveDefinition();
        IncentiveSystemType incentiveSystemType = incentiveDefinition.getIncentiveSystemType();
        PartyRole partyRole = incentive.getPartyRole();

        /* Id. */
        Integer id = incentiveDefinition.getIncentiveDefinitionId();
        putValueIntoJSONObject(result, "id", id);

        /* Name. */
        String name = incentiveDefinition.getName();
        putValueIntoJSONObject(result, "name", name);

        /* Incentive type name. */
        String incentiveTypeName = incentiveSystemType.getName();
        putValueIntoJSONObject(result, "typeName", incentiveTypeName);

        /* User. */
        String user = partyRole.getNameText();
        putValueIntoJSONObject(result, "user", user);

        /* Time period name. */
        String timePeriodName = incentive.getTimePeriodName();
        putValueIntoJSONObject(result, "timePeriodName", timePeriodName);

        /* Status name. */
        String statusName = incentive.getStatusName();
        putValueIntoJSONObject(result, "statusName", statusName);

        /* Value. */
        BigDecimal value = incentive.getValue();
        putValueIntoJSONObject(result, "value", value);

        /* Adjusted value. */
        BigDecimal adjustedValue = incentive.getAdjustedValue();
        putValueIntoJSONObject(result, "adjustedValue", adjustedValue);

        /* Daily accomplished value. */
        BigDecimal dailyAccomplishedValue = incentive.getDailyAccomplishedValue();
        putValueIntoJSONObject(result, "dailyAccomplishedValue", dailyAccomplishedValue);

        /* Estimated value. */
        BigDecimal estimatedValue = incentive.getEstimatedValue();
        putValueIntoJSONObject(result, "estimatedValue", estimatedValue);

        /* Ranking name. */
        String rankingName = incentiveDefinition.getIncentiveRankingDefinitionName();
        putValueIntoJSONObject(result, "rankingName", rankingName);

        return result;
    }
    /**
     * Gets JSON object for given threshold info.
     *
     * @param thresholdInfo Threshold info.
     * @return JSON object for given threshold.
     * @throws Exception
     */
    @NonNull
    private JSONObject thresholdInfoToJSON(ThresholdValueRepository.ThresholdInfo thresholdInfo)
            throws Exception
    {
        // Copies the four public fields of a threshold entry: its id, its name, its value and its
        // default value.
        JSONObject result = new JSONObject();

        Integer id = thresholdInfo.thresholdId;
        String name = thresholdInfo.thresholdName;
        BigDecimal threshold = thresholdInfo.value;
        BigDecimal defaultThreshold = thresholdInfo.defaultValue;

        putValueIntoJSONObject(result, "id", id);
        putValueIntoJSONObject(result, "name", name);
        putValueIntoJSONObject(result, "threshold", threshold);
        putValueIntoJSONObject(result, "defaultThreshold", defaultThreshold);

        return result;
    }
}
