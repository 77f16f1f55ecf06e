/*
 * Serves user data to an HTML page through the JavaScript bridge. Each public method takes a call
 * id and a user id, builds a JSON object, JSON array or string from the AppUser entity, and passes
 * it to returnFunctionResult. All public methods handle errors the same way: an HTMLException
 * supplies the error text, any other exception is only logged, and a null result is replaced by an
 * empty value, so a non-null value is always returned. The private helpers do the conversion.
 * getUser merges several of them into one object, and the feature helpers split attributes by
 * type. userOrgStructureToJSON reuses the shared StringBuilder field, so its calls must not
 * overlap.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.CSVUtil;
import zallatia.common.exception.ExceptionHandler;

import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.AppUserInfo;
import mobile.touch.domain.entity.OrgStructureEntry;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTMLHelperUser extends HTMLHelper
{
	/**
	 * Scratch buffer for the comma-separated names of higher org levels. userOrgStructureToJSON
	 * clears it at the start of each call, so it holds nothing between calls.
	 */
	private final StringBuilder _orgStructureStringBuilder = new StringBuilder();


	public HTMLHelperUser(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window,
						  @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
	{
		super(globalDataProvider, window, javaScriptToNativeBridge);
	}


	/**
	 * Returns the combined user object built by the private getUser. On an HTMLException the page
	 * gets an empty object plus the exception message.
	 */
	public void getUser(int callId, Integer userId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			result = getUser(userId);
		}
		catch (HTMLException ex)
		{
			error = ex.getMessage();
		}
		catch (Exception ex)
		{
			// Other exceptions leave error null, so the caller receives an empty result with no
			// error text.
			ExceptionHandler.logException(ex);
		}

		if (result == null)
		{
			result = new JSONObject();
		}

		returnFunctionResult(callId, result, error);
	}


	/**
	 * Only isThumbValue 1 selects thumbnails; 0, 2 or any other value means false.
	 */
	public void getUserBinaryFeatures(int callId, Integer userId, int isThumbValue)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			result = getUserBinaryFeatures(userId, isThumbValue);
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
			result = new JSONArray();
		}

		returnFunctionResult(callId, result, error);
	}


	/**
	 * If a later step throws after getUser succeeds, result already holds the user fields.
	 * Example: an HTMLException from getUserBinaryFeatures returns the user object without
	 * binaryFeatures, targets or kpis, together with the error message.
	 */
	public void getUserData(int callId, Integer userId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			result = getUser(userId);

			JSONArray binaryFeatures = getUserBinaryFeatures(userId, 0);
			// Targets and KPIs come from one calculation and are split into the two keys below.
			Pair<JSONArray, JSONArray> targetsAndKPIS = getUserTargetsAndKPIS(userId);

			putValueIntoJSONObject(result, "binaryFeatures", binaryFeatures);
			putValueIntoJSONObject(result, "targets", targetsAndKPIS.first);
			putValueIntoJSONObject(result, "kpis", targetsAndKPIS.second);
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

		returnFunctionResult(callId, result, error);
	}


	public void getUserFeature(int callId, Integer userId, int featureId, int isThumbValue)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			AppUser userEntity = getUserEntity(userId);
			boolean isThumb = (isThumbValue == 1);

			Map<Integer, AttributeValue> allAttributes = userEntity.getAllAttributes();
			// Attributes are keyed by attribute id. An unknown featureId yields null here, and the
			// page then gets an empty object with no error.
			AttributeValue attributeValue = allAttributes.get(featureId);

			if (attributeValue != null)
			{
				result = attributeValueToJSON(attributeValue, isThumb);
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

		returnFunctionResult(callId, result, error);
	}


	public void getUserFeatures(int callId, Integer userId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			result = getUserFeatures(userId);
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
			result = new JSONArray();
		}

		returnFunctionResult(callId, result, error);
	}


	public void getUserIdentifier(int callId, Integer userId, int identifierId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			AppUser userEntity = getUserEntity(userId);
			// Identifier lookup and conversion are done by the base class helper for the given
			// identifierId.
			result = registeredIdentifierToJSON(userEntity, identifierId);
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

		returnFunctionResult(callId, result, error);
	}


	public void getUserIdentifiers(int callId, Integer userId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			AppUser userEntity = getUserEntity(userId);
			result = registeredIdentifiersToJSON(userEntity);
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
			result = new JSONArray();
		}

		returnFunctionResult(callId, result, error);
	}


	public void getUserKPIS(int callId, Integer userId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			Pair<JSONArray, JSONArray> userTargetsAndKPIS = getUserTargetsAndKPIS(userId);
			// The targets half of the computed pair is discarded here.
			result = userTargetsAndKPIS.second;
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
			result = new JSONArray();
		}

		returnFunctionResult(callId, result, error);
	}


	public void getUserName(int callId, Integer userId)
	{
		String result = null;
		String error = null;

		try
		{
			AppUser userEntity = getUserEntity(userId);
			result = userEntity.getNameText();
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
			// A missing name, or any failure, is reported as an empty string rather than null.
			result = "";
		}

		returnFunctionResult(callId, result, error);
	}


	public void getUserStatus(int callId, Integer userId)
	{
		String result = null;
		String error = null;

		try
		{
			AppUser userEntity = getUserEntity(userId);
			result = userEntity.getStatusName();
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
			result = "";
		}

		returnFunctionResult(callId, result, error);
	}


	public void getUserTargets(int callId, Integer userId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			Pair<JSONArray, JSONArray> userTargetsAndKPIS = getUserTargetsAndKPIS(userId);
			result = userTargetsAndKPIS.first;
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
			result = new JSONArray();
		}

		returnFunctionResult(callId, result, error);
	}


	/**
	 * Writes into resultObject when one is given, so several converters can fill the same object;
	 * otherwise it creates a new one.
	 */
	@NonNull
	private JSONObject appUserToJSON(AppUser appUser, @Nullable JSONObject resultObject)
			throws Exception
	{
		JSONObject object = (resultObject != null ? resultObject : new JSONObject());
		AppUserInfo appUserInfo = appUser.getAppUserInfo();

		putValueIntoJSONObject(object, "id", appUser.getId());
		putValueIntoJSONObject(object, "name", appUser.getName());
		putValueIntoJSONObject(object, "superior", appUserInfo.getSupervisorPartyRoleName());
		putValueIntoJSONObject(object, "statusId", appUser.getStatusId());
		putValueIntoJSONObject(object, "statusName", appUser.getStatusName());

		// The list of sales channel names is joined by CSVUtil into a single string value.
		String channels = CSVUtil.arrayListToString(appUser.getSalesChannelNames());
		putValueIntoJSONObject(object, "channels", channels);

		return object;
	}


	@NonNull
	private JSONObject getUser(Integer userId) throws Exception
	{
		AppUser userEntity = getUserEntity(userId);
		JSONObject object = new JSONObject();
		appUserToJSON(userEntity, object);
		// Runs after appUserToJSON on the same object, so its id, name, statusId, statusName and
		// channels values replace those just written; it also adds identifiers. An AppUser is
		// accepted here, so it is a PartyRole.
		partyRoleToJSON(userEntity, object);

		putValueIntoJSONObject(object, "login", userEntity.getLogin());


		String language = userEntity.getDictionaryName();
		putValueIntoJSONObject(object, "language", language);

		JSONObject userOrgStructureInfo = userOrgStructureToJSON(userEntity);
		putValueIntoJSONObject(object, "organizationStructure", userOrgStructureInfo);

		// Looks the user entity up again by id instead of reusing userEntity.
		JSONArray features = getUserFeatures(userId);
		putValueIntoJSONObject(object, "features", features);

		return object;
	}


	@NonNull
	private JSONArray getUserBinaryFeatures(Integer userId, int isThumbValue) throws Exception
	{
		AppUser userEntity = getUserEntity(userId);
		JSONArray binaryFeatures = new JSONArray();
		boolean isThumb = (isThumbValue == 1);

		Map<Integer, AttributeValue> allAttributes = userEntity.getAllAttributes();

		// Output order follows the iteration order of the attribute map.
		for (AttributeValue attributeValue : allAttributes.values())
		{
			AttributeValueType attributeType = attributeValue.getAttributeType();

			// Only the four binary or photo types are converted; every other type is skipped.
			switch (attributeType)
			{
				case Binary:
				case Photo:
				case BinaryCollection:
				case PhotoCollection:
				{
					JSONObject obj = attributeValueToJSON(attributeValue, isThumb);
					binaryFeatures.put(obj);

					break;
				}
			}
		}

		return binaryFeatures;
	}


	@NonNull
	private JSONArray getUserFeatures(Integer userId) throws Exception
	{
		AppUser userEntity = getUserEntity(userId);
		JSONArray features = new JSONArray();

		Map<Integer, AttributeValue> allAttributes = userEntity.getAllAttributes();

		for (AttributeValue attributeValue : allAttributes.values())
		{
			AttributeValueType attributeType = attributeValue.getAttributeType();

			switch (attributeType)
			{
				case Binary:
				case Photo:
				case BinaryCollection:
				case PhotoCollection:
				// HTMLPresentation attributes are excluded here and are not in the binary list
				// either, so neither features method returns them.
				case HTMLPresentation:
				{
					break;
				}
				default:
				{
					JSONObject obj = attributeValueToJSON(attributeValue, false);
					features.put(obj);

					break;
				}
			}
		}

		return features;
	}


	@NonNull
	private Pair<JSONArray, JSONArray> getUserTargetsAndKPIS(Integer userId) throws Exception
	{
		AppUser userEntity = getUserEntity(userId);
		// Passes null as the second argument and converts the resulting list into a pair: first
		// targets, second KPIs.
		List<Target> targetsForUser = TargetCalculationManager.getInstance().getTargetsForUserOrClient(userEntity, null);
		Pair<JSONArray, JSONArray> result = targetsToJSON(targetsForUser);

		return result;
	}


	/**
	 * Describes one org structure level: level id, level structure name, level number and the
	 * entry's own name.
	 */
	@NonNull
	private JSONObject orgStructureEntryToJSON(OrgStructureEntry orgStructureEntry) throws Exception
	{
		JSONObject object = new JSONObject();

		putValueIntoJSONObject(object, "levelId", orgStructureEntry.getOrgStructureLevelId());
		putValueIntoJSONObject(object, "levelStructureName", orgStructureEntry.getOrgStructureLevelName());
		putValueIntoJSONObject(object, "level", orgStructureEntry.getOrgStructureLevel());
		putValueIntoJSONObject(object, "levelName", orgStructureEntry.getName());

		return object;
	}


	@NonNull
	private JSONObject partyRoleToJSON(PartyRole partyRole, @Nullable JSONObject resultObject)
			throws Exception
	{
		JSONObject object = (resultObject != null ? resultObject : new JSONObject());

		putValueIntoJSONObject(object, "id", partyRole.getId());
		putValueIntoJSONObject(object, "name", partyRole.getName());
		putValueIntoJSONObject(object, "statusId", partyRole.getStatusId());
		putValueIntoJSONObject(object, "statusName", partyRole.getStatusName());


		String channels = CSVUtil.arrayListToString(partyRole.getSalesChannelNames());
		putValueIntoJSONObject(object, "channels", channels);

		JSONArray identifiersArray = registeredIdentifiersToJSON(partyRole);
		putValueIntoJSONObject(object, "identifiers", identifiersArray);

		return object;
	}


	@NonNull
	private JSONObject userOrgStructureToJSON(AppUser appUser) throws Exception
	{
		JSONObject object = new JSONObject();
		AppUserInfo appUserInfo = appUser.getAppUserInfo();

		String userLevel = null;
		String userLevelStructureName = null;
		OrgStructureEntry currentEntry = null;

		// An entry id of 0 means no entry. userLevel and userLevelStructureName stay null, and
		// higherLevels stays empty.
		if (appUser.getOrgStructureEntryId() != 0)
		{
			currentEntry = appUserInfo.getOrgStructureEntryByEntryId(appUser.getOrgStructureEntryId());

			if (currentEntry != null)
			{
				userLevel = currentEntry.getName();
				userLevelStructureName = currentEntry.getOrgStructureLevelName();
			}
		}

		putValueIntoJSONObject(object, "userLevel", userLevel);
		putValueIntoJSONObject(object, "userLevelStructureName", userLevelStructureName);

		boolean addSeparator = false;
		// Clears text left in the shared buffer by the previous call.
		_orgStructureStringBuilder.setLength(0);
		JSONArray higherLevels = new JSONArray();

		if (currentEntry != null)
		{
			OrgStructureEntry tmpEntry = currentEntry;
			// getParentId returns an object that may be null; a null parent marks the top of the
			// chain.
			boolean hasHigherLevel = (tmpEntry.getParentId() != null);

			// Walk up the parent chain, collecting every higher level
			while (hasHigherLevel)
			{
				// The user's own entry is not included, only its ancestors, nearest first.
				// Example: entry C with parent B, and B with parent A, whose parent is null, gives
				// higherLevels [B, A] and higherLevelNames "B, A".
				tmpEntry = appUserInfo.getOrgStructureEntryByEntryId(tmpEntry.getParentId());

				if (tmpEntry != null)
				{
					// The separator goes before every name except the first, so there is no
					// leading or trailing comma.
					if (addSeparator)
					{
						_orgStructureStringBuilder.append(", ");
					}

					addSeparator = true;
					_orgStructureStringBuilder.append(tmpEntry.getName());

					hasHigherLevel = (tmpEntry.getParentId() != null);

					JSONObject entryObject = orgStructureEntryToJSON(tmpEntry);
					higherLevels.put(entryObject);
				}
				else
				{
					// A parent id that does not resolve to an entry ends the walk, keeping the
					// levels collected so far.
					hasHigherLevel = false;
				}
			}
		}

		putValueIntoJSONObject(object, "higherLevels", higherLevels);
		// An empty string when there are no higher levels.
		putValueIntoJSONObject(object, "higherLevelNames", _orgStructureStringBuilder.toString());

		return object;
	}
}
