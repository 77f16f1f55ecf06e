/*
 * Exposes one survey, taken from the window's entity context, to a caller that identifies pages,
 * sections, entries and binary values by underscore-joined numeric keys. Most public methods
 * follow the same pattern: fetch the survey, build a JSONObject, JSONArray or string, turn an
 * HTMLException into an error message, log any other exception, substitute an empty result, and
 * answer through returnFunctionResult with the call id. Keys are built by buildSectionKey,
 * buildEntryKey and buildSurveySectionEntryBinaryValueKey and read back by findSectionByKey,
 * findEntryByKey and binaryValueKeyToEntryKey, so the formats on both sides must change together.
 * Setting a value returns the changed entry plus every page, section and entry the survey
 * recalculated from it. The key builders share the inherited _tmpBuilder, so one key must be
 * turned into a string before the next one is built.
 */
package mobile.touch.service.html.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;

import zallatia.common.OnErrorDetected;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.staticcontainers.survey.builders.QuestionParams;
import mobile.touch.core.staticcontainers.survey.builders.QuestionRowBuilder;
import mobile.touch.core.staticcontainers.survey.tools.RowInfo;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.OnEntityElementModified;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.EntryCollection;
import mobile.touch.domain.entity.survey.ISurveyElement;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveyPageDefinition;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryBinaryValue;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionLineDefinition;
import mobile.touch.repository.attribute.AttributeBinaryValueRepository;
import mobile.touch.repository.attribute.AttributeRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.IDataRowToJSON;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;
import neon.core.expressions.ExpressionType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializes survey pages, sections and entries into nested JSON and applies edits coming back by
 * key; the survey itself is never held in a field and is fetched again from the context on each
 * call.
 */
public class HTMLHelperSurvey extends HTMLHelper
{
  /**
   * Row converter for survey page dynamically content.
   */
  private final IDataRowToJSON _rowToJSONForSurveyPageDynamicallyContent
            = new IDataRowToJSON()
  {
    // Holds one JSON name per data column, filled by initialize in column order, so rowToJSON can
    // look names up by column index; a null entry marks a column that is left out of the JSON.
    private final List<String> _columnNames
          = new ArrayList<String>();
    
    // Position of the column that holds the row's SurveySection, used to give each row a section
    // key as its "id".
    private Integer _sectionColumnIdx = -1;
      
    // Must run before rowToJSON for a given column set, because rowToJSON reads _columnNames by
    // index and would fail on an empty list. Names are appended and never replaced here, so reset
    // has to run before the same converter is initialized a second time.
    @Override
    public void initialize(DataColumnCollection columns)
    {
      _sectionColumnIdx = columns.getColumnIndex("SectionColumn");
      
      int listSize = columns.size();
      
      for(int columnIndex = 0; columnIndex < listSize; columnIndex++)
      {
        DataColumn dataColumn = columns.get(columnIndex);
        
        String columnName = getColumnNameForJSON(dataColumn);
        
        _columnNames.add(columnName);
      }
    }

    // Only the name list is cleared; _sectionColumnIdx keeps its old value until the next
    // initialize overwrites it.
    @Override
    public void reset()
    {
      _columnNames.clear();
    }

    // Copies every named column into the target, turning photo attribute ids into file paths on
    // the way, then adds the section key. It always returns true, so no row is skipped by this
    // converter.
    @Override
    public boolean rowToJSON(DataColumnCollection columns, DataRow sourceRow, JSONObject targetObject)
    {
      int columnCount = columns.size();
      
      for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
      {
        String columnName = _columnNames.get(columnIndex);
        
        // A null name came from getColumnNameForJSON during initialize, and such a column is not
        // written at all.
        if (columnName == null)
        {
          continue;
        }
        
        Object value = sourceRow.getValueAsObject(columnIndex);
        
        if(value != null)
        {
          // Null values skip the attribute lookup, since there is no binary value id to resolve;
          // the null itself is still written below.
          value = setupBinaryAttributeValue(columnName, value);
        }
        
        putValueIntoJSONObject(targetObject, columnName, value);
      }
      
      // The section column must hold a SurveySection; another type in that column makes this cast
      // throw.
      SurveySection surveySection = (SurveySection) sourceRow.getValueAsObject(_sectionColumnIdx);
      String sectionKey = buildSectionKey(surveySection);
      
      // Written after the column loop, so a column whose JSON name is also "id" is overwritten by
      // the section key, e.g. "3_17" for section definition 3 and element 17.
      putValueIntoJSONObject(targetObject, "id", sectionKey);
      
      return true;
    }
  };
  
  /**
   * All three dependencies go straight to HTMLHelper; this class adds no state of its own beyond
   * the row converter.
   */
  public HTMLHelperSurvey(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
  {
    super(globalDataProvider, window, javaScriptToNativeBridge);
  }
  
  /**
   * Resolves a key of the form sectionDefinition_element_entryDefinition back to an entry, or
   * returns null. Only the element id and the entry definition id take part in the match; the
   * first part is split off but not compared.
   */
  @Nullable
  private static SurveySectionEntry findEntryByKey(Survey survey, String entryKey)
  {
    SurveySectionEntry result = null;
    
    if (entryKey != null && survey != null)
    {
      // A key "5_0_42" splits into three parts; the 0 in the middle came from a null element id
      // and parses back to null here.
      String[] elements = entryKey.split("_");

      // Keys with any other number of parts, such as a binary value key with its fourth counter
      // part, yield null rather than an error.
      if (elements.length == 3)
      {
        // parseKeyElement throws NumberFormatException on a non-numeric part; it is not caught
        // here and reaches the calling method's catch block.
        Integer elementId = parseKeyElement(elements[1]);
        Integer surveySectionEntryDefinitionId = parseKeyElement(elements[2]);

        EntryCollection entryCollection = survey.getEntryCollection();
        List<SurveySectionEntry> surveySectionEntries = null;

        // A zero or empty entry definition part parses to null and leaves the result null, because
        // entries are only looked up by definition.
        if(surveySectionEntryDefinitionId != null)
        {
          surveySectionEntries = entryCollection.getByDefinition(surveySectionEntryDefinitionId);

          if (surveySectionEntries != null && !surveySectionEntries.isEmpty())
          {
            int listSize = surveySectionEntries.size();

            // The loop stops at the first entry whose section resolves to the same element id, so
            // when several match only the earliest is returned.
            for(int index = 0; index < listSize && result == null; index++)
            {
              SurveySectionEntry surveySectionEntry = surveySectionEntries.get(index);
              SurveySection surveySection = surveySectionEntry.getSurveySection();

              Integer surveySectionElementId = getElementIdFromSection(surveySection);

              // objectsEqual lets a null element id from the key match a section whose element id
              // also resolves to null.
              if(Binding.objectsEqual(surveySectionElementId, elementId))
              {
                result = surveySectionEntry;
              }
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Resolves a key of the form sectionDefinition_element, as produced by buildSectionKey, back to
   * a section, or returns null. Both parts take part in the match.
   */
  @Nullable
  private static SurveySection findSectionByKey(Survey survey, String sectionKey)
  {
    SurveySection result = null;
    
    if(sectionKey != null && survey != null)
    {
      String elements[] = sectionKey.split("_");
      
      // A three-part entry key or four-part binary key does not match here and gives null.
      if(elements.length == 2)
      {
        Integer surveySectionDefinitionId = parseKeyElement(elements[0]);
        Integer elementId = parseKeyElement(elements[1]);
        
        EntryCollection entryCollection = survey.getEntryCollection();
        List<SurveySection> surveySections = null;
        
        // A failure while collecting sections is logged and treated like an empty list, so the
        // method returns null instead of throwing.
        try
        {
          // A zero section definition part becomes null before this lookup; the second argument is
          // passed as null.
          surveySections = entryCollection.getSections(surveySectionDefinitionId, null);
        }
        catch (Exception exception)
        {
          ExceptionHandler.logException(exception);
        }
        
        if (surveySections != null && !surveySections.isEmpty())
        {
          int listSize = surveySections.size();
          
          for(int index = 0; index < listSize && result == null; index++)
          {
            SurveySection surveySection = surveySections.get(index);
            
            Integer surveySectionElementId = getElementIdFromSection(surveySection);
            
            if(Binding.objectsEqual(surveySectionElementId, elementId))
            {
              result = surveySection;
            }
          }
        }
      } 
    }

    return result;
  }

  /**
   * Derives the element id written into section and entry keys, taking the first non-null of: the
   * section's entity element id, its line definition id, and its section definition id. For a
   * section with no element and no line definition but definition id 8, the result is 8, giving
   * the key "8_8".
   */
  private static Integer getElementIdFromSection(SurveySection surveySection)
  {
    Integer elementId = surveySection.getEntityElementId();
    
    if (elementId == null)
    {
      SurveySectionLineDefinition surveySectionLineDefinition = surveySection.getLineDefinition();

      if (surveySectionLineDefinition != null)
      {
        elementId = surveySectionLineDefinition.getSurveySectionLineDefinitionId();
      }

      // Also catches a line definition whose own id is null.
      if (elementId == null)
      {
        elementId = surveySection.getSurveySectionDefinitionId();
      }
    }
    return elementId;
  }

  /**
   * Turns one key part into an Integer, mapping an empty string and "0" to null, which mirrors
   * putKeyElement writing null as 0. E.g. "12" gives 12 and "0" gives null.
   */
  @Nullable
  private static Integer parseKeyElement(String keyElement)
  {
    Integer result = null;

    if (keyElement != null && !keyElement.isEmpty())
    {
      // A part that is not a decimal integer throws NumberFormatException to the caller.
      Integer ret = Integer.parseInt(keyElement);

      if (!ret.equals(0))
      {
        result = ret;
      }
    }

    return result;
  }

  /**
   * Writes one key part, using 0 for null so that every key keeps a fixed number of
   * underscore-separated parts.
   */
  private static void putKeyElement(@NonNull StringBuilder outputBuilder, @Nullable Integer value)
  {
    if(value == null)
    {
      outputBuilder.append(0);
    }
    else
    {
      outputBuilder.append(value);
    }
  }
  
  /**
   * Removes one binary value from an entry, given a key of the form
   * sectionDefinition_element_entryDefinition_counter. Nothing is returned to the caller, and
   * every failure ends in a silent return or a logged exception.
   */
  public void deleteBinaryEntry(String surveySectionEntryBinaryValueKey)
  {
    Survey survey = null;
    
    try
    {
      survey = getSurveyEntity();
    }
    catch(Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    // A null key would throw here on isEmpty; a missing survey or an empty key just ends the call.
    if(survey == null || surveySectionEntryBinaryValueKey.isEmpty())
    {
      return;
    }
    
    // Splits e.g. "5_9_42_3" into the entry key "5_9_42" and counter 3.
    Pair<String, Integer> binaryValueInfo = binaryValueKeyToEntryKey(surveySectionEntryBinaryValueKey);
    
    if(binaryValueInfo == null)
    {
      return;
    }
    
    String surveySectionEntryKey = binaryValueInfo.first;
    Integer binaryValueCounter = binaryValueInfo.second;
    
    SurveySectionEntry surveySectionEntry = findEntryByKey(survey, surveySectionEntryKey);
    
    if(surveySectionEntry == null)
    {
      return;
    }
    
    List<SurveySectionEntryBinaryValue> undeletedSurveySectionEntryBinaryValue
          = surveySectionEntry.getUndeletedSurveySectionEntryBinaryValue();
    
    SurveySectionEntryBinaryValue binaryValueToDelete = null;
    
    int listSize = undeletedSurveySectionEntryBinaryValue.size();
    
    // Only undeleted values are searched, so a counter that was already deleted is not found and
    // nothing happens.
    for(int index = 0; index < listSize && binaryValueToDelete == null; index++)
    {
      SurveySectionEntryBinaryValue surveySectionEntryBinaryValue = undeletedSurveySectionEntryBinaryValue.get(index);
      
      if(Binding.objectsEqual(surveySectionEntryBinaryValue.getCounter(), binaryValueCounter))
      {
        binaryValueToDelete = surveySectionEntryBinaryValue;
      }
    }

    if(binaryValueToDelete != null)
    {
      try
      {
        // The entry does the deletion itself; an exception from it is logged and not passed on.
        surveySectionEntry.deleteBinaryValue(binaryValueToDelete);
      }
      catch (Exception exception)
      {
        ExceptionHandler.logException(exception);
      }
    }
  }
  
  /**
   * Marks the survey as deleted and persists that state; close() runs afterwards whether or not
   * the deletion succeeded.
   */
  public void deleteSurvey()
  {
    try
    {
      Survey survey = getSurveyEntity();

      if (survey != null)
      {
        // The state must be set before persist so that persist stores a deleted survey.
        survey.setState(EntityState.Deleted);
        survey.persist();
      }
    }
    catch(Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    close();
  }
  
  /**
   * Get survey information.
   * @param iCallId Call identifier.
   */
  public void getSurvey(int iCallId)
  {
    // Null stays in place when getSurvey throws, and is replaced by an empty object below so the
    // caller always gets a JSON object.
    JSONObject object = null;
    
    String errorMessage = null;
    
    try
    {
      object = getSurvey();
    }
    catch (HTMLException htmlException)
    {
      // HTMLException carries a message meant for the caller, such as the "Survey not found" from
      // getSurveyEntity; other exceptions are only logged and produce no message.
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(object == null)
    {
      object = new JSONObject();
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Answers with the survey's binary and photo features; a non-zero isThumbnail asks for them
   * converted as thumbnails.
   */
  public void getSurveyBinaryFeatures(int iCallId, int isThumbnail)
  {
    JSONArray array = null;
    
    String errorMessage = null;
    
    // The integer flag follows the C convention: zero is false and any other value true.
    boolean thumbnail = isThumbnail != 0 ;
    
    try
    {
      array = getSurveyBinaryFeatures(thumbnail);
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(array == null)
    {
      array = new JSONArray();
    }
    
    returnFunctionResult(iCallId, array, errorMessage);
  }

  /**
   * Answers with { "pages": [...] }, where each page carries its sections and each section its
   * entries, so this returns the whole survey tree in one call.
   */
  public void getSurveyContent(int iCallId)
  {
    JSONObject object = new JSONObject();

    String errorMessage = null;

    try
    {
      Survey survey = getSurveyEntity();

      JSONArray pagesArray = new JSONArray();

      if (survey != null)
      {
        List<SurveyPage> surveyPages = survey.getSurveyPageCollection();

        putElementsToJSONArray(surveyPages, pagesArray);
      }

      // "pages" is written even when the array is empty.
      putValueIntoJSONObject(object, "pages", pagesArray);
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }

    // If an exception occurs after the object was created, the caller receives the same object,
    // possibly without "pages".
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Get all survey information.
   * @param iCallId Call identifier.
   */
  public void getSurveyData(int iCallId)
  {
    // Combines getSurvey with the binary features under "binaryFeatures", giving the caller the
    // general survey data and its non-thumbnail binaries in one call.
    JSONObject object = null;
    
    String errorMessage = null;
    
    try
    {
      object = getSurvey();
      
      // Binary features are requested at full size here (thumbnail false), unlike
      // getSurveyBinaryFeatures, where the caller chooses.
      JSONArray binaryFeatures = getSurveyBinaryFeatures(false);
      
      // If getSurvey throws, this line is never reached and the caller gets an empty object with
      // the error message.
      putValueIntoJSONObject(object, "binaryFeatures", binaryFeatures);
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(object == null)
    {
      object = new JSONObject();
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Get all survey section entries.
   * @param iCallId Call identifier.
   */
  public void getSurveyEntries(int iCallId)
  {
    // The array starts empty and is returned as is when the survey has no entries or an error
    // occurs.
    JSONArray array = new JSONArray();
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        // Each entry is serialized on its own by surveySectionEntryToJSON, not nested inside
        // sections.
        List<SurveySectionEntry> surveySectionEntries = survey.getSurveyEntries();
        
        putElementsToJSONArray(surveySectionEntries, array);
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    returnFunctionResult(iCallId, array, errorMessage);
  }
  
  /**
   * Get survey section entry.
   * @param iCallId Call identifier.
   * @param surveySectionEntryKey Section entry key.
   */
  public void getSurveyEntry(int iCallId, String surveySectionEntryKey)
  {
    JSONObject object = null;
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        // Key parsing errors from findEntryByKey end in the generic catch and produce an empty
        // object with no message.
        SurveySectionEntry surveySectionEntry = findEntryByKey(survey, surveySectionEntryKey);
        
        if(surveySectionEntry != null)
        {
          object = surveySectionEntryToJSON(surveySectionEntry);
        }
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(object == null)
    {
      object = new JSONObject();
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Get elements for survey entry.
   * @param iCallId Call identifier.
   * @param surveySectionEntryDefinitionId Id of section entry definition.
   */
  public void getSurveyEntryElements(int iCallId, int surveySectionEntryDefinitionId)
  {
    // Lists the possible display values of an entry definition, each as { id, name, colorRGB,
    // colorValue }.
    JSONArray array = new JSONArray();
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        EntryCollection entryCollection = survey.getEntryCollection();
        // All entries of one definition share that definition, so the first entry found is enough
        // to read it.
        List<SurveySectionEntry> surveySectionEntries = entryCollection.getByDefinition(surveySectionEntryDefinitionId);
        
        if(surveySectionEntries != null && !surveySectionEntries.isEmpty())
        {
          SurveySectionEntry surveySectionEntry = surveySectionEntries.get(0);
          SurveySectionEntryDefinition definition = surveySectionEntry.getSurveySectionEntryDefinition();
          
          // Each row is read as [id, name, color]; a row with fewer than three items throws in the
          // loop and ends the whole call in the catch block.
          List<Object[]> values = definition.getAllPossibleDisplayValues();
          
          if(values != null && !values.isEmpty())
          {
            int listSize = values.size();
            
            for(int index = 0; index < listSize; index++)
            {
              Object[] value = values.get(index);

              JSONObject elementObject = new JSONObject();
              
              putValueIntoJSONObject(elementObject, "id", value[0]);
              putValueIntoJSONObject(elementObject, "name", value[1]);
              putValueIntoJSONObject(elementObject, "colorRGB", value[2]);

              // The color must be an Integer, or this cast throws; conversion to hex is done by
              // the inherited convertIntToHex.
              String entryHex = convertIntToHex((Integer) value[2]);
              // The key is written with a trailing space inside the quotes, the same spelling
              // surveySectionEntryToJSON uses, so readers must look it up with that exact string.
              putValueIntoJSONObject(elementObject, "colorValue ", entryHex);
              
              array.put(elementObject);
            }
          }
        }
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    returnFunctionResult(iCallId, array, errorMessage);
  }
  
  /**
   * Get survey feature value.
   * @param iCallId Call identifier.
   * @param iFeatureId Feature identifier.
   */
  public void getSurveyFeature(int iCallId, int iFeatureId, int isThumbValue)
  {
    JSONObject object = null;
    
    String errorMessage = null;
    
    try
    {
      // isThumbValue keeps the integer convention (non-zero means thumbnail) and is converted
      // inside the private overload.
      object = getSurveyFeature(iFeatureId, isThumbValue);
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(object == null)
    {
      object = new JSONObject();
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Get all survey features.
   * @param iCallId Call identifier.
   */
  public void getSurveyFeatures(int iCallId)
  {
    JSONArray array = null;
    
    String errorMessage = null;
    
    try
    {
      // getSurveyFeatures leaves out binary, photo and HTML presentation attributes; those come
      // through getSurveyBinaryFeatures, except HTMLPresentation, which neither returns.
      array = getSurveyFeatures();
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(array == null)
    {
      array = new JSONArray();
    }
    
    returnFunctionResult(iCallId, array, errorMessage);
  }
  
  /**
   * Get survey name.
   * @param iCallId Call identifier.
   */
  public void getSurveyName(int iCallId)
  {
    String name = null;
    
    String errorMessage = null;
    
    try
    {
      // The private overload already maps a missing name to an empty string; the check below also
      // covers the exception path.
      name = getSurveyName();
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(name == null)
    {
      name = "";
    }
    
    returnFunctionResult(iCallId, name, errorMessage);
  }
  
  /**
   * Get survey page information.
   * @param iCallId Call identifier.
   * @param iSurveyPageDefinitionId Identifier of survey page definition.
   */
  public void getSurveyPage(int iCallId, int iSurveyPageDefinitionId)
  {
    // Finds the page by its definition id with a linear scan and answers with that page as JSON,
    // sections and entries included, or an empty object when no page matches.
    JSONObject object = null;
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        List<SurveyPage> surveyPages = survey.getSurveyPageCollection();
        
        SurveyPage surveyPage = null;
        
        if(surveyPages != null && !surveyPages.isEmpty())
        {
          int listSize = surveyPages.size();
          
          for(int index = 0; index < listSize && surveyPage == null; index++)
          {
            SurveyPage tmpSurveyPage = surveyPages.get(index);
            
            // The first page with the requested definition id wins; later pages with the same id
            // are ignored.
            if(tmpSurveyPage.getSurveyPageDefinitionId() == iSurveyPageDefinitionId)
            {
              surveyPage = tmpSurveyPage;
            }
          }
        }
        
        if(surveyPage != null)
        {
          object = surveyPageToJSON(surveyPage);
        }
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(object == null)
    {
      object = new JSONObject();
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Answers with one JSON object per row of the page's data source, using the row converter
   * declared at the top of this class.
   */
  public void getSurveyPageDynamicallyContent(int iCallId, int iSurveyPageDefinitionId)
  {
    JSONArray array = null;
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        SurveyPage surveyPage = survey.getSurveyPageByDefinitionId(iSurveyPageDefinitionId);
        
        if(surveyPage != null)
        {
          // dataSourceToJSON is inherited and drives _rowToJSONForSurveyPageDynamicallyContent, so
          // the initialize, rowToJSON and reset calls happen inside it.
          array = dataSourceToJSON(surveyPage.getDataSource(), _rowToJSONForSurveyPageDynamicallyContent);
        }
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(array == null)
    {
      array = new JSONArray();
    }
    
    returnFunctionResult(iCallId, array, errorMessage);
  }
  
  /**
   * Get survey section.
   * @param iCallId Call identifier.
   * @param surveySectionKey Key of survey section.
   */
  public void getSurveySection(int iCallId, String surveySectionKey)
  {
    JSONObject object = null;
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        // The key must be of the form sectionDefinition_element as written under "id" or
        // "sectionId" in earlier answers.
        SurveySection surveySection = findSectionByKey(survey, surveySectionKey);
        
        if(surveySection != null)
        {
          object = surveySectionToJSON(surveySection);
        }
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(object == null)
    {
      object = new JSONObject();
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Get survey status.
   * @param iCallId Call identifier.
   */
  public void getSurveyStatus(int iCallId)
  {
    String status = null;
    
    String errorMessage = null;
    
    try
    {
      // The status comes back as a display name; getSurveyStatusId returns the numeric id instead.
      status = getSurveyStatus();
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    if(status == null)
    {
      status = "";
    }
    
    returnFunctionResult(iCallId, status, errorMessage);
  }
  
  /**
   * Answers with the survey's numeric status id; unlike the name and status methods, no empty
   * default is substituted, so a null id or a failed lookup is passed to returnFunctionResult as
   * null.
   */
  public void getSurveyStatusId(int iCallId)
  {
    Integer statusId = null;
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        statusId = survey.getStatusId();
      }
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    returnFunctionResult(iCallId, statusId, errorMessage);
  }
  
  /**
   * Shows the survey definition card in the window's context; failures, including a missing
   * survey, are only logged and the caller gets no answer.
   */
  public void openSurveyDefinitionCard()
  {
    try
    {
      Context windowContext = getWindowContext();
      
      Survey survey = getSurveyEntity();
      
      // The survey comes from getSurveyEntity, which throws instead of returning null, so this
      // line is only reached with a survey.
      SurveyViewHelper.showSurveyDefinitionCard(windowContext, survey);
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
  }
  
  /**
   * Shows the card of the section named by a sectionDefinition_element key; nothing is answered to
   * the caller.
   */
  public void openSurveySectionCard(String surveySectionKey)
  {
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        SurveySection surveySection = findSectionByKey(survey, surveySectionKey);
        
        Context windowContext = getWindowContext();
      
        // findSectionByKey can return null for an unknown key, and that null is passed on to the
        // card helper.
        SurveyViewHelper.showSurveySectionCard(windowContext, surveySection);
      }
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
  }

  /**
   * Opens the native editor for a binary entry and answers the call later, not on return. A
   * question row is built off screen only to obtain its edit control, which is clicked on the UI
   * thread. The answer comes either from the entry's modification listener or from the builder's
   * error callback. Without a survey or a matching entry the call is answered at once with an
   * empty object.
   */
  public void setSurveyEntryBinaryValue(int callId, String surveySectionEntryId)
  {
    // errorMessage is set only when the survey lookup fails; it is used by the immediate answer at
    // the end of the method.
    Survey survey =  null;
    String errorMessage = null;

    try
    {
      survey = getSurveyEntity();
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }

    if(survey != null)
    {
      final SurveySectionEntry surveySectionEntry
        = findEntryByKey(survey, surveySectionEntryId);

      if(surveySectionEntry != null)
      {
        try
        {
          // Parameters are built from the entry alone, as for a single row; the numeric and
          // boolean arguments are passed as constants.
          QuestionParams questionParams
                = QuestionParams.createFromEntry(surveySectionEntry, false, 0, false, false, false);

          QuestionRowBuilder questionRowBuilder
                = new QuestionRowBuilder(getWindowContext(), questionParams, null, survey.getClientPartyRole(), null);

          questionRowBuilder.setOnErrorDetected(new OnErrorDetected()
          {
            @Override
            public void error(String message)
            {
              // The listener is detached first so that a later modification of the entry does not
              // answer the same call id a second time.
              surveySectionEntry.setOnModified(null);

              JSONObject result = new JSONObject();

              returnFunctionResult(callId, result, message);
            }
          });

          // The row view is built only to reach its edit control; it is never added to a visible
          // layout here.
          View view  = questionRowBuilder.build();

          // build() stores a RowInfo in the view's tag, and the edit control is read from it.
          RowInfo rowInfo = (RowInfo) view.getTag();

          final View editControl = rowInfo.getEditControl();

          surveySectionEntry.setOnModified(new OnEntityElementModified<SurveySectionEntry>()
          {
            @Override
            public void onModified(SurveySectionEntry surveySectionEntry)
            {
              // Detaching before answering makes this a one-shot listener: only the first
              // modification after the click produces a result for this call id.
              surveySectionEntry.setOnModified(null);

              JSONObject result = new JSONObject();

              try
              {
                Survey survey = surveySectionEntry.getSurvey();

                // The result has the same shape as setSurveyEntryValue's answer: the entry under
                // "entries" plus any recalculated pages and sections.
                appendEntryAndDependendEntries(result, survey, surveySectionEntry);
              }
              catch (Exception exception)
              {
                ExceptionHandler.logException(exception);
              }

              returnFunctionResult(callId, result, null);
            }
          });

          // The window context is expected to be an Activity; any other context makes this cast
          // throw into the catch block below.
          Activity activity = (Activity) getWindowContext();

          // The click opens the native editor, and view work has to run on the UI thread, so it is
          // posted with runOnUiThread.
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              editControl.performClick();
            }
          });
        }
        catch (Exception exception)
        {
          ExceptionHandler.logException(exception);
        }

        // The answer comes later from one of the callbacks above, so the immediate empty answer
        // below must be skipped here.
        return;
      }
    }

    // No survey or no entry for the key: answers at once with an empty object, as getSurveyEntry.
    returnFunctionResult(callId, new JSONObject(), errorMessage);
  }
  
  /**
   * Set value for survey section entry.
   * @param iCallId Call identifier.
   * @param surveySectionEntryId Survey section entry identifier.
   * @param value Value.
   */
  public void setSurveyEntryValue(int iCallId, String surveySectionEntryId, String value)
  {
    // Applies a text value to the entry named by the key and answers with the entry and everything
    // recalculated from it.
    JSONObject object = new JSONObject();
    
    String errorMessage = null;
    
    try
    {
      Survey survey = getSurveyEntity();
      
      SurveySectionEntry surveySectionEntry = null;
      
      if(survey != null)
      {
        SurveySectionEntry tmpEntry = findEntryByKey(survey, surveySectionEntryId);
        
        if(tmpEntry != null)
        {
          // The text is parsed with the entry's own value type, so the same string can end up as a
          // number, date or text depending on the entry.
          tmpEntry.setValueFromText(value, tmpEntry.getValueType());
          surveySectionEntry = tmpEntry;
        }
      }
      
      // When the survey or the entry is missing, this still writes "entries" as an empty array, so
      // the caller always receives that key.
      appendEntryAndDependendEntries(object, survey, surveySectionEntry);
    }
    catch (HTMLException htmlException)
    {
      errorMessage = htmlException.getMessage();
    }
    catch (Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
    
    returnFunctionResult(iCallId, object, errorMessage);
  }
  
  /**
   * Changes the remarks on the survey entity and answers nothing; this method itself does not call
   * persist.
   */
  public void setSurveyRemarks(String remarks)
  {
    try
    {
      Survey survey = getSurveyEntity();
      
      if(survey != null)
      {
        survey.setRemarks(remarks);
      }
    }
    catch(Exception exception)
    {
      ExceptionHandler.logException(exception);
    }
  }
  
  /**
   * Fills the object with the changed entry and with everything the survey recalculated from it.
   * "entries" is always written; "pages" and "sections" appear only when at least one of that kind
   * changed.
   */
  private void appendEntryAndDependendEntries(@NonNull JSONObject object, @Nullable Survey survey, @Nullable SurveySectionEntry surveySectionEntry) throws Exception
  {
    JSONArray pagesArray = new JSONArray();
    JSONArray sectionsArray = new JSONArray();
    JSONArray entriesArray = new JSONArray();

    boolean addPages = false;
    boolean addSections = false;

    if (survey != null && surveySectionEntry != null)
    {
      // The entry is serialized before updateValuesForSurveyElement runs, so its visibility,
      // validation and other fields show the state before recalculation, while dependents are
      // serialized afterwards.
      JSONObject entryObject = surveySectionEntryToJSON(surveySectionEntry);
      entriesArray.put(entryObject);

      // Each pair holds the kind of expression that changed an element and the element itself;
      // only the element is used here.
      List<Pair<ExpressionType, ISurveyElement>> dependentElements
        = survey.updateValuesForSurveyElement(surveySectionEntry);

      for (Pair<ExpressionType, ISurveyElement> dependentElementPair : dependentElements)
      {
        // Dependents are sorted by runtime type; any other ISurveyElement type falls through all
        // branches and is left out.
        ISurveyElement surveyElement = dependentElementPair.second;
        
        if (surveyElement instanceof SurveyPage)
        {
          SurveyPage surveyPage = (SurveyPage) surveyElement;

          JSONObject dependedPageObject = surveyPageToJSON(surveyPage);
          pagesArray.put(dependedPageObject);

          addPages = true;
        }
        else if (surveyElement instanceof SurveySection)
        {
          SurveySection surveySection = (SurveySection) surveyElement;

          JSONObject dependedSectionObject = surveySectionToJSON(surveySection);
          sectionsArray.put(dependedSectionObject);

          addSections = true;
        }
        else if (surveyElement instanceof SurveySectionEntry)
        {
          SurveySectionEntry dependedEntry = (SurveySectionEntry) surveyElement;

          JSONObject dependedEntryObject = surveySectionEntryToJSON(dependedEntry);
          entriesArray.put(dependedEntryObject);
        }
      }
    }

    // The flags let the caller tell "no pages changed" from "pages changed", because an empty
    // array is never written.
    if(addPages)
    {
      putValueIntoJSONObject(object, "pages", pagesArray);
    }

    if(addSections)
    {
      putValueIntoJSONObject(object, "sections", sectionsArray);
    }

    putValueIntoJSONObject(object, "entries", entriesArray);
  }

  /**
   * Splits a binary value key into its entry key and counter, e.g. "5_9_42_3" into ("5_9_42", 3).
   * Keys that do not have exactly four parts give null.
   */
  @Nullable
  private Pair<String, Integer> binaryValueKeyToEntryKey(String surveySectionEntryBinaryValueKey)
  {
    Pair<String, Integer> result = null;
    
    if(surveySectionEntryBinaryValueKey != null && !surveySectionEntryBinaryValueKey.isEmpty())
    {
      // The last underscore separates the counter; the part before it is an entry key in the form
      // findEntryByKey expects.
      int lastIndex = surveySectionEntryBinaryValueKey.lastIndexOf("_");
      
      String[] keyElements = surveySectionEntryBinaryValueKey.split("_");
      
      // split drops trailing empty strings, so "5_9_42_" has three parts and is rejected here.
      if(keyElements.length == 4)
      {
        if(lastIndex > -1)
        {
          String surveySectionEntryKey = surveySectionEntryBinaryValueKey.substring(0, lastIndex);
          String counter = surveySectionEntryBinaryValueKey.substring(lastIndex + 1);
          
          // A non-numeric counter throws NumberFormatException to the caller; in deleteBinaryEntry
          // that happens outside any catch block.
          Integer counterValue = Integer.valueOf(counter);

          result = new Pair<String, Integer>(surveySectionEntryKey, counterValue);
        }
      }
    }
    
    return result;
  }
  
  /**
   * Builds sectionDefinition_element_entryDefinition for an entry, e.g. "5_9_42", with 0 for each
   * null part, in the format findEntryByKey reads.
   */
  @NonNull
  private String buildEntryKey(@NonNull SurveySectionEntry surveySectionEntry)
  {
    SurveySection surveySection = surveySectionEntry.getSurveySection();
    
    // _tmpBuilder is inherited and shared by all key builders; clearing it first is what keeps an
    // earlier key from leaking into this one.
    _tmpBuilder.setLength(0);
    putKeyElement(_tmpBuilder, surveySection.getSurveySectionDefinitionId());
        
    _tmpBuilder.append("_");
    // The middle part uses the same fallback chain as section keys, so an entry key always starts
    // with its section's key.
    Integer entryElementId = getElementIdFromSection(surveySection);
    putKeyElement(_tmpBuilder, entryElementId);
    
    _tmpBuilder.append("_");
    putKeyElement(_tmpBuilder, surveySectionEntry.getSurveySectionEntryDefinitionId());

    String result = _tmpBuilder.toString();
    
    return result;
  }
  
  /**
   * Builds sectionDefinition_element for a section, e.g. "3_17", in the format findSectionByKey
   * reads.
   */
  @NonNull
  private String buildSectionKey(@NonNull SurveySection surveySection)
  {
    Integer surveySectionDefinitionId = surveySection.getSurveySectionDefinitionId();
    
    Integer elementId = getElementIdFromSection(surveySection);
    
    _tmpBuilder.setLength(0);
    putKeyElement(_tmpBuilder, surveySectionDefinitionId);
        
    _tmpBuilder.append("_");
    putKeyElement(_tmpBuilder, elementId);
    
    String result = _tmpBuilder.toString();
    
    return result;
  }
  
  /**
   * Appends the value's counter to an already built entry key, giving e.g. "5_9_42_3". The entry
   * key has to arrive as a String, because the same builder is cleared here.
   */
  @NonNull
  private String buildSurveySectionEntryBinaryValueKey(String surveySectionEntryKey, SurveySectionEntryBinaryValue surveySectionEntryBinaryValue)
  {
    Integer counter = surveySectionEntryBinaryValue.getCounter();
    
    _tmpBuilder.setLength(0);
    _tmpBuilder.append(surveySectionEntryKey);
    _tmpBuilder.append("_");
    putKeyElement(_tmpBuilder, counter);
    
    String result = _tmpBuilder.toString();
    
    return result;
  }
      
  /**
   * Get survey information.
   * @return Survey information.
   * @throws Exception Exception.
   */
  @NonNull
  private JSONObject getSurvey() throws Exception
  {
    // Collects the general survey fields plus the non-binary features into one object; without a
    // survey it returns an empty object.
    Survey survey = getSurveyEntity();
    
    JSONObject result = new JSONObject();
            
    if(survey != null)
    {
      putValueIntoJSONObject(result, "definitionId", survey.getDefinitionId());
      
      putValueIntoJSONObject(result, "name", getSurveyName());
      
      putValueIntoJSONObject(result, "statusName", getSurveyStatus());
      
      putValueIntoJSONObject(result, "remarks", survey.getRemarks());
      putValueIntoJSONObject(result, "createDate", survey.getCreateDate());
      putValueIntoJSONObject(result, "linkedAspectName", survey.getLinkedAspectName());
      putValueIntoJSONObject(result, "concerns", survey.getConcernsEntityElementName());
      putValueIntoJSONObject(result, "statusId", survey.getStatusId());
      
      // getSurveyEntity runs again here and in the two calls above, so one getSurvey fetches the
      // survey from the context four times.
      JSONArray array = getSurveyFeatures();
      
      putValueIntoJSONObject(result, "features", array);
    }

    return result;
  }
  
  /**
   * Get all binary features (binaries, binary collection, photo and photo collection).
   * @param isThumbnail True if conversion to thumbnail.
   * @return Binary features.
   */
  @NonNull
  private JSONArray getSurveyBinaryFeatures(boolean isThumbnail) throws Exception
  {
    // Returns only attributes of the binary and photo types, each serialized by the inherited
    // attributeValueToJSON, either as a thumbnail or at full size.
    Survey survey = getSurveyEntity();
    
    JSONArray result = new JSONArray();
              
    if(survey != null)
    {
      SurveyDefinition surveyDefinition = survey.getSurveyDefinition();
            
      if(surveyDefinition != null)
      {
        Map<Integer, AttributeValue> attributes = surveyDefinition.getAllAttributes();

        Collection<AttributeValue> attributesCollection = attributes.values();

        for(AttributeValue attributeValue : attributesCollection)
        {
          AttributeValueType attributeValueType = attributeValue.getAttributeType();

          // The switch has no default branch, so every other attribute type is skipped.
          switch(attributeValueType)
          {
            case Binary:
            case BinaryCollection:
            case Photo:
            case PhotoCollection:
            {
              JSONObject attributeValueObject = attributeValueToJSON(attributeValue, isThumbnail);
              result.put(attributeValueObject);
              break;
            }
          }
        }
      }
    }

    return result;
  }
  
  /**
   * Get survey entity.
   * @return Survey entity.
   * @throws HTMLException HTMLException.
   */
  @Nullable
  private Survey getSurveyEntity() throws HTMLException
  {
    // The survey is looked up in the window's entity context under the entity registered for
    // EntityType.Survey.
    EntityType surveyEntityType = EntityType.Survey;
    Survey survey = (Survey) getEntityFromContext(surveyEntityType.getEntity());
    
    // Throwing here means no caller ever receives a null survey; the message reaches the caller
    // through the HTMLException branches of the public methods.
    if(survey == null)
    {
      throw new HTMLException("Survey not found");
    }
    
    return survey;
  }
  
  /**
   * Get survey feature.
   * @param iFeatureId Feature identifier.
   * @return Feature information.
   * @throws Exception Exception.
   */
  @NonNull
  private JSONObject getSurveyFeature(int iFeatureId, int isThumbValue) throws Exception
  {
    // Returns one attribute of the survey definition, or an empty object when the definition or
    // the attribute is missing.
    Survey survey = getSurveyEntity();

    JSONObject result = null;

    if(survey != null)
    {
      boolean isThumbValue_bool = isThumbValue != 0 ;

      SurveyDefinition surveyDefinition = survey.getSurveyDefinition();

      if(surveyDefinition != null)
      {
        Map<Integer, AttributeValue> attributes = surveyDefinition.getAllAttributes();

        // iFeatureId is boxed to an Integer, so the lookup matches keys by value in the attribute
        // map.
        AttributeValue attributeValue = attributes.get(iFeatureId);

        if(attributeValue != null)
        {
          result = attributeValueToJSON(attributeValue, isThumbValue_bool);
        }
      }
    }
    
    if(result == null)
    {
      result = new JSONObject();
    }
    
    return result;
  }
  
  /**
   * Get all survey features.
   * @return Features information.
   * @throws Exception Exception.
   */
  @NonNull
  private JSONArray getSurveyFeatures() throws Exception
  {
    // Returns every attribute except the binary, photo and HTML presentation types, always at full
    // size; together with getSurveyBinaryFeatures this covers every type but HTMLPresentation.
    Survey survey = getSurveyEntity();
    
    JSONArray result = new JSONArray();
              
    if(survey != null)
    {
      SurveyDefinition surveyDefinition = survey.getSurveyDefinition();
            
      if(surveyDefinition != null)
      {
        Map<Integer, AttributeValue> attributes = surveyDefinition.getAllAttributes();

        Collection<AttributeValue> attributesCollection = attributes.values();

        for(AttributeValue attributeValue : attributesCollection)
        {
          AttributeValueType attributeValueType = attributeValue.getAttributeType();

          // Excluded types break out of the switch without output; the default branch serializes
          // everything else.
          switch(attributeValueType)
          {
            case Binary:
            case BinaryCollection:
            case Photo:
            case PhotoCollection:
            case HTMLPresentation:
            {
              break;
            }
            default:
            {
              JSONObject attributeValueObject = attributeValueToJSON(attributeValue, false);
              result.put(attributeValueObject);
              break;
            }
          }
        }
      }
    }

    return result;
  }
  
  /**
   * Get survey name.
   * @return Survey name.
   * @throws Exception Exception.
   */
  @NonNull
  private String getSurveyName() throws Exception
  {
    Survey survey = getSurveyEntity();
    
    String name = null;
            
    if(survey != null)
    {
      SurveyDefinition surveyDefinition = survey.getSurveyDefinition();
      // The survey definition is read without a null check, so a survey without a definition
      // throws here.
      name = surveyDefinition.getName();
    }
    
    if(name == null)
    {
      name = "";
    }

    return name;
  }
  
  /**
   * Get status of survey.
   * @return Status of survey.
   * @throws Exception Exception.
   */
  @NonNull
  private String getSurveyStatus() throws Exception
  {
    Survey survey = getSurveyEntity();
    
    String status = null;
            
    if(survey != null)
    {
      // A missing status name becomes an empty string below, so callers never receive null from
      // this method.
      status = survey.getStatusName();
    }
    
    if(status == null)
    {
      status = "";
    }

    return status;
  }

  /**
   * Serializes a mixed list of survey elements into an existing array, choosing the converter by
   * runtime type.
   */
  private void putElementsToJSONArray(@NonNull List<? extends ISurveyElement> list, @NonNull JSONArray array) throws Exception
  {
    int listSize = list.size();
    
    for(int index = 0; index < listSize; index++)
    {
      ISurveyElement element = list.get(index);
      
      JSONObject object = null;
      
      // Entries are tested before sections and pages; an element of any other type produces no
      // object and is skipped.
      if(element instanceof SurveySectionEntry)
      {
        SurveySectionEntry surveySectionEntry = (SurveySectionEntry)element;
        
        object = surveySectionEntryToJSON(surveySectionEntry);
      }
      else if(element instanceof SurveySection)
      {
        SurveySection surveySection = (SurveySection)element;
        
        object = surveySectionToJSON(surveySection);
      }
      else if(element instanceof SurveyPage)
      {
        SurveyPage surveyPage = (SurveyPage)element;
        
        object = surveyPageToJSON(surveyPage);
      }
      
      if(object != null)
      {
        array.put(object);
      }
    }
  }
  
  /**
   * Replaces the value of an "attr_<id>" column with a file path when that attribute stores
   * photos; all other values come back unchanged.
   */
  private Object setupBinaryAttributeValue(String columnName, Object value)
  {
    Object result = value;
    
    // Names must be longer than the five-character prefix, so "attr_" alone is left unchanged.
    if(columnName.length() > 5 && columnName.substring(0, 5).equals("attr_"))
    {
      try
      {
        String tmpString = columnName.substring(5);
        
        // A remainder with another underscore, such as "attr_15_name", is not treated as an
        // attribute id; "attr_15" gives id 15.
        if(tmpString.indexOf("_") == -1)
        {
          Integer attributeId = Integer.valueOf(tmpString);

          // A new repository is created per value, so each column value of each row causes its own
          // attribute lookup.
          AttributeRepository attributeRepository = new AttributeRepository(null);

          Attribute attribute = attributeRepository.find(attributeId, null);

          int attributeValueTypeId = attribute.getAttributeValueTypeId();

          // value type ids whose values are stored as binary values
          if(attributeValueTypeId == AttributeValueType.Photo.getValue()
          || attributeValueTypeId == AttributeValueType.PhotoCollection.getValue())
          {
            // For photo attributes the column holds a binary value id, which must be an Integer
            // for this cast and is resolved to its stored path.
            String binaryValuePath = AttributeBinaryValueRepository.getBinaryValuePath((Integer) value);
            
            result = binaryValuePath;
          }
        }
      }
      catch(Exception exception)
      {
        ExceptionHandler.logException(exception);
      }
    }
    
    return result;
  }
  
  /**
   * Serializes a page with its definition's id, name and description, its visibility, and all its
   * sections, each with its entries.
   */
  @NonNull
  private JSONObject surveyPageToJSON(SurveyPage surveyPage) throws Exception
  {
    JSONObject object = new JSONObject();
    
    SurveyPageDefinition surveyPageDefinition = surveyPage.getSurveyPageDefinition();
    
    // The page "id" is the page definition id, the same number getSurveyPage and
    // getSurveyPageDynamicallyContent take as input.
    putValueIntoJSONObject(object, "id", surveyPageDefinition.getId());
    
    boolean visible = surveyPage.isVisible();
    putValueIntoJSONObject(object, "visible", visible);
    
    String name = surveyPageDefinition.getName();
    putValueIntoJSONObject(object, "name", name);
    
    String description = surveyPageDefinition.getDescription();
    putValueIntoJSONObject(object, "description", description);

    JSONArray sectionArray = new JSONArray();
    
    List<SurveySection> surveySectionCollection = surveyPage.getSurveySection();
    
    putElementsToJSONArray(surveySectionCollection, sectionArray);
    
    putValueIntoJSONObject(object, "sections", sectionArray);
    
    return object;
  }
  
  /**
   * Pairs a binary value key with one path, so thumbnails and full files of the same value share
   * the same "id".
   */
  @NonNull
  private JSONObject surveySectionEntryBinaryValueToJSON(String surveySectionEntryBinaryValueKey, String path)
  {
    JSONObject object = new JSONObject();
        
    putValueIntoJSONObject(object, "id", surveySectionEntryBinaryValueKey);
    putValueIntoJSONObject(object, "path", path);
        
    return object;
  }
  
  /**
   * Serializes an entry with its key, definition data, state flags, first validation error,
   * default, limits, current and display values, section and page ids, color, and its binary
   * values.
   */
  @NonNull
  private JSONObject surveySectionEntryToJSON(SurveySectionEntry surveySectionEntry) throws Exception
  {
    JSONObject object = new JSONObject();
    
    // The key is turned into a String before buildSectionKey and
    // buildSurveySectionEntryBinaryValueKey clear and reuse the same builder below.
    String surveySectionEntryKey = buildEntryKey(surveySectionEntry);
    
    SurveySectionEntryDefinition surveySectionEntryDefinition = surveySectionEntry.getSurveySectionEntryDefinition();
    
    putValueIntoJSONObject(object, "id", surveySectionEntryKey);
    
    Integer surveySectionEntryDefinitionId = surveySectionEntryDefinition.getId();
    putValueIntoJSONObject(object, "entryId", surveySectionEntryDefinitionId);

    Integer lineId = surveySectionEntry.getLineElementId();
    putValueIntoJSONObject(object, "lineId", lineId);

    AttributeValueType valueType = surveySectionEntry.getValueType();
    int valueTypeInt = valueType.getValue();
    putValueIntoJSONObject(object, "typeId", valueTypeInt);
    
    boolean visible = surveySectionEntry.isVisible();
    putValueIntoJSONObject(object, "visible", visible);
    
    boolean required = surveySectionEntry.isRequired();
    putValueIntoJSONObject(object, "required", required);
    
    boolean enable = surveySectionEntry.isEnabled();
    putValueIntoJSONObject(object, "enabled", enable);
    
    // Only the first validation result is inspected; "validationInfo" stays null when that result
    // is correct or no result exists.
    List<PropertyValidation> propertyValidation = surveySectionEntry.validate();
    
    String validationInfo = null;
    
    if(propertyValidation != null && !propertyValidation.isEmpty())
    {
      PropertyValidation propertyValidation_0 = propertyValidation.get(0);
      
      if(!propertyValidation_0.isCorrect())
      {
        validationInfo = propertyValidation_0.getFirstErrorMessage();
      }
    }
    
    putValueIntoJSONObject(object, "validationInfo", validationInfo);
    
    Object defaultValue = surveySectionEntry.getDefaultValueByType();
    putValueIntoJSONObject(object, "defaultValue", defaultValue);
    
    Object minValue = surveySectionEntry.prepareMinValue();
    putValueIntoJSONObject(object, "minValue", minValue);
    
    Object maxValue = surveySectionEntry.prepareMaxValue();
    putValueIntoJSONObject(object, "maxValue", maxValue);
    
    Object value = surveySectionEntry.getValueByType();
    putValueIntoJSONObject(object, "value", value);
    
    Object displayValue = surveySectionEntry.getDisplayValue();
    putValueIntoJSONObject(object, "displayValue", displayValue);
    
    String surveySectionEntryDefinitionname = surveySectionEntryDefinition.getName();
    putValueIntoJSONObject(object, "name", surveySectionEntryDefinitionname);
    
    String surveySectionEntryDefinitiondescription = surveySectionEntryDefinition.getDescription();
    putValueIntoJSONObject(object, "description", surveySectionEntryDefinitiondescription);
    
    SurveySection surveySection = surveySectionEntry.getSurveySection();
    
    // "sectionId" uses the same key format as the section's own "id", so the caller can link an
    // entry to its section.
    String surveySectionKey = buildSectionKey(surveySection);
    putValueIntoJSONObject(object, "sectionId", surveySectionKey);
    
    int surveyPageDefinitionId = surveySection.getSurveyPageDefinitionId();
    putValueIntoJSONObject(object, "pageId", surveyPageDefinitionId);

    Integer colorRGB = surveySectionEntry.getColorRGB();
    String entryHex = convertIntToHex(colorRGB);
    // The color key is spelled with a trailing space, the same as in getSurveyEntryElements.
    putValueIntoJSONObject(object, "colorValue ", entryHex);
    
    JSONArray thumbnailsJSONArray = new JSONArray();
    JSONArray filesJSONArray = new JSONArray();
    
    // Deleted values are left out, which keeps the counters listed here in line with those
    // deleteBinaryEntry can find.
    List<SurveySectionEntryBinaryValue> surveySectionEntryBinaryValues = surveySectionEntry.getUndeletedSurveySectionEntryBinaryValue();
    
    for(SurveySectionEntryBinaryValue surveySectionEntryBinaryValue : surveySectionEntryBinaryValues)
    {
      String inputPath = surveySectionEntryBinaryValue.getPath();
      Bitmap thumbnail = surveySectionEntryBinaryValue.getThumbnail();
      String fileType = surveySectionEntryBinaryValue.getFileType();
      
      String surveySectionEntryBinaryValueKey = buildSurveySectionEntryBinaryValueKey(surveySectionEntryKey, surveySectionEntryBinaryValue);
      
      // The same path, bitmap and file type go through binaryToJSON twice, once with the thumbnail
      // flag set and once without.
      String thumbnailPath = binaryToJSON(inputPath, thumbnail, fileType, true);
      JSONObject thumbnailObject = surveySectionEntryBinaryValueToJSON(surveySectionEntryBinaryValueKey, thumbnailPath);
      
      String filePath = binaryToJSON(inputPath, thumbnail, fileType, false);
      JSONObject fileObject = surveySectionEntryBinaryValueToJSON(surveySectionEntryBinaryValueKey, filePath);
      
      // Both arrays get one item per binary value in the same order, so "thumbnails" and "paths"
      // correspond by index.
      thumbnailsJSONArray.put(thumbnailObject);
      filesJSONArray.put(fileObject);
    }
    
    putValueIntoJSONObject(object, "thumbnails", thumbnailsJSONArray);
    putValueIntoJSONObject(object, "paths", filesJSONArray);

    return object;
  }
  
  /**
   * Serializes a section with its key, visibility, element id, name and all its entries; it does
   * not reach back to the page.
   */
  @NonNull
  private JSONObject surveySectionToJSON(SurveySection surveySection) throws Exception
  {
    JSONObject object = new JSONObject();
    
    String surveySectionKey = buildSectionKey(surveySection);
    putValueIntoJSONObject(object, "id", surveySectionKey);
    
    boolean visible = surveySection.isVisible();
    putValueIntoJSONObject(object, "visible", visible);
    
    // "elementId" is the same derived value used as the second part of the section key, e.g. 17 in
    // "3_17".
    Integer elementId = getElementIdFromSection(surveySection);
    putValueIntoJSONObject(object, "elementId", elementId);

    String name = surveySection.getName();
    putValueIntoJSONObject(object, "name", name);

    JSONArray entriesJSONArray = new JSONArray();
    
    List<SurveySectionEntry> surveySectionEntries = surveySection.getSurveySectionEntry();
    
    // Entries are serialized in the order the section returns them, each with its own binary
    // values.
    for(SurveySectionEntry surveySectionEntry : surveySectionEntries)
    {
      JSONObject entryObject = surveySectionEntryToJSON(surveySectionEntry);
      entriesJSONArray.put(entryObject);
    }
    
    putValueIntoJSONObject(object, "entries", entriesJSONArray);

    return object;
  }

}
