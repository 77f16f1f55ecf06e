/*
 * Holds one survey answer and keeps it in line with the rules that govern it. Depending on the
 * value type taken from its definition, the answer is a scalar value, a list of selected element
 * ids, or a collection of attached files and photos. Per-line rules, looked up in the survey by
 * definition id and line element id, override the definition for formulas, rule sets, defaults,
 * limits, save mode and synchronization; the definition is the fallback. Value setters normalize
 * input, recompute the reached threshold and its color, rerun dependent survey formulas through a
 * single listener, and raise property-change events. Enabled, required and visible states are
 * computed lazily and cached until recalculated. Visibility changes can clear or restore the
 * value, and validation builds type-specific checks from these states and the prepared limits.
 */
package mobile.touch.domain.entity.survey;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.BooleanTools;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.IPhotoHistoryContext;
import zallatia.common.Logger;
import zallatia.common.RoundUtils;
import zallatia.common.SqlDateFormatter;
import zallatia.common.ValueFormatter;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.files.IBinaryFile;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.binaryedit.IBinaryFileCollection;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;
import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.core.staticcontainers.survey.tools.TableViewDataBinder;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.ProductInfo;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.repository.ProductScopeObjectRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.survey.SurveySectionEntrySelectedValueRepository;
import mobile.touch.repository.target.TargetTemplateRepository;
import mobile.touch.service.ThresholdService;

import neon.core.entity.PhotoHistoryContext;

/**
 * Equality is by definition id and section, not by entry id, so two unsaved entries for the same
 * definition in the same section compare equal.
 */
public class SurveySectionEntry extends TouchPersistanceEntityElement implements ISurveyElement, IBinaryFileCollection
{
    /**
     * Entity descriptor shared by all instances; it is passed to the base constructor and to the
     * finder in find.
     */
    private static final Entity Entity = EntityType.SurveySectionEntry.getEntity();

    private static final AttributeValueType PhotoCollectionAttributeValueType = AttributeValueType.PhotoCollection;

    /**
     * Entity type ids, filled in the static block, recorded as the owner of a threshold set in
     * updateThresholdId depending on whether the set came from the per-line rules or from the
     * definition.
     */
    private static final int SurveySectionEntryDefinitionEntityId;

    private static final int SurveySectionEntryPropertyEntityId;

    /**
     * Synchronized entity field ids for which a text entry formats the source value with the "GC"
     * format in setDefaultValueFromSynchronizationSource; the next constant is treated the same
     * way.
     */
    private static final int LatitudeEntityFieldId = 1249;

    private static final int LongitudeEntityFieldId = 1250;

    /**
     * Messages are translated once when the class loads. Each message has a plain form and a form
     * with a %s placeholder that the error message helpers fill with the definition name when the
     * section presentation mode id is 2.
     */
    private static final String RequirementErrorMessage = Dictionary.getInstance().translate("be8b56d9-d959-44ef-a090-4e942a8045a0", "Pole jest wymagane", ContextType.UserMessage);

    private static final String RequirementErrorMessageMatrix = Dictionary.getInstance().translate("ec0bb87d-d952-4046-ac71-ae5395767ef1", "%s \u2022 Pole jest wymagane", ContextType.UserMessage);

    private static final String MaximumValueErrorMessage = Dictionary.getInstance().translate("7508279e-ece9-46d3-ba46-967b34575176", "Warto\u015b\u0107 musi by\u0107 mniejsza lub r\u00f3wna", ContextType.Error);

    private static final String MaximumValueErrorMessageMatrix = Dictionary.getInstance().translate("570aa68d-c737-4d0a-a1eb-64215002bf24", "%s \u2022 Warto\u015b\u0107 musi by\u0107 mniejsza lub r\u00f3wna", ContextType.Error);

    private static final String MinimumValueErrorMessage = Dictionary.getInstance().translate("7cb79c97-dcf3-49d9-bf11-29ece3198ad6", "Warto\u015b\u0107 musi by\u0107 wi\u0119ksza lub r\u00f3wna", ContextType.Error);

    private static final String MinimumValueErrorMessageMatrix = Dictionary.getInstance().translate("6a37698f-498d-4635-a855-b5c225b227e8", "%s \u2022 Warto\u015b\u0107 musi by\u0107 wi\u0119ksza lub r\u00f3wna", ContextType.Error);

    private static final String RangeValueErrorMessage = Dictionary.getInstance().translate("27f58e97-fcec-4781-9813-96e7f9517de9", "Warto\u015b\u0107 musi si\u0119 zawiera\u0107 w przedziale", ContextType.UserMessage);

    private static final String RangeValueErrorMessageMatrix = Dictionary.getInstance().translate("fdc2d4c5-e232-43b3-9782-2c9faca0870b", "%s \u2022 Warto\u015b\u0107 musi si\u0119 zawiera\u0107 w przedziale", ContextType.UserMessage);

    /**
     * Translated label that getFileName puts in front of the photo number to name generated
     * photos.
     */
    private static final String FilenamePattern = Dictionary.getInstance().translate("d51b52a6-770a-4b65-b85a-a254b2e871f4", "Zdj\u0119cie", ContextType.Bussiness);

    /**
     * Zero means the entry has not been saved yet; addPhoto uses this to choose between New and
     * Changed when reviving a deleted entry.
     */
    private Integer _id;

    /**
     * Null or zero marks a new entry in isNewEntry, which decides when defaults and
     * synchronization values may overwrite the value.
     */
    private Integer _surveySectionId;

    private Integer _surveySectionEntryDefinitionId;

    private Integer _entityId;

    private Integer _backgroundColor;

    private Integer _textColor;

    private Integer _thresholdId;

    /**
     * When set, restoreInitialValue leaves the value alone, and validation still runs on a
     * disabled entry if _checkValidation is also set.
     */
    private boolean _calculateFromFormula;

    private boolean _checkValidation;

    /**
     * Null until first computed; isEnabled, isRequired and isVisible fill these flags lazily
     * through the matching recalculate method and reuse them afterwards.
     */
    private Boolean _isEnabled;

    private Boolean _isRequired;

    /**
     * Cached copy of the section's visibility; isSectionVisible reads it from the section once,
     * and the setIsSectionVisible methods overwrite it.
     */
    private Boolean _isSectionVisible;

    private Boolean _isVisible;

    private SurveySection _surveySection;

    private SurveySectionEntry _auditedSurveySectionEntry;

    /**
     * Null when no audited entry exists or it was unsaved; getDefaultValue returns null whenever
     * this is set, so audit-linked entries get no definition default.
     */
    private Integer _auditedSurveySectionEntryId;

    private SurveySectionEntry _prevAuditedSurveySectionEntry;

    private SurveySectionEntryDefinition _surveySectionEntryDefinition;

    /**
     * Text is stored as String, dates as Date, and integers, decimals and booleans as BigDecimal,
     * booleans as one or zero; list-type selections live in _entityElementList instead.
     */
    private Object _value;

    /**
     * Number format chosen by setupValueFormat; when set, numbers are parsed and rounded through
     * it, otherwise they are rounded to two decimals.
     */
    private String _valueFormat;

    /**
     * Display text of the current selection, rebuilt by the definition whenever the selection
     * changes.
     */
    private String _listDisplayValue;

    /**
     * Value put back by restoreInitialValue when a hidden entry becomes visible again: a List of
     * ids for list types, otherwise the same kind of object as _value.
     */
    private Object _initialValue;

    /**
     * Selected element ids: one for OneOfMany, any number for ManyOfMany. The list object is final
     * and is cleared and refilled, so the list returned by getEntityElementList reflects later
     * changes.
     */
    private final List<Integer> _entityElementList = new ArrayList<Integer>();

    /**
     * Attached files in insertion order, including items marked Deleted; the counting, naming and
     * sequencing helpers skip those.
     */
    private final List<SurveySectionEntryBinaryValue> _surveySectionEntryBinaryValue = new ArrayList<SurveySectionEntryBinaryValue>();

    /**
     * Result of the last validate call.
     */
    private boolean _isValid = true;

    /**
     * Key of the line this entry belongs to; together with the definition id it selects the
     * per-line rules.
     */
    private Integer _lineElementId;

    /**
     * While true, value changes skip the threshold update and visibility changes leave the value
     * untouched.
     */
    private boolean _isLoadOnlyMode;

    /**
     * Single listener called by recalculateSurveyFormulas; setOnEntryValueChanged replaces it each
     * time, while _formulaCollection keeps growing.
     */
    private OnEntryValueChanged _entryValueChanged;

    private AttributeValueType _valueType;

    /**
     * Set when a default or a remembered last value was applied or found; hasAnswer counts a null
     * value as answered when this flag is set.
     */
    private boolean _hasDefaultValue;

    /**
     * Marks a value copied from an audited entry; setDefaultValue then leaves the value alone, and
     * synchronization may replace it.
     */
    private boolean _valueFromAudited;

    private final List<SurveyFormula> _formulaCollection = new ArrayList<SurveyFormula>();

    /**
     * Created on first use in setDefaultValue(Pair) and reused afterwards.
     */
    private SurveySectionEntrySelectedValueRepository surveySectionEntrySelectedValueRepositoryrepository;

    /**
     * Product threshold set id cached by findThresholdSetForProduct; the flag below records that
     * the lookup ran, so a null result is cached too.
     */
    private Integer _thresholdSetIdForProduct;

    private boolean _thresholdSetIdForProductRead;

    private ProductInfo _productInfo;

    private ProductRepository _productRepository;

    /**
     * Product scope object id cached by updateThresholdId; the flag below remembers a failed
     * lookup so the repository is not queried again.
     */
    private Integer _productScopeObjectId;

    private boolean _productScopeObjectNotExists;

    private ProductScopeObjectRepository _productScopeObjectRepository;

    /**
     * Cached per-line rules; the flag below marks that a lookup with both key ids has run, so a
     * missing rule set is not searched for again.
     */
    private SurveySectionEntryRules _surveySectionEntryRules;

    /**
     * Presentation mode of the section; value 2 selects the message forms that include the
     * definition name.
     */
    private Integer _sectionPresentationModeId;

    /**
     * Text color from the reached threshold or from the selected list element, pushed to the UI as
     * a TextColor behavior.
     */
    protected Integer _colorRGB;

    /**
     * Listener told about enabled, required and visibility changes; cleared by
     * clearOnSurveyElementStateChanged.
     */
    private OnSurveyElementStateChanged _stateChanged;

    private IPhotoHistoryContext _photoHistoryContext;

    private SurveyElementKey _surveyElementKey;

    /**
     * Resolved lazily by getSurveyElementSaveMode and then kept for the life of the entry.
     */
    private SurveyElementSaveMode _surveyElementSaveMode;

    private boolean _surveySectionEntryRulesInitialized;

    static
    {
        SurveySectionEntryDefinitionEntityId = EntityType.SurveySectionEntryDefinition.getValue();
        SurveySectionEntryPropertyEntityId = EntityType.SurveySectionEntryProperty.getValue();
    }

    /**
     * The line element id is copied from the section so per-line rules can be looked up later; the
     * section reference used by this class is stored only through setSurveySection.
     */
    public SurveySectionEntry(SurveySection surveySection)
    {
        super(Entity, surveySection);

        if (surveySection != null)
        {
            _lineElementId = surveySection.getLineEntityElementId();
        }
    }

    public SurveySectionEntry()
    {
        this(null);
    }

    /**
     * Loads an entry by id through the shared finder, keyed by the "SurveySectionEntryId"
     * identity.
     */
    public static SurveySectionEntry find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("SurveySectionEntryId", id);

        return (SurveySectionEntry)EntityElementFinder.find(entityIdentity, Entity);
    }

    /**
     * Wraps a captured or picked file as a new binary value of this entry. A null photo adds
     * nothing and returns null, but the entry is still revived if deleted, formulas rerun and it
     * is marked modified.
     */
    public IBinaryFile addPhoto(PhotoFile photo) throws Exception
    {
        SurveySectionEntryBinaryValue surveySectionEntryBinaryValue = null;

        if (photo != null)
        {
            String fileType = photo.getFileType();
            // Sequence and number are computed before the new item is added. Example: two live
            // items whose names end in 1 and 4 give sequence 3 and photo number 5.
            Integer sequence = findNextSequence();
            Integer photoNumber = findNextPhotoNumber();
            // The long size is narrowed to int for the binary value.
            int fileSize = Long.valueOf(photo.getFileSize()).intValue();

            surveySectionEntryBinaryValue = new SurveySectionEntryBinaryValue(this);

            surveySectionEntryBinaryValue.setFileType(fileType);
            surveySectionEntryBinaryValue.setSequence(sequence);
            surveySectionEntryBinaryValue.setSize(fileSize);
            surveySectionEntryBinaryValue.setSurveySectionEntryId(getId());
            surveySectionEntryBinaryValue.setThumbnail(photo.getThumbnail());
            surveySectionEntryBinaryValue.setFileName(photo.getFileName());
            surveySectionEntryBinaryValue.setPath(photo.getPath());
            // Requires the section, its survey and the survey definition to be set.
            surveySectionEntryBinaryValue.setSurveyDefinitionId(_surveySection.getSurvey().getSurveyDefinition().getId());
            surveySectionEntryBinaryValue.setSurveySectionEntryDefinitionId(_surveySectionEntryDefinitionId);
            surveySectionEntryBinaryValue.setCreateDate(photo.getCreateDate());

            // Items added to Binary or BinaryCollection entries are flagged as coming from the
            // default.
            if (getValueType() == AttributeValueType.Binary || getValueType() == AttributeValueType.BinaryCollection)
            {
                surveySectionEntryBinaryValue.setPhotoFromDefault(true);
            }

            // Camera photos get a generated name from the translated label and the photo number;
            // other files keep their own file name.
            if (photo.isPhotoFile() == true)
            {
                String name = getFileName(photoNumber, fileType);

                surveySectionEntryBinaryValue.setName(name);
            }
            else
            {
                surveySectionEntryBinaryValue.setName(photo.getFileName());
            }

            _surveySectionEntryBinaryValue.add(surveySectionEntryBinaryValue);
            // Counter is the 1-based position in the full list, deleted items included.
            surveySectionEntryBinaryValue.setCounter(_surveySectionEntryBinaryValue.size());
        }

        // An entry marked Deleted after its last file was removed is revived: New when it was
        // never saved (_id 0), Changed otherwise.
        if (getState() == EntityState.Deleted)
        {
            if (_id == 0)
            {
                setState(EntityState.New);
            }
            else
            {
                setState(EntityState.Changed);
            }
        }

        // Dependent formulas run before the entry is marked modified, so they see the new file
        // count.
        recalculateSurveyFormulas();
        modified();

        return surveySectionEntryBinaryValue;
    }

    /**
     * DontSave and SaveIfVisible entries take part in expressions only while visible; every other
     * save mode always takes part.
     */
    public boolean canBeUsedInExpressions() throws Exception
    {
        SurveyElementSaveMode saveMode = getSurveyElementSaveMode();
        boolean result;

        switch (saveMode)
        {
            case DontSave:
            case SaveIfVisible:
                result = isVisible();
                break;
            default:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Only the photo argument is used; name, file name and sequence come from addPhoto's own
     * rules.
     */
    @Override
    public IBinaryFile createNewBinaryFile(PhotoFile photoFile, String name, String fileName, Integer sequence) throws Exception
    {
        return addPhoto(photoFile);
    }

    /**
     * Removes the item from the list outright, without the renumbering, Deleted marking and
     * entry-state change done by deleteBinaryValue.
     */
    @Override
    public void deleteBinaryFile(IBinaryFile photoFile) throws Exception
    {
        _surveySectionEntryBinaryValue.remove(photoFile);
        modified();
    }

    /**
     * Marks one binary value deleted and renumbers the rest. Example: live sequences 1, 2, 3 with
     * the second deleted leave the others at 1 and 2.
     */
    public void deleteBinaryValue(SurveySectionEntryBinaryValue object) throws Exception
    {
        int index = 1;

        // Live binaries other than the given one are renumbered 1..n in list order before it is
        // marked deleted.
        for (SurveySectionEntryBinaryValue surveySectionEntryBinaryValue : getSurveySectionEntryBinaryValue())
        {
            EntityState state = surveySectionEntryBinaryValue.getState();

            if (state != EntityState.Deleted && surveySectionEntryBinaryValue != object)
            {
                surveySectionEntryBinaryValue.setSequence(index);
                index++;
            }
        }

        object.setState(EntityState.Deleted);

        // When no live file remains, the whole entry is marked Deleted; through setState that also
        // marks every file deleted and clears the selection.
        boolean isAnyPhoto = isAnyPhoto();

        if (isAnyPhoto == false)
        {
            setState(EntityState.Deleted);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null)
        {
            if (this == o)
            {
                result = true;
            }
            else if (o instanceof SurveySectionEntry)
            {
                SurveySectionEntry entry = (SurveySectionEntry)o;

                // Entries match when they share a definition id and belong to equal sections;
                // entry ids are not compared.
                if (Binding.objectsEqual(_surveySectionEntryDefinitionId, entry._surveySectionEntryDefinitionId) == true)
                {
                    result = _surveySection.equals(entry._surveySection);
                }
            }
        }

        return result;
    }

    public SurveySectionEntry getAuditedSurveySectionEntry()
    {
        return _auditedSurveySectionEntry;
    }

    /**
     * The stored id is null when the audited entry is null or still unsaved with id 0.
     */
    public void setAuditedSurveySectionEntry(SurveySectionEntry auditedSurveySectionEntry)
    {
        _auditedSurveySectionEntry = auditedSurveySectionEntry;

        _auditedSurveySectionEntryId = _auditedSurveySectionEntry == null || _auditedSurveySectionEntry.getId() == 0 ? null : _auditedSurveySectionEntry.getId();
    }

    public Integer getAuditedSurveySectionEntryId()
    {
        return _auditedSurveySectionEntryId;
    }

    public void setAuditedSurveySectionEntryId(Integer auditedSurveySectionEntryId)
    {
        _auditedSurveySectionEntryId = auditedSurveySectionEntryId;
    }

    public Integer getBackgroundColor() throws Exception
    {
        return _backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) throws Exception
    {
        _backgroundColor = backgroundColor;

        // The event is raised on every call, even when the color is the same.
        onPropertyChange("BackgroundColor", _backgroundColor);

        modified();
    }

    /**
     * Per-line rules win; the definition's formula is used only when the rules are missing or have
     * no background-color formula.
     */
    @Override
    public SurveyFormula getBackgroundColorTransformedFormula()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        SurveyFormula backgroundColorFormula = null;

        if (surveySectionEntryRules != null)
        {
            backgroundColorFormula = surveySectionEntryRules.getBackgroundColorTransformedFormula();
        }

        if (backgroundColorFormula == null)
        {
            backgroundColorFormula = _surveySectionEntryDefinition.getBackgroundColorTransformedFormula();
        }

        return backgroundColorFormula;
    }

    /**
     * When the base class has no behaviors for the value property or "IntegerValue", a single
     * TextColor behavior built from _colorRGB is returned under the current value property name.
     */
    @Override
    public PropertyBehavior getBehaviors(String propertyName) throws Exception
    {
        PropertyBehavior result = super.getBehaviors(propertyName);

        // getValuePropertyName returns null for types other than Integer and Decimal, so
        // propertyName must be non-null for the equals calls.
        if (result == null && (propertyName.equals(getValuePropertyName()) || propertyName.equals("IntegerValue")))
        {
            List<Behavior> behaviorsList = new ArrayList<Behavior>();

            behaviorsList.add(getTextColorBehavior());

            result = new PropertyBehavior(getValuePropertyName(), behaviorsList);
        }

        return result;
    }

    /**
     * Casts the stored value; a non-decimal value such as text raises ClassCastException.
     */
    public BigDecimal getBigDecimalValue()
    {
        return (BigDecimal)_value;
    }

    /**
     * Values outside the default decimal range are replaced by the definition default, or by null
     * when there is none, before being stored.
     */
    public void setBigDecimalValue(BigDecimal value) throws Exception
    {
        BigDecimal decimalValue = checkRange(value);

        setValue(decimalValue);
    }

    /**
     * Any non-zero BigDecimal is true; compareTo ignores scale, so 0.00 is false. A null value
     * means no answer and gives null.
     */
    public Boolean getBooleanValue()
    {
        Boolean result = null;

        if (_value != null)
        {
            result = ((BigDecimal)_value).compareTo(BigDecimal.ZERO) != 0;
        }

        return result;
    }

    public void setBooleanValue(Boolean value) throws Exception
    {
        setValue(value);
    }

    @Override
    public List<? extends IBinaryFile> getCollection()
    {
        return _surveySectionEntryBinaryValue;
    }

    public Integer getColorRGB()
    {
        return _colorRGB;
    }

    /**
     * Pushes a TextColor behavior to the view for the new color, then stores it.
     */
    public void setColorRGB(Integer colorRGB)
    {
        // Fires only when the color actually changes, treating two nulls as equal; the field is
        // updated either way.
        if ((_colorRGB != null || colorRGB != null) && (_colorRGB == null || colorRGB == null || !_colorRGB.equals(colorRGB)))
        {
            String propertyName = getValuePropertyName();

            // Only Integer and Decimal entries have a value property to attach the behavior to.
            if (propertyName != null)
            {
                List<Behavior> behaviorList = new ArrayList<Behavior>(1);
                PropertyBehavior propertyBehavior = new PropertyBehavior(propertyName);
                Behavior textColorBehavior = new Behavior(BehaviorType.TextColor, colorRGB);

                behaviorList.add(textColorBehavior);
                propertyBehavior.setBehaviorsList(behaviorList);

                onPropertyBehaviorChange(propertyBehavior);
            }
        }

        _colorRGB = colorRGB;
    }

    /**
     * Only the value listener is dropped; the formulas it was registered with stay in
     * _formulaCollection.
     */
    @Override
    public void cleanEntryValueChangedCollection() throws Exception
    {
        if (_entryValueChanged != null)
        {
            _entryValueChanged = null;
        }
    }

    @Override
    public void clearOnSurveyElementStateChanged() throws Exception
    {
        _stateChanged = null;
    }

    /**
     * Empties the answer in the way that fits the value type: scalar value, selection, or attached
     * files; other types are left as they are.
     */
    public void clearValue() throws Exception
    {
        AttributeValueType valueType = getValueType();

        switch (valueType)
        {
            case Text:
            case Integer:
            case Decimal:
            case Boolean:
            case DateTime:
            case ShortDate:
            case Time:

                setValue(null);

                break;

            case OneOfMany:
            case ManyOfMany:

                setEntityElementId(null);

                break;

            case Binary:
            case PhotoCollection:
            case BinaryCollection:
            case Photo:

                // New entries drop their files from the list; saved ones keep them but mark each
                // deleted.
                clearBinaryValue();

                break;
        }
    }

    /**
     * Copies the scalar value or the selection from another entry, switching on the source entry's
     * type; binary types are not copied. Each setter used here reruns dependent formulas.
     */
    public void copyValueFrom(SurveySectionEntry entry) throws Exception
    {
        if (entry != null)
        {
            AttributeValueType valueType = entry.getValueType();

            if (valueType != null)
            {
                switch (valueType)
                {
                    case Text:
                    case Integer:
                    case Decimal:
                    case Boolean:
                    case DateTime:
                    case ShortDate:
                    case Time:

                        setValue(entry.getValue());

                        break;

                    case OneOfMany:
                        setEntityElementId(entry.getEntityElementId());
                        break;

                    case ManyOfMany:
                        setEntityElementList(entry.getEntityElementList());
                        break;
                }
            }
        }
    }

    /**
     * A stored value that is not a Date is logged and reported as null instead of throwing.
     */
    public Date getDateValue()
    {
        Date value;

        try
        {
            value = (Date)_value;
        }
        catch (ClassCastException ex)
        {
            Logger.logMessage(Logger.LogType.Error, ex.toString());

            value = null;
        }

        return value;
    }

    public void setDateValue(Date value) throws Exception
    {
        setValue(value);
    }

    /**
     * Entries linked to an audited entry have no default; otherwise the definition's default text
     * is returned, without the per-line rules.
     */
    public String getDefaultValue()
    {
        String result;

        if (_auditedSurveySectionEntryId != null)
        {
            result = null;
        }
        else
        {
            result = _surveySectionEntryDefinition.getDefaultValue();
        }

        return result;
    }

    /**
     * Applies the answer remembered from an earlier entry. The pair holds the id of that earlier
     * entry, used to load its selected ids, and its value as text.
     */
    public void setDefaultValue(Pair<Integer, String> lastValue) throws Exception
    {
        // Only a new, still empty entry takes the remembered answer as its value; any other entry
        // only gets it as the initial value used by restoreInitialValue.
        if (isNewEntry() == true && _value == null && _entityElementList.isEmpty() == true)
        {
            // Set in both branches, so hasAnswer treats the entry as having a default either way.
            _hasDefaultValue = true;

            AttributeValueType valueType = getValueType();
            Integer surveySectionEntryId = lastValue.first;
            String value = lastValue.second;

            switch (valueType)
            {
                case Text:
                case Integer:
                case Decimal:
                case Boolean:
                case DateTime:
                case ShortDate:
                case Time:

                    // Text is parsed by type, for example a date through SqlDateFormatter and a
                    // boolean into one or zero; this overload does not rerun dependent formulas.
                    setValue(value, valueType);

                    break;

                case OneOfMany:
                case ManyOfMany:

                    if (surveySectionEntrySelectedValueRepositoryrepository == null)
                    {
                        surveySectionEntrySelectedValueRepositoryrepository = new SurveySectionEntrySelectedValueRepository(null);
                    }

                    // Selected ids of the earlier entry replace the current selection, and
                    // setEntityElementList reruns the formulas.
                    List<Integer> answers = surveySectionEntrySelectedValueRepositoryrepository.findAll(surveySectionEntryId);

                    setEntityElementList(answers);

                    break;
            }

            // The applied value also becomes the initial value, so hiding and showing the entry
            // brings it back.
            rememberInitialValue();
        }
        else
        {
            _hasDefaultValue = true;

            AttributeValueType valueType = getValueType();
            Integer surveySectionEntryId = lastValue.first;
            String value = lastValue.second;
            List<Integer> answers;

            switch (valueType)
            {
                case Text:

                    _initialValue = value;

                    break;

                case Integer:
                case Decimal:

                    if (value != null)
                    {
                        // Parsed with the value format when one is set, else rounded half up to
                        // two decimals; for example "2.345" without a format becomes 2.35.
                        _initialValue = getFormattedNumberValue(value);

                    }
                    else
                    {
                        _initialValue = null;
                    }

                    break;

                case Boolean:

                    if (value != null)
                    {
                        // Stored in the same one-or-zero BigDecimal form that setValue uses for
                        // booleans.
                        _initialValue = BooleanTools.getBooleanValue(value) ? BigDecimal.ONE : BigDecimal.ZERO;
                    }
                    else
                    {
                        _initialValue = null;
                    }

                    break;

                case OneOfMany:
                case ManyOfMany:

                    if (surveySectionEntrySelectedValueRepositoryrepository == null)
                    {
                        surveySectionEntrySelectedValueRepositoryrepository = new SurveySectionEntrySelectedValueRepository(null);
                    }

                    answers = surveySectionEntrySelectedValueRepositoryrepository.findAll(surveySectionEntryId);

                    _initialValue = answers;

                    break;

                case DateTime:
                case ShortDate:
                case Time:

                    // The parse result is stored as is; a null text reaches SqlDateFormatter
                    // unchanged.
                    _initialValue = SqlDateFormatter.parse(value);

                    break;
            }
        }
    }

    /**
     * Returns the default in the form a caller compares against: definition text for scalar types,
     * the default element id for list types, and null for binary types.
     */
    public Object getDefaultValueByType()
    {
        AttributeValueType valueType = getValueType();
        Object defaultValue;

        switch (valueType)
        {
            case Text:
            case Integer:
            case Decimal:
            case Boolean:
            case DateTime:
            case ShortDate:
            case Time:

                defaultValue = getDefaultValue();
                break;


            case OneOfMany:
            case ManyOfMany:

                defaultValue = _surveySectionEntryDefinition.getDefaultValueEntryId();
                break;

            default:
                defaultValue = null;
                break;
        }

        return defaultValue;
    }

    /**
     * List types show the cached display text rather than ids; integers and decimals return the
     * BigDecimal.
     */
    public Object getDisplayValue()
    {
        AttributeValueType valueType = getValueType();
        Object textValue;

        switch (valueType)
        {
            case Text:

                textValue = getTextValue();
                break;

            case Integer:
            case Decimal:

                textValue = getDoubleValue();
                break;

            case Boolean:

                textValue = getBooleanValue();
                break;

            case OneOfMany:
            case ManyOfMany:

                textValue = getListDisplayValue();
                break;

            case DateTime:
            case ShortDate:
            case Time:

                textValue = getDateValue();
                break;

            default:
                textValue = null;
                break;
        }

        return textValue;
    }

    public BigDecimal getDoubleValue()
    {
        return (BigDecimal)_value;
    }

    /**
     * Returns an id only when exactly one is selected; an empty or multiple selection gives null.
     */
    public Integer getEntityElementId()
    {
        Integer result = null;

        if (_entityElementList.size() == 1)
        {
            result = _entityElementList.get(0);
        }

        return result;
    }

    /**
     * Always reruns dependent formulas; use the two-argument overload to skip that.
     */
    public void setEntityElementId(Integer entityElementId) throws Exception
    {
        setEntityElementId(entityElementId, true);
    }

    public List<Integer> getEntityElementList()
    {
        return _entityElementList;
    }

    public void setEntityElementList(List<Integer> entityElementList) throws Exception
    {
        setEntityElementList(entityElementList, true);
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    @Override
    public List<SurveyFormula> getFormulas()
    {
        return _formulaCollection;
    }

    public Integer getId()
    {
        return _id;
    }

    /**
     * Raises a property change and marks the entity modified on every call.
     */
    public void setId(Integer id) throws Exception
    {
        _id = id;

        onPropertyChange("Id", _id);

        modified();
    }

    /**
     * intValue drops the fraction, so a stored 3.99 gives 3.
     */
    public Integer getIntegerValue()
    {
        return _value != null ? ((BigDecimal)_value).intValue() : null;
    }

    public void setIntegerValue(Integer value) throws Exception
    {
        setValue(value);
    }

    public Integer getLineElementId()
    {
        return _lineElementId;
    }

    /**
     * A different line clears the initialized flag so that getSurveySectionEntryRules may look the
     * rules up again.
     */
    public void setLineElementId(Integer lineElementId)
    {
        boolean lineElementIdChanged = !Binding.objectsEqual(_lineElementId, lineElementId);

        _lineElementId = lineElementId;

        if (lineElementIdChanged == true)
        {
            _surveySectionEntryRulesInitialized = false;
        }
    }

    public String getListDisplayValue()
    {
        return _listDisplayValue;
    }

    public void setListDisplayValue(String displayValue)
    {
        // The display value is built from the selected elements.
    }

    /**
     * Builds the photo history context on first use from section and survey ids and keeps it.
     */
    @Override
    public IPhotoHistoryContext getPhotoHistoryContext()
    {
        // With no section it stays null. Both branches pass the same section and survey ids; only
        // a linked consumer promotion adds its definition and type ids.
        if (_photoHistoryContext == null && _surveySection != null)
        {
            Survey survey = _surveySection.getSurvey();
            ConsumerPromotion linkedConsumerPromotion = survey.getLinkedConsumerPromotion();

            if (linkedConsumerPromotion != null)
            {
                _photoHistoryContext = new PhotoHistoryContext(_surveySection.getEntityId()
                    , _surveySection.getEntityElementId()
                    , null
                    , PhotoHistoryContextType.Survey.getValue()
                    , survey.getDefinitionId()
                    , survey.getClientPartyRoleId()
                    , true
                    , _surveySectionEntryDefinitionId
                    , survey.getPartyRoleShortName()
                    , _surveySection.getLineEntityId()
                    , _surveySection.getLineEntityElementId()
                    , survey.getConcernsEntityId()
                    , survey.getConcernsEntityElementId()
                    , survey.getLinkedEntityId()
                    , survey.getLinkedEntityElementId()
                    , linkedConsumerPromotion.getConsumerPromotionDefinitionId()
                    , linkedConsumerPromotion.getConsumerPromotionTypeId());
            }
            else
            {
                _photoHistoryContext = new PhotoHistoryContext(_surveySection.getEntityId()
                    , _surveySection.getEntityElementId()
                    , null
                    , PhotoHistoryContextType.Survey.getValue()
                    , survey.getDefinitionId()
                    , survey.getClientPartyRoleId()
                    , true
                    , _surveySectionEntryDefinitionId
                    , survey.getPartyRoleShortName()
                    , _surveySection.getLineEntityId()
                    , _surveySection.getLineEntityElementId()
                    , survey.getConcernsEntityId()
                    , survey.getConcernsEntityElementId()
                    , survey.getLinkedEntityId()
                    , survey.getLinkedEntityElementId()
                    , null
                    , null);
            }
        }

        return _photoHistoryContext;
    }

    @Override
    public void setPhotoHistoryContext(IPhotoHistoryContext photoHistoryContext)
    {
    }

    public SurveySectionEntry getPrevAuditedSurveySectionEntry()
    {
        return _prevAuditedSurveySectionEntry;
    }

    public void setPrevAuditedSurveySectionEntry(SurveySectionEntry prevAuditedSurveySectionEntry)
    {
        _prevAuditedSurveySectionEntry = prevAuditedSurveySectionEntry;
    }

    /**
     * Per-line rules win; the definition's required formula is the fallback.
     */
    @Override
    public SurveyFormula getRequiredTransformedFormula()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        SurveyFormula requiredFormula = null;

        if (surveySectionEntryRules != null)
        {
            requiredFormula = surveySectionEntryRules.getRequiredTransformedFormula();
        }

        if (requiredFormula == null)
        {
            requiredFormula = _surveySectionEntryDefinition.getRequiredTransformedFormula();
        }

        return requiredFormula;
    }

    /**
     * Gives the toString of whatever is stored, such as "12.50" for a two-decimal BigDecimal.
     */
    public String getStringValue()
    {
        return _value != null ? _value.toString() : null;
    }

    /**
     * Digits are extracted by ValueFormatter before parsing, and no range check is applied, unlike
     * setBigDecimalValue. Null or empty text clears the value.
     */
    public void setStringValue(String value) throws Exception
    {
        BigDecimal decimalValue;

        if (value != null && !value.isEmpty())
        {
            decimalValue = new BigDecimal(ValueFormatter.getNumericString(value).toString());
        }
        else
        {
            decimalValue = null;
        }

        setValue(decimalValue);
    }

    /**
     * Null when no section has been set.
     */
    @Override
    public Survey getSurvey()
    {
        Survey result = null;

        if (_surveySection != null)
        {
            result = _surveySection.getSurvey();
        }

        return result;
    }

    @Override
    public SurveyElementKey getSurveyElementKey()
    {
        return _surveyElementKey;
    }

    @Override
    public void setSurveyElementKey(SurveyElementKey surveyElementKey)
    {
        _surveyElementKey = surveyElementKey;
    }

    /**
     * Resolved once, from the per-line rules first and the definition second, then reused; a
     * change to the rules after that is not picked up.
     */
    public SurveyElementSaveMode getSurveyElementSaveMode()
    {
        if (_surveyElementSaveMode == null)
        {
            SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();

            if (surveySectionEntryRules != null)
            {
                _surveyElementSaveMode = surveySectionEntryRules.getSurveyElementSaveMode();
            }

            if (_surveyElementSaveMode == null)
            {
                _surveyElementSaveMode = _surveySectionEntryDefinition.getSurveyElementSaveMode();
            }
        }

        return _surveyElementSaveMode;
    }

    public SurveySection getSurveySection()
    {
        return _surveySection;
    }

    public void setSurveySection(SurveySection surveySection)
    {
        _surveySection = surveySection;
    }

    /**
     * Both section id getters require setSurveySection to have been called.
     */
    public Integer getSurveySectionEntityElementId()
    {
        return _surveySection.getEntityElementId();
    }

    public Integer getSurveySectionEntityId()
    {
        return _surveySection.getEntityId();
    }

    public List<SurveySectionEntryBinaryValue> getSurveySectionEntryBinaryValue()
    {
        return _surveySectionEntryBinaryValue;
    }

    /**
     * Counts only files not marked Deleted.
     */
    public int getSurveySectionEntryBinaryValueCount()
    {
        Integer result = 0;

        for (SurveySectionEntryBinaryValue surveySectionEntryBinaryValue : _surveySectionEntryBinaryValue)
        {
            EntityState state = surveySectionEntryBinaryValue.getState();

            if (state != EntityState.Deleted)
            {
                result++;
            }
        }

        return result;
    }

    /**
     * Collects file names of live items, in list order.
     */
    public ArrayList<String> getSurveySectionEntryBinaryValueNameCollection()
    {
        ArrayList<String> result = new ArrayList<String>();

        for (SurveySectionEntryBinaryValue surveySectionEntryBinaryValue : _surveySectionEntryBinaryValue)
        {
            EntityState state = surveySectionEntryBinaryValue.getState();

            if (state != EntityState.Deleted)
            {
                String fileName = surveySectionEntryBinaryValue.getFileName();

                result.add(fileName);
            }
        }

        return result;
    }

    /**
     * Each live item becomes a PhotoFile tagged with its source item, so a caller can map a chosen
     * PhotoFile back to the binary value. The current time is passed next to the item's own create
     * date.
     */
    public List<PhotoFile> getSurveySectionEntryBinaryValuePhotoFile()
    {
        List<SurveySectionEntryBinaryValue> collection = getSurveySectionEntryBinaryValue();
        List<PhotoFile> result = new ArrayList<PhotoFile>(collection.size());

        for (SurveySectionEntryBinaryValue item : collection)
        {
            if (item.getState() != EntityState.Deleted)
            {
                PhotoFile file = new PhotoFile(item.getFileName(), item.getThumbnail(), item.getName(), item.getSize(), item.getFileType(), new Date(), item.getCreateDate());

                file.setTag(item);
                result.add(file);
            }
        }

        return result;
    }

    public SurveySectionEntryDefinition getSurveySectionEntryDefinition()
    {
        return _surveySectionEntryDefinition;
    }

    /**
     * The field is assigned before setupValueFormat, which reads it, and the entry registers
     * itself with the definition before the change is published.
     */
    public void setSurveySectionEntryDefinition(@NonNull SurveySectionEntryDefinition surveySectionEntryDefinition) throws Exception
    {
        _surveySectionEntryDefinitionId = surveySectionEntryDefinition.getId();
        _surveySectionEntryDefinition = surveySectionEntryDefinition;
        setupValueFormat(_surveySectionEntryDefinition);

        _surveySectionEntryDefinition.addEntry(this);

        onPropertyChange("SurveySectionEntryDefinitionId", _surveySectionEntryDefinitionId);

        modified();
    }

    public Integer getSurveySectionEntryDefinitionId()
    {
        return _surveySectionEntryDefinitionId;
    }

    /**
     * Looks the definition up by id and, when a section is set, attaches the section's survey to
     * it before registering this entry.
     */
    public void setSurveySectionEntryDefinitionId(int surveySectionEntryDefinitionId) throws Exception
    {
        _surveySectionEntryDefinitionId = surveySectionEntryDefinitionId;
        _surveySectionEntryDefinition = SurveySectionEntryDefinition.find(surveySectionEntryDefinitionId);
        setupValueFormat(_surveySectionEntryDefinition);

        if (_surveySection != null)
        {
            _surveySectionEntryDefinition.setSurvey(_surveySection.getSurvey());
        }


        _surveySectionEntryDefinition.addEntry(this);

        onPropertyChange("SurveySectionEntryDefinitionId", _surveySectionEntryDefinitionId);

        modified();
    }

    /**
     * Looks up the per-line rules lazily in the survey's map keyed by definition id and line
     * element id, and caches the result.
     */
    public SurveySectionEntryRules getSurveySectionEntryRules()
    {
        if ((_surveySectionEntryRules == null) && (_surveySection != null) && (_surveySectionEntryRulesInitialized == false))
        {
            // Both ids are needed for the key; if either is missing the result is null and the
            // lookup is tried again on a later call.
            if (_surveySectionEntryDefinitionId != null && _lineElementId != null)
            {
                Survey survey = _surveySection.getSurvey();

                Map<Pair<Integer, Integer>, SurveySectionEntryRules> surveySectionEntryProperties = survey.getSurveySectionEntryProperties();
                Pair<Integer, Integer> key = Pair.create(_surveySectionEntryDefinitionId, _lineElementId);

                _surveySectionEntryRules = surveySectionEntryProperties.get(key);

                if (_surveySectionEntryRules != null)
                {
                    // The found rules are given the definition's value type.
                    _surveySectionEntryRules.setAttributeValueTypeId(getSurveySectionEntryDefinition().getAttributeValueType());
                }

                _surveySectionEntryRulesInitialized = true;
            }
            else
            {
                _surveySectionEntryRules = null;
            }
        }

        return _surveySectionEntryRules;
    }

    /**
     * Combines the two checks: both true give InBothDirections, one gives FromSurvey or ToSurvey,
     * and neither gives null.
     */
    public SurveySectionEntrySynchronizationDirection getSurveySectionEntrySynchronizationDirection()
    {
        boolean canSynchronizeFromSurvey = canSynchronizeFromSurvey();
        boolean canSynchronizeToSurvey = canSynchronizeToSurvey();
        SurveySectionEntrySynchronizationDirection result;

        if (canSynchronizeFromSurvey && canSynchronizeToSurvey)
        {
            result = SurveySectionEntrySynchronizationDirection.InBothDirections;
        }
        else if (canSynchronizeFromSurvey)
        {
            result = SurveySectionEntrySynchronizationDirection.FromSurvey;
        }
        else if (canSynchronizeToSurvey)
        {
            result = SurveySectionEntrySynchronizationDirection.ToSurvey;
        }
        else
        {
            result = null;
        }

        return result;
    }

    public SurveySectionEntrySynchronizationSource getSurveySectionEntrySynchronizationSource()
    {
        // The definition value is the default; the rules override it only with a non-null value.
        SurveySectionEntrySynchronizationSource result = _surveySectionEntryDefinition.getSurveySectionEntrySynchronizationSource();
        SurveySectionEntryRules entryRules = getSurveySectionEntryRules();

        if (entryRules != null)
        {
            SurveySectionEntrySynchronizationSource entryRulesResult = entryRules.getSurveySectionEntrySynchronizationSource();

            if (entryRulesResult != null)
            {
                result = entryRulesResult;
            }
        }

        return result;
    }

    @Nullable
    public Integer getSurveySectionFormulaEntityElementId()
    {
        return _surveySection.getFormulaEntityElementId();
    }

    @Nullable
    public Integer getSurveySectionFormulaEntityId()
    {
        return _surveySection.getFormulaEntityId();
    }

    public Integer getSurveySectionId()
    {
        return _surveySectionId;
    }

    public void setSurveySectionId(Integer surveySectionId) throws Exception
    {
        _surveySectionId = surveySectionId;

        onPropertyChange("SurveySectionId", _surveySectionId);

        modified();
    }

    /**
     * Same choice as the synchronization source: the definition value unless the rules hold a
     * non-null one. The two methods below follow the same pattern.
     */
    public Integer getSynchronizationEntityElementId()
    {
        Integer result = _surveySectionEntryDefinition.getSynchronizationEntityElementId();
        SurveySectionEntryRules entryRules = getSurveySectionEntryRules();

        if (entryRules != null)
        {
            Integer entryRulesResult = entryRules.getSynchronizationEntityElementId();

            if (entryRulesResult != null)
            {
                result = entryRulesResult;
            }
        }

        return result;
    }

    public Integer getSynchronizationFeatureEntityElementId()
    {
        Integer result = _surveySectionEntryDefinition.getSynchronizationFeatureEntityElementId();
        SurveySectionEntryRules entryRules = getSurveySectionEntryRules();

        if (entryRules != null)
        {
            Integer entryRulesResult = entryRules.getSynchronizationFeatureEntityElementId();

            if (entryRulesResult != null)
            {
                result = entryRulesResult;
            }
        }

        return result;
    }

    public Integer getSynchronizationFeatureEntityId()
    {
        Integer result = _surveySectionEntryDefinition.getSynchronizationFeatureEntityId();
        SurveySectionEntryRules entryRules = getSurveySectionEntryRules();

        if (entryRules != null)
        {
            Integer entryRulesResult = entryRules.getSynchronizationFeatureEntityId();

            if (entryRulesResult != null)
            {
                result = entryRulesResult;
            }
        }

        return result;
    }

    public Integer getTextColor() throws Exception
    {
        return _textColor;
    }

    public void setTextColor(Integer textColor) throws Exception
    {
        _textColor = textColor;

        onPropertyChange("TextColor", _textColor);

        modified();
    }

    @Override
    public SurveyFormula getTextColorTransformedFormula()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        SurveyFormula textColorFormula = null;

        if (surveySectionEntryRules != null)
        {
            textColorFormula = surveySectionEntryRules.getTextColorTransformedFormula();
        }

        if (textColorFormula == null)
        {
            textColorFormula = _surveySectionEntryDefinition.getTextColorTransformedFormula();
        }

        return textColorFormula;
    }

    public String getTextValue()
    {
        return (String)_value;
    }

    public void setTextValue(String value) throws Exception
    {
        setValue(value);
    }

    public Integer getThresholdId()
    {
        return _thresholdId;
    }

    /**
     * A changed threshold id looks up its color in ThresholdService and passes it through
     * setColorRGB; clearing the id clears the color. Example: going from null to 7 fetches the
     * color of threshold 7.
     */
    public void setThresholdId(Integer thresholdId) throws Exception
    {
        if ((_thresholdId != null || thresholdId != null)
                && (_thresholdId == null || thresholdId == null || !_thresholdId.equals(thresholdId)))
        {
            Integer colorRgb = thresholdId != null
                    ? ThresholdService.getInstance().getColorRGB(thresholdId)
                    : null;

            setColorRGB(colorRgb);
        }

        _thresholdId = thresholdId;

        // Marks the entity modified even when the id did not change.
        modified();
    }

    /**
     * Live items in list order; unlike the counting helpers this checks isDeleted rather than the
     * entity state.
     */
    public List<SurveySectionEntryBinaryValue> getUndeletedSurveySectionEntryBinaryValue()
    {
        int size = _surveySectionEntryBinaryValue.size();
        List<SurveySectionEntryBinaryValue> result = new ArrayList<SurveySectionEntryBinaryValue>(size);

        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                SurveySectionEntryBinaryValue binaryValue = _surveySectionEntryBinaryValue.get(i);

                if (!binaryValue.isDeleted())
                {
                    result.add(binaryValue);
                }
            }
        }
        return result;
    }

    /**
     * Every value-related property name is checked by validateValue, so the result depends on the
     * value type, not on which property name was asked for.
     */
    @Override
    public PropertyValidation getValidateInfo(String propertyName) throws Exception
    {
        PropertyValidation result;

        if (propertyName.equals("Value") ||
            propertyName.equals("IntegerValue") ||
            propertyName.equals("BigDecimalValue") ||
            propertyName.equals("StringValue") ||
            propertyName.equals("TextValue") ||
            propertyName.equals("BooleanValue") ||
            propertyName.equals("DateValue"))
        {
            result = validateValue();
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    public Object getValue()
    {
        return _value;
    }

    /**
     * Switches on the cached _valueType. List types and binaries give null because their answer is
     * not kept in _value.
     */
    public String getValueAsString()
    {
        String result = null;

        if (_value != null)
        {
            switch (_valueType)
            {
                case Text:
                    result = (String)_value;
                    break;
                case Integer:
                case Decimal:
                    // With a format the exact digits are written, so 12.50 stays "12.50"; without
                    // one RoundUtils produces the text.
                    if (_valueFormat != null)
                    {
                        result = ((BigDecimal)_value).toPlainString();
                    }
                    else
                    {
                        result = RoundUtils.roundValueToText((BigDecimal)_value);
                    }
                    break;
                case Boolean:
                    // The boolean is rounded to a whole number, so ONE gives "1" and ZERO gives
                    // "0".
                    BigInteger integerValue = RoundUtils.roundToBigInteger((BigDecimal)_value);

                    if (integerValue == null)
                    {
                        result = null;
                    }
                    else
                    {
                        result = integerValue.toString();
                    }

                    break;
                case DateTime:
                case ShortDate:
                case Time:
                    result = SqlDateFormatter.format((Date)_value);
                    break;
            }
        }

        return result;
    }

    /**
     * Returns the answer in its natural type. ManyOfMany ids are joined by CSVUtil into one
     * string, and an empty selection gives null.
     */
    public Object getValueByType()
    {
        AttributeValueType valueType = getValueType();
        Object textValue;

        switch (valueType)
        {
            case Text:

                textValue = getTextValue();
                break;

            case Integer:
            case Decimal:

                textValue = getDoubleValue();
                break;

            case Boolean:

                textValue = getBooleanValue();
                break;

            case OneOfMany:

                textValue = getEntityElementId();
                break;

            case ManyOfMany:

                List<Integer> elementList = getEntityElementList();

                textValue = elementList != null && !elementList.isEmpty() ? CSVUtil.arrayListToString(elementList) : null;
                break;

            case DateTime:
            case ShortDate:
            case Time:

                textValue = getDateValue();
                break;

            default:
                textValue = null;
                break;
        }

        return textValue;
    }

    public String getValueFormat()
    {
        return _valueFormat;
    }

    public void setValueFormat(@Nullable String valueFormat)
    {
        _valueFormat = valueFormat;
    }

    /**
     * Taken from the definition on first use and cached; setValueType can override it.
     */
    public AttributeValueType getValueType()
    {
        if (_valueType == null)
        {
            SurveySectionEntryDefinition definition = getSurveySectionEntryDefinition();

            _valueType = definition.getAttributeValueType();
        }

        return _valueType;
    }

    public void setValueType(AttributeValueType valueType)
    {
        _valueType = valueType;
    }

    /**
     * The rules' rule set wins; the definition's is used when the rules have none and a definition
     * is set.
     */
    @Override
    public Integer getVisibleRuleSetId()
    {
        Integer visibleRuleSetId = null;
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();

        if (surveySectionEntryRules != null)
        {
            visibleRuleSetId = surveySectionEntryRules.getVisibleRuleSetId();
        }

        if (visibleRuleSetId == null && _surveySectionEntryDefinition != null)
        {
            visibleRuleSetId = _surveySectionEntryDefinition.getVisibleRuleSetId();
        }

        return visibleRuleSetId;
    }

    @Override
    public SurveyFormula getEnabledTransformedFormula()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        SurveyFormula enabledFormula = null;

        if (surveySectionEntryRules != null)
        {
            enabledFormula = surveySectionEntryRules.getEnabledTransformedFormula();
        }

        if (enabledFormula == null)
        {
            enabledFormula = _surveySectionEntryDefinition.getEnabledTransformedFormula();
        }

        return enabledFormula;
    }

    /**
     * Unlike the other formula getters, there is no definition fallback; the definition's own
     * visibility is handled in recalculateVisibility.
     */
    @Override
    public SurveyFormula getVisibleTransformedFormula()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();

        return surveySectionEntryRules != null ? surveySectionEntryRules.getVisibleTransformedFormula() : null;
    }

    @Override
    public Integer getEnabledRuleSetId()
    {
        Integer enabledRuleId = null;
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();

        if (surveySectionEntryRules != null)
        {
            enabledRuleId = surveySectionEntryRules.getEnabledRuleSetId();
        }

        if (enabledRuleId == null && _surveySectionEntryDefinition != null)
        {
            enabledRuleId = _surveySectionEntryDefinition.getEnabledRuleSetId();
        }

        return enabledRuleId;
    }

    @Override
    public Integer getRequiredRuleSetId()
    {
        Integer requiredRuleId = null;
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();

        if (surveySectionEntryRules != null)
        {
            requiredRuleId = surveySectionEntryRules.getRequiredRuleSetId();
        }

        if (requiredRuleId == null && _surveySectionEntryDefinition != null)
        {
            requiredRuleId = _surveySectionEntryDefinition.getRequiredRuleSetId();
        }

        return requiredRuleId;
    }

    /**
     * An entry counts as answered when it has a selection, a file, a value, an audited answer the
     * survey is set to check, or a flagged default while the value is null.
     */
    public boolean hasAnswer() throws Exception
    {
        AttributeValueType valueType = getValueType();
        final int size = getEntityElementList().size();

        boolean listHasAnswer = (valueType.equals(AttributeValueType.ManyOfMany) || valueType.equals(AttributeValueType.OneOfMany)) && size > 0;
        final int binarySize = getSurveySectionEntryBinaryValue().size();
        boolean photoHasAnswer = (valueType.equals(AttributeValueType.Photo) || valueType.equals(PhotoCollectionAttributeValueType) || valueType.equals(AttributeValueType.Binary) || valueType.equals(AttributeValueType.BinaryCollection)) && binarySize > 0;
        boolean answerExist = getAuditedSurveySectionEntryId() != null;
        // Requires the section and its survey to be set.
        boolean controlEmployerVisibilityAnswerInAuditVisit = _surveySection.getSurvey().isControlEmployerVisibilityAnswerInAuditVisit();
        boolean hasValueFromDefault = getValue() == null && hasDefaultValue() == true;

        return listHasAnswer || photoHasAnswer
                || getValue() != null
                || (answerExist && controlEmployerVisibilityAnswerInAuditVisit)
                || hasValueFromDefault;
    }

    public boolean hasDefaultValue()
    {
        return _hasDefaultValue;
    }

    /**
     * Stops at the first item not marked Deleted; an empty list gives false.
     */
    public boolean isAnyPhoto()
    {
        boolean result = false;
        int size = _surveySectionEntryBinaryValue.size();

        for (int i = 0; i < size && result == false; i++)
        {
            SurveySectionEntryBinaryValue item = _surveySectionEntryBinaryValue.get(i);

            if (item.getState() != EntityState.Deleted)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    public boolean isCalculateFromFormula()
    {
        return _calculateFromFormula;
    }

    public void setCalculateFromFormula(boolean calculateFromFormula)
    {
        _calculateFromFormula = calculateFromFormula;
    }

    public boolean isCheckValidation()
    {
        return _checkValidation;
    }

    public void setCheckValidation(boolean checkValidation)
    {
        _checkValidation = checkValidation;
    }

    /**
     * Computes the enabled flag on first use, then combines it with section visibility and the
     * audit mode.
     */
    public boolean isEnabled() throws Exception
    {
        if (_isEnabled == null)
        {
            recalculateEnabled();
        }

        SurveySectionEntryDefinition surveySectionEntryDefinition = getSurveySectionEntryDefinition();

        boolean isAudited = getSurvey().getAuditedSurveyId() != null;
        // A hidden section disables the entry even when its own flag is true.
        boolean isSectionEnabled = _isEnabled && isSectionVisible();

        // In an audited survey an entry whose definition audit mode is NOT_FOR_CONTROL is never
        // enabled; otherwise the result is the cached flag combined with section visibility.
        return isSectionEnabled && isAudited && surveySectionEntryDefinition.getSurveySectionEntryAuditModeId().equals(SurveySectionEntryDefinitionAuditMode.NOT_FOR_CONTROL.getValue()) ? false : isSectionEnabled;
    }

    @Override
    public boolean isMulti()
    {
        // Only PhotoCollection counts as multi; BinaryCollection does not.
        return getValueType() == PhotoCollectionAttributeValueType;
    }

    @Override
    public boolean isReadOnly() throws Exception
    {
        return !isEnabled();
    }

    @Override
    public boolean isRequired() throws Exception
    {
        // Computed once through recalculateRequired, then reused; a hidden section makes the entry
        // not required.
        if (_isRequired == null)
        {
            recalculateRequired();
        }

        return _isRequired && isSectionVisible();
    }

    public boolean isSectionDynamic()
    {
        boolean result = false;

        if (_surveySection != null)
        {
            result = _surveySection.isDynamic();
        }

        return result;
    }

    public boolean isValid()
    {
        return _isValid;
    }

    public boolean isValueFromAudited()
    {
        return _valueFromAudited;
    }

    public void setValueFromAudited(boolean valueFromAudited)
    {
        _valueFromAudited = valueFromAudited;
    }

    /**
     * An entry is visible only when its section is; the cached flag is then adjusted for audited
     * and non-audited surveys before it is read.
     */
    @Override
    public boolean isVisible() throws Exception
    {
        boolean result = false;

        if (isSectionVisible() == true)
        {
            SurveySectionEntryDefinition surveySectionEntryDefinition = getSurveySectionEntryDefinition();
            final boolean isAudited = getSurvey().getAuditedSurveyId() != null;

            // Recalculated only when the cached flag is unknown and the section itself is visible.
            if (_isVisible == null && _surveySection.isVisible() == true)
            {
                recalculateVisibility();
            }

            // In an audited survey a visible entry takes the definition's audited-column flag,
            // which can hide it.
            if (isAudited && _isVisible)
            {
                _isVisible = surveySectionEntryDefinition._isAuditedColumnFieldVisible;
            }

            // Outside audits, an entry whose definition is not IS_FOR_CONTROL takes the
            // survey-column flag, overwriting the computed value.
            if (!isAudited && !surveySectionEntryDefinition.getSurveySectionEntryAuditModeId().equals(SurveySectionEntryDefinitionAuditMode.IS_FOR_CONTROL.getValue()))
            {
                _isVisible = surveySectionEntryDefinition._isSurveyColumnFieldVisible;
            }

            if (_isVisible && isSectionVisible())
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores a changed visibility and, once the survey is ready, updates the value, notifies
     * listeners and reruns visibility formulas that depend on this entry.
     */
    @Override
    public void setVisible(boolean visible) throws Exception
    {
        if (_isVisible == null || !_isVisible.equals(visible))
        {
            _isVisible = visible;

            Survey survey = getSurvey();

            // Before the survey finishes initializing only the flag is stored, so loading does not
            // fire observers or formula recalculation.
            if (survey == null || survey.isInitialized() == true)
            {
                notifyAllObserversAfterVisibilityChange();

                if (survey != null)
                {
                    survey.recalculateVisibleFormulasDependFromElement(this);
                }
            }
        }
    }

    /**
     * Runs the full chain that follows a visibility change, in a fixed order.
     */
    public void notifyAllObserversAfterVisibilityChange() throws Exception
    {
        // The value is cleared or restored first, so the observers notified below see the updated
        // value.
        updateEntryValueAfterVisibilityChange();

        notifyVisibilityChanged();
        notifyEnabledChanged();
        notifyRequiredChanged();

        // The section is told last, after this entry's own listener.
        notifySurveyContentChanged(this);
    }

    public void notifyEnabledChanged() throws Exception
    {
        if (_stateChanged != null)
        {
            _stateChanged.onEnabledChanged(isEnabled());
        }
    }

    public void notifyRequiredChanged() throws Exception
    {
        if (_stateChanged != null)
        {
            _stateChanged.onRequiredChanged(isRequired());
        }
    }

    public void notifySurveyContentChanged(ISurveyElement element) throws Exception
    {
        if (_surveySection != null)
        {
            _surveySection.notifySurveyContentChanged(element);
        }
    }

    public void notifyVisibilityChanged() throws Exception
    {
        if (_stateChanged != null)
        {
            _stateChanged.onVisibilityChanged(isVisible());
        }
    }

    /**
     * Resolves the upper limit for validation. A rules formula wins even when its result is null;
     * otherwise the rules' static maximum, then the definition's formula or static maximum.
     */
    public Object prepareMaxValue() throws Exception
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        Object maxValue = null;
        boolean isCalculate = false;

        if (surveySectionEntryRules != null)
        {
            SurveyFormula maximumValueTransformedFormula = surveySectionEntryRules.getMaximumValueTransformedFormula();

            if (maximumValueTransformedFormula != null)
            {
                maxValue = SurveyUtils.calculateFormulaResult(maximumValueTransformedFormula, getSurvey(), _surveySection);
                // Marks that a rules formula ran, so a null result is kept instead of falling back
                // to the definition. Example: a rules formula giving null leaves no maximum, while
                // rules without a formula or value fall back.
                isCalculate = true;
            }
            else
            {
                maxValue = surveySectionEntryRules.getMaximumValue();
            }
        }

        if (maxValue == null && isCalculate == false)
        {
            SurveySectionEntryDefinition definition = getSurveySectionEntryDefinition();
            SurveyFormula maximumValueTransformedFormula = definition.getMaximumValueTransformedFormula();

            if (maximumValueTransformedFormula != null)
            {
                maxValue = SurveyUtils.calculateFormulaResult(maximumValueTransformedFormula, getSurvey(), _surveySection);
            }
            else
            {
                maxValue = definition.getMaximumValue();
            }
        }

        return maxValue;
    }

    /**
     * Mirrors prepareMaxValue for the lower limit, with the same precedence and the same rule that
     * a null rules formula result blocks the fallback.
     */
    public Object prepareMinValue() throws Exception
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        Object minValue = null;
        boolean isCalculate = false;

        if (surveySectionEntryRules != null)
        {
            SurveyFormula minimumValueTransformedFormula = surveySectionEntryRules.getMinimumValueTransformedFormula();

            if (minimumValueTransformedFormula != null)
            {
                minValue = SurveyUtils.calculateFormulaResult(minimumValueTransformedFormula, getSurvey(), _surveySection);
                isCalculate = true;
            }
            else
            {
                minValue = surveySectionEntryRules.getMinimumValue();
            }
        }

        if (minValue == null && isCalculate == false)
        {
            SurveySectionEntryDefinition definition = getSurveySectionEntryDefinition();
            SurveyFormula minimumValueTransformedFormula = definition.getMinimumValueTransformedFormula();

            if (minimumValueTransformedFormula != null)
            {
                minValue = SurveyUtils.calculateFormulaResult(minimumValueTransformedFormula, getSurvey(), _surveySection);
            }
            else
            {
                minValue = definition.getMinimumValue();
            }
        }

        return minValue;
    }

    /**
     * Evaluates the background color formula of the rules, falling back to the definition's
     * formula when the rules give null, and stores the result.
     */
    @Override
    public boolean recalculateBackgroundColor() throws Exception
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        Survey survey = _surveySection.getSurvey();
        BigDecimal formulaBackgroundColor = null;

        if (surveySectionEntryRules != null)
        {
            SurveyFormula backgroundColorFormula = surveySectionEntryRules.getBackgroundColorTransformedFormula();

            formulaBackgroundColor = (BigDecimal)SurveyUtils.calculateFormulaResult(backgroundColorFormula, survey, _surveySection);
        }

        if (formulaBackgroundColor == null)
        {
            SurveyFormula backgroundColorFormula = _surveySectionEntryDefinition.getBackgroundColorTransformedFormula();

            formulaBackgroundColor = (BigDecimal)SurveyUtils.calculateFormulaResult(backgroundColorFormula, survey, _surveySection);
        }

        // The formula result is truncated to an int color; the setter runs even when nothing
        // changed, and the return tells the caller whether it did.
        Integer backgroundColor = formulaBackgroundColor == null ? null : formulaBackgroundColor.intValue();
        boolean changed = !Binding.objectsEqual(backgroundColor, _backgroundColor);

        setBackgroundColor(backgroundColor);

        return changed;
    }

    /**
     * Recomputes enabled from the rule set and formula chosen by the getters above.
     */
    @Override
    public boolean recalculateEnabled() throws Exception
    {
        Integer enabledRuleId = getEnabledRuleSetId();
        SurveyFormula enabledFormula = getEnabledTransformedFormula();
        Survey survey = _surveySection.getSurvey();

        // SurveyUtils combines the rule set and formula; the setter always fires its event, while
        // the state listener is told only on a change.
        boolean isEnabled = SurveyUtils.calculateRuleAndFormula(enabledRuleId, enabledFormula, survey, this);
        boolean changed = !Binding.objectsEqual(isEnabled, _isEnabled);

        setIsEnabled(isEnabled);

        if (changed)
        {
            notifyEnabledChanged();
        }

        return changed;
    }

    /**
     * Same scheme as recalculateEnabled, for the required flag.
     */
    @Override
    public boolean recalculateRequired() throws Exception
    {
        Integer requiredRuleId = getRequiredRuleSetId();
        SurveyFormula requiredFormula = getRequiredTransformedFormula();
        Survey survey = _surveySection.getSurvey();

        boolean isRequired = SurveyUtils.calculateRuleAndFormula(requiredRuleId, requiredFormula, survey, this);
        boolean changed = !Binding.objectsEqual(isRequired, _isRequired);

        setIsRequired(isRequired);

        if (changed)
        {
            notifyRequiredChanged();
        }

        return changed;
    }

    /**
     * Hands every formula that registered on this entry to the single value listener; with no
     * listener nothing happens.
     */
    public void recalculateSurveyFormulas() throws Exception
    {
        if (_entryValueChanged != null)
        {
            _entryValueChanged.valueChanged(_formulaCollection, this);
        }
    }

    /**
     * Same scheme as recalculateBackgroundColor, for the text color.
     */
    @Override
    public boolean recalculateTextColor() throws Exception
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        Survey survey = _surveySection.getSurvey();
        BigDecimal formulaTextColor = null;

        if (surveySectionEntryRules != null)
        {
            SurveyFormula textColorTransformedFormula = surveySectionEntryRules.getTextColorTransformedFormula();

            formulaTextColor = (BigDecimal)SurveyUtils.calculateFormulaResult(textColorTransformedFormula, survey, _surveySection);
        }

        if (formulaTextColor == null)
        {
            SurveyFormula textColorTransformedFormula = _surveySectionEntryDefinition.getTextColorTransformedFormula();

            formulaTextColor = (BigDecimal)SurveyUtils.calculateFormulaResult(textColorTransformedFormula, survey, _surveySection);
        }

        Integer textColor = formulaTextColor == null ? null : formulaTextColor.intValue();
        boolean changed = !Binding.objectsEqual(textColor, _textColor);

        setTextColor(textColor);

        return changed;
    }

    @Override
    public boolean recalculateVisibility() throws Exception
    {
        Survey survey = _surveySection.getSurvey();

        // The definition's own visibility is evaluated first; only when it is visible may the
        // per-line rule set and formula narrow it further.
        _surveySectionEntryDefinition.recalculateVisibility();

        boolean isVisible = _surveySectionEntryDefinition.isVisible();

        if (isVisible == true)
        {
            SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();

            if (surveySectionEntryRules != null)
            {
                Integer visibleRuleSetId = surveySectionEntryRules.getVisibleRuleSetId();
                SurveyFormula visibleTransformedFormula = surveySectionEntryRules.getVisibleTransformedFormula();

                isVisible = SurveyUtils.calculateRuleAndFormula(visibleRuleSetId, visibleTransformedFormula, survey, this);
            }
        }

        boolean changed = !Binding.objectsEqual(isVisible, _isVisible);

        // setVisible runs the value update and notifications when the flag changes.
        setVisible(isVisible);

        return changed;
    }

    /**
     * Takes a snapshot of the current answer as the initial value. The selection is copied into a
     * new list so later changes to _entityElementList do not alter it.
     */
    public void rememberInitialValue() throws Exception
    {
        AttributeValueType valueType = getValueType();

        switch (valueType)
        {
            case Text:
            case Integer:
            case Decimal:
            case Boolean:
            case DateTime:
            case ShortDate:
            case Time:

                _initialValue = _value;

                break;

            case OneOfMany:
            case ManyOfMany:

                List<Integer> initialValues = new ArrayList<Integer>(_entityElementList.size());

                initialValues.addAll(_entityElementList);

                _initialValue = initialValues;

                break;
        }
    }

    /**
     * Converts a synchronization value to the stored form. Booleans become one or zero; BigDecimal
     * and Float pass through checkRange and the number format; Integer becomes BigDecimal without
     * formatting; Date is kept as is. Other types leave _initialValue unchanged.
     */
    public void rememberInitialValue(Object value) throws Exception
    {
        AttributeValueType valueType = getValueType();
        List<Integer> initialValues;

        switch (valueType)
        {
            case Text:

                _initialValue = value;

                break;

            case Integer:
            case Decimal:
            case Boolean:
            case DateTime:
            case ShortDate:
            case Time:

                if (value instanceof Date)
                {
                    _initialValue = value;
                }
                else if (value instanceof Boolean)
                {
                    Boolean booleanValue = (Boolean)value;

                    _initialValue = booleanValue ? BigDecimal.ONE : BigDecimal.ZERO;
                }
                else if (value instanceof BigDecimal)
                {
                    BigDecimal decimalValue = (BigDecimal)value;

                    decimalValue = checkRange(decimalValue);
                    _initialValue = decimalValue != null ? getFormattedNumberValue(decimalValue) : null;
                }
                else if (value instanceof Float)
                {
                    // A Float goes through its decimal text, so 2.5f becomes BigDecimal 2.5 before
                    // range checking.
                    BigDecimal decimalValue = new BigDecimal(value.toString());

                    decimalValue = checkRange(decimalValue);
                    _initialValue = decimalValue != null ? getFormattedNumberValue(decimalValue) : null;
                }
                else if (value instanceof Integer)
                {
                    Integer integerValue = (Integer)value;

                    _initialValue = BigDecimal.valueOf(integerValue);
                }

                break;

            case OneOfMany:

                // The single id is wrapped in a list so restoreInitialValue can treat both list
                // types alike.
                initialValues = new ArrayList<Integer>();

                initialValues.add((Integer)value);
                _initialValue = initialValues;
                break;

            case ManyOfMany:

                initialValues = new ArrayList<Integer>();

                initialValues.addAll((List<Integer>)value);
                _initialValue = initialValues;
                break;
        }
    }

    /**
     * Puts the remembered initial value back after the entry becomes visible again, then raises
     * the typed property event.
     */
    public void restoreInitialValue() throws Exception
    {
        // Only an empty entry that is not formula-calculated is restored, so a value entered since
        // hiding is kept and formula results are not overwritten.
        if (_value == null && !_calculateFromFormula)
        {
            AttributeValueType valueType = getValueType();

            switch (valueType)
            {
                case Text:
                case Integer:
                case Decimal:
                case Boolean:
                case DateTime:
                case ShortDate:
                case Time:

                    setValue(_initialValue);

                    break;

                case OneOfMany:
                case ManyOfMany:

                    List<Integer> initialValues = (List<Integer>)_initialValue;

                    setEntityElementList(initialValues);

                    break;
            }

            // Events use the type-specific property name so bound views refresh; Integer falls
            // through to also raise the decimal event.
            switch (valueType)
            {
                case Integer:

                    onPropertyChange("IntegerValue", getIntegerValue());

                    // Integer values also notify the decimal property.
                case Decimal:

                    onPropertyChange("DoubleValue", getDoubleValue());

                    break;

                case Boolean:

                    onPropertyChange("BooleanValue", getBooleanValue());

                    break;

                case OneOfMany:

                    onPropertyChange("EntityElementId", getEntityElementId());

                    break;

                case DateTime:
                case ShortDate:
                case Time:

                    onPropertyChange("DateValue", getDateValue());

                    break;
            }
        }
    }

    /**
     * Applies the default from the per-line rules or the definition to a new entry, or only
     * remembers it as the initial value otherwise.
     */
    public void setDefaultValue() throws Exception
    {
        // Defaults are written only to a new, empty entry that was not filled from an audit.
        if (isNewEntry() == true && _value == null && _entityElementList.isEmpty() == true && _valueFromAudited == false)
        {
            AttributeValueType valueType = getValueType();

            switch (valueType)
            {
                case Text:
                case Integer:
                case Decimal:
                case Boolean:
                case DateTime:
                case ShortDate:
                case Time:

                    setSimpleDefaultValue(false, valueType);

                    break;

                case OneOfMany:
                case ManyOfMany:

                    setListDefaultValue(false);

                    break;

                default:
                    break;
            }

            // The applied default becomes the initial value for restoring after a hide.
            rememberInitialValue();

            switch (valueType)
            {
                case Integer:

                    onPropertyChange("IntegerValue", getIntegerValue());

                    // Integer values also notify the decimal property.
                case Decimal:

                    onPropertyChange("DoubleValue", getDoubleValue());

                    break;

                case Boolean:

                    onPropertyChange("BooleanValue", getBooleanValue());

                    break;

                case OneOfMany:

                    onPropertyChange("EntityElementId", getEntityElementId());

                    break;

                case DateTime:
                case ShortDate:
                case Time:

                    onPropertyChange("DateValue", getDateValue());

                    break;
            }
        }
        else
        {
            // For an existing or filled entry the default only seeds the initial value, and only
            // when none is remembered yet.
            if (_initialValue == null)
            {
                AttributeValueType valueType = getValueType();

                if (valueType != null)
                {
                    switch (valueType)
                    {
                        case Text:
                        case Integer:
                        case Decimal:
                        case Boolean:
                        case DateTime:
                        case ShortDate:
                        case Time:

                            setSimpleDefaultValue(true, _valueType);

                            break;

                        case OneOfMany:
                        case ManyOfMany:

                            setListDefaultValue(true);

                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes a value from a synchronization source, extracts the part that fits this entry,
     * remembers it and applies it when the entry is new.
     */
    public void setDefaultValueFromSynchronizationSource(Object valueFromSynchronizationSource) throws Exception
    {
        // The value is processed for a new entry that is empty or holds an audited value, and
        // always when the save mode is DontSave or SaveIfVisible, where it at least becomes the
        // initial value.
        boolean alwaysRememberValueFromSynchronization = alwaysRememberValueFromSynchronization();
        boolean isEmptyValue = _value == null && _entityElementList.isEmpty();
        boolean oldCondition = isNewEntry() && (isEmptyValue || _valueFromAudited);
        boolean processSynchronizationValue = oldCondition || alwaysRememberValueFromSynchronization;

        if (processSynchronizationValue)
        {
            AttributeValueType valueType = getValueType();
            Object synchronizationSourceValue;
            Integer synchronizationFeatureEntityId = getSynchronizationFeatureEntityId();

            // Attribute features give their display text for text entries and their raw value
            // otherwise.
            if (synchronizationFeatureEntityId != null && synchronizationFeatureEntityId == EntityType.Attribute.getValue())
            {
                AttributeValue value = (AttributeValue) valueFromSynchronizationSource;

                if (valueType == AttributeValueType.Text)
                {
                    synchronizationSourceValue = value.getDisplayValue();
                }
                else
                {
                    synchronizationSourceValue = value.getValue();
                }
            }
            else if (synchronizationFeatureEntityId != null && synchronizationFeatureEntityId == EntityType.EntityField.getValue())
            {
                if (valueType == AttributeValueType.Text)
                {
                    // For the two listed field ids the value is formatted with "GC"; other fields
                    // use no format.
                    String format = getSynchronizationFeatureEntityElementId().equals(LatitudeEntityFieldId) || getSynchronizationFeatureEntityElementId().equals(LongitudeEntityFieldId)
                        ? "GC"
                        : null;

                    synchronizationSourceValue = ValueFormatter.getStringValue(valueFromSynchronizationSource, format);
                }
                else
                {
                    synchronizationSourceValue = valueFromSynchronizationSource;
                }
            }
            else if (getSurveySectionEntrySynchronizationSource() == SurveySectionEntrySynchronizationSource.KPIValue)
            {
                ProductScopeSynchronizationValue value = (ProductScopeSynchronizationValue) valueFromSynchronizationSource;

                synchronizationSourceValue = value.getKpiValue();
            }
            else if (getSurveySectionEntrySynchronizationSource() == SurveySectionEntrySynchronizationSource.StandardValue)
            {
                ProductScopeSynchronizationValue value = (ProductScopeSynchronizationValue) valueFromSynchronizationSource;

                synchronizationSourceValue = value.getStandardValue();
            }
            else
            {
                synchronizationSourceValue = valueFromSynchronizationSource;
            }

            if (synchronizationSourceValue != null)
            {
                if (alwaysRememberValueFromSynchronization)
                {
                    rememberInitialValue(synchronizationSourceValue);
                }

                // Emptiness was measured before anything was remembered, so this repeats the first
                // condition without the save-mode shortcut. Example: a saved entry in
                // SaveIfVisible mode gets only the initial value.
                boolean shouldSetDefaultValue = isNewEntry() && (isEmptyValue || _valueFromAudited);

                if (shouldSetDefaultValue)
                {
                    switch (valueType)
                    {
                        case Text:
                        case Integer:
                        case Decimal:
                        case Boolean:
                        case DateTime:
                        case ShortDate:
                        case Time:
                            // Non-text types given a string are parsed by type; everything else
                            // goes through the generic setValue.
                            if (valueType != AttributeValueType.Text && synchronizationSourceValue instanceof  String)
                            {
                                setValue((String) synchronizationSourceValue, valueType);
                            }
                            else
                            {
                                setValue(synchronizationSourceValue);
                            }
                            break;

                        case OneOfMany:
                            setEntityElementId((Integer)synchronizationSourceValue);
                            break;

                        case ManyOfMany:
                            setEntityElementList((List<Integer>)synchronizationSourceValue);
                            break;

                        case BinaryCollection:
                            setBinaryCollectionDefaultValue(synchronizationSourceValue);
                            break;

                        case Photo:
                            // Photo passes the unextracted source value, which is cast to
                            // AttributePhotoValue.
                            setPhotoDefaultValue(valueFromSynchronizationSource);
                            break;

                        case PhotoCollection:
                            setPhotoCollectionDefaultValue(synchronizationSourceValue);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the selection with a single id, refreshes display text and color, and publishes the
     * change.
     */
    public void setEntityElementId(@Nullable Integer entityElementId, boolean recalculateDependentElements) throws Exception
    {
        // Counts as a change when a non-null id is not already selected, or when null clears a
        // non-empty selection. Example: selection [4] with id 4 changes nothing; id 5 replaces it
        // with [5].
        boolean valueChanged = (entityElementId != null && (_entityElementList.isEmpty() || !_entityElementList.contains(entityElementId))
            || (entityElementId == null && !_entityElementList.isEmpty()));

        if (valueChanged)
        {
            _entityElementList.clear();

            if (entityElementId != null)
            {
                _entityElementList.add(entityElementId);
            }

            // The definition supplies the display text and an optional color for the chosen id;
            // the color becomes the text color, and no pair clears both.
            Pair<String, Integer> pair = _surveySectionEntryDefinition.buildDisplayValue(entityElementId);

            Integer colorRgb = null;
            if (pair != null)
            {
                _listDisplayValue = pair.first;
                colorRgb = pair.second;
            }
            else
            {
                _listDisplayValue = null;
            }
            setColorRGB(colorRgb);

            if (recalculateDependentElements)
            {
                recalculateSurveyFormulas();
            }

            // Events are raised after formulas rerun, and the entity is marked modified last.
            onPropertyChange("EntityElementId", entityElementId);
            onPropertyChange("ListDisplayValue", _listDisplayValue);
            modified();
        }
    }

    /**
     * Replaces the whole selection when it differs from the given list.
     */
    public void setEntityElementList(List<Integer> entityElementList, boolean recalculateDependentElements) throws Exception
    {
        // Compares without regard to order: [1,2] against [2,1] has the same size and every
        // current id is present, so nothing happens.
        boolean changed = (entityElementList == null && !_entityElementList.isEmpty())
                || (entityElementList != null && _entityElementList.size() != entityElementList.size());

        compareItems:
        if (!changed && entityElementList != null)
        {
            for (Integer item : _entityElementList)
            {
                if (!entityElementList.contains(item))
                {
                    changed = true;
                    break compareItems;
                }
            }
        }

        if (changed)
        {
            _entityElementList.clear();

            if (entityElementList != null)
            {
                _entityElementList.addAll(entityElementList);
            }

            // Display text is rebuilt from the whole selection; unlike setEntityElementId no color
            // or property event is produced.
            _listDisplayValue = _surveySectionEntryDefinition.buildDisplayValue(_entityElementList);

            if (recalculateDependentElements)
            {
                recalculateSurveyFormulas();
            }

            modified();
        }
    }

    public void setHasDefaultValue(boolean hasDefaultValue)
    {
        _hasDefaultValue = hasDefaultValue;
    }

    /**
     * Raises an event and marks the entity modified on every call, even when unchanged.
     */
    public void setIsEnabled(Boolean isEnabled) throws Exception
    {
        _isEnabled = isEnabled;

        onPropertyChange("IsEnabled", _isEnabled);

        modified();
    }

    public void setIsLoadOnlyMode(boolean isLoadOnlyMode)
    {
        _isLoadOnlyMode = isLoadOnlyMode;
    }

    public void setIsRequired(Boolean isRequired) throws Exception
    {
        _isRequired = isRequired;

        onPropertyChange("IsRequired", _isRequired);

        modified();
    }

    /**
     * On a real change runs the full visibility chain and then reruns formulas.
     */
    public void setIsSectionVisible(boolean isSectionVisible) throws Exception
    {
        if (_isSectionVisible == null || !_isSectionVisible.equals(isSectionVisible))
        {
            _isSectionVisible = isSectionVisible;

            notifyAllObserversAfterVisibilityChange();
            recalculateSurveyFormulas();
        }
    }

    /**
     * Stores section visibility without telling listeners, as used while the section is updated.
     */
    public void setIsSectionVisibleWithoutNotification(boolean isSectionVisible) throws Exception
    {
        boolean isSectionModified = _isSectionVisible == null || !_isSectionVisible.equals(isSectionVisible);

        _isSectionVisible = isSectionVisible;

        // Formulas rerun only when the flag flips, the cached save mode is SaveIfVisible, and the
        // survey is initialized or absent.
        if (isSectionModified && _surveyElementSaveMode == SurveyElementSaveMode.SaveIfVisible)
        {
            Survey survey = getSurvey();

            if (survey == null || survey.isInitialized() == true)
            {
                recalculateSurveyFormulas();
            }
        }
    }

    /**
     * Registers the value listener and the formula it serves; the listener is replaced, formulas
     * accumulate without duplicates.
     */
    @Override
    public void setOnEntryValueChanged(OnEntryValueChanged entryValueChanged, SurveyFormula formula)
    {
        _entryValueChanged = entryValueChanged;

        if (!_formulaCollection.contains(formula))
        {
            _formulaCollection.add(formula);
        }
    }

    @Override
    public void setOnSurveyElementStateChanged(OnSurveyElementStateChanged onSurveyElementStateChanged)
    {
        _stateChanged = onSurveyElementStateChanged;
    }

    public void setSectionPresentationModeId(Integer sectionPresentationModeId)
    {
        _sectionPresentationModeId = sectionPresentationModeId;
    }

    /**
     * Deleting the entry also clears the selection and marks every attached file deleted.
     */
    @Override
    public void setState(EntityState value)
    {
        super.setState(value);

        if (value == EntityState.Deleted)
        {
            _entityElementList.clear();

            for (SurveySectionEntryBinaryValue item : _surveySectionEntryBinaryValue)
            {
                item.setState(EntityState.Deleted);
            }
        }
    }

    /**
     * Replaces the files with the given list, numbering counters 1..n, then stamps the survey and
     * entry definition ids on each.
     */
    public void setSurveySectionEntryBinaryValue(List<SurveySectionEntryBinaryValue> collection, Integer surveyDefinitionId)
    {
        _surveySectionEntryBinaryValue.clear();

        for (SurveySectionEntryBinaryValue binaryValue : collection)
        {
            _surveySectionEntryBinaryValue.add(binaryValue);
            binaryValue.setCounter(_surveySectionEntryBinaryValue.size());
        }

        fillSurveyDefinitionId(surveyDefinitionId);
    }

    /**
     * Sets the definition and value format only, without registering with the definition, raising
     * an event or marking modified.
     */
    public void setSurveySectionEntryDefinitionOnly(@NonNull SurveySectionEntryDefinition surveySectionEntryDefinition) throws Exception
    {
        _surveySectionEntryDefinitionId = surveySectionEntryDefinition.getId();
        _surveySectionEntryDefinition = surveySectionEntryDefinition;
        setupValueFormat(_surveySectionEntryDefinition);
    }

    /**
     * Always reruns dependent formulas.
     */
    public boolean setValue(Object value) throws Exception
    {
        return setValue(value, true);
    }

    /**
     * Normalizes and stores a value, returning true when the scalar value changed.
     */
    public boolean setValue(Object value, boolean recalculateDependentElements) throws Exception
    {
        boolean handled = false;
        boolean valueUnchanged = true;

        // List types accept a numeric id here. intValueExact throws ArithmeticException when a
        // BigDecimal has a fraction or exceeds int range, while BigInteger.intValue keeps only the
        // low 32 bits.
        if (getValueType().equals(AttributeValueType.OneOfMany) ||
            getValueType().equals(AttributeValueType.ManyOfMany))
        {
            if (value instanceof BigDecimal)
            {
                BigDecimal decimalValue = (BigDecimal)value;

                setEntityElementId(decimalValue.intValueExact());

                handled = true;
            }
            else if (value instanceof BigInteger)
            {
                BigInteger bigIntegerValue = (BigInteger)value;

                setEntityElementId(bigIntegerValue.intValue());

                handled = true;
            }
            else if (value instanceof Integer)
            {
                Integer intValue = (Integer)value;

                setEntityElementId(intValue);

                handled = true;
            }
            else if (value == null)
            {
                setEntityElementId(null);

                handled = true;
            }
            else
            {
                handled = false;
            }
        }

        if (!handled)
        {
            final Object newValue;

            if (value == null)
            {
                newValue = null;
            }
            else if (value instanceof Number)
            {
                // Numbers are normalized through the value format; for example Integer 5 without a
                // format becomes 5.00.
                newValue = getFormattedNumberValue((Number) value);
            }
            else if (value instanceof Boolean)
            {
                newValue = ((Boolean)value) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            else if (value instanceof String && _valueType == AttributeValueType.Text && ((String) value).isEmpty())
            {
                newValue = null;
            }
            else
            {
                newValue = value;
            }

            // Nothing further happens when the normalized value equals the stored one.
            valueUnchanged = Binding.objectsEqual(_value, newValue);

            if (!valueUnchanged)
            {
                _value = newValue;

                // Thresholds are skipped while loading and for types other than Integer and
                // Decimal.
                if (_valueType != null && _isLoadOnlyMode == false)
                {
                    switch (_valueType)
                    {
                        case Integer:
                        case Decimal:
                            updateThresholdId();
                            break;
                    }
                }

                if (recalculateDependentElements)
                {
                    recalculateSurveyFormulas();
                }

                // The table view row is synchronized before the property events go out.
                TableViewDataBinder.synchronizeRowWithEntry(this);

                // The Value event carries the argument as passed; the typed events below carry the
                // normalized value.
                onPropertyChange("Value", value);

                if (_valueType != null)
                {
                    switch (_valueType)
                    {
                        case Text:
                            onPropertyChange("StringValue", _value);
                            onPropertyChange("TextValue", _value);
                            break;

                        case Integer:
                            onPropertyChange("IntegerValue", getIntegerValue());
                            break;

                        case Decimal:
                            onPropertyChange("BigDecimalValue", _value);
                            break;

                        case Boolean:
                            onPropertyChange("BooleanValue", getBooleanValue());
                            break;

                        case DateTime:
                        case ShortDate:
                        case Time:
                            onPropertyChange("DateValue", _value);
                            break;
                    }
                }

                modified();
            }
        }

        return !valueUnchanged;
    }

    /**
     * Parses text into the form the given type needs and stores it without rerunning dependent
     * formulas.
     */
    public boolean setValue(String value, AttributeValueType valueType) throws Exception
    {
        boolean result = false;

        // The literal text "null" is treated like null.
        if (value == null || value.equals("null"))
        {
            result = setValue(null, false);
        }
        else
        {
            switch (valueType)
            {
                case Text:
                    result = setValue(value, false);
                    break;

                case DateTime:
                case ShortDate:
                case Time:

                    Date dateValue = SqlDateFormatter.parse(value);

                    result = setValue(dateValue, false);

                    break;

                case Boolean:

                    result = setValue(BooleanTools.getBooleanValue(value) ? BigDecimal.ONE : BigDecimal.ZERO, false);
                    break;

                case Integer:
                case Decimal:

                    BigDecimal decimalValue;

                    if (!value.isEmpty())
                    {
                        decimalValue = new BigDecimal(ValueFormatter.getNumericString(value).toString());
                    }
                    else
                    {
                        decimalValue = null;
                    }

                    result = setValue(decimalValue, false);

                    break;
            }
        }

        return result;
    }

    /**
     * Stores a textual answer of any type and reports whether it differed from the current one; no
     * formulas are rerun.
     */
    public boolean setValueFromText(String value, AttributeValueType valueType) throws Exception
    {
        boolean result = true;
        Integer integer = null;

        switch (valueType)
        {
            case OneOfMany:

                if (value != null)
                {
                    // Integer.parseInt throws NumberFormatException on text that is not a number.
                    integer = Integer.parseInt(value);
                }

                Integer oldValue = getEntityElementId();

                setEntityElementId(integer, false);

                if (Binding.objectsEqual(oldValue, integer))
                {
                    result = false;
                }

                break;

            case ManyOfMany:

                List<Integer> list = null;

                if (value != null && !value.isEmpty())
                {
                    // Comma-separated ids; equality is judged as sets, so order and repeats do not
                    // count as a change.
                    list = CSVUtil.stringToArrayList(value, ",");
                }

                List<Integer> oldValues = getEntityElementList();

                if (list != null && new HashSet<Integer>(list).equals(new HashSet<Integer>(oldValues)))
                {
                    result = false;
                }

                setEntityElementList(list, false);
                break;

            default:

                if (value != null)
                {
                    result = setValue(value, valueType);
                }
                else
                {
                    result = setValue(null, false);
                }

                break;
        }

        return result;
    }

    /**
     * Marks the entry Deleted when no live file remains, then reruns formulas and marks it
     * modified.
     */
    @Override
    public void updateDeletedMarker() throws Exception
    {
        boolean founded = false;
        int size = _surveySectionEntryBinaryValue.size();

        for (int i = 0; i < size && founded == false; i++)
        {
            SurveySectionEntryBinaryValue item = _surveySectionEntryBinaryValue.get(i);

            if (item.getState() != EntityState.Deleted)
            {
                founded = true;
            }
            else
            {
                founded = false;
            }
        }

        if (!founded)
        {
            setState(EntityState.Deleted);
        }

        recalculateSurveyFormulas();
        modified();
    }

    /**
     * Finds the threshold set that applies to a numeric value and the record that owns it, then
     * asks ThresholdService which threshold the value reaches.
     */
    public void updateThresholdId() throws Exception
    {
        AttributeValueType attributeValueType = getValueType();

        if (attributeValueType == AttributeValueType.Decimal || attributeValueType == AttributeValueType.Integer)
        {
            Integer thresholdEntityId = null;
            Integer thresholdEntityElementId = null;
            Integer thresholdSetId = null;
            SurveySectionEntryRules rules = getSurveySectionEntryRules();

            if (rules != null)
            {
                thresholdSetId = rules.getThresholdSetId();
            }

            // A rules threshold set wins and is owned by the rules' property record; otherwise the
            // definition's set is used, owned by the definition itself.
            if (thresholdSetId != null)
            {
                thresholdEntityId = SurveySectionEntryPropertyEntityId;
                thresholdEntityElementId = rules.getSurveySectionEntryPropertyId();
            }
            else
            {
                SurveySectionEntryDefinition def = getSurveySectionEntryDefinition();

                if (def != null)
                {
                    thresholdSetId = def.getThresholdSetId();
                    thresholdEntityId = SurveySectionEntryDefinitionEntityId;
                    thresholdEntityElementId = def.getId();
                }
            }

            // With no set from rules or definition, the synchronization source may supply one.
            if (thresholdSetId == null)
            {
                SurveySectionEntrySynchronizationSource surveySectionEntrySynchronizationSource = getSurveySectionEntrySynchronizationSource();

                if (surveySectionEntrySynchronizationSource != null)
                {
                    switch (surveySectionEntrySynchronizationSource)
                    {
                        case TargetKPIFeature:

                            // The target template id is the synchronization element id; the
                            // template supplies the set and owns it.
                            Integer targetTemplateId = getSynchronizationEntityElementId();
                            TargetTemplateRepository targetTemplateRepository = (TargetTemplateRepository)RepositoryFactory.getInstance()
                                    .getEntityRepository(EntityType.TargetTemplate.getValue());
                            TargetTemplate targetTemplate = targetTemplateRepository.findWithAllData(targetTemplateId);

                            thresholdSetId = targetTemplate.getThresholdSetId();
                            if (thresholdSetId != null)
                            {
                                thresholdEntityId = EntityType.TargetTemplate.getValue();
                                thresholdEntityElementId = targetTemplateId;
                            }
                            break;

                        case KPIValue:

                            Integer synchronizationFeatureEntityId = getSynchronizationFeatureEntityId();
                            Integer synchronizationFeatureEntityElementId = null;

                            // The product id comes from a Product sync feature, else from the
                            // section's own element when it is a Product, or from a
                            // ProductCatalogEntry through its product info, which is fetched once
                            // and cached.
                            if (synchronizationFeatureEntityId != null && synchronizationFeatureEntityId == EntityType.Product.getValue())
                            {
                                synchronizationFeatureEntityElementId = getSynchronizationFeatureEntityElementId();
                            }
                            else
                            {
                                Integer entityId = _surveySection == null ? null : _surveySection.getEntityId();
                                Integer entityElementId = null;

                                if (entityId != null && entityId == EntityType.Product.getValue())
                                {
                                    entityElementId = _surveySection.getEntityElementId();
                                }
                                else if (entityId != null && entityId == EntityType.ProductCatalogEntry.getValue())
                                {
                                    if (_productRepository == null)
                                    {
                                        _productRepository = (ProductRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
                                    }

                                    if (_productInfo == null)
                                    {
                                        _productInfo = _productRepository.getProductInfo(_surveySection.getEntityElementId());
                                    }

                                    entityElementId = _productInfo.getProductId();
                                }

                                if (entityElementId != null)
                                {
                                    synchronizationFeatureEntityElementId = entityElementId;
                                }
                            }

                            if (synchronizationFeatureEntityElementId != null)
                            {
                                // The product's set is read once per entry and then reused, even
                                // if the product id later differs.
                                findThresholdSetForProduct(synchronizationFeatureEntityElementId);

                                if (_thresholdSetIdForProduct != null)
                                {
                                    thresholdSetId = _thresholdSetIdForProduct;

                                    if (_surveySection != null)
                                    {
                                        int clientPartyRoleId = _surveySection.getSurvey().getClientPartyRoleId();
                                        int productScopeTypeId = getSynchronizationEntityElementId();

                                        if (_productScopeObjectRepository == null)
                                        {
                                            _productScopeObjectRepository = new ProductScopeObjectRepository(null);
                                        }

                                        // The scope object is looked up once: first by type,
                                        // product and client, then also by communication when that
                                        // misses; a final miss is remembered in
                                        // _productScopeObjectNotExists.
                                        if (_productScopeObjectId == null && _productScopeObjectNotExists == false)
                                        {
                                            _productScopeObjectId = _productScopeObjectRepository.getProductScopeObjectIdForType(productScopeTypeId, synchronizationFeatureEntityElementId, clientPartyRoleId);

                                            Integer communicationId = _surveySection.getSurvey().getCommunicationId();

                                            if (_productScopeObjectId == null && communicationId != null)
                                            {
                                                _productScopeObjectId = _productScopeObjectRepository.getProductScopeObjectIdForType(productScopeTypeId, synchronizationFeatureEntityElementId, clientPartyRoleId, communicationId);
                                            }

                                            _productScopeObjectNotExists = _productScopeObjectId == null;
                                        }
                                    }

                                    // Without a scope object, the owner entity and element keep
                                    // whatever the earlier steps assigned.
                                    if (_productScopeObjectId != null)
                                    {
                                        thresholdEntityId = EntityType.ProductScopeObject.getValue();
                                        thresholdEntityElementId = _productScopeObjectId;
                                    }
                                }
                            }
                            break;
                    }
                }
            }

            Integer thresholdId = null;

            // A threshold is resolved only with a set and a non-null value; clearing the value
            // clears the threshold id and, through setThresholdId, the color.
            if (thresholdSetId != null && _value != null)
            {
                thresholdId = ThresholdService.getInstance()
                        .getReachedThresholdId(thresholdSetId, thresholdEntityId, thresholdEntityElementId, (BigDecimal)_value);
            }

            if (!Binding.objectsEqual(_thresholdId, thresholdId))
            {
                setThresholdId(thresholdId);
            }
        }
    }

    /**
     * Adds the value check to the base validations and stores the overall result in _isValid.
     */
    @Override
    public List<PropertyValidation> validate() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        List<PropertyValidation> parentList = super.validate();
        PropertyValidation propertyValidation = getValidateInfo("Value");

        result.addAll(parentList);

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        _isValid = ValidationChecker.isValid(result);

        return result;
    }

    /**
     * Checks that at least one live file is attached when required; the collection passed in is
     * not read, isAnyPhoto is used instead.
     */
    public PropertyValidation validatePhotoCollectionWithValue(String propertyName, List<SurveySectionEntryBinaryValue> photoCollection, String requirementErrorMessage, boolean isRequired)
    {
        PropertyValidation result = new PropertyValidation();

        result.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
        boolean isAnyPhoto = isAnyPhoto();

        if (isAnyPhoto == false && isRequired)
        {
            ValidationInfo info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(requirementErrorMessage);

            validationInfoList.add(info);
        }

        // With no error a single info is added: OkWithoutValue when nothing is attached, otherwise
        // an info left at its default type.
        if (result.getValidationInfoCollection().isEmpty())
        {
            ValidationInfo info = new ValidationInfo();

            if (isAnyPhoto == false)
            {
                info.setValidationType(ValidationType.OkWithoutValue);
            }

            validationInfoList.add(info);
        }

        return result;
    }

    /**
     * Copies an attribute file into a new binary value flagged as from default.
     */
    private void addBinaryValue(AttributeBinaryValue binaryValue) throws Exception
    {
        String fileType = binaryValue.getFileType();
        Integer sequence = findNextSequence();
        // The display name is the source name followed immediately by its file type, while the
        // file name keeps the bare source name.
        StringBuilder nameBuilder = new StringBuilder(binaryValue.getName());

        nameBuilder.append(binaryValue.getFileType());

        SurveySectionEntryBinaryValue surveySectionEntryBinaryValue = new SurveySectionEntryBinaryValue(this);

        surveySectionEntryBinaryValue.setFileType(fileType);
        surveySectionEntryBinaryValue.setName(nameBuilder.toString());
        surveySectionEntryBinaryValue.setSequence(sequence);
        surveySectionEntryBinaryValue.setSize(binaryValue.getSize());
        surveySectionEntryBinaryValue.setSurveySectionEntryId(getId());
        surveySectionEntryBinaryValue.setThumbnail(binaryValue.getThumbnail());
        surveySectionEntryBinaryValue.setFileName(binaryValue.getName());
        surveySectionEntryBinaryValue.setPath(binaryValue.getPath());
        surveySectionEntryBinaryValue.setPhotoFromDefault(true);
        surveySectionEntryBinaryValue.setSurveyDefinitionId(_surveySection.getSurvey().getSurveyDefinition().getId());
        surveySectionEntryBinaryValue.setSurveySectionEntryDefinitionId(_surveySectionEntryDefinitionId);

        _surveySectionEntryBinaryValue.add(surveySectionEntryBinaryValue);

        surveySectionEntryBinaryValue.setCounter(_surveySectionEntryBinaryValue.size());
    }

    /**
     * Copies an attribute photo under a generated name from the translated label and the next
     * photo number.
     */
    private void addPhotoValue(AttributePhotoValue photo) throws Exception
    {
        String fileType = photo.getFileType();
        Integer sequence = findNextSequence();
        Integer photoNumber = findNextPhotoNumber();
        String name = getFileName(photoNumber, fileType);
        int fileSize = photo.getSize();

        SurveySectionEntryBinaryValue surveySectionEntryBinaryValue = new SurveySectionEntryBinaryValue(this);

        surveySectionEntryBinaryValue.setFileType(fileType);
        surveySectionEntryBinaryValue.setName(name);
        surveySectionEntryBinaryValue.setSequence(sequence);
        surveySectionEntryBinaryValue.setSize(fileSize);
        surveySectionEntryBinaryValue.setSurveySectionEntryId(getId());
        surveySectionEntryBinaryValue.setThumbnail(photo.getThumbnail());
        surveySectionEntryBinaryValue.setFileName(photo.getFileName());
        surveySectionEntryBinaryValue.setPath(photo.getPath());
        surveySectionEntryBinaryValue.setSurveyDefinitionId(_surveySection.getSurvey().getSurveyDefinition().getId());
        surveySectionEntryBinaryValue.setSurveySectionEntryDefinitionId(_surveySectionEntryDefinitionId);

        _surveySectionEntryBinaryValue.add(surveySectionEntryBinaryValue);
        surveySectionEntryBinaryValue.setCounter(_surveySectionEntryBinaryValue.size());
    }

    /**
     * Copies another entry's photo under a generated name and flags it as from default; the survey
     * ids are stamped after it joins the list.
     */
    private void addPhotoValue(SurveySectionEntryBinaryValue photo) throws Exception
    {
        String fileType = photo.getFileType();
        Integer sequence = findNextSequence();
        Integer photoNumber = findNextPhotoNumber();
        String name = getFileName(photoNumber, fileType);
        int fileSize = photo.getSize();

        SurveySectionEntryBinaryValue surveySectionEntryBinaryValue = new SurveySectionEntryBinaryValue(this);

        surveySectionEntryBinaryValue.setFileType(fileType);
        surveySectionEntryBinaryValue.setName(name);
        surveySectionEntryBinaryValue.setSequence(sequence);
        surveySectionEntryBinaryValue.setSize(fileSize);
        surveySectionEntryBinaryValue.setSurveySectionEntryId(getId());
        surveySectionEntryBinaryValue.setThumbnail(photo.getThumbnail());
        surveySectionEntryBinaryValue.setFileName(photo.getFileName());
        surveySectionEntryBinaryValue.setPath(photo.getPath());
        surveySectionEntryBinaryValue.setPhotoFromDefault(true);

        _surveySectionEntryBinaryValue.add(surveySectionEntryBinaryValue);
        surveySectionEntryBinaryValue.setSurveyDefinitionId(_surveySection.getSurvey().getSurveyDefinition().getId());
        surveySectionEntryBinaryValue.setSurveySectionEntryDefinitionId(_surveySectionEntryDefinitionId);
        surveySectionEntryBinaryValue.setCounter(_surveySectionEntryBinaryValue.size());
    }

    /**
     * True for save modes whose value depends on visibility, where a synchronized value must be
     * kept as the initial value.
     */
    private boolean alwaysRememberValueFromSynchronization()
    {
        SurveyElementSaveMode saveMode = getSurveyElementSaveMode();

        return saveMode.equals(SurveyElementSaveMode.DontSave) || saveMode.equals(SurveyElementSaveMode.SaveIfVisible);
    }

    /**
     * The rules decide only when they hold a synchronization rule set or formula for this
     * direction; otherwise the definition decides. The method below works the same way.
     */
    private boolean canSynchronizeFromSurvey()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        boolean result;

        if (surveySectionEntryRules != null &&
            (surveySectionEntryRules.getSynchronizationToRuleSetId() != null || _surveySectionEntryRules.getSynchronizationToTransformedFormula() != null))
        {
            result = surveySectionEntryRules.canSynchronizeFromSurvey(_surveySection.getSurvey(), this);
        }
        else
        {
            result = _surveySectionEntryDefinition.canSynchronizeFromSurvey(_surveySection.getSurvey(), this);
        }

        return result;
    }

    private boolean canSynchronizeToSurvey()
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        boolean result;

        if (surveySectionEntryRules != null &&
            (surveySectionEntryRules.getSynchronizationFromRuleSetId() != null || _surveySectionEntryRules.getSynchronizationFromTransformedFormula() != null))
        {
            result = surveySectionEntryRules.canSynchronizeToSurvey(_surveySection.getSurvey(), this);
        }
        else
        {
            result = _surveySectionEntryDefinition.canSynchronizeToSurvey(_surveySection.getSurvey(), this);
        }

        return result;
    }

    /**
     * Keeps a value inside RoundUtils' default decimal bounds; otherwise returns the default value
     * parsed with the format, or null when there is no default.
     */
    private BigDecimal checkRange(BigDecimal decimalValue) throws ParseException
    {
        BigDecimal result = null;

        if (decimalValue != null)
        {
            // BigDecimal.compareTo returns -1, 0 or 1, so these mean value <= max and value >=
            // min.
            boolean isMax = decimalValue.compareTo(RoundUtils.DefaultDecimalMaxValue) != 1;
            boolean isMin = decimalValue.compareTo(RoundUtils.DefaultDecimalMinValue) != -1;

            if (isMax && isMin)
            {
                result = decimalValue;
            }
            else
            {
                // Null for audit-linked entries, so an out-of-range value there becomes null.
                String defaultValue = getDefaultValue();

                if (defaultValue != null)
                {
                    if (_valueFormat != null)
                    {
                        Number number = ValueFormatter.parseToNumberValue(defaultValue, _valueFormat);

                        result = new BigDecimal(number.toString());
                    }
                    else
                    {
                        result = new BigDecimal(defaultValue);
                    }
                }
            }
        }

        return result;
    }

    private void clearBinaryValue()
    {
        if (getState() == EntityState.New)
        {
            _surveySectionEntryBinaryValue.clear();
        }
        else
        {
            for (SurveySectionEntryBinaryValue value : _surveySectionEntryBinaryValue)
            {
                value.setIsDeleted(true);
                value.setState(EntityState.Deleted);
            }
        }
    }

    private void fillSurveyDefinitionId(Integer surveyDefinitionId)
    {
        if (!_surveySectionEntryBinaryValue.isEmpty())
        {
            for (SurveySectionEntryBinaryValue value : _surveySectionEntryBinaryValue)
            {
                value.setSurveyDefinitionId(surveyDefinitionId);
                value.setSurveySectionEntryDefinitionId(_surveySectionEntryDefinitionId);
            }
        }
    }

    /**
     * Returns one more than the largest number found in a live item's name, or 1 when none has a
     * number. Example: names ending in 2 and 5 give 6.
     */
    private Integer findNextPhotoNumber()
    {
        Integer result = 0;
        Pattern pattern = Pattern.compile("[0-9]{1,}");

        for (SurveySectionEntryBinaryValue item : _surveySectionEntryBinaryValue)
        {
            EntityState state = item.getState();

            if (state != EntityState.Deleted)
            {
                String name = item.getName();
                String numberStr = null;
                Matcher matcher = pattern.matcher(name);

                // Only the last run of digits in each name counts, so a name with 2 and later 10
                // contributes 10.
                while (matcher.find())
                {
                    numberStr = matcher.group();
                }

                if (numberStr != null)
                {
                    Integer number = Integer.valueOf(numberStr);

                    result = Math.max(result, number);
                }
            }
        }

        return result + 1;
    }

    /**
     * One more than the number of live items, so two live and one deleted give 3.
     */
    private Integer findNextSequence()
    {
        Integer result = 1;

        for (SurveySectionEntryBinaryValue item : _surveySectionEntryBinaryValue)
        {
            EntityState state = item.getState();

            if (state != EntityState.Deleted)
            {
                result++;
            }
        }

        return result;
    }

    /**
     * Reads the product's threshold set once; later calls return at once even for another product
     * id.
     */
    private void findThresholdSetForProduct(Integer productId) throws Exception
    {
        if (_thresholdSetIdForProductRead == false)
        {
            _thresholdSetIdForProductRead = true;

            if (_productRepository == null)
            {
                _productRepository = (ProductRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
            }

            _thresholdSetIdForProduct = _productRepository.getThresholdSetId(productId);
        }
    }

    /**
     * Builds the translated label, a space and the number; for number 3 the name ends in " 3". The
     * file type is not part of the name.
     */
    private String getFileName(Integer photoNumber, String fileType)
    {
        StringBuilder builder = new StringBuilder(FilenamePattern);

        builder.append(' ');
        builder.append(photoNumber);

        return builder.toString();
    }

    /**
     * Parses text to a number: through the value format when set, otherwise rounded half up to two
     * decimals, e.g. "1.005" gives 1.01.
     */
    private BigDecimal getFormattedNumberValue(@NonNull String value) throws Exception
    {
        BigDecimal result;

        if (_valueFormat != null)
        {
            result = new BigDecimal(ValueFormatter.parseToNumberValue(ValueFormatter.getNumericString(value).toString(), _valueFormat).toString());
        }
        else
        {
            result = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        return result;
    }

    /**
     * Normalizes a number to the entry's format. Percent formats keep the number as is; other
     * formats round it by formatting and re-parsing its digits.
     */
    private BigDecimal getFormattedNumberValue(@NonNull Number value) throws Exception
    {
        BigDecimal result;

        if (_valueFormat != null)
        {
            if (ValueFormatter.isPercentFormat(_valueFormat))
            {
                result = new BigDecimal(value.toString());
            }
            else
            {
                String strValue = ValueFormatter.formatNumberValue(value, _valueFormat);

                strValue = ValueFormatter.getNumericString(strValue).toString();
                result = new BigDecimal(strValue);
            }
        }
        else
        {
            // Integers are rounded to whole numbers first, then every result gets two decimal
            // places: 3.7 as Integer gives 4.00, and 3.14159 as Decimal gives 3.14.
            int scale = _valueType == AttributeValueType.Integer ? 0 : 2;

            result = new BigDecimal(value.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        return result;
    }

    /**
     * Presentation mode 2 gets the message form that names the definition; the three helpers below
     * follow the same choice.
     */
    private String getMaximumValueErorrMessage()
    {
        String message;

        if (_sectionPresentationModeId != null && _sectionPresentationModeId.equals(2))
        {
            message = String.format(MaximumValueErrorMessageMatrix, _surveySectionEntryDefinition.getName());
        }
        else
        {
            message = MaximumValueErrorMessage;
        }

        return message;
    }

    private String getMinimumValueErorrMessage()
    {
        String message;

        if (_sectionPresentationModeId != null && _sectionPresentationModeId.equals(2))
        {
            message = String.format(MinimumValueErrorMessageMatrix, _surveySectionEntryDefinition.getName());
        }
        else
        {
            message = MinimumValueErrorMessage;
        }

        return message;
    }

    private String getRangeValueErorrMessage()
    {
        String message;

        if (_sectionPresentationModeId != null && _sectionPresentationModeId.equals(2))
        {
            message = String.format(RangeValueErrorMessageMatrix, _surveySectionEntryDefinition.getName());
        }
        else
        {
            message = RangeValueErrorMessage;
        }

        return message;
    }

    private String getRequirementErorrMessage()
    {
        String message;

        if (_sectionPresentationModeId != null && _sectionPresentationModeId.equals(2))
        {
            message = String.format(RequirementErrorMessageMatrix, _surveySectionEntryDefinition.getName());
        }
        else
        {
            message = RequirementErrorMessage;
        }

        return message;
    }

    private Behavior getTextColorBehavior()
    {
        return new Behavior(BehaviorType.TextColor, _colorRGB);
    }

    /**
     * Only Integer and Decimal have a value property for behaviors; other types give null.
     */
    private String getValuePropertyName()
    {
        String result;

        switch (getValueType())
        {
            case Integer:
                result = "IntegerValue";
                break;

            case Decimal:
                result = "BigDecimalValue";
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * An entry not yet tied to a saved section id is new.
     */
    private boolean isNewEntry()
    {
        return _surveySectionId == null || _surveySectionId.equals(0);
    }

    /**
     * Defaults to true with no section; otherwise the section's visibility is read once and
     * cached.
     */
    private boolean isSectionVisible() throws Exception
    {
        boolean result = true;

        if (_isSectionVisible == null && _surveySection != null)
        {
            _isSectionVisible = _surveySection.isVisible();
            result = _isSectionVisible;
        }
        else if (_isSectionVisible != null)
        {
            result = _isSectionVisible;
        }

        return result;
    }

    /**
     * Adds each attribute file in order; the value must be a List of AttributeBinaryValue.
     */
    private void setBinaryCollectionDefaultValue(Object defaultValue) throws Exception
    {
        List<AttributeBinaryValue> binaryCollection = (List<AttributeBinaryValue>) defaultValue;

        for (AttributeBinaryValue binary : binaryCollection)
        {
            addBinaryValue(binary);
        }
    }

    /**
     * Takes the default element id from the rules, then the definition. When initial is true it
     * only seeds an empty initial value, otherwise it selects the id.
     */
    private void setListDefaultValue(boolean initial) throws Exception
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        Integer defaultValue = null;

        if (surveySectionEntryRules != null)
        {
            defaultValue = surveySectionEntryRules.getDefaultValueEntryId();
        }

        if (defaultValue == null)
        {
            defaultValue = _surveySectionEntryDefinition.getDefaultValueEntryId();
        }

        if (defaultValue != null)
        {
            _hasDefaultValue = true;

            if (initial)
            {
                if (_initialValue == null)
                {
                    ArrayList<Integer> initialValue = new ArrayList<Integer>(1);

                    initialValue.add(defaultValue);
                    _initialValue = initialValue;
                }
            }
            else
            {
                setEntityElementId(defaultValue);
            }
        }
    }

    /**
     * Adds each attribute photo in order; the value must be a List of AttributePhotoValue.
     */
    private void setPhotoCollectionDefaultValue(Object defaultValue) throws Exception
    {
        List<AttributePhotoValue> photoCollection = (List<AttributePhotoValue>) defaultValue;

        for (AttributePhotoValue photo : photoCollection)
        {
            addPhotoValue(photo);
        }
    }

    private void setPhotoDefaultValue(Object valueFromSynchronizationSource) throws Exception
    {
        AttributePhotoValue photo = (AttributePhotoValue) valueFromSynchronizationSource;

        addPhotoValue(photo);
    }

    /**
     * Takes the default text from the rules, then the definition. When initial is true it only
     * seeds an empty initial value in typed form, otherwise it parses and stores the text.
     */
    private void setSimpleDefaultValue(boolean initial, AttributeValueType valueType) throws Exception
    {
        SurveySectionEntryRules surveySectionEntryRules = getSurveySectionEntryRules();
        String defaultValue = null;

        if (surveySectionEntryRules != null)
        {
            defaultValue = surveySectionEntryRules.getDefaultValue();
        }

        if (defaultValue == null)
        {
            defaultValue = _surveySectionEntryDefinition.getDefaultValue();
        }

        if (defaultValue != null)
        {
            _hasDefaultValue = true;

            if (initial)
            {
                if (_initialValue == null)
                {
                    switch (valueType)
                    {
                        case Text:
                            _initialValue = defaultValue;
                            break;
                        case Integer:
                        case Decimal:
                            _initialValue = getFormattedNumberValue(defaultValue);
                            break;
                        case Boolean:
                            _initialValue = BooleanTools.getBooleanValue(defaultValue) ? BigDecimal.ONE : BigDecimal.ZERO;
                            break;
                        case DateTime:
                        case ShortDate:
                        case Time:
                            _initialValue = SqlDateFormatter.parse(defaultValue);
                            break;
                    }
                }
            }
            else
            {
                setValue(defaultValue, valueType);
            }
        }
    }

    /**
     * Picks the number format for numeric definitions; non-numeric ones get null.
     */
    private void setupValueFormat(@NonNull SurveySectionEntryDefinition surveySectionEntryDefinition)
    {
        String format = null;

        if (surveySectionEntryDefinition.isNumeric())
        {
            if (surveySectionEntryDefinition.isNumericAttribute())
            {
                // Reads the field rather than the argument, so callers assign
                // _surveySectionEntryDefinition before calling.
                format = _surveySectionEntryDefinition.getValueFormat();
            }

            if (format == null)
            {
                // Without a format from the definition, integers get "I" and decimals get "VF2".
                if (surveySectionEntryDefinition.getAttributeValueType() == AttributeValueType.Integer)
                {
                    format = "I";
                }
                else if (surveySectionEntryDefinition.getAttributeValueType() == AttributeValueType.Decimal)
                {
                    format = "VF2";
                }
            }
        }

        setValueFormat(format);
    }

    /**
     * Only DontSave and SaveIfVisible entries change their value when visibility changes.
     */
    private boolean shouldUpdateValueOnVisibilityChange()
    {
        SurveyElementSaveMode saveMode = getSurveyElementSaveMode();
        boolean result;

        switch (saveMode)
        {
            case DontSave:
            case SaveIfVisible:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Restores the initial value when visible and clears it when hidden, then reruns formulas;
     * skipped while loading.
     */
    private void updateEntryValueAfterVisibilityChange() throws Exception
    {

        if (!_isLoadOnlyMode && shouldUpdateValueOnVisibilityChange())
        {
            if (isVisible())
            {
                restoreInitialValue();
            }
            else
            {
                clearValue();
            }

            recalculateSurveyFormulas();
        }
    }

    /**
     * Builds the value check for the current type, or returns null when no check applies.
     */
    private PropertyValidation validateValue() throws Exception
    {
        PropertyValidation result = null;

        boolean visible = isVisible();
        boolean enabled = isEnabled();
        boolean isDoneSurvey = _surveySection.getSurvey().isDoneSurvey();

        // In a finished survey only a present value is marked correct; with no value the result is
        // null and validate adds nothing.
        if (isDoneSurvey)
        {
            if (_value != null)
            {
                result = EntityValidationHelper.getCorrectValidation("Value");
            }
        }
        else if (visible && (enabled || _calculateFromFormula && _checkValidation))
        {
            boolean required = isRequired();
            // The required flag applies only under the same enabled-or-checked condition.
            boolean isRequired = required && (enabled || _calculateFromFormula && _checkValidation);
            final AttributeValueType type = getValueType();

            switch (type)
            {
                case Text:

                    result = EntityValidationHelper.validateTextWithValue(this, "TextValue", getTextValue(), getRequirementErorrMessage(), isRequired);
                    break;

                case Integer:

                    Object minValueInteger = prepareMinValue();
                    Object maxValueInteger = prepareMaxValue();

                    // Limits come from formulas or static values and are cast to BigDecimal or
                    // Date; a limit of another type raises ClassCastException.
                    minValueInteger = minValueInteger == null ? null : (BigDecimal)minValueInteger;
                    maxValueInteger = maxValueInteger == null ? null : (BigDecimal)maxValueInteger;

                    result = EntityValidationHelper.validateBigIntegerWithValue(this, "IntegerValue", getDoubleValue(), getRequirementErorrMessage(), isRequired, (BigDecimal)minValueInteger, getMinimumValueErorrMessage(), (BigDecimal)maxValueInteger, getMaximumValueErorrMessage(), getRangeValueErorrMessage());
                    break;

                case Decimal:

                    Object minValueNumber = prepareMinValue();
                    Object maxValueNumber = prepareMaxValue();

                    minValueNumber = minValueNumber == null ? null : (BigDecimal)minValueNumber;
                    maxValueNumber = maxValueNumber == null ? null : (BigDecimal)maxValueNumber;

                    result = EntityValidationHelper.validateBigDecimalWithValue(this, "DoubleValue", getDoubleValue(), getRequirementErorrMessage(), isRequired, (BigDecimal)minValueNumber, getMinimumValueErorrMessage(), (BigDecimal)maxValueNumber, getMaximumValueErorrMessage(), getRangeValueErorrMessage());
                    break;

                case Boolean:

                    result = EntityValidationHelper.validateBooleanWithValue(this, "BooleanValue", getBooleanValue(), getRequirementErorrMessage(), isRequired);
                    break;

                case ManyOfMany:
                case OneOfMany:

                    // Both list types are checked on the full selection under the
                    // "EntityElementList" name.
                    result = EntityValidationHelper.validateIdCollectionWithValue(this, "EntityElementList", getEntityElementList(), getRequirementErorrMessage(), isRequired);
                    break;

                case PhotoCollection:
                case BinaryCollection:

                    List<SurveySectionEntryBinaryValue> photoCollection = getSurveySectionEntryBinaryValue();

                    result = validatePhotoCollectionWithValue("SurveySectionEntryBinaryValue", photoCollection, getRequirementErorrMessage(), isRequired);
                    break;

                // Single files use the same check as collections: at least one live item when
                // required.
                case Photo:
                case Binary:

                    List<SurveySectionEntryBinaryValue> photo = getSurveySectionEntryBinaryValue();

                    result = validatePhotoCollectionWithValue("SurveySectionEntryBinaryValue", photo, getRequirementErorrMessage(), isRequired);
                    break;

                case DateTime:

                    Object minValueDate = prepareMinValue();
                    Object maxValueDate = prepareMaxValue();

                    minValueDate = minValueDate == null ? null : (Date)minValueDate;
                    maxValueDate = maxValueDate == null ? null : (Date)maxValueDate;

                    result = EntityValidationHelper.validateDateTimeWithValue(this, "DateValue", getDateValue(), getRequirementErorrMessage(), isRequired, (Date)minValueDate, getMinimumValueErorrMessage(), (Date)maxValueDate, getMaximumValueErorrMessage(), getRangeValueErorrMessage());
                    break;

                case ShortDate:

                    Object minValueDateShort = prepareMinValue();
                    Object maxValueDateShort = prepareMaxValue();

                    minValueDateShort = minValueDateShort == null ? null : (Date)minValueDateShort;
                    maxValueDateShort = maxValueDateShort == null ? null : (Date)maxValueDateShort;

                    result = EntityValidationHelper.validateDateWithValue(this, "DateValue", getDateValue(), getRequirementErorrMessage(), isRequired, (Date)minValueDateShort, getMinimumValueErorrMessage(), (Date)maxValueDateShort, getMaximumValueErorrMessage(), getRangeValueErorrMessage());
                    break;

                case Time:

                    Object minValueDateTime = prepareMinValue();
                    Object maxValueDateTime = prepareMaxValue();

                    minValueDateTime = minValueDateTime == null ? null : (Date)minValueDateTime;
                    maxValueDateTime = maxValueDateTime == null ? null : (Date)maxValueDateTime;

                    result = EntityValidationHelper.validateTimeWithValue(this, "DateValue", getDateValue(), getRequirementErorrMessage(), isRequired, (Date)minValueDateTime, getMinimumValueErorrMessage(), (Date)maxValueDateTime, getMaximumValueErorrMessage(), getRangeValueErorrMessage());
                    break;
            }
        }

        return result;
    }
}
