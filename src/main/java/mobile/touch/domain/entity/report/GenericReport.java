/*
 * Holds one generic report for a data-bound UI, together with the flags and texts its screen
 * reads. An instance is found by GenericReport id through EntityElementFinder, and
 * setDataAfterCreation then fills in the parent data row, time period, detail and report
 * definition ids from the creating EntityData. Several values are looked up lazily and cached in
 * fields on first read: the current period, the HTML presentation and the two app parameters that
 * gate printing and e-mailing. Print and e-mail visibility need both that app parameter to equal 1
 * and PrintManager to report a matching action for this report.
 */
package mobile.touch.domain.entity.report;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.print.IPrintSupport;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.TimePeriodRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.service.printing.PrintManager;

import neon.core.entity.EntityElementSelection;

public class GenericReport extends TouchPersistanceEntityElement implements IPrintSupport
{
    /**
     * Translated once per class load and shared by all instances; the second argument of translate
     * is the default text used with the key.
     */
    private static final String GoToPartyRoleCardText;
    private static final String GoToPromotionCardText;
    private static final Entity _GenerciRaportentity;

    /**
     * Cached after the first successful getHTMLPresentation call; while it stays null, every call
     * queries the repository again.
     */
    private AttributeHTMLValue _htmlPresentation;
    private EntityElementSelection _contextEntity;
    private String _name;
    private String _contextName;
    private Integer _entityId;
    /**
     * Either set from the selected row in setDataAfterCreation or through the setter, or filled
     * lazily from the period type in getCurrentPeriodId.
     */
    private Integer _currentPeriodId;
    private Integer _periodTypeId;
    private Integer _genericReportId;
    private Integer _backAvailability;
    private Integer _forwardAvailability;
    private Integer _genericReportDetailId;
    private Integer _parentGenericReportDataId;
    private Integer _visualizationModeId;
    /**
     * Both caches stay null until their app parameter has a value, so a missing parameter is
     * looked up again on every check.
     */
    private Integer _emailPDFReport;
    private Integer _printReport;
    private Integer _reportDefinitionId;
    /**
     * Starts true, so a report with a context entity uses that context until changeUseContext
     * flips it.
     */
    private boolean _useContext = true;

    static
    {
        Dictionary dictionary = Dictionary.getInstance();
        GoToPartyRoleCardText = dictionary.translate("956cd99e-38f4-417c-8faf-c29d773f674c", "Przejdź do karty podmiotu", ContextType.UserMessage);
        GoToPromotionCardText = dictionary.translate("fc30777e-23ed-4673-8d9f-1f16d6828ded", "Przejdź do karty promocji", ContextType.UserMessage);

        _GenerciRaportentity = EntityType.GenericReport.getEntity();
    }

    public GenericReport()
    {
        // Every instance is bound to the GenericReport entity from the static block.
        super(GenericReport._GenerciRaportentity, null);
    }

    /**
     * The cast assumes the finder returns a GenericReport for this entity; the id is matched under
     * the key name "GenericReportId".
     */
    public static GenericReport find(int genericReportId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("GenericReportId", genericReportId);
        return (GenericReport)EntityElementFinder.find(entityIdentity, GenericReport._GenerciRaportentity);
    }

    /**
     * Goes through the private setter, so the flip also raises a "UseContext" property change.
     */
    public void changeUseContext() throws Exception
    {
        this.setUseContext(!this._useContext);
    }

    public Integer getBackAvailability()
    {
        return this._backAvailability;
    }

    public void setBackAvailability(Integer backAvailability)
    {
        this._backAvailability = backAvailability;
    }

    public EntityElementSelection getContextEntity()
    {
        return _contextEntity;
    }

    /**
     * A null argument is ignored, so a context, once set, cannot be cleared here; the name is
     * copied at set time and does not follow later renames.
     */
    public void setContextEntity(EntityElementSelection entityElementSelection)
    {
        if(entityElementSelection != null)
        {
            this._contextEntity = entityElementSelection;
            this._contextName = entityElementSelection.getName();
        }
    }

    /**
     * True only while a context exists and use of context is switched on; turning context off
     * hides it without dropping _contextEntity.
     */
    public boolean getContextEntityExisting()
    {
        return _contextEntity != null && _useContext;
    }

    public String getContextName()
    {
        return _contextName;
    }

    /**
     * Asks the repository only when no period is known yet and a period type is set; if the
     * repository returns null, the next call asks again.
     */
    public Integer getCurrentPeriodId() throws Exception
    {
        if(_currentPeriodId == null && _periodTypeId != null)
        {
            TimePeriodRepository repository = new TimePeriodRepository(null);
            _currentPeriodId = repository.getCurrentPeriodId(_periodTypeId);
        }

        return _currentPeriodId;
    }

    public void setCurrentPeriodId(Integer currentPeriod)
    {
        this._currentPeriodId = currentPeriod;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        this._entityId = entityId;
    }

    public Integer getForwardAvailability()
    {
        return _forwardAvailability;
    }

    public void setForwardAvailability(Integer forwardAvailability)
    {
        this._forwardAvailability = forwardAvailability;
    }

    public Integer getGenericReportDetailId()
    {
        return _genericReportDetailId;
    }

    public void setGenericReportDetailId(Integer genericReportDetailId)
    {
        this._genericReportDetailId = genericReportDetailId;
    }

    public Integer getGenericReportId()
    {
        return _genericReportId;
    }

    public void setGenericReportId(Integer genericReportId)
    {
        this._genericReportId = genericReportId;
    }

    /**
     * Reads the attribute value for the report definition whose id setDataAfterCreation stored;
     * before that, _reportDefinitionId is null and is passed as such.
     */
    @Nullable
    public AttributeHTMLValue getHTMLPresentation() throws Exception
    {
        if(_htmlPresentation == null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
            _htmlPresentation = (AttributeHTMLValue) attributeValueRepository.findAttributeValueEntity(100279, EntityType.ReportDefinition.getValue(), _reportDefinitionId, this);
        }

        return _htmlPresentation;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public Integer getParentGenericReportDataId()
    {
        return _parentGenericReportDataId;
    }

    public void setParentGenericReportDataId(Integer parentGenericReportDataId)
    {
        this._parentGenericReportDataId = parentGenericReportDataId;
    }

    public Integer getPeriodTypeId()
    {
        return _periodTypeId;
    }

    public void setPeriodTypeId(Integer periodTypeId)
    {
        this._periodTypeId = periodTypeId;
    }

    /**
     * Same field as getEntityId and setEntityId, so both pairs of accessors read and write one
     * value.
     */
    public Integer getTargetEntityId()
    {
        return _entityId;
    }

    public void setTargetEntityId(Integer entityId)
    {
        this._entityId = entityId;
    }

    /**
     * Returns null when no target is set or when the target's entity type is neither PartyRole nor
     * SalesPromotionDefinition.
     */
    public String getUIButtonText()
    {
        String result = null;

        if(_entityId != null)
        {
            EntityType targetEntityType = EntityType.getType(_entityId);

            switch(targetEntityType)
            {
                case PartyRole:
                    result = GoToPartyRoleCardText;
                    break;
                case SalesPromotionDefinition:
                    result = GoToPromotionCardText;
                    break;
            }
        }

        return result;
    }

    /**
     * Maps isPrintEnabled to 1 or 0 for the UI binding.
     */
    public Integer getUICanPrint() throws Exception
    {
        return this.isPrintEnabled() ? 1 : 0;
    }

    /**
     * Reports 0 when no HTML attribute value was found; otherwise the answer comes from the value
     * itself.
     */
    @NonNull
    public Integer getUIHasAnyHTMLPresentation() throws Exception
    {
        AttributeHTMLValue htmlValue = this.getHTMLPresentation();
        return htmlValue == null ? 0 : htmlValue.getUIHasAnyValidValue();
    }

    public int getUIShowButton()
    {
        return _entityId != null ? 1 : 0;
    }

    /**
     * Shown only when the context points at the same target as the report; for example, a target
     * of 5 and a context target of 5 give 1, and a target of 5 with a context target of 7 gives 0.
     */
    public int getUIShowContextPanel()
    {
        boolean showPanel = false;

        if (_contextEntity != null && _entityId != null && _entityId.equals(_contextEntity.getTargetEntityId()))
        {
            showPanel = true;
        }

        return showPanel ? 1 : 0;
    }

    /**
     * The e-mail parameter is checked first, so PrintManager is not consulted when the parameter
     * is off or missing.
     */
    public Integer getUIShowEmailAction() throws Exception
    {
        boolean showAction = false;
        boolean isEmailEnableParam = this.isEmailEnableParam();

        if(isEmailEnableParam)
        {
            int entityId = GenericReport._GenerciRaportentity.getId();
            // 2 - e-mail action
            showAction = PrintManager.getInstance().hasActionForEntity(this, 2, entityId, _genericReportId);
        }

        return showAction ? 1 : 0;
    }

    /**
     * Uses the same test as isPrintEnabled, so this flag and getUICanPrint always agree.
     */
    public Integer getUIShowPrintAction() throws Exception
    {
        boolean showAction = false;
        boolean isPrintEnableParam = this.isPrintEnableParam();

        if(isPrintEnableParam)
        {
            int entityId = GenericReport._GenerciRaportentity.getId();
            // 1 - print action
            showAction = PrintManager.getInstance().hasActionForEntity(this, 1, entityId, _genericReportId);
        }

        return showAction ? 1 : 0;
    }

    public boolean getUseContext()
    {
        return _useContext;
    }

    /**
     * Every change is followed by a property change notification, including when the value does
     * not differ.
     */
    private void setUseContext(boolean useContext) throws Exception
    {
        this._useContext = useContext;
        this.onPropertyChange("UseContext", this._useContext);
    }

    public Integer getVisualizationModeId()
    {
        return _visualizationModeId;
    }

    public void setVisualizationModeId(Integer visualizationModeId)
    {
        this._visualizationModeId = visualizationModeId;
    }

    /**
     * Needs both the print app parameter to equal 1 and a print action (code 1) registered in
     * PrintManager for this entity and report id.
     */
    @Override
    public boolean isPrintEnabled() throws Exception
    {
        boolean enabled = false;
        boolean isPrintEnableParam = this.isPrintEnableParam();

        if(isPrintEnableParam)
        {
            int entityId = GenericReport._GenerciRaportentity.getId();
            enabled = PrintManager.getInstance().hasActionForEntity(this, 1, entityId, _genericReportId);
        }

        return enabled;
    }

    /**
     * The base class runs first; with null data no ids are taken and the lazy lookups work from
     * whatever was set earlier.
     */
    @Override
    public void setDataAfterCreation(EntityData entityData) throws Exception
    {
        super.setDataAfterCreation(entityData);

        if(entityData != null)
        {
            Entity listPropertiesEntity = neon.core.entity.EntityType.ListProperties.getEntity();
            @SuppressWarnings("unchecked")
            List<DataRow> selectedRows = (List<DataRow>)entityData.getValue(listPropertiesEntity, "SelectedRows");

            // Only the first selected row is used; an empty or missing selection leaves the parent
            // data id and the period unchanged.
            if(selectedRows != null && !selectedRows.isEmpty())
            {
                DataRow row = selectedRows.get(0);
                this._parentGenericReportDataId = row.getValueAsInt("GenericReportDataId");
                // Setting the period here means getCurrentPeriodId will not ask the repository,
                // unless the row held no value.
                this._currentPeriodId = row.getValueAsInt("TimePeriodId");
            }

            Entity genericReportDetailEntity = EntityType.GenericReportDetail.getEntity();
            this._genericReportDetailId = (Integer)entityData.getValue(genericReportDetailEntity, "GenericReportDetailId");

            Entity reportDefinitionEntity = EntityType.ReportDefinition.getEntity();
            this._reportDefinitionId = (Integer)entityData.getValue(reportDefinitionEntity, "ReportDefinitionId");
        }
    }

    /**
     * Null is ignored, so a UI binding that sends null keeps the current value.
     */
    public void setUseContext(Boolean useContext) throws Exception
    {
        if(useContext != null)
        {
            this.setUseContext(useContext.booleanValue());
        }
    }

    @Override
    public void updatePrintsCount() throws Exception
    {

    }

    /**
     * Caches the parameter value on first success. For example, a value of 1 is stored and returns
     * true, and later calls use the stored value; a value of 0 is stored and returns false; a
     * missing parameter returns false and is read again next time.
     */
    private boolean isEmailEnableParam() throws Exception
    {
        boolean isEnabled = false;

        if(this._emailPDFReport == null)
        {
            IAppParameterValue emailPDFParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(139));

            if(emailPDFParamValue != null && emailPDFParamValue.hasValue())
            {
                this._emailPDFReport = emailPDFParamValue.getValueAsInt();

                // getValueAsInt may return null, which leaves the cache empty and the result
                // false.
                if(this._emailPDFReport != null && this._emailPDFReport.equals(1))
                {
                    isEnabled = true;
                }
                else
                {
                    isEnabled = false;
                }
            }
        }
        else
        {
            isEnabled = this._emailPDFReport.equals(1);
        }

        return isEnabled;
    }

    /**
     * Same caching as isEmailEnableParam but for parameter 94; a stored value other than 1 keeps
     * printing off without further lookups.
     */
    private boolean isPrintEnableParam() throws Exception
    {
        boolean isEnabled = false;

        if(this._printReport == null)
        {
            IAppParameterValue printReportParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(94));

            if(printReportParamValue != null && printReportParamValue.hasValue())
            {
                this._printReport = printReportParamValue.getValueAsInt();

                if(this._printReport != null && this._printReport.equals(1))
                {
                    isEnabled = true;
                }
                else
                {
                    isEnabled = false;
                }
            }
        }
        else
        {
            isEnabled = this._printReport.equals(1);
        }

        return isEnabled;
    }
}
