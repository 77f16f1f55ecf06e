/*
 * Serves attribute ("feature") data to an HTML window: each public method takes a callId, builds
 * JSON and passes it to returnFunctionResult with that same callId. Definitions come straight from
 * Attribute or AttributeRepository. Item lists go from getFeatureItemsList through
 * getFeatureItemsListData, which loads position rows. For each row, getAttributeEntryFeatures
 * fetches that entry's values and hands each one to putAttributeValueToObject. Additional facts go
 * through the private getFeatureEntryAdditionalFacts overload, keyed by definition id. No state is
 * kept beyond what the constructor passes to HTMLHelper.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.datasource.DataSource;

import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeEntry;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.attribute.AttributeRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;
import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTMLHelperAttribute
    extends HTMLHelper
{
  /* Constructor. */
  public HTMLHelperAttribute(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
  {
    super(globalDataProvider, window, javaScriptToNativeBridge);
  }

  /**
   * Get feature definition data.
   *
   * @param callId - call identifier,
   * @param id     - object identifier.
   */
  public void getFeatureDefinitionById(int callId, int id)
  {
    String errorMessage = null;
    JSONObject result = new JSONObject();

    try
    {
      // When find returns null no keys are added, so the caller receives an empty object rather
      // than an error.
      Attribute attribute = Attribute.find(id);

      if (attribute != null)
      {
        putValueIntoJSONObject(result, "featureId", attribute.getId());
        putValueIntoJSONObject(result, "name", attribute.getName());
        putValueIntoJSONObject(result, "featureTypeId", attribute.getAttributeValueTypeId());
      }
    }
    catch (Exception ex)
    {
      // Failures are only logged and errorMessage stays null, so the caller gets whatever keys
      // were put before the exception.
      ExceptionHandler.logException(ex);
    }

    returnFunctionResult(callId, result, errorMessage);
  }

  /**
   * Get feature definitions assigned to entity.
   *
   * @param callId    - call id,
   * @param entityId  - entity id,
   * @param elementId - element id.
   */
  public void getFeatureDefinitionsByEntity(int callId, int entityId, int elementId)
  {
    String errorMessage = null;
    JSONArray result = new JSONArray();

    try
    {
      AttributeRepository repository = new AttributeRepository(null);

      // Each definition assigned to the given entity and element becomes one object with the same
      // three keys as getFeatureDefinitionById, in list order.
      List<Attribute> attributeList = repository.getAttributeDefinitionByAssignment(entityId, elementId);

      for (Attribute attribute : attributeList)
      {
        JSONObject object = new JSONObject();

        putValueIntoJSONObject(object, "featureId", attribute.getId());
        putValueIntoJSONObject(object, "name", attribute.getName());
        putValueIntoJSONObject(object, "featureTypeId", attribute.getAttributeValueTypeId());

        result.put(object);
      }
    }
    catch (Exception ex)
    {
      // On failure the array still holds the objects added before the exception and is returned as
      // is.
      ExceptionHandler.logException(ex);
    }

    returnFunctionResult(callId, result, errorMessage);
  }

  /**
   * Public entry for one attribute entry's additional facts; withThumbnails is passed on
   * unchanged, and if the private overload throws, the exception is logged and a null result is
   * returned with no error message.
   */
  public void getFeatureEntryAdditionalFacts(int callId, int featureEntryId, int withThumbnails)
  {
    JSONObject result = null;
    String errorMessage = null;

    try
    {
      result = getFeatureEntryAdditionalFacts(featureEntryId, withThumbnails);
    }
    catch (Exception ex)
    {
      ExceptionHandler.logException(ex);
    }

    returnFunctionResult(callId, result, errorMessage);

  }

  /**
   * Return feature entry list for given feature.
   *
   * @param callId    - given call identifier,
   * @param featureId - given feature identifier.
   */
  public void getFeatureItemsList(int callId, int featureId, int isThumb)
  {
    JSONArray result = null;
    String errorMessage = null;

    // Only the exact value 1 turns thumbnails on; 0, 2 or any negative value all mean no
    // thumbnails.
    boolean thumbnail = (isThumb == 1);

    try
    {
      result = getFeatureItemsListData(featureId, thumbnail);
    }
    catch (HTMLException ex)
    {
      // An HTMLException's message is reported to the caller as the error, while any other
      // exception is only logged.
      errorMessage = ex.getMessage();
    }
    catch (Exception ex)
    {
      ExceptionHandler.logException(ex);
    }

    // Guarantees an array after any failure, so an HTMLException still yields [] together with its
    // message.
    if (result == null)
    {
      result = new JSONArray();
    }

    returnFunctionResult(callId, result, errorMessage);
  }

  /**
   * Get single attribute entry features.
   *
   * @param object           - json object,
   * @param entryId          - entry identifier,
   * @param attributeId      - attribute or element identifier,
   * @param includeThumbnail - include or exclude thumbnail.
   * @throws Exception
   */
  private void getAttributeEntryFeatures(JSONObject object, Integer entryId, Integer attributeId, boolean includeThumbnail)
      throws Exception
  {
    // Values are looked up for the pair of attribute attributeId and entry entryId; only the map's
    // values are used, its keys are ignored.
    AttributeValueRepository repository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

    Map<Integer, AttributeValue> attributes = repository.findList(null, EntityType.Attribute.getValue(), attributeId,
        EntityType.AttributeEntry.getValue(), entryId, false);

    for (AttributeValue attributeValue : attributes.values())
    {
      AttributeValueType attributeType = attributeValue.getAttributeType();

      // HTMLPresentation values are left out of the row object, while every other type is written
      // under its own attr key.
      switch (attributeType)
      {
        case HTMLPresentation:
          break;
        default:
          putAttributeValueToObject(object, attributeValue, includeThumbnail);
      }
    }
  }

  /**
   * Get feature entry additional facts.
   *
   * @param featureEntryId - feature entry id,
   * @param withThumbnails - with thumbnails.
   * @return - additional facts.
   * @throws Exception
   */
  private JSONObject getFeatureEntryAdditionalFacts(int featureEntryId, int withThumbnails)
      throws Exception
  {
    AttributeEntryRepository attributeEntryRepository = new AttributeEntryRepository(null);

    EntityIdentity entityIdentity = new EntityIdentity("AttributeEntryId", featureEntryId);
    // The entry is loaded only to learn its attribute id, which the fact lookup needs alongside
    // the entry id; if no entry is found the next call throws and the public wrapper logs it.
    AttributeEntry attributeEntry = (AttributeEntry) attributeEntryRepository.find(entityIdentity);

    AdditionalFactInstanceRepository repository =
        (AdditionalFactInstanceRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AdditionalFactInstance.getValue());

    Map<AdditionalFactDefinition, List<AdditionalFactInstance>> facts = repository.getAdditionalFactInstanceMap(
        EntityType.Attribute.getValue(), attributeEntry.getAttributeId(), EntityType.AttributeEntry.getValue(), featureEntryId);

    JSONObject additionalFacts = new JSONObject();

    for (Map.Entry<AdditionalFactDefinition, List<AdditionalFactInstance>> entry : facts.entrySet())
    {
      AdditionalFactDefinition key = entry.getKey();
      Integer additionalFactDefinitionId = key.getAdditionalFactDefinitionId();
      List<AdditionalFactInstance> value = entry.getValue();

      JSONObject factDefintionJSON = additionalFactDefinitionToJSON(key, value, withThumbnails);

      // Facts are keyed by definition id as a string, so definition 12 appears as "12";
      // JSONObject.put replaces an earlier value with the same key.
      additionalFacts.put(additionalFactDefinitionId.toString(), factDefintionJSON);
    }

    return additionalFacts;
  }

  /**
   * Get feature items list data.
   *
   * @param featureId    - feature id,
   * @param isThumbnails - with thumbnails.
   * @return - features.
   * @throws Exception
   */
  @NonNull
  private JSONArray getFeatureItemsListData(int featureId, boolean isThumbnails)
      throws Exception
  {
    JSONArray result = new JSONArray();

    /* Get attribute position list. */
    RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.AttributesPositionsLoad.getValue());

    EntityData contextData = new EntityData();

    // The feature id is placed in the context data so the position query is limited to that
    // attribute's entries.
    contextData.setValue(EntityType.Attribute.getEntity(), "AttributeId", featureId);

    DataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());

    dataSource.setContextData(contextData);
    // Context is set before load so the loaded rows reflect it.
    dataSource.load();

    DataTable table = dataSource.getItems().getData();

    /* Each row starts from featureId and may override it for itself only. */
    int attributeId = featureId;

    for (DataRow row : table.getRows())
    {
      JSONObject object = new JSONObject();

      // The entry id serves both as featureEntryId in the output and as the entry filter for the
      // values lookup.
      int attributeEntryId = row.getValueAsInt("AttributeEntryId");

      putValueIntoJSONObject(object, "featureEntryId", attributeEntryId);
      putValueIntoJSONObject(object, "parentFeatureEntryId", row.getValueAsInt("ParentEntryId"));
      putValueIntoJSONObject(object, "name", row.getValueAsString("Name"));

      // The stored integer colour is turned into a hex string by the inherited converter before
      // being sent.
      String colorHex = convertIntToHex(row.getValueAsInt("ColorRGB"));
      putValueIntoJSONObject(object, "colorValue", colorHex);
      putValueIntoJSONObject(object, "sequence", row.getValueAsInt("Sequence"));

      Integer entityId = row.getValueAsInt("ValuesFromEntityId");
      attributeId = featureId;

      // The null check must come before the comparison, because unboxing a null would throw. For
      // example, with rows A (no override), B (element 7) and C (no override), A and C read values
      // of featureId, while B reads values of 7.
      if (entityId != null && entityId == EntityType.Attribute.getValue())
      {
        Integer elementId = row.getValueAsInt("ValuesFromEntityElementId");

        if (elementId != null)
        {
          attributeId = elementId;
        }
      }

      // Uses this row's override, or featureId when the row has none.
      getAttributeEntryFeatures(object, attributeEntryId, attributeId, isThumbnails);

      // One object per row, in the data table's row order.
      result.put(object);
    }
    return result;
  }

  /**
   * Writes one value under the key "attr_15_" plus its attribute id, so attribute 42 becomes
   * attr_15_42; AttributeHTMLValue instances add nothing at all.
   */
  private void putAttributeValueToObject(JSONObject object, AttributeValue attributeValue, boolean isThumb)
  {
    if (!(attributeValue instanceof AttributeHTMLValue)) /* HTML Presentation */
    {
      StringBuilder sb = new StringBuilder();
      sb.append("attr_15_").append(attributeValue.getAttributeId());

      boolean isBinaryValue = false;

      JSONArray binaryValue = null;

      // A single binary value becomes a one-element array, or stays null when
      // attributeBinaryToJSON returns null.
      if (attributeValue instanceof AttributeBinaryValue)
      {
        AttributeBinaryValue attributeBinaryValue = (AttributeBinaryValue) attributeValue;

        Object obj = attributeBinaryToJSON(attributeBinaryValue, isThumb);

        if (obj != null)
        {
          binaryValue = new JSONArray();
          binaryValue.put(obj);
        }
        isBinaryValue = true;
      }
      else if (attributeValue instanceof AttributeBinaryCollectionValue)
      {
        AttributeBinaryCollectionValue attributeBinaryCollectionValue = (AttributeBinaryCollectionValue) attributeValue;

        /* Coll. values. */
        for (AttributeBinaryValue singleAttributeBinaryValue : attributeBinaryCollectionValue.getValue())
        {
          Object obj = attributeBinaryToJSON(singleAttributeBinaryValue, isThumb);

          if (obj != null)
          {
            // The array is created lazily, so an empty collection or one whose items all convert
            // to null leaves binaryValue null.
            if (binaryValue == null)
            {
              binaryValue = new JSONArray();
            }
            binaryValue.put(obj);
          }
        }
        isBinaryValue = true;
      }
      else if (attributeValue instanceof AttributePhotoCollectionValue)
      {
        // Photo collections are converted item by item exactly as binary collections are.
        AttributePhotoCollectionValue attributeBinaryCollectionValue = (AttributePhotoCollectionValue) attributeValue;

        /* Coll. values. */
        for (AttributeBinaryValue singleAttributeBinaryValue : attributeBinaryCollectionValue.getValue())
        {
          Object obj = attributeBinaryToJSON(singleAttributeBinaryValue, isThumb);

          if (obj != null)
          {
            if (binaryValue == null)
            {
              binaryValue = new JSONArray();
            }
            binaryValue.put(obj);
          }
        }
        isBinaryValue = true;
      }

      // Binary kinds always store the array, which may be null, and every other kind stores its
      // display value.
      if (isBinaryValue)
      {
        putValueIntoJSONObject(object, sb.toString(), binaryValue);
      }
      else
      {
        putValueIntoJSONObject(object, sb.toString(), attributeValue.getDisplayValue());
      }
    }
  }
}
