package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollectionsByStereotypeCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.html.HTMLException;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klasa udostepniajaca przez JavaScript uslugi zwiazane z klientami.
 */
public class HTMLHelperCustomer
		extends HTMLHelper
{

	public HTMLHelperCustomer(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
	{
		super(globalDataProvider, window, javaScriptToNativeBridge);
	}

	/**
	 * Udostepnia informacje o kliencie.
	 *
	 * @param callId	 id wywolania funkcji
	 * @param customerId id klienta
	 */
	public void getCustomer(int callId, Integer customerId)
	{
		JSONObject result = null;
		String error = null;

		// An HTMLException message is passed to JavaScript as the error text. Any other exception
		// is only logged, leaving the error null, so the caller gets an empty object with no
		// error. The same pattern is used by every public method below.
		try
		{
			result = getCustomer(customerId);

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
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o miejscu bytowania klienta.
	 *
	 * @param callId	 identyfikator wywolania finkcji
	 * @param customerId Identyfikator klienta
	 */
	public void getCustomerAddressGeo(int callId, Integer customerId)
	{
		String result = null;
		String error = null;

		try
		{
			result = getCustomerAddressGeo(customerId);

		}
		catch (HTMLException ex)
		{
			error = ex.getMessage();
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex);
		}

		// A null or failed lookup still answers with an empty string, so JavaScript always
		// receives a string.
		if (result == null)
		{
			result = ""; // Zwracanie jedynie pustego stringa.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o binarnych cechach klienta.
	 *
	 * @param callId		identyfikator wywolania funkcji.
	 * @param customerId	identyfikator klienta
	 * @param isThumbValue  flaga określająca miniaturki/pełny obraz
	 */
	public void getCustomerBinaryFeatures(int callId, Integer customerId, int isThumbValue)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			result = getCustomerBinaryFeatures(customerId, isThumbValue);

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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o klientach.
	 *
	 * @param callId	 identyfikator wywolania funkcji.
	 * @param customerId identyfikator klienta
	 */
	public void getCustomerData(int callId, Integer customerId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			// The base customer object is assigned before the extra sections are added, so if a
			// later step throws, the partly filled object is still returned rather than an empty
			// one. An HTMLException also sets the error text alongside it.
			result = getCustomer(customerId);

			// Pobranie informacji o potrzebnych obiektach
			PartyRole customerEntity = getCustomerEntity(customerId);
			// Passing 0 requests full images rather than thumbnails.
			JSONArray binaryFeatures = getCustomerBinaryFeatures(customerId, 0);
			Pair<JSONArray, JSONArray> targetsAndKPIS = getCustomerTargetsAndKPIS(customerId);
			JSONArray owners = getCustomerOwnersByStereotype(customerId, PartyRoleOwnerStereotype.ATTENDANT);
			JSONArray payers = getCustomerOwnersByStereotype(customerId, PartyRoleOwnerStereotype.PAYER);
			// The id is taken from the resolved entity, not from customerId, because customerId
			// may be null and then means the customer from the window context.
			JSONArray scopes = getCurrentProductScopesInfo(customerEntity.getId());

			putValueIntoJSONObject(result, "binaryFeatures", binaryFeatures);
			putValueIntoJSONObject(result, "targets", targetsAndKPIS.first);
			putValueIntoJSONObject(result, "kpis", targetsAndKPIS.second);
			putValueIntoJSONObject(result, "owners", owners);
			putValueIntoJSONObject(result, "payers", payers);
			putValueIntoJSONObject(result, "kpiPerfectStoreResult", scopes);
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
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o cesze klienta.
	 *
	 * @param callId		identyfikator wywołania funkcji
	 * @param customerId	identyfikator klienta
	 * @param featureId	 identyfikator cechy klienta
	 * @param isThumbValue  flaga określająca miniaturki/pełny obrazs
	 */
	public void getCustomerFeature(int callId, Integer customerId, int featureId, int isThumbValue)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			result = getCustomerFeature(customerId, featureId, isThumbValue);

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
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o cechah klienta.
	 *
	 * @param callId	 identyfikator wywolania funkcji.
	 * @param customerId identyfikator klienta
	 */
	public void getCustomerFeatures(int callId, Integer customerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			result = getCustomerFeatures(customerId);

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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o identyfikatorze klienta.
	 *
	 * @param callId		identyfikator wywołania funkcji
	 * @param customerId	identyfikator klienta
	 * @param identifierId  identyfikator rodzaju identyfikatora
	 */
	public void getCustomerIdentifier(int callId, Integer customerId, int identifierId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			// Identifier lookup needs the resolved entity; an unknown customer ends in the
			// "Customer not found" error.
			PartyRole customer = getCustomerEntity(customerId);

			result = registeredIdentifierToJSON(customer, identifierId);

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
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o identyfikatorze.
	 *
	 * @param callId	 identyfikator wywołania funkcji.
	 * @param customerId identyfikator klienta
	 */
	public void getCustomerIdentifiers(int callId, Integer customerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			PartyRole customer = getCustomerEntity(customerId);

			result = registeredIdentifiersToJSON(customer);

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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o KPI klienta klienta.
	 *
	 * @param callId		identyfikator wywołania funkcji.
	 * @param customerId	identyfikator klienta.
	 */
	public void getCustomerKPIS(int callId, Integer customerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			Pair<JSONArray, JSONArray> userTargetsAndKPIS = getCustomerTargetsAndKPIS(customerId);
			// Only the KPI half of the pair is returned; the targets are computed and discarded.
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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia nazwe klienta.
	 *
	 * @param callId	 identyfikator wywolania funkcji.
	 * @param customerId identyfikator klienta
	 */
	public void getCustomerName(int callId, Integer customerId)
	{
		String result = null;
		String error = null;

		try
		{
			PartyRole customer = getCustomerEntity(customerId);

			// A null display name is replaced with an empty string below.
			result = customer.getDisplayName();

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
			result = ""; // Zwracanie jedynie pustego stringa.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o wlascicielu klienta.
	 *
	 * @param callId		identyfikator wywołania funkcji.
	 * @param customerId	identyfikator klienta.
	 * @param ownerTypeId	identyfikator typu relacji.
	 */
	public void getCustomerOwner(int callId, Integer customerId, int ownerTypeId)
	{
		// Owners and payers share one lookup; the ownerTypeId alone decides which relation is
		// returned.
		getCustomerOwnerOrPayer(callId, customerId, ownerTypeId);
	}

	/**
	 * Udostepnia informacje o wlascicielu lub platniku klienta dla podanego typu relacji.
	 *
	 * @param callId		identyfikator wywołania funkcji.
	 * @param customerId	identyfikator klienta.
	 * @param ownerTypeId	identyfikator typu relacji.
	 */
	public void getCustomerOwnerOrPayerByOwnerTypeId(int callId, int customerId, int ownerTypeId)
	{
		getCustomerOwnerOrPayer(callId, customerId, ownerTypeId);
	}

	private void getCustomerOwnerOrPayer(int callId, @Nullable Integer customerId, int ownerTypeId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			PartyRole customer = getCustomerEntity(customerId);
			PartyRoleOwnerCollectionsByStereotypeCollection partyRoleOwners = customer.getPartyRoleOwners();
			if (partyRoleOwners != null)
			{
				// When no owner of the requested type exists, the result stays null and an empty
				// object is returned.
				PartyRoleOwner owner = partyRoleOwners.getPartyRoleOwnerByType(ownerTypeId);
				if (owner != null)
				{
					result = customerOwnerToJSON(owner);
				}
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
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u..
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o liscie ownerach klienta.
	 *
	 * @param callId	 identyfikator wywołania funkcji
	 * @param customerId identyfikator klienta
	 */
	public void getCustomerOwners(int callId, Integer customerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			result = getCustomerOwnersByStereotype(customerId, PartyRoleOwnerStereotype.ATTENDANT);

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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o platniku klienta.
	 *
	 * @param callId		identyfikator wywołania funkcji.
	 * @param customerId	identyfikator klienta.
	 * @param ownerTypeId	identyfikator typu relacji.
	 */
	public void getCustomerPayer(int callId, Integer customerId, int ownerTypeId)
	{
		// The same lookup is used as for owners; only the ownerTypeId passed in differs.
		getCustomerOwnerOrPayer(callId, customerId, ownerTypeId);
	}

	/**
	 * Udostepnia informacje dotyczace platnika klienta.
	 *
	 * @param callId  identyfikator wywołania funkcji.
	 * @param payerId identyfikator platnika.
	 */
	public void getCustomerPayers(int callId, Integer payerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			// payerId is used as the customer id whose PAYER owners are listed.
			result = getCustomerOwnersByStereotype(payerId, PartyRoleOwnerStereotype.PAYER);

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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o perfect store KPI klienta.
	 *
	 * @param callId		identyfikator wywolania funkcji.
	 * @param customerId	identyfikator klienta.
	 */
	public void getCustomerPerfectStoreKPI(int callId, Integer customerId, int id, int typeId)
	{
		JSONObject result = null;
		String error = null;

		try
		{
			// The party role id comes from the resolved entity, so a null customerId works through
			// the window context. The int arguments are boxed to Integer for the matching.
			PartyRole customerEntity = getCustomerEntity(customerId);
			Integer partyRoleId = customerEntity.getId();
			result = getCurrentProductScopesInfo(partyRoleId, id, typeId);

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
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o perfect store KPIs klienta.
	 *
	 * @param callId		identyfikator wywolania funkcji.
	 * @param customerId	identyfikator klienta.
	 */
	public void getCustomerPerfectStoreKPIs(int callId, Integer customerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			// The entity id is used rather than customerId, which may be null.
			PartyRole customerEntity = getCustomerEntity(customerId);
			Integer partyRoleId = customerEntity.getId();
			result = getCurrentProductScopesInfo(partyRoleId);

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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia nazwe statusu klienta.
	 *
	 * @param callId	 identyfikator wywolania funkcji
	 * @param customerId identyfikator klienta
	 */
	public void getCustomerStatus(int callId, Integer customerId)
	{
		String result = null;
		String error = null;

		try
		{
			PartyRole customer = getCustomerEntity(customerId);

			result = customer.getStatusName();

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
			// The status name falls back to an empty string, so JavaScript never receives null
			// here.
			result = "";
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia informacje o targetach klienta klienta.
	 *
	 * @param callId		identyfikator wywolania funkcji.
	 * @param customerId	identyfikator klienta.
	 */
	public void getCustomerTargets(int callId, Integer customerId)
	{
		JSONArray result = null;
		String error = null;

		try
		{
			Pair<JSONArray, JSONArray> userTargetsAndKPIS = getCustomerTargetsAndKPIS(customerId);
			// Only the targets half of the pair is returned; the KPIs are computed and discarded.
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
			result = new JSONArray(); // Zwracanie pustej kolekcji.
		}

		returnFunctionResult(callId, result, error);
	}

	/**
	 * Udostepnia okno ze informacjami dotyczącymi klienta.
	 */
	public void openContextCustomerCard()
	{
		try
		{
			// A null id makes the customer come from the window context, so this card always opens
			// for the context customer.
			PartyRole customer = getCustomerEntity(null);

			ContainerViewHelper.showPartyRoleCard(getWindowContext(), customer.getId());
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex);
		}
	}

	/**
	 * Udostepnia okno ze informacjami dotyczącymi klienta.
	 */
	public void openCustomerCard(Integer customerId)
	{
		// There is no try block here, so exceptions from opening the card reach the caller
		// unlogged.
		ContainerViewHelper.showPartyRoleCard(getWindowContext(), customerId);
	}

	@NonNull
	protected JSONArray getCurrentProductScopesInfo(Integer partyRoleId)
			throws Exception
	{
		int productScopeEntityId = EntityType.ProductScope.getValue();
		ProductScopeRepository scopeRepository = (ProductScopeRepository) RepositoryFactory.getInstance().getEntityRepository(productScopeEntityId);
		List<Object[]> curentProductScopesInfo = scopeRepository.getCurentProductScopesInfo(partyRoleId);

		JSONArray scopes = new JSONArray();
		// Entries keep the order in which the repository returns the rows. An empty list gives an
		// empty array.
		for (Object[] scopeInfo : curentProductScopesInfo)
		{
			JSONObject scopeObject = scopeInfoToJSON(scopeInfo);
			scopes.put(scopeObject);
		}
		return scopes;
	}

	@NonNull
	protected JSONObject getCurrentProductScopesInfo(@NonNull Integer partyRoleId, @Nullable Integer id, @Nullable Integer typeId)
			throws Exception
	{
		int productScopeEntityId = EntityType.ProductScope.getValue();
		ProductScopeRepository scopeRepository = (ProductScopeRepository) RepositoryFactory.getInstance().getEntityRepository(productScopeEntityId);
		List<Object[]> curentProductScopesInfo = scopeRepository.getCurentProductScopesInfo(partyRoleId);

		JSONObject result = null;

		Object[] targetScopeInfo = null;

		int size = curentProductScopesInfo.size();
		// The loop stops at the first row whose product id (index 2) and scope type id (index 3)
		// both match. Later duplicates are ignored, and no match yields an empty object.
		for (int i = 0; i < size && targetScopeInfo == null; i++)
		{
			Object[] scopeInfo = curentProductScopesInfo.get(i);
			Integer productId = (Integer) scopeInfo[2];
			Integer productScopeTypeId = (Integer) scopeInfo[3];

			if (Binding.objectsEqual(productId, id) && Binding.objectsEqual(productScopeTypeId, typeId))
			{
				targetScopeInfo = scopeInfo;
				result = scopeInfoToJSON(scopeInfo);
			}
		}

		// The array index and field casts run only on the matching row. The empty object is
		// returned when nothing matches.
		if (result == null)
		{
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		return result;
	}

	/**
	 * Zwraca obiekt JSON reprezentujący ownera/payera
	 */
	@NonNull private JSONObject customerOwnerToJSON(PartyRoleOwner owner)
			throws Exception
	{
		JSONObject object = new JSONObject();

		PartyRoleOwnerType partyRoleOwnerType = owner.getPartyRoleOwnerType();
		putValueIntoJSONObject(object, "typeId", partyRoleOwnerType.getId());
		putValueIntoJSONObject(object, "typeName", partyRoleOwnerType.getName());
		// An owner id of 0 produces a null name, so the entry keeps only its type.
		// getPartyRoleOwnerId must not be null, or intValue throws.
		putValueIntoJSONObject(object, "name", (owner.getPartyRoleOwnerId().intValue() != 0) ? owner.getOwnerRoleName() : null);

		return object;
	}

	/**
	 * Zwraca obiekt JSON reprezentujący klienta
	 */
	private JSONObject getCustomer(Integer customerId)
			throws Exception
	{
		PartyRole customer = getCustomerEntity(customerId);
		JSONObject object = new JSONObject();
		putValueIntoJSONObject(object, "id", customer.getId());
		putValueIntoJSONObject(object, "name", customer.getDisplayName());
		putValueIntoJSONObject(object, "statusId", customer.getStatusId());
		putValueIntoJSONObject(object, "statusName", customer.getStatusName());
		// This lookup resolves the customer a second time. When there is no default address, the
		// value is an empty string, not null.
		putValueIntoJSONObject(object, "displayedPrimaryAddressGeo", getCustomerAddressGeo(customerId));

		GeographicAddress defaultGeographicAddress = customer.getDefaultGeographicAddress();
		// The coordinate and address fields are present only when a default address exists, so
		// JavaScript must treat them as optional.
		if (defaultGeographicAddress != null)
		{
			putValueIntoJSONObject(object, "primaryAddressGeoCoordinatesLatitude", defaultGeographicAddress.getLatitude());
			putValueIntoJSONObject(object, "primaryAddressGeoCoordinatesLongitude", defaultGeographicAddress.getLongitude());
			putValueIntoJSONObject(object, "primaryAddressGeoPostalCode", defaultGeographicAddress.getPostalCode());
			putValueIntoJSONObject(object, "primaryAddressGeoCity", defaultGeographicAddress.getCity());
			putValueIntoJSONObject(object, "primaryAddressGeoStreet", defaultGeographicAddress.getStreet());
			putValueIntoJSONObject(object, "primaryAddressGeoHouseNumber", defaultGeographicAddress.getHouseNumber());
			putValueIntoJSONObject(object, "primaryAddressGeoCounty", defaultGeographicAddress.getCountyName());
			putValueIntoJSONObject(object, "primaryAddressGeoSubprovince", defaultGeographicAddress.getSubprovinceName());
			putValueIntoJSONObject(object, "primaryAddressGeoProvince", defaultGeographicAddress.getProvinceName());
			putValueIntoJSONObject(object, "primaryAddressGeoCountry", defaultGeographicAddress.getCountryName());
		}

		putValueIntoJSONObject(object, "primaryAddressTelecom", customer.getTelecomAddress());
		putValueIntoJSONObject(object, "primaryAddressWebPage", customer.getWebAddress());
		putValueIntoJSONObject(object, "primaryAddressEmail", customer.getEMail());

		putValueIntoJSONObject(object, "externalNumber", customer.getExternalNumber());

		// Identifiers and features are part of every customer object, so getCustomer fails as a
		// whole if either conversion throws.
		JSONArray identifiersArray = registeredIdentifiersToJSON(customer);
		putValueIntoJSONObject(object, "identifiers", identifiersArray);

		JSONArray features = getCustomerFeatures(customerId);
		putValueIntoJSONObject(object, "features", features);

		return object;
	}

	/**
	 * Zwraca informacje o miejscu bytowania klienta.
	 */
	@NonNull private String getCustomerAddressGeo(Integer customerId)
			throws HTMLException
	{
		PartyRole customer = getCustomerEntity(customerId);

		String result = null;

		GeographicAddress defaultGeographicAddress = customer.getDefaultGeographicAddress();
		if (defaultGeographicAddress != null)
		{
			result = defaultGeographicAddress.getDisplayAddress();
		}

		// Callers always get a non-null string; no address or no display text gives an empty
		// string.
		if (result == null)
		{
			result = ""; // Zwracanie jedynie pustego stringa.
		}

		return result;
	}

	/**
	 * Zwraca informacje o binarnych cechach klienta.
	 */
	@NonNull private JSONArray getCustomerBinaryFeatures(Integer customerId, int isThumbValue)
			throws Exception
	{
		// Only the value 1 selects thumbnails. Any other value, including 0, returns full images.
		boolean isThumb = isThumbValue == 1;
		PartyRole customer = getCustomerEntity(customerId);
		JSONArray binaryFeatures = new JSONArray();

		// Features are emitted in the iteration order of the attribute map.
		Map<Integer, AttributeValue> allAttributes = customer.getAllAttributes();
		for (AttributeValue attributeValue : allAttributes.values())
		{
			AttributeValueType attributeType = attributeValue.getAttributeType();
			// The four binary types deliberately fall through to one shared branch. Every other
			// attribute type is skipped, since there is no default.
			switch (attributeType)
			{
				case Photo:

				case Binary:

				case BinaryCollection:

				case PhotoCollection:

					JSONObject obj = attributeValueToJSON(attributeValue, isThumb);

					binaryFeatures.put(obj);
			}
		}
		return binaryFeatures;
	}

	@NonNull private PartyRole getCustomerEntity(@Nullable Integer customerPartyRoleId)
			throws HTMLException
	{
		PartyRole customer;
		// A null id resolves the customer from the window context. Otherwise the entity is read
		// through the entity cache by party role id.
		if (customerPartyRoleId == null)
		{
			customer = (PartyRole) getEntityFromContext(EntityType.PartyRole.getEntity());
		}
		else
		{
			customer = (PartyRole) _entityCache.getEntity(EntityType.PartyRole.getEntity(), customerPartyRoleId, null);
		}

		if (customer == null)
		{
			// This message is what JavaScript receives as the error when the customer cannot be
			// resolved.
			throw new HTMLException("Customer not found");
		}

		return customer;
	}

	/**
	 * Zwraca informacje o cesze klienta.
	 */
	@NonNull private JSONObject getCustomerFeature(Integer customerId, int featureId, int isThumbValue)
			throws Exception
	{
		boolean isThumb = isThumbValue == 1;
		PartyRole customer = getCustomerEntity(customerId);
		JSONObject result = null;

		Map<Integer, AttributeValue> allAttributes = customer.getAllAttributes();
		// Features are keyed by attribute id. A missing id yields an empty object rather than an
		// error.
		AttributeValue attributeValue = allAttributes.get(featureId);
		if (attributeValue != null)
		{
			result = attributeValueToJSON(attributeValue, isThumb);
		}

		// A missing feature gives an empty object, so callers need no null check.
		if (result == null)
		{
			result = new JSONObject(); // Zwracanie pustego JSON'a, by nie powodowac bledow JS'u.
		}

		return result;
	}

	/**
	 * Zwraca informacje o cechach klienta.
	 */
	@NonNull private JSONArray getCustomerFeatures(Integer customerId)
			throws Exception
	{
		PartyRole customer = getCustomerEntity(customerId);
		return getPartyRoleFeatures(customer);
	}

	/**
	 * Zwraca informacje o kolekcji ownerach/payerach klienta.
	 */
	@NonNull private JSONArray getCustomerOwnersByStereotype(Integer customerId, PartyRoleOwnerStereotype partyRoleOwnerStereotype)
			throws Exception
	{
		PartyRole customer = getCustomerEntity(customerId);

		JSONArray result = new JSONArray();

		PartyRoleOwnerCollectionsByStereotypeCollection partyRoleOwners = customer.getPartyRoleOwners();
		// Owners are grouped by stereotype, and only the collection for the requested stereotype
		// is converted, in its iteration order.
		PartyRoleOwnerCollection partyRoleOwnerCollection = partyRoleOwners.get(partyRoleOwnerStereotype);
		for (PartyRoleOwner partyRoleOwner : partyRoleOwnerCollection.values())
		{
			JSONObject ownerObject = customerOwnerToJSON(partyRoleOwner);
			result.put(ownerObject);
		}

		return result;
	}

	/**
	 * Zwraca informacje o targetach klienta.
	 */
	@NonNull private Pair<JSONArray, JSONArray> getCustomerTargetsAndKPIS(Integer customerId)
			throws Exception
	{
		PartyRole customer = getCustomerEntity(customerId);
		// Targets are computed for the user entity together with this customer's id. The pair
		// carries targets first and KPIs second.
		AppUser userEntity = getUserEntity(null);
		List<Target> targetsForCustomer = TargetCalculationManager.getInstance().getTargetsForUserOrClient(userEntity, customer.getId());
		Pair<JSONArray, JSONArray> result = targetsToJSON(targetsForCustomer);
		return result;
	}

	/**
	 * Zwraca informacje o current perfect store KPIs
	 */
	@NonNull private JSONObject scopeInfoToJSON(@NonNull Object[] scopeInfo)
	{
		JSONObject scopeObject = new JSONObject();

		// The row layout is fixed by position: 0 name, 1 KPI value, 2 product id, 3 scope type id,
		// 4 standard value, 5 threshold set id, 6 threshold id, 7 colour. If the repository
		// changes column order or types, these casts throw ClassCastException.
		String name = (String) scopeInfo[0];
		BigDecimal kpiValue = (BigDecimal) scopeInfo[1];
		Integer productId = (Integer) scopeInfo[2];
		Integer productScopeTypeId = (Integer) scopeInfo[3];
		BigDecimal standardValue = (BigDecimal) scopeInfo[4];
		Integer thresholdSetId = (Integer) scopeInfo[5];
		Integer thresholdId = (Integer) scopeInfo[6];
		Integer colorRGB = (Integer) scopeInfo[7];

		putValueIntoJSONObject(scopeObject, "name", name);
		putValueIntoJSONObject(scopeObject, "kpiValue", kpiValue);
		putValueIntoJSONObject(scopeObject, "id", productId);
		putValueIntoJSONObject(scopeObject, "productScopeTypeId", productScopeTypeId);
		putValueIntoJSONObject(scopeObject, "standardValue", standardValue);
		putValueIntoJSONObject(scopeObject, "thresholdSetId", thresholdSetId);
		putValueIntoJSONObject(scopeObject, "thresholdId", thresholdId);

		// The integer colour is sent to JavaScript as a hex string under thresholdColorValue, not
		// as a number.
		String color = convertIntToHex(colorRGB);
		putValueIntoJSONObject(scopeObject, "thresholdColorValue", color);

		return scopeObject;
	}

}
