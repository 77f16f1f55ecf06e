/*
 * Turns domain data into JSON for the JavaScript side of an HTML window and sends results back to
 * the page. Attribute values, additional facts, registered identifiers, targets and query result
 * rows all become JSON objects and arrays. A context EntityData built up through addContextData
 * feeds lookups such as the client party role id, while global constant data and an entity cache
 * supply the current user. Attribute values pass through attributeValueToJSON, with the binary
 * kinds and the other kinds collected into separate feature arrays. Query hooks built here add
 * attribute and binary-attribute columns to repository SQL, and getColumnNameForJSON and
 * putValueIntoJSONObject then name and fill those columns in JSON. Each result reaches the page as
 * a "javascript:" call run through the bridge.
 */
package mobile.touch.service.html.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.validation.Binding;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.QueryHookProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.OrgStructureEntry;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.attribute.Threshold;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetKind;
import mobile.touch.domain.entity.target.TargetStereotype;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.service.html.EntityCache;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.IDataRowToJSON;
import mobile.touch.service.html.JSONColumn;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.DynamicColumnsManager;
import neon.core.IGlobalDataProvider;
import neon.core.QueryHook;
import neon.core.Table;
import neon.core.TableData;
import neon.core.repository.RepositoryQueryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps the window, bridge and global data provider it was built with, plus its own
 * mutable state: the merged context data, an entity cache and two reusable string builders. All
 * calls on one instance therefore share those buffers and that context.
 */
public class HTMLHelper
{
    /**
     * Source of the constant data that getEntityFromGlobal reads, which is where getUserEntity
     * finds the current user when no party role id is given.
     */
    @NonNull
    protected final IGlobalDataProvider _globalDataProvider;
    /**
     * Collects everything passed to addContextData. Context lookups read from it, and nothing in
     * this class ever clears it.
     */
    protected final EntityData _contextData = new EntityData();
    /**
     * getUserEntity uses it to resolve an AppUser from an explicit party role id.
     */
    protected final EntityCache _entityCache = new EntityCache();
    /**
     * Scratch buffer whose contents survive between calls;
     * createDynamicColumnPropertiesForAttribute empties it before and after building each string,
     * and any other user has to clear it first in the same way.
     */
    protected final StringBuilder _tmpBuilder = new StringBuilder();
    /**
     * Receives cancel, close, save and saveAndBlock, and supplies the Android context returned by
     * getWindowContext.
     */
    @NonNull
    private final IHTMLWindow _window;
    /**
     * Reused by every returnFunctionResult call; its length is set to zero before each script is
     * built, so text from an earlier call never leaks into the next one.
     */
    private final StringBuilder _jsResultBuilder = new StringBuilder();
    /**
     * Runs the script text that returnFunctionResult builds.
     */
    @NonNull
    private final JavaScriptToNativeBridge _javaScriptToNativeBridge;

    public HTMLHelper(
            @NonNull IGlobalDataProvider globalDataProvider
            , @NonNull IHTMLWindow window
            , @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
    {
        _globalDataProvider = globalDataProvider;
        _window = window;
        _javaScriptToNativeBridge = javaScriptToNativeBridge;
    }

    /**
     * Prefiks nazwy kolumny atrybutu w JSON-ie.
     */
    protected static final String COLUMN_ATTR = "attr_";
    /**
     * Suffix added after a feature or dynamic column mapping to name the column that carries
     * binary data, e.g. "attr_3_12" becomes "attr_3_12_binary".
     */
    protected static final String COLUMN_ATTR_BINARY = "_binary";
    protected static final String COLUMN_ATTR_COLOR = "_color";
    private static final String COLUMN_ID = "Id";
    /**
     * Placed between the value entity id and the feature id in createFeatureColumnName.
     */
    protected static final String ITEM_KEY_SEPARATOR = "_";
    /**
     * Literal matcher for the view placeholder in the binary join text.
     * createQueryHookForBinaryAttribute resets it onto the built join and swaps the placeholder
     * for the thumbnails view or the files view. The matcher is static, so every instance shares
     * its state, and each use resets it before reading.
     */
    protected static final Matcher ATTRIBUTE_BINARY_VALUES_VV_MATCHER = Pattern.compile("#dbo_AttributeBinaryValuesVV#",
                Pattern.LITERAL).matcher("");
    /**
     * Literal matchers for three column-name prefixes. getColumnNameForJSON resets each one onto
     * the part after "__" and rewrites the prefix: the first becomes COLUMN_ATTR and the other two
     * become "ids_". Like the binary matcher, they are shared static state that is reset on every
     * use.
     */
    private static final Matcher MATCHER_FOR_ATTRIBUTE_COLUMN
            = Pattern.compile("15_", Pattern.LITERAL).matcher("");
    private static final Matcher MATCHER_FOR_PARTY_ROLE_IDENTIFIER_COLUMN
            = Pattern.compile("53_", Pattern.LITERAL).matcher("");
    private static final Matcher MATCHER_FOR_PRODUCT_IDENTIFIER_COLUMN
            = Pattern.compile("90_", Pattern.LITERAL).matcher("");

    /**
     * Przetworzenie nazwy kolumny w zapytaniu na format dostępny w JSON-ie.
     *
     * @param column Kolumna z zapytania do bazy danych.
     * @return Zwraca czytelną nazwę dla kolumny, null jeśli kolumna ma być pominięta.
     */
    @Nullable
    protected static String getColumnNameForJSON(DataColumn column)
    {
        String columnName = column.getName();
        // The first "__" marks a dynamic column. A value of -1 means a plain name, which is only
        // decapitalized.
        int dynamicColumnIndex = columnName.indexOf("__");

        String result;

        if (columnName.equals("ActionDefinitionAvailabilityId"))
        {
            // Kolumna ActionDefinitionAvailabilityId jest pomijana.
            result = null;
        }
        else if (dynamicColumnIndex > -1)
        {
            // Takes everything after the first "__"; for example, "Prefix__15_3_7" gives "15_3_7".
            String dynamicColumnName = columnName.substring(dynamicColumnIndex + 2);

            // find() matches the literal anywhere in the suffix, not only at its start, and
            // replaceAll rewrites every occurrence of it. With the example above, "15_3_7" becomes
            // "attr_3_7".
            if (MATCHER_FOR_ATTRIBUTE_COLUMN.reset(dynamicColumnName).find())
            {
                result = MATCHER_FOR_ATTRIBUTE_COLUMN.replaceAll(COLUMN_ATTR);
            }
            else if (MATCHER_FOR_PRODUCT_IDENTIFIER_COLUMN.reset(dynamicColumnName).find())
            {
                // This literal is tested before the other "ids_" literal, so a suffix holding both
                // is rewritten here. Both give the same "ids_" prefix; for example, "90_4" becomes
                // "ids_4".
                result = MATCHER_FOR_PRODUCT_IDENTIFIER_COLUMN.replaceAll("ids_");
            }
            else if(MATCHER_FOR_PARTY_ROLE_IDENTIFIER_COLUMN.reset(dynamicColumnName).find())
            {
                result = MATCHER_FOR_PARTY_ROLE_IDENTIFIER_COLUMN.replaceAll("ids_");
            }
            else
            {
                // When no known prefix follows "__", the whole original name is kept, including
                // the part before "__", and is only decapitalized rather than shortened to the
                // suffix.
                result = SpannableTextUtils.decapitalizeText(columnName);
            }
        }
        else
        {
            result = SpannableTextUtils.decapitalizeText(columnName);
        }

        return result;
    }

    /**
     * A Java null is turned into JSONObject.NULL so the key is still written and reads as null in
     * JavaScript, since org.json's put with a plain null removes the key instead. Any exception
     * from put, such as one raised for a non-finite number, is logged and the object is returned
     * without that key. The same object is returned so callers can chain or reassign it.
     */
    protected static JSONObject putValueIntoJSONObject(JSONObject object, String mapping, Object value)
    {
        Object targetValue;

        if (value == null)
        {
            targetValue = JSONObject.NULL;
        }
        else
        {
            targetValue = value;
        }

        try
        {
            object.put(mapping, targetValue);
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        return object;
    }

    /**
     * Variant that writes a caller-chosen default in place of null; targetToJSON, for example,
     * writes BigDecimal.ZERO for a missing percentage. valueIfNull must itself be non-null, or put
     * would drop the key.
     */
    protected static void putValueIntoJSONObject(JSONObject object, String mapping, Object value,
                                                 @NonNull Object valueIfNull)
    {
        Object targetValue;

        if (value == null)
        {
            targetValue = valueIfNull;
        }
        else
        {
            targetValue = value;
        }

        try
        {
            object.put(mapping, targetValue);
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    public void addContextData(EntityData entityData)
    {
        // A null argument is ignored and leaves the existing context untouched.
        if (entityData != null)
        {
            _contextData.merge(entityData);
        }
    }

    public void addContextData(EntityElement entityElement)
    {
        if (entityElement != null)
        {
            // Files the element under its own entity, so getFirstElement for that entity, as used
            // by getEntityFromContext, can find it later.
            _contextData.addEntityElement(entityElement.getEntity(), entityElement);
        }
    }

    public void cancel()
    {
        // Window errors are only logged and not rethrown; cancel, close, save and saveAndBlock all
        // work this way, so a JavaScript caller gets no failure back from them.
        try
        {
            _window.cancel();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    public void close()
    {
        try
        {
            _window.close();
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }
    }

    public Integer getClientPartyRoleIdFromContextData()
    {
        // Reads the "Id" field of the PartyRole entity from the context data. The result is null
        // when no such value is present, or when the lookup throws, because
        // getValueFromContextData catches the error.
        EntityField entityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");
        return (Integer)getValueFromContextData(entityField);
    }

    /**
     * Returns the live shared instance rather than a copy, so a caller who changes it also changes
     * every later context lookup made here.
     */
    public EntityData getContextData()
    {
        return _contextData;
    }

    /**
     * Uruchomienie zapisu obiektu w oknie.
     */
    public void save() {
        try {
            _window.save();
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
    }


    /**
     * Zapisanie obiektu z blokowaniem.
     */
    public void saveAndBlock() {
        try {
            _window.saveAndBlock();
        } catch (Exception ex) {
            ExceptionHandler.logException(ex);
        }
    }

    @SuppressWarnings("unused")
    public void translatePhrase(int callId, String phrase)
    {
        String result = null;

        try
        {
            // Looks the phrase up with the fixed identifier string and the UserMessage context
            // type. If the lookup throws, result stays null and the fallback below applies.
            result = Dictionary.getInstance().translate("11111111-1111-1111-1111-111111111111", phrase, ContextType.UserMessage);
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        if (result == null)
        {
            //Jeśli nie znaleziono w słowniku zwracamy to co dostaliśmy jako wejście.
            result = phrase;
        }

        // The JavaScript call is always answered with no error argument, even when translation
        // failed and the input phrase is returned.
        returnFunctionResult(callId, result, null);
    }

    /* PROTECTED */

    @NonNull
    protected JSONObject additionalFactDefinitionToJSON(AdditionalFactDefinition additionalFactDefinition,
            List<AdditionalFactInstance> additionalFactInstances,
            int withThumbnails) throws Exception
    {
        // Produces {id, name, facts}, where facts holds one object per given instance in list
        // order. withThumbnails is passed through unchanged, so 1 embeds base64 thumbnails and any
        // other value gives file paths.
        JSONObject object = new JSONObject();

        putValueIntoJSONObject(object, "id", additionalFactDefinition.getAdditionalFactDefinitionId());
        putValueIntoJSONObject(object, "name", additionalFactDefinition.getName());

        JSONArray facts = new JSONArray();

        for (AdditionalFactInstance instance : additionalFactInstances)
        {
            JSONObject instanceJSON = additionalFactInstanceToJSON(instance, withThumbnails);
            facts.put(instanceJSON);
        }

        putValueIntoJSONObject(object, "facts", facts);


        return object;
    }

    @NonNull
    protected JSONObject additionalFactInstanceToJSON(AdditionalFactInstance factInstance, int withThumbnails) throws Exception
    {
        JSONObject object = new JSONObject();

        // Each instance gets two arrays. "features" holds the non-binary attributes and
        // "binaryFeatures" holds the binary and photo ones, because the two filters use disjoint
        // sets of types.
        putValueIntoJSONObject(object, "id", factInstance.getAdditionalFactInstanceId());
        JSONArray entityFeatures = getEntityFeatures(factInstance);
        JSONArray binaryEntityFeatures = getEntityBinaryFeatures(factInstance, withThumbnails);
        putValueIntoJSONObject(object, "features", entityFeatures);
        putValueIntoJSONObject(object, "binaryFeatures", binaryEntityFeatures);

        return object;
    }

    /**
     * Zwraca obiekt JSON dla atrybutów binarnych pojedynczego.
     *
     * @param attributeBinaryValue Atrybut binarny.
     * @param isThumb true jeśli chcemy dostać miniaturę w base64, false jeśli chcemy dostać ścieżkę pliku
     * @return Obiekt JSON zawierający dane dla tablicy 'paths' atrybutu.
     */
    @Nullable
    protected Object attributeBinaryToJSON(AttributeBinaryValue attributeBinaryValue, boolean isThumb)
    {
        String path = attributeBinaryValue.getPath();
        Bitmap thumbnail = attributeBinaryValue.getThumbnail();
        String fileType = attributeBinaryValue.getFileType();

        // Only one of path or thumbnail is used, chosen by isThumb; see binaryToJSON.
        String result = binaryToJSON(path, thumbnail, fileType, isThumb);

        return result;
    }

    /**
     * Zwraca obiekt JSON dla atrybutu.
     * @param av Obiekt atrybutu.
     * @param isThumb true jeśli chcemy dostać miniatury w base64, false jeśli chcemy dostać ścieżki plików
     * @return Obiekt JSON
     */
    @Nullable
    protected JSONObject attributeValueToJSON(AttributeValue av, boolean isThumb)
    {
        //nie obsługujemy atrybutów z wartością HTMLPresentation
        return av instanceof AttributeHTMLValue ? null : attributeValueToJSON(av, isThumb, new JSONObject());
    }

    /**
     * Zwraca obiekt JSON dla atrybutu.
     * @param av Obiekt atrybutu.
     * @param isThumb true jeśli chcemy dostać miniatury w base64, false jeśli chcemy dostać ścieżki plików
     * @return Obiekt JSON
     */
    @NonNull
    protected JSONObject attributeValueToJSON(AttributeValue av, boolean isThumb, @NonNull JSONObject jsonObject)
    {
        //nie obsługujemy atrybutów z wartością HTMLPresentation
        if (!(av instanceof AttributeHTMLValue))
        {
            // These two keys are written for every supported kind: the attribute id and the
            // numeric value of its type.
            putValueIntoJSONObject(jsonObject, "id", av.getAttributeId());
            putValueIntoJSONObject(jsonObject, "featureTypeId", av.getAttributeType().getValue());

            JSONArray paths;

            // Binary kinds produce only "paths", with no "value" or "entryId". Entries for which
            // binaryToJSON returned null, such as a missing thumbnail in thumbnail mode, are left
            // out, so the array can be shorter than the collection or even empty.
            if (av instanceof AttributeBinaryValue)
            {
                paths = new JSONArray();

                AttributeBinaryValue attributeBinaryValue = (AttributeBinaryValue) av;
                Object jsonValue = attributeBinaryToJSON(attributeBinaryValue, isThumb);

                if (jsonValue != null)
                {
                    paths.put(jsonValue);
                }
            }
            else if (av instanceof AttributeBinaryCollectionValue)
            {
                // Both collection kinds are walked the same way, giving one paths entry per
                // contained binary value, in the collection's iteration order.
                AttributeBinaryCollectionValue attributeBinaryCollectionValue = ((AttributeBinaryCollectionValue) av);
                paths = new JSONArray();

                for (AttributeBinaryValue attributeBinaryValue : attributeBinaryCollectionValue.getValue())
                {
                    Object jsonValue = attributeBinaryToJSON(attributeBinaryValue, isThumb);

                    if (jsonValue != null)
                    {
                        paths.put(jsonValue);
                    }
                }
            }
            else if (av instanceof AttributePhotoCollectionValue)
            {
                AttributePhotoCollectionValue attributeBinaryCollectionValue = ((AttributePhotoCollectionValue) av);
                paths = new JSONArray();

                for (AttributeBinaryValue attributeBinaryValue : attributeBinaryCollectionValue.getValue())
                {
                    Object jsonValue = attributeBinaryToJSON(attributeBinaryValue, isThumb);

                    if (jsonValue != null)
                    {
                        paths.put(jsonValue);
                    }
                }
            }
            else
            {
                // paths stays null here, so no "paths" key is written for non-binary kinds.
                paths = null;
                // The display text goes in "value". The raw selection goes in "entryId" below, and
                // its form depends on the kind.
                putValueIntoJSONObject(jsonObject, "value", av.getDisplayValue());

                if (av instanceof AttributeBooleanValue)
                {
                    // Booleans are sent as 1, 0 or JSON null through booleanToJSON.
                    putValueIntoJSONObject(jsonObject, "entryId", booleanToJSON(((AttributeBooleanValue) av).getValue()));
                }
                else if (av instanceof AttributeManyOfManyValue)
                {
                    /*
                        Dla cechy typu ManyOfMany nie chcemy wysłać AttributeEntryId (zwróci null),
                        a AttributeValue.
                     */
                    JSONArray jsonArray = new JSONArray();

                    // For ManyOfMany, "entryId" is an array of the selected ids. A null list gives
                    // an empty array rather than JSON null.
                    List<Integer> entryIds = ((AttributeManyOfManyValue) av).getValue();

                    if (entryIds != null)
                    {
                        for (Integer entryId : entryIds)
                        {
                            jsonArray.put(entryId);
                        }
                    }

                    putValueIntoJSONObject(jsonObject, "entryId", jsonArray);
                }
                else
                {
                    // All other kinds send the attribute entry id as returned, written as JSON
                    // null when it is absent.
                    putValueIntoJSONObject(jsonObject, "entryId", av.getAttributeEntryId());
                }

                // The colour is reduced to "#RRGGBB" text. A null colour is written as JSON null.
                String colorHex = convertIntToHex(av.getColorRGB());
                putValueIntoJSONObject(jsonObject, "colorValue", colorHex);
            }

            if (paths != null)
            {
                putValueIntoJSONObject(jsonObject, "paths", paths);
            }
        }

        return jsonObject;
    }

    @Nullable
    protected String binaryToJSON(String path, Bitmap thumbnail, String fileType, boolean isThumb)
    {
        String result = null;
        // With isThumb false, the file path is built from path even when a thumbnail exists. With
        // isThumb true, a missing thumbnail gives null, which attributeValueToJSON then drops from
        // "paths".
        if (!isThumb)
        {
            result = BinaryFileTools.buildFilePath(path);
        }
        else
        {
            if (thumbnail != null)
            {
                result = BinaryFileTools.bitmapToBase64String(fileType, thumbnail);
            }
        }
        return result;
    }

    protected Integer booleanToJSON(Boolean value)
    {
        // A null value stays null, so the JSON key becomes null; true gives 1 and false gives 0.
        return value == null ? null : (value ? 1 : 0);
    }

    protected JSONArray concatArray(JSONArray arr1, JSONArray arr2) throws Exception
    {
        // Builds a new array holding arr1's items followed by arr2's, in order. Neither input
        // array is modified.
        JSONArray result = new JSONArray();

        for (int i = 0; i < arr1.length(); i++)
        {
            result.put(arr1.get(i));
        }

        for (int i = 0; i < arr2.length(); i++)
        {
            result.put(arr2.get(i));
        }

        return result;
    }

    protected String convertIntToHex(Integer colorRGB)
    {
        String s;
        if (colorRGB != null)
        {
            // Only the red, green and blue bytes are used, so alpha is dropped. For example,
            // 0xFF3366CC gives red 0x33, green 0x66 and blue 0xCC, which becomes "#3366CC" after
            // upper-casing.
            int red = Color.red(colorRGB);
            int green = Color.green(colorRGB);
            int blue = Color.blue(colorRGB);
            s = String.format("#%02x%02x%02x", red, green, blue).toUpperCase();
        }
        else
        {
            s = null;
        }

        return s;
    }

    @NonNull
    protected StringBuilder createBinaryFeatureColumnName(int featureId, int valueEntityId)
    {
        // This is the feature column name followed by "_binary"; for example, featureId 12 and
        // valueEntityId 3 give "attr_3_12_binary".
        StringBuilder stringBuilder = createFeatureColumnName(featureId, valueEntityId);
        stringBuilder.append(COLUMN_ATTR_BINARY);

        return stringBuilder;
    }

    /**
     * Zwraca DynamicColumnProperties stworzone dla atrybutu
     *
     * @param attributeValueEntityId - EntityId wartości atrybutu
     * @param attributeId - Id atrybutu
     * @return DynamicColumnProperties instancja utworzona dla atrybutu
     */
    protected DynamicColumnProperties createDynamicColumnPropertiesForAttribute(int attributeValueEntityId, int attributeId)
    {
        String customMapping;

        // The shared scratch builder is emptied before each of the two strings is built, so
        // neither one picks up text left over from an earlier use.
        _tmpBuilder.setLength(0);
        _tmpBuilder.append(COLUMN_ATTR);
        // The mapping is "attr_" followed by the DynamicColumnsManager mapping for this entity and
        // attribute.
        _tmpBuilder.append(DynamicColumnsManager.getDynamicColumnMapping(attributeValueEntityId, attributeId, true));

        customMapping = _tmpBuilder.toString();

        String customSourceElementIdText;

        _tmpBuilder.setLength(0);
        _tmpBuilder.append(attributeValueEntityId);
        _tmpBuilder.append('_');
        // The source element text is the value entity id, an underscore, and then the manager's
        // text for the attribute id. It is used in table aliases such as "_atv_" plus this text.
        _tmpBuilder.append(DynamicColumnsManager.getSourceElementIdText(Integer.valueOf(attributeId)));

        customSourceElementIdText = _tmpBuilder.toString();
        // The builder is cleared again so the next user starts with an empty buffer.
        _tmpBuilder.setLength(0);

        DynamicColumnProperties result = new DynamicColumnProperties(EntityType.Attribute.getValue(),
                attributeId, attributeValueEntityId, customMapping, customSourceElementIdText);

        return result;
    }

    @NonNull
    protected StringBuilder createFeatureColumnName(int featureId, int valueEntityId)
    {
        // Builds "attr_" + valueEntityId + "_" + featureId; for example, 3 and 12 give
        // "attr_3_12". A fresh builder is returned so callers can keep appending, as
        // createBinaryFeatureColumnName does.
        StringBuilder stringBuilder = new StringBuilder(COLUMN_ATTR);
        stringBuilder.append(valueEntityId);
        stringBuilder.append(ITEM_KEY_SEPARATOR);
        stringBuilder.append(featureId);

        return stringBuilder;
    }

    /**
     * Tworzy query hook dodający kolumny atrybutu do zapytania.
     *
     * @param attributeValueEntityId Id encji atrybutu
     * @param attribute              Obiekt atrybutu
     * @return Obiekt z przygotowanymi danymi do doklejenia do zapytania.
     * @throws Exception
     */
    @NonNull
    protected QueryHook createQueryHookForAttribute(int attributeValueEntityId,
                                                    @NonNull Attribute attribute) throws Exception
    {
        QueryHook resultQueryHook = new QueryHook();
        // Only the scalar, selection and date/time kinds listed below get a hook from the shared
        // QueryHookProvider. Any other kind, including the binary ones, falls out of the switch,
        // and the empty QueryHook is returned.
        AttributeValueType attributeValueType = AttributeValueType.getType(attribute.getAttributeValueTypeId());

        switch (attributeValueType)
        {
            case Text:
            case Integer:
            case Decimal:
            case Boolean:
            case OneOfMany:
            case ManyOfMany:
            case DateTime:
            case ShortDate:
            case Time:
            {
                List<DynamicColumnProperties> dynamicColumnProperties = new ArrayList<>();

                DynamicColumnProperties properties = createDynamicColumnPropertiesForAttribute(attributeValueEntityId, attribute.getId());
                dynamicColumnProperties.add(properties);

                QueryHook hook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(dynamicColumnProperties);

                // Merging into a locally created hook keeps the return value non-null whatever the
                // switch did.
                resultQueryHook.merge(hook);

                break;
            }

        }

        return resultQueryHook;

    }

    /**
     * Tworzy query hook dodający kolumny atrybutu do zapytania.
     *
     * @param attributeValueEntityId Id encji atrybutu
     * @param attribute              Obiekt atrybutu
     * @param withThumbnails         true jeśli chcemy dostać miniatury, false jeśli chcemy dostać nazwy plików
     * @return Obiekt z przygotowanymi danymi do doklejenia do zapytania.
     * @throws Exception
     */
    @NonNull
    protected QueryHook createQueryHookForBinaryAttribute(int attributeValueEntityId, @NonNull Attribute attribute,
                                                          boolean withThumbnails) throws Exception
    {
        QueryHook resultQueryHook = new QueryHook();
        // Counterpart of createQueryHookForAttribute for the four binary kinds; every other kind
        // returns the empty hook. Because the two switches cover disjoint kinds, calling both for
        // one attribute adds its columns through at most one of them.
        AttributeValueType attributeValueType = AttributeValueType.getType(attribute.getAttributeValueTypeId());

        switch (attributeValueType)
        {
            case Binary:
            case BinaryCollection:
            case Photo:
            case PhotoCollection:
            {
                DynamicColumnProperties properties = createDynamicColumnPropertiesForAttribute(attributeValueEntityId, attribute.getId());

                QueryHook binaryQueryHook = createQueryHookForBinaryAttribute(properties, attributeValueType, withThumbnails);
                resultQueryHook.merge(binaryQueryHook);

                break;
            }
        }

        return resultQueryHook;
    }

    @SuppressLint("DefaultLocale")
    protected QueryHook createQueryHookForBinaryAttribute(DynamicColumnProperties properties,
                                                          AttributeValueType valueType, boolean withThumbnails) throws LibraryException
    {
        // The source element id and value id become the AttributeId and EntityId conditions of the
        // first join. The value id also selects the table whose alias and primary key that join
        // refers to.
        Integer sourceElementId = properties.getSourceElementId();
        Integer valueId = properties.getValueId();
        String sourceElementIdText = DynamicColumnsManager.getSourceElementIdText(properties);

        Table table = TableData.getEntityTableInfo(valueId);
        String tableAlias = table.getAlias();
        String primaryKey = table.getPrimaryKeyName();

        String fieldMapping;
        String queryReplacement;

        // Thumbnail mode reads the Thumbnails field from the thumbnails view; otherwise FileNames
        // is read from the files view.
        if (withThumbnails)
        {
            fieldMapping = ".Thumbnails";
            queryReplacement = "dbo_AttributeBinaryValuesThumbnailsVV";
        }
        else
        {
            fieldMapping = ".FileNames";
            queryReplacement = "dbo_AttributeBinaryValuesFilesVV";
        }

        StringBuilder selectBinaryValueQueryBuilder = new StringBuilder();

        // The first join finds this attribute's value row for each record of the entity table,
        // matching attribute id, entity id and the record's primary key. Suffixing "_atv_" with
        // the source element text keeps the joins for different attributes apart in one query.
        selectBinaryValueQueryBuilder.append("left outer join dbo_AttributeValue _atv_").append(sourceElementIdText)
                .append(" on _atv_").append(sourceElementIdText).append(".AttributeId = ").append(sourceElementId)
                .append(" and _atv_").append(sourceElementIdText).append(".EntityId = ").append(valueId).append(" and _atv_").append(sourceElementIdText)
                .append(".EntityElementId = ").append(tableAlias).append(".").append(primaryKey).append("\n");

        // The second join fetches the binary values for that attribute value through the
        // placeholder view name, which is replaced just below.
        selectBinaryValueQueryBuilder.append("left outer join #dbo_AttributeBinaryValuesVV# _atvbv_").append(sourceElementIdText)
                .append(" on _atvbv_").append(sourceElementIdText).append(".AttributeValueId = _atv_").append(sourceElementIdText)
                .append(".AttributeValueId ").append("\n");

        // reset points the shared static matcher at this builder, and replaceAll swaps every
        // placeholder. Neither replacement name contains '$' or '\', so each is inserted
        // literally.
        String joinQuery = ATTRIBUTE_BINARY_VALUES_VV_MATCHER.reset(selectBinaryValueQueryBuilder)
                .replaceAll(queryReplacement);

        // The alias of the added column is the dynamic mapping plus "_binary", which matches the
        // name that getColumnNameForJSON-style consumers look for.
        String mapping = new StringBuilder(DynamicColumnsManager.getDynamicColumnMapping(properties))
                .append(COLUMN_ATTR_BINARY).toString();

        String columnValue = QueryHookProvider.getCast("_atvbv_", sourceElementIdText, fieldMapping, valueType, mapping);
        LinkedHashMap<String, String> columnList = new LinkedHashMap<>();
        // The map holds exactly one column. The LinkedHashMap keeps insertion order if more
        // columns are ever added.
        columnList.put(mapping, columnValue);

        return new QueryHook(joinQuery, null, columnList);
    }

    /**
     * Zwraca powiązane dane ze źródła danych w formacie JSON.
     *
     * @param dataSource   Źródło danych.
     * @param rowProcessor Procesor do przetworzenia rekordu danych.
     * @return Obiekt JSON.
     * @throws Exception Zwraca wyjątek podczas procesu tworzenia obiektu JSON.
     */
    @NonNull
    protected JSONArray dataSourceToJSON(@Nullable IDataSource dataSource, @Nullable IDataRowToJSON rowProcessor) throws Exception
    {
        JSONArray result = null;

        // A null processor or a null source gives an empty array, never null.
        if (rowProcessor != null && dataSource != null)
        {
            // The source is loaded only when it has no items yet, so data that is already loaded
            // is reused without another query.
            if (dataSource.getItems() == null)
            {
                dataSource.load();
            }

            IData items = dataSource.getItems();

            result = dataToJSON(items, rowProcessor);
        }

        if (result == null)
        {
            result = new JSONArray();
        }

        return result;
    }

    /**
     * Zwraca dane ze źródła danych w formacie JSON.
     *
     * @param data         Dane.
     * @param rowProcessor Procesor do przetworzenia rekordu danych.
     * @return Obiekt JSON.
     * @throws Exception Zwraca wyjątek podczas procesu tworzenia obiektu JSON.
     */
    @NonNull
    protected JSONArray dataToJSON(IData data, IDataRowToJSON rowProcessor) throws Exception
    {
        JSONArray result = new JSONArray();

        if (data != null && data.getData() != null)
        {
            DataTable dataTable = data.getData();
            DataColumnCollection columns = dataTable.getColumns();
            DataRowCollection dataRowCollection = dataTable.getRows();

            if (columns != null && dataRowCollection != null)
            {
                List<DataRow> realCollection = dataRowCollection.getRealCollection();

                // The processor is reset and then initialized with the column set once, before any
                // row is converted.
                rowProcessor.reset();
                rowProcessor.initialize(columns);

                for (int i = 0, size = realCollection.size(); i < size; i++)
                {
                    DataRow dataRow = realCollection.get(i);

                    try
                    {
                        JSONObject dataRowJSON = new JSONObject();

                        // Rows for which rowToJSON returns false are left out. A row that throws
                        // is logged and skipped, and the loop carries on with the next row, so one
                        // bad row never empties the whole result.
                        if (rowProcessor.rowToJSON(columns, dataRow, dataRowJSON))
                        {
                            result.put(dataRowJSON);
                        }
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.logException(ex);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Zwraca tablicę z cechami binarnymi przypisanymi do przekazanej encji w formacie JSON.
     *
     * @param attributeEntityId           Id encji atrybutu
     * @param attributeEntityElementId    elementId encji atrybutu
     * @param attributeValueEntityId      Id encji atrybutu
     * @param attributeValueEntityElement elementId encji atrybutu
     * @param isThumbValue                równe 0 jeśli ma być przesyłana ścieżka do pliku binarnego, równe 1 jeśli ma być przesyłane
     *                                    wartość base 64 zminiaturyzowanego pliku.
     * @return Tablica z obiektami JSON.
     * @throws Exception {@link Exception}
     */
    @NonNull
    protected JSONArray getBinaryFeatures(int attributeEntityId, int attributeEntityElementId,
                                          int attributeValueEntityId, int attributeValueEntityElement, int isThumbValue) throws Exception
    {
        JSONArray jsonArray = new JSONArray();

        return getBinaryFeatures(attributeEntityId, attributeEntityElementId, attributeValueEntityId,
                attributeValueEntityElement, isThumbValue, jsonArray);
    }

    /**
     * Zwraca tablicę z cechami binarnymi przypisanymi do przekazanej encji w formacie JSON.
     *
     * @param attributeEntityId           Id encji atrybutu
     * @param attributeEntityElementId    elementId encji atrybutu
     * @param attributeValueEntityId      Id encji atrybutu
     * @param attributeValueEntityElement elementId encji atrybutu
     * @param isThumbValue                równe 0 jeśli ma być przesyłana ścieżka do pliku binarnego, równe 1 jeśli ma być przesyłane
     *                                    wartość base 64 zminiaturyzowanego pliku.
     * @return Tablica z obiektami JSON.
     * @throws Exception {@link Exception}
     */
    @NonNull
    protected JSONArray getBinaryFeatures(int attributeEntityId, int attributeEntityElementId,
                                          int attributeValueEntityId, int attributeValueEntityElement, int isThumbValue,
                                          @NonNull JSONArray jsonArray) throws Exception
    {
        // Loads the attribute values that match the given entity pairs straight from the
        // repository. The only argument that differs from getFeatures is the seventh, which is
        // true here.
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.AttributeValue.getValue());

        Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(null, attributeEntityId, attributeEntityElementId,
                attributeValueEntityId, attributeValueEntityElement, false, true, false);


        // Only an isThumbValue of exactly 1 selects thumbnails; 0 or any other number gives file
        // paths.
        return binaryFeaturesToJSON(attributeValueList, isThumbValue == 1, jsonArray);
    }

    /**
     * @param isThumbValue 1 znaczy że chcemy zminiaturyzowane zdjęcia.
     */
    @NonNull
    protected JSONArray getEntityBinaryFeatures(AttributeSupportBaseEntityElement entity, int isThumbValue) throws Exception
    {
        JSONArray jsonArray = new JSONArray();

        return getEntityBinaryFeatures(entity, isThumbValue, jsonArray);
    }

    /**
     * @param isThumbValue 1 znaczy że chcemy zminiaturyzowane zdjęcia.
     */
    @NonNull
    protected JSONArray getEntityBinaryFeatures(AttributeSupportBaseEntityElement entity, int isThumbValue,
                                                @NonNull JSONArray jsonArray) throws Exception
    {
        // Makes the same selection as getBinaryFeatures, but over the attributes the entity
        // already holds, with no repository query.
        return binaryFeaturesToJSON(entity.getAllAttributes(), isThumbValue == 1, jsonArray);
    }

    @NonNull
    protected JSONArray getEntityFeatures(AttributeSupportBaseEntityElement entity) throws Exception
    {
        JSONArray jsonArray = new JSONArray();

        return getEntityFeatures(entity, jsonArray);
    }

    @NonNull
    protected JSONArray getEntityFeatures(AttributeSupportBaseEntityElement entity, @NonNull JSONArray jsonArray) throws Exception
    {
        // Makes the non-binary selection over the entity's own attributes, with no repository
        // query.
        return featuresToJSON(entity.getAllAttributes(), jsonArray);
    }

    @Nullable
    protected IEntityElement getEntityFromContext(Entity entity)
    {
        // Returns the first element of that entity among the merged context data, or null if none
        // was added.
        IEntityElement entityElement = _contextData.getFirstElement(entity);

        return entityElement;
    }

    @Nullable
    protected IEntityElement getEntityFromGlobal(Entity entity)
    {
        IEntityElement result = null;

        try
        {
            // Failures while reading constant data are logged and give null, which getUserEntity
            // then turns into an HTMLException.
            EntityData constData = _globalDataProvider.getConstData();
            result = constData.getFirstElement(entity);
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        return result;
    }

    @NonNull
    protected DbType getFeatureDbType(Attribute attribute)
    {
        DbType featureType;
        // Text and both selection kinds map to Text, Decimal maps to Real, and the three date and
        // time kinds map to DateTime. The binary kinds and any unlisted kind give DbType.NULL.
        AttributeValueType attributeValueType = AttributeValueType.getType(attribute.getAttributeValueTypeId());

        switch (attributeValueType) {
            case Text:
                //Brak case'a 'break' celowo!
            case OneOfMany:
                //Brak case'a 'break' celowo!
            case ManyOfMany:
                featureType = DbType.Text;
                break;

            case Integer:
                featureType = DbType.Integer;
                break;

            case Decimal:
                featureType = DbType.Real;
                break;

            case Boolean:
                featureType = DbType.Boolean;
                break;

            case DateTime:
                //Brak case'a 'break' celowo!
            case ShortDate:
                //Brak case'a 'break' celowo!
            case Time:
                featureType = DbType.DateTime;
                break;

            default:
                featureType = DbType.NULL;
                break;

        }

        return featureType;

    }

    /**
     * Zwraca tablicę z cechami przypisanymi do przekazanej encji w formacie JSON.
     *
     * @param attributeEntityId           Id encji atrybutu
     * @param attributeEntityElementId    elementId encji atrybutu
     * @param attributeValueEntityId      Id encji atrybutu
     * @param attributeValueEntityElement elementId encji atrybutu
     * @return Tablica z obiektami JSON.
     * @throws Exception {@link Exception}
     */
    @NonNull
    protected JSONArray getFeatures(int attributeEntityId, int attributeEntityElementId,
                                    int attributeValueEntityId, int attributeValueEntityElement) throws Exception
    {
        JSONArray jsonArray = new JSONArray();

        return getFeatures(attributeEntityId, attributeEntityElementId, attributeValueEntityId,
                attributeValueEntityElement, jsonArray);
    }

    /**
     * Zwraca tablicę z cechami przypisanymi do przekazanej encji w formacie JSON.
     *
     * @param attributeEntityId           Id encji atrybutu
     * @param attributeEntityElementId    elementId encji atrybutu
     * @param attributeValueEntityId      Id encji atrybutu
     * @param attributeValueEntityElement elementId encji atrybutu
     * @return Tablica z obiektami JSON.
     * @throws Exception {@link Exception}
     */
    @NonNull
    protected JSONArray getFeatures(int attributeEntityId, int attributeEntityElementId,
                                    int attributeValueEntityId, int attributeValueEntityElement, @NonNull JSONArray jsonArray) throws Exception
    {
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.AttributeValue.getValue());
        // The seventh argument is false here, unlike in getBinaryFeatures.
        Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(null, attributeEntityId,
                attributeEntityElementId, attributeValueEntityId, attributeValueEntityElement, false, false, false);

        return featuresToJSON(attributeValueList, jsonArray);
    }

    @NonNull
    protected JSONArray getPartyRoleFeatures(@NonNull PartyRole partyRole) throws Exception
    {
        JSONArray features = new JSONArray();
        AttributeValueType attributeType;
        JSONObject obj;

        // Filters the same way as featuresToJSON: binary, photo and HTML kinds are skipped, and
        // every other attribute is converted with file-path mode.
        Map<Integer, AttributeValue> allAttributes = partyRole.getAllAttributes();

        for (AttributeValue attributeValue : allAttributes.values())
        {
            attributeType = attributeValue.getAttributeType();

            switch (attributeType)
            {
                case Binary:
                //Brak case'a 'break' celowo!
                case BinaryCollection:
                //Brak case'a 'break' celowo!
                case Photo:
                //Brak case'a 'break' celowo!
                case PhotoCollection:
                //Brak case'a 'break' celowo!
                case HTMLPresentation:
                    {
                    break;
                }

                default:
                {
                    obj = attributeValueToJSON(attributeValue, false);
                    features.put(obj);
                    break;
                }
            }
        }

        return features;
    }

    /**
     * Pobiera bazową encję zalogowanego użytkownika.
     *
     * @param userPartyRoleId Opcjonalnie Id encji podstawowej użytkownika (PartyRole).
     * @return Obiekt encji bazowej.
     */
    @NonNull
    protected AppUser getUserEntity(@Nullable Integer userPartyRoleId) throws HTMLException
    {
        AppUser appUser;

        // Without an id, the user is the first PartyRole element of the global constant data, cast
        // to AppUser. With an id, the AppUser entity is fetched through the entity cache.
        if (userPartyRoleId == null)
        {
            appUser = (AppUser) getEntityFromGlobal(EntityType.PartyRole.getEntity());
        }
        else
        {
            appUser = (AppUser) _entityCache.getEntity(EntityType.AppUser.getEntity(), userPartyRoleId, null);
        }

        if (appUser == null)
        {
            // Either lookup can give null, so callers always receive either a user or this
            // exception.
            throw new HTMLException("Current user not found");
        }

        return appUser;
    }


    @Nullable
    protected Object getValueFromContextData(EntityField entityField)
    {
        Object value = null;

        try
        {
            value = _contextData.getValue(entityField);
        }
        catch (Exception ex)
        {
            // Unlike most helpers here, this reports through handleException rather than
            // logException; in both cases null is returned.
            ExceptionHandler.handleException(ex);
        }

        return value;
    }

    protected Context getWindowContext()
    {
        return _window.getContext();
    }

    @NonNull
    protected JSONArray putRowsToJSONArray(@NonNull JSONArray jsonArray, @NonNull DataRowCollection dataRows,
                                           @NonNull List<JSONColumn> jsonColumns, int withThumbnails) throws Exception
    {
        // Builds one object per row, each filled with every listed column in list order. The given
        // array is appended to and returned, not copied.
        for (DataRow dataRow : dataRows)
        {
            JSONObject jsonObject = new JSONObject();

            for (JSONColumn jsonColumn : jsonColumns)
            {
                jsonObject = putValueIntoJSONObject(jsonObject, jsonColumn, dataRow, withThumbnails);
            }

            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    @NonNull
    protected JSONObject putValueIntoJSONObject(JSONObject jsonObject, JSONColumn jsonColumn, DataRow dataRow,
                                                int withThumbnails) throws Exception
    {
        Object valueAsInt;
        // Each cell is read with the getter that matches the column's declared data type. Despite
        // its name, valueAsInt holds whichever type that getter returns.
        switch (jsonColumn.getDataType())
        {
            case Integer:
                valueAsInt = dataRow.getValueAsInt(jsonColumn.getDataColumnIndex());
                break;

            case Real:
                valueAsInt = dataRow.getValueAsReal(jsonColumn.getDataColumnIndex());
                break;

            case Text:
                valueAsInt = dataRow.getValueAsString(jsonColumn.getDataColumnIndex());
                break;

            case Blob:
                String blob = dataRow.getValueAsString(jsonColumn.getDataColumnIndex());
                // A non-empty blob string is split into a paths array by prepareBinariesArray. A
                // null or empty string becomes JSON null.
                valueAsInt = blob != null && !blob.isEmpty() ? prepareBinariesArray(blob, withThumbnails) : null;
                break;

            case DateTime:
                valueAsInt = dataRow.getValueAsDate(jsonColumn.getDataColumnIndex());
                break;

            case Boolean:
                // Booleans are sent as 1, 0 or null, the same as attribute values.
                valueAsInt = booleanToJSON(dataRow.getValueAsBoolean(jsonColumn.getDataColumnIndex()));
                break;

            default:
                // Any other data type writes JSON null under the column's mapping.
                valueAsInt = null;
                break;
        }

        jsonObject = putValueIntoJSONObject(jsonObject, jsonColumn.getJSONMapping(), valueAsInt);
        return jsonObject;
    }

    @NonNull
    protected JSONObject registeredIdentifierToJSON(RegisteredIdentifier identifier)
    {
        JSONObject object = new JSONObject();

        // The identifier type id is sent as "id" and the identifier text as "value".
        putValueIntoJSONObject(object, "id", identifier.getRegisteredIdentifierTypeId());
        putValueIntoJSONObject(object, "value", identifier.getIdentifier());

        return object;
    }

    @NonNull
    protected JSONObject registeredIdentifierToJSON(PartyRole partyRole, Integer registeredIdentifierTypeId)
    {
        Map<Integer, RegisteredIdentifier> registeredIdentifierList = partyRole.getRegisteredIdentifierList();
        RegisteredIdentifier found = null;

        if (!registeredIdentifierList.isEmpty())
        {
            Collection<RegisteredIdentifier> values = registeredIdentifierList.values();

            // The loop stops at the first identifier whose type id matches the requested one. Any
            // later identifier of the same type is ignored, so the map's iteration order decides
            // which one wins.
            for (Iterator<RegisteredIdentifier> identifierIterator = values.iterator(); found == null && identifierIterator.hasNext(); )
            {
                RegisteredIdentifier next = identifierIterator.next();

                if (Binding.objectsEqual(next.getRegisteredIdentifierTypeId(), registeredIdentifierTypeId))
                {
                    found = next;
                }
            }
        }

        JSONObject result;

        if (found != null)
        {
            result = registeredIdentifierToJSON(found);
        }
        else
        {
            // When nothing matches, an empty object is returned rather than null.
            result = new JSONObject();
        }

        return result;
    }

    @NonNull
    protected JSONArray registeredIdentifiersToJSON(PartyRole partyRole)
    {
        JSONObject identifierJSON;
        JSONArray identifiersArray = new JSONArray();

        Map<Integer, RegisteredIdentifier> registeredIdentifierList = partyRole.getRegisteredIdentifierList();
        Collection<RegisteredIdentifier> identifiers = registeredIdentifierList.values();

        // Adds one entry per identifier, in the map's iteration order, with no filtering by type.
        for (RegisteredIdentifier registeredIdentifier : identifiers)
        {
            identifierJSON = registeredIdentifierToJSON(registeredIdentifier);
            identifiersArray.put(identifierJSON);
        }

        return identifiersArray;
    }

    /**
     * Zwraca dla podanej listy targetów listę obiektów JSON z informacjami o targetach.
     *
     * @param targetList - lista targetów, dla których mają zostać pobrane informacje.
     * @return Obiekt Pair, gdzie first oraz second to tablice JSON.
     * W pierwszej są zawarte informacje o targetach, które nie są KPI.
     * W drugiej są zawarte informacje o targetach, które są KPI.
     * @throws Exception Zwraca wyjątek podczas procesu tworzenia obiektu JSON.
     */
    @NonNull
    protected Pair<JSONArray, JSONArray> targetsToJSON(List<Target> targetList) throws Exception
    {
        JSONArray kpis = new JSONArray();
        JSONArray targets = new JSONArray();

        // Each target is serialized first and then sorted by its template's stereotype. The
        // returned Pair holds the non-KPI targets first and the KPI targets second.
        for (Target target : targetList) {
            JSONObject targetObject = targetToJSON(target);
            TargetTemplate targetTemplate = target.getTargetTemplate();
            boolean isKpiTarget = targetTemplate.getTargetStereotype().equals(TargetStereotype.KPI);

            if (isKpiTarget)
            {
                kpis.put(targetObject);
            }
            else
            {
                targets.put(targetObject);
            }
        }

        return new Pair<>(targets, kpis);
    }

    /**
     * Uruchamia metodę w abstrakcji z fragmentami JavaScript przy udziale bridge.
     *
     * @param callId       id wywołania z funkcji która inicjuje proces (identyfikator kontekstu).
     * @param resultObject obiekt do przekazani z wynikiem do javascript.
     * @param errorObject  obiekt błędu (jeśli proces zakończony niepowodzeniem).
     */
    void returnFunctionResult(int callId, @NonNull Object resultObject, @Nullable Object errorObject)
    {
        boolean resultAsJSON = false;
        Object resultValue;

        // JSON objects and arrays are turned into text and flagged. They are then quoted like any
        // other string below, so the page receives a quoted JSON string together with a flag
        // telling it to parse that string.
        if (resultObject instanceof JSONObject || resultObject instanceof JSONArray)
        {
            resultValue = resultObject.toString();
            resultAsJSON = true;
        }
        else
        {
            resultValue = resultObject;
        }

        if (resultValue instanceof String)
        {
            // quote escapes the text and wraps it in double quotes, so the text abc becomes "abc"
            // inside the script.
            resultValue = JSONObject.quote((String) resultValue);
        }

        boolean errorAsJSON = false;
        Object errorValue;
        if (errorObject instanceof JSONObject || errorObject instanceof JSONArray)
        {
            errorValue = errorObject.toString();
            errorAsJSON = true;
        }
        else
        {
            // Null and non-JSON values such as numbers pass through as they are. StringBuilder
            // writes a null as the word null.
            errorValue = errorObject;
        }

        Object errorArgument;
        if (errorValue instanceof String)
        {
            errorArgument = JSONObject.quote((String) errorValue);
        }
        else
        {
            errorArgument = errorValue;
        }

        _jsResultBuilder.setLength(0);
        // For example, callId 5, the result text abc and no error give
        // javascript:mobileTouch.onFunctionResult(5,"abc",false,null,false).
        _jsResultBuilder.append("javascript:").append("mobileTouch.onFunctionResult(").append(callId).append(',')
                .append(resultValue).append(',').append(resultAsJSON).append(',').append(errorArgument)
                .append(',').append(errorAsJSON).append(")");

        _javaScriptToNativeBridge.runJavascriptCode(_jsResultBuilder.toString());
    }

    private JSONArray binaryFeaturesToJSON(Map<Integer, AttributeValue> allAttributes, boolean isThumb,
                                           @NonNull JSONArray jsonArray)
    {
        JSONObject obj;

        for (AttributeValue attributeValue : allAttributes.values())
        {
            AttributeValueType attributeType = attributeValue.getAttributeType();

            // Only the four binary kinds are converted. Every other kind, including HTML, falls
            // out of the switch and adds nothing.
            switch (attributeType)
            {
                case Binary:
                    //Brak case'a 'break' celowo!
                case BinaryCollection:
                    //Brak case'a 'break' celowo!
                case Photo:
                    //Brak case'a 'break' celowo!
                case PhotoCollection:
                    {
                    obj = attributeValueToJSON(attributeValue, isThumb);
                    jsonArray.put(obj);
                    break;
                }
            }
        }

        return jsonArray;
    }

    private JSONArray featuresToJSON(Map<Integer, AttributeValue> allAttributes,
                                           @NonNull JSONArray jsonArray)
    {
        JSONObject obj;

        for (AttributeValue attributeValue : allAttributes.values())
        {
            AttributeValueType attributeType = attributeValue.getAttributeType();

            // This is the complement of binaryFeaturesToJSON: binary and HTML kinds are skipped,
            // and each remaining attribute is converted with isThumb false.
            switch (attributeType)
            {
                case Binary:
                //Brak case'a 'break' celowo!
                case BinaryCollection:
                //Brak case'a 'break' celowo!
                case Photo:
                //Brak case'a 'break' celowo!
                case PhotoCollection:
                //Brak case'a 'break' celowo!
                case HTMLPresentation:
                    {
                    break;
                }

                default:
                {
                    obj = attributeValueToJSON(attributeValue, false);
                    jsonArray.put(obj);
                    break;
                }
            }
        }

        return jsonArray;
    }

    @NonNull
    private JSONArray prepareBinariesArray(@NonNull String value, int withThumbnails)
    {
        JSONArray result = new JSONArray();
        // The '^' has to be escaped because split takes a regex and a bare '^' is an anchor. split
        // also drops trailing empty parts, so "a^" gives a single entry.
        String[] parts = value.split("\\^");

        StringBuilder stringBuilder = new StringBuilder(4096);

        for (String part : parts)
        {
            stringBuilder.setLength(0);

            if (withThumbnails == 0)
            {
                stringBuilder.append("file:///");
            }

            stringBuilder.append(part);

            result.put(stringBuilder.toString());
        }

        return result;
    }

    @NonNull
    private JSONObject targetToJSON(Target target) throws Exception
    {
        JSONObject object = new JSONObject();

        TargetTemplate targetTemplate = target.getTargetTemplate();
        TargetKind targetKind = targetTemplate.getTargetKind();

        putValueIntoJSONObject(object, "template", targetTemplate.getName());
        putValueIntoJSONObject(object, "templateId", targetTemplate.getTargetTemplateId());
        putValueIntoJSONObject(object, "targetKindId", targetKind.getTargetKindId());
        putValueIntoJSONObject(object, "targetStereotypeId", targetKind.getTargetStereotypeId());
        putValueIntoJSONObject(object, "dateStart", target.getDateStart());
        putValueIntoJSONObject(object, "dateEnd", target.getDateEnd());
        putValueIntoJSONObject(object, "targetValue", target.getTargetValue());
        putValueIntoJSONObject(object, "accomplishedValue", target.getAccomplishedValue());
        // Missing percentages are written as zero, unlike the other fields, which fall back to
        // JSON null.
        putValueIntoJSONObject(object, "accomplishedPercentage", target.getAccomplishedPercentage100(), BigDecimal.ZERO);
        putValueIntoJSONObject(object, "timePercentage", target.getTimePercentage());
        putValueIntoJSONObject(object, "accomplishedPercentageInTime", target.getAccomplishedPercentageInTime(), BigDecimal.ZERO);

        boolean isKpiTarget = targetTemplate.getTargetStereotype().equals(TargetStereotype.KPI);

        // Only KPI targets carry threshold fields. A missing threshold writes a null id and a null
        // colour, while the threshold set id always comes from the template.
        if (isKpiTarget)
        {
            putValueIntoJSONObject(object, "thresholdSetId", targetTemplate.getThresholdSetId());
            Integer thresholdId = null;
            Integer thresholdColor = null;
            String color;
            Threshold threshold = target.getThreshold();

            if (threshold != null)
            {
                thresholdId = threshold.getThresholdId();
                thresholdColor = threshold.getColorRGB();
            }

            putValueIntoJSONObject(object, "thresholdId", thresholdId);
            color = convertIntToHex(thresholdColor);
            putValueIntoJSONObject(object, "thresholdColorValue", color);
        }

        String levelStructureName = null;
        Integer levelId = null;
        String levelName = null;

        Integer entityId = target.getEntityId();
        Integer entityElementId = target.getEntityElementId();

        // The three level fields are filled only when the target points at an org structure entry
        // that can be found. Otherwise all three are still written, as JSON null, so the keys are
        // always present.
        if (Binding.objectsEqual(entityId, EntityType.OrgStructureEntry.getValue()))
        {
            OrgStructureEntry entry = OrgStructureEntry.find(entityElementId);

            if (entry != null)
            {
                levelId = entry.getOrgStructureLevelId();
                levelStructureName = entry.getOrgStructureLevelName();
                levelName = entry.getName();
            }
        }

        putValueIntoJSONObject(object, "levelStructureName", levelStructureName);
        putValueIntoJSONObject(object, "levelId", levelId);
        putValueIntoJSONObject(object, "levelName", levelName);

        return object;
    }
}
