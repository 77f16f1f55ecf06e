package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.Application;
import zallatia.controls.ordercontrol.OrderItemComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.party.GeographicAddressRepository;
import mobile.touch.repository.party.PartyRepository;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Klasa reprezentująca kontrahenta - osobę lub organizację.
 */
public class Party extends TouchPersistanceEntityElement
{
  /**
   * Stały obrót danych.
   */
  private static final Entity _entity = EntityType.Party.getEntity();

  /**
   * Lista identyfikatorów rejestrowych.
   */
  protected final List<RegisteredIdentifier> _registeredIdentifiers = new ArrayList<RegisteredIdentifier>();
  
  /**
   * Mapa identyfikatorów rejestrowych.
   */
  protected final Map<Integer, RegisteredIdentifier> _registeredIdentifiersList = new HashMap<Integer, RegisteredIdentifier>();

  /**
   * Lista obiektów {@link mobile.touch.domain.entity.party.EmailAddress}.
   */
  private final ArrayList<EmailAddress> _emailAddresses = new ArrayList<EmailAddress>();

  /**
   * Lista obiektów {@link mobile.touch.domain.entity.party.GeographicAddress}.
   */
  private final ArrayList<GeographicAddress> _geographicAddresses = new ArrayList<GeographicAddress>();

  /**
   * Lista nazw organizacji.
   */
  private final List<OrganizationName> _organizationNames = new ArrayList<OrganizationName>();

  /**
   * Mapa binarnych atrybutów kontrahenta.
   */
  private final Map<Integer, AttributeBinaryValue> _partyBinaryAttributes = new HashMap<Integer, AttributeBinaryValue>();

  /**
   * Mapa listy binarnych atrybutów kontrahenta.
   */
  private final Map<Integer, AttributeBinaryCollectionValue> _partyBinaryCollectionAttributes = 
    new HashMap<Integer, AttributeBinaryCollectionValue>();

  /**
   * Mapa atrybutów HTML dla kontrahenta.
   */
  private final Map<Integer, AttributeHTMLValue> _partyHTMLAttributes = new HashMap<Integer, AttributeHTMLValue>();

  /**
   * Mapa atrybutów Many od Many dla kontrahenta.
   */
  private final Map<Integer, AttributeManyOfManyValue> _partyManyOfManyAttributes = 
	  new HashMap<Integer, AttributeManyOfManyValue>();

  /**
   * Mapa atrybutów One od Many dla kontrahenta.
   */
  private final Map<Integer, AttributeOneOfManyValue> _partyOneOfManyAttributes = 
	  new HashMap<Integer, AttributeOneOfManyValue>();

  /**
   * Mapa obiektów AttributePhotoValue.
   */
  private final Map<Integer, AttributePhotoValue> _partyPhotoAttributes = 
	  new HashMap<Integer, AttributePhotoValue>();

  /**
   * Mapa obiektów AttributePhotoCollectionValue.
   */
  private final Map<Integer, AttributePhotoCollectionValue> _partyPhotoListAttributes = 
	  new HashMap<Integer, AttributePhotoCollectionValue>();

  /**
   * Mapa prostych atrybutów kontrahenta.
   */
  private final Map<Integer, AttributeValue> _partySimpleAttributes = 
	  new HashMap<Integer, AttributeValue>();

  /**
   * Lista imion i nazwisk.
   */
  private final List<PersonName> _personNames = new ArrayList<PersonName>();

  /**
   * Lista obiektów {@link mobile.touch.domain.entity.party.TelecomAddress}.
   */
  private final ArrayList<TelecomAddress> _telecomAddresses = new ArrayList<TelecomAddress>();
  
  /**
   * Lista obiektów {@link mobile.touch.domain.entity.party.WebAddress}.
   */
  private final ArrayList<WebAddress> _webAddresses = new ArrayList<WebAddress>();

  /**
   * Określa czy domyślny adres geograficzny kontrahenta ma współrzędne (1) czy nie (0).
   */
  private int _hasLocalization;

  /**
   * Identyfikator kontrahenta.
   */
  private int _id;

  /**
   * Zewnętrzny numer.
   */
  private String _externalNumber;

  /**
   * Identyfikator adresu sieci Web.
   */
  private int _webAddressId = 0;

  /**
   * Identyfikator adresu telekomunikacyjnego.
   */
  private int _telecomAddressId = 0;
  
  /**
   * Nazwa organizacji.
   */
  private OrganizationName _organizationName = null;
  
  /**
   * Krótka nazwa organizacji.
   */
  private OrganizationName _organizationShortName = null;

  /**
   * Nazwa osoby.
   */
  private PersonName _personName = null;

  /**
   * Identyfikator adresu geograficznego.
   */
  private int _geographicAddressId = 0;

  /**
   * Identyfikator adresu email.
   */
  private int _emailAddressId = 0;

  /**
   * Typ kontrahenta.
   */
  private PartyType _partyType;
  
  /**
   * Określa czy atrybuty kontrahenta zostały załadowane
   */
  private boolean _didLoadedAttributes;

  /**
   * Określa czy atrybuty typu photo kontrahenta zostały załadowane
   */
  private boolean _didLoadedPhotoAttributes;
  
  /**
   * Domyślny adres email.
   */
  private EmailAddress _defaultEmailAddress;
  
  /**
   * Domyślny adres geograficzny.
   */
  private GeographicAddress _defaultGeographicAddress;
  
  /**
   * Domyślny adres telekomunikacyjny.
   */
  private TelecomAddress _defaultTelecomAddress;
  
  /**
   * Domyślny adres sieci Web.
   */
  private WebAddress _defaultWebAddress;
  
  /** 
   * Identyfikator adresu mailowego partnerów.
   */  
  private Integer _emailPartyAddressId;
  
  /** 
   * Identyfikator adresu geograficznego.
   */  
  private Integer _geographicPartyAddressId;

  /** 
   * Identyfikator adresu telekomunikacji .
   */  
  private Integer _telecomPartyAddressId;
  
  /** 
   * Identyfikator adresu sieci www.
   */  
  private Integer _webPartyAddressId;  
  
  //<editor-fold defaultstate="collapsed" desc="Aspects">
  /**
   * Statyczne części punktów złączeń metod przechwytywanych przez aspekt.
   */
  private static final JoinPoint.EnclosingStaticPart changeEntityStateJoinPoint;
  private static final JoinPoint.EnclosingStaticPart removeJoinPoint;
  private static final JoinPoint.EnclosingStaticPart reloadGeoAddressesJoinPoint;
  private static final JoinPoint.EnclosingStaticPart setModifiedJoinPoint;
  
  static
  {
    // Records one static join point for each intercepted method: changeEntityState,
    // reloadGeoAddresses, remove and setModified. The method name recorded here is the operation
    // name that the advice passes to EntityOperationManager.around, so a renamed method must keep
    // its signature string in step.
    Factory factory = new Factory("Party.java", Party.class);
    changeEntityStateJoinPoint = factory.makeESJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "changeEntityState", "mobile.touch.domain.entity.party.Party", "", "", "java.lang.Exception", "void"), 505);
    reloadGeoAddressesJoinPoint = factory.makeESJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "reloadGeoAddresses", "mobile.touch.domain.entity.party.Party", "", "", "java.lang.Exception", "void"), 1217);
    removeJoinPoint = factory.makeESJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.party.Party", "", "", "java.lang.Exception", "void"), 1240);
    setModifiedJoinPoint = factory.makeESJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "setModified", "mobile.touch.domain.entity.party.Party", "", "", "java.lang.Exception", "void"), 1263);
  }
  
  /**
   * Przechwytywacz metody zmieniającej stan obiektu.
   * @param aThis Obiekt
   * @param point Punkt złączenia przekazywany do metody właściwej
   * @param aspectObject Aspekt obsługujący wywołanie
   * @param aroundClosure Domknięcie kolejnego kroku
   * @param reference Punkt złączenia
   * @param aspectJoinPoint Statyczna część punktu złączenia
   */
  private static final void changeEntityStateAdvice(Party aThis, JoinPoint point, TouchEntityElementAspect aspectObject, AroundClosure aroundClosure, JoinPoint reference, JoinPoint.StaticPart aspectJoinPoint)
  {
    try{
      EntityOperationManager eops=EntityOperationManager.getInstance();
      eops.setApplication(Application.getInstance().getApplication());
      // The operation name comes from the recorded static signature, not from the running method.
      String op = aspectJoinPoint.getSignature().getName();
      IEntityElement entityObject= (IEntityElement)reference.getTarget();
      String className =reference.getSignature().getDeclaringType().getSimpleName();	    
      // When the operation manager reports that it handled the operation, the body is skipped
      // entirely. The body runs only when around returns false.
      boolean around=eops.around(entityObject,className,op);
      if(!around)changeEntityStateBody(aThis,point);
    }catch(Throwable ex){
      // Every Throwable, checked or not, leaves unchanged. Callers of the public method therefore
      // see the same exception that the body or the manager raised.
      sneakyThrow(ex);
    }
  }

  /**
   * Przechwytywacz metody reloadGeoAddresses
   * @param aThis Obiekt
   * @param point Punkt złączenia przekazywany do metody właściwej
   * @param aspectObject Aspekt obsługujący wywołanie
   * @param aroundClosure Domknięcie kolejnego kroku
   * @param reference Punkt złączenia
   * @param aspectJoinPoint Statyczna część punktu złączenia
   */
  private static final void reloadGeoAddressesAdvice(Party aThis, JoinPoint point, TouchEntityElementAspect aspectObject, AroundClosure aroundClosure, JoinPoint reference, JoinPoint.StaticPart aspectJoinPoint)
  {
    try{
      EntityOperationManager eops=EntityOperationManager.getInstance();
      eops.setApplication(Application.getInstance().getApplication());
      String op = aspectJoinPoint.getSignature().getName();
      IEntityElement entityObject= (IEntityElement)reference.getTarget();
      String className =reference.getSignature().getDeclaringType().getSimpleName();	    
      boolean around=eops.around(entityObject,className,op);
      if(!around)reloadGeoAddressesBody(aThis,point);
    }catch(Throwable ex){
      sneakyThrow(ex);
    }
  }

  /**
   * Przechwytywacz metody remove
   * @param aThis Obiekt
   * @param point Punkt złączenia przekazywany do metody właściwej
   * @param aspectObject Aspekt obsługujący wywołanie
   * @param aroundClosure Domknięcie kolejnego kroku
   * @param reference Punkt złączenia
   * @param aspectJoinPoint Statyczna część punktu złączenia
   */
  private static final void removeAdvice(Party aThis, JoinPoint point, TouchEntityElementAspect aspectObject, AroundClosure aroundClosure, JoinPoint reference, JoinPoint.StaticPart aspectJoinPoint)
  {
    try{
      EntityOperationManager eops=EntityOperationManager.getInstance();
      eops.setApplication(Application.getInstance().getApplication());
      String op = aspectJoinPoint.getSignature().getName();
      IEntityElement entityObject= (IEntityElement)reference.getTarget();
      String className =reference.getSignature().getDeclaringType().getSimpleName();	    
      boolean around=eops.around(entityObject,className,op);
      if(!around)removeBody(aThis,point);
    }catch(Throwable ex){
      sneakyThrow(ex);
    }
  }

  /**
   * Przechwytywacz metody setModified
   * @param aThis Obiekt
   * @param point Punkt złączenia przekazywany do metody właściwej
   * @param aspectObject Aspekt obsługujący wywołanie
   * @param aroundClosure Domknięcie kolejnego kroku
   * @param reference Punkt złączenia
   * @param aspectJoinPoint Statyczna część punktu złączenia
   */
  private static final void setModifiedAdvice(Party aThis, JoinPoint point, TouchEntityElementAspect aspectObject, AroundClosure aroundClosure, JoinPoint reference, JoinPoint.StaticPart aspectJoinPoint)
  {
    try{
      EntityOperationManager eops=EntityOperationManager.getInstance();
      eops.setApplication(Application.getInstance().getApplication());
      String op = aspectJoinPoint.getSignature().getName();
      IEntityElement entityObject= (IEntityElement)reference.getTarget();
      String className =reference.getSignature().getDeclaringType().getSimpleName();	    
      boolean around=eops.around(entityObject,className,op);
      if(!around)setModifiedBody(aThis,point);
    }catch(Throwable ex){
      sneakyThrow(ex);
    }
  }

  /**
   * Rzuca podany wyjątek bez deklarowania go w sygnaturze metody.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so this throws the original object without wrapping it. The
    // declared return value is never produced; it only lets a caller write "throw
    // sneakyThrow(ex)".
    throw (T) thrown;
  }
  //</editor-fold>  
    
  //<editor-fold defaultstate="collapsed" desc="Public methods">
  
  /**
   * Konstruktor inicjujący obrót danych.
   * 
   * @param entity Obrót danych
   */
  public Party(Entity entity)
  {
    super(entity, null);
  }

  /**
   * Konstruktor bezparametrowy inicjujący {@link Party#Party(Entity)}
   */
  public Party()
  {
    // Uses the shared entity obtained from EntityType.Party.
    this(_entity);
  }

  /**
   * Konstruktor inicjujący kontrahenta wraz z domyślnymi adresami i nazwami.
   * 
   * @param entity Obrót danych
   * @param id Identyfikator kontrahenta
   * @param partyType Typ kontrahenta
   * @param defaultGeographicAddress Domyślny adres geograficzny
   * @param defaultTelecomAddress Domyślny adres telekomunikacyjny
   * @param defaultEmailAddress Domyślny adres email
   * @param defaultWebAddress Domyślny adres sieci WWW
   * @param personName Imię i nazwisko
   * @param organizationName Nazwa organizacji
   * @param organizationShortName Krótka nazwa organizacji
   * 
   * @throws Exception
   */
  public Party(Entity entity, int id, PartyType partyType, GeographicAddress defaultGeographicAddress, 
               TelecomAddress defaultTelecomAddress, EmailAddress defaultEmailAddress, WebAddress defaultWebAddress,
               PersonName personName, OrganizationName organizationName, OrganizationName organizationShortName) throws Exception
  {
    // _id and _partyType are assigned before the address setters run. Each setter fires a property
    // change and modified() during construction, and the geographic one also sets the localization
    // flag. The names are assigned directly, without events.
    this(entity);

    this._id = id;
    this._partyType = partyType;
    
    setPrimaryGeoAddress(defaultGeographicAddress);
    setPrimaryTelecomAddress(defaultTelecomAddress);
    setPrimaryEmailAddress(defaultEmailAddress);
    setPrimaryWebAddress(defaultWebAddress);
    
    this._organizationName = organizationName;
    this._organizationShortName = organizationShortName;
    this._personName = personName;
  }

  /**
   * Konstruktor inicjujący {@link Party#Party(Entity, int, PartyType, GeographicAddress, TelecomAddress, EmailAddress, WebAddress, PersonName, OrganizationName, OrganizationName)}
   * ze {@link Party#_entity}
   * 
   * @param id Identyfikator kontrahenta
   * @param partyType Typ kontrahenta
   * @param defaultGeographicAddress Domyślny adres geograficzny
   * @param defaultTelecomAddress Domyślny adres telekomunikacyjny
   * @param defaultEmailAddress Domyślny adres email
   * @param defaultWebAddress Domyślny adres sieci WWW
   * @param personName Imię i nazwisko
   * @param organizationName Nazwa organizacji
   * @param organizationShortName Krótka nazwa organizacji
   * 
   * @throws Exception
   */
  public Party(int id, PartyType partyType, GeographicAddress defaultGeographicAddress, 
               TelecomAddress defaultTelecomAddress, EmailAddress defaultEmailAddress, WebAddress defaultWebAddress,
               PersonName personName, OrganizationName organizationName, OrganizationName organizationShortName) throws Exception
  {
    this(_entity, id, partyType, defaultGeographicAddress, defaultTelecomAddress, defaultEmailAddress, defaultWebAddress,
         personName, organizationName, organizationShortName);
  }

  /**
   * Metoda znajdująca instancję kontrahenta zgodnie z identyfikatorem
   * 
   * @param id Identyfikator kontrahenta
   * 
   * @return Znaleziony obiekt typu Party
   * 
   * @throws Exception
   */
  public static Party find(int id) throws Exception
  {
    // Looks up by the "PartyId" key within the Party entity, and the result is cast to Party.
    EntityIdentity entityIdentity = new EntityIdentity("PartyId", id);
    return (Party) EntityElementFinder.find(entityIdentity, _entity);
  }
  
  /**
   * Dodanie całej listy adresów email.
   * 
   * @param collection Kolekcja adresów
   */
  public void addAllEmailAddresses(Collection<EmailAddress> collection) throws Exception
  {
    // The whole list is sorted and renumbered after every bulk add, so earlier items may change
    // position and order number. An empty collection still triggers the re-sort.
    this._emailAddresses.addAll(collection);
    
    Collections.sort(_emailAddresses, new OrderItemComparator());
    OrderItemComparator.enumerateCollection(_emailAddresses);
  }

  /**
   * Dodania całej listy adresów geograficznych.
   * 
   * @param collection Kolekcja adresów
   */
  public void addAllGeographicAddresses(Collection<GeographicAddress> collection) throws Exception
  {
    this._geographicAddresses.addAll(collection);

    Collections.sort(_geographicAddresses, new OrderItemComparator());
    OrderItemComparator.enumerateCollection(_geographicAddresses);
  }
  
  /**
   * Dodanie całej listy nazw organizacji.
   * 
   * @param collection Kolekcja nazw organizacji
   */
  public void addAllOrganizationNames(Collection<OrganizationName> collection)
  {
    this._organizationNames.addAll(collection);
  }
  
  /**
   * Dodanie całej listy nazw osób.
   * 
   * @param collection Kolekcja nazw osób.
   */
  public void addAllPersonNames(Collection<PersonName> collection)
  {
    this._personNames.addAll(collection);
  }
  
  /**
   * Dodanie całej listy identyfikatorów rejestrowych
   * 
   * @param collection Kolekcja identyfikatorów
   */
  public void addAllRegisteredIdentifiers(Collection<RegisteredIdentifier> collection) 
  {
    this._registeredIdentifiers.addAll(collection);
    
    // The map keeps one identifier per type id. A later identifier of the same type replaces the
    // earlier one in the map, while the list keeps both. Identifiers with a null type id go only
    // into the list.
    for(RegisteredIdentifier item : collection) 
    {
      Integer registeredIdentifierTypeId = item.getRegisteredIdentifierTypeId();
      if(registeredIdentifierTypeId != null)
        _registeredIdentifiersList.put(registeredIdentifierTypeId, item);
    }
  }
  
  /**
   * Dodanie całej listy adresów telefonicznych.
   * 
   * @param collection Kolekcja adresów
   */
  public void addAllTelecomAddresses(Collection<TelecomAddress> collection) throws Exception
  {
    this._telecomAddresses.addAll(collection);
    
    Collections.sort(_telecomAddresses, new OrderItemComparator());
    OrderItemComparator.enumerateCollection(_telecomAddresses);
  }
  
  /**
   * Dodanie całej listy adresów WWW.
   * 
   * @param collection Kolekcja adresów
   */
  public void addAllWebAddresses(Collection<WebAddress> collection) throws Exception
  {
    this._webAddresses.addAll(collection);
    
    Collections.sort(_webAddresses, new OrderItemComparator());
    OrderItemComparator.enumerateCollection(_webAddresses);
  }
  
  /**
   * Dodanie adresu mailowego.
   * 
   * @param emailAddress Adres mailowy
   */
  public void addEmailAddress(EmailAddress emailAddress) throws Exception 
  {
    // Before appending, the address that was last so far is marked required. After adding a, b and
    // c, a and b are required and c keeps its own flag. Adding to an empty list marks nothing.
    int addressCount = _emailAddresses.size();
    if(addressCount > 0) 
      _emailAddresses.get(addressCount - 1).setRequired(true);
    
    _emailAddresses.add(emailAddress);
    
    modified();
  }
  
  /**
   * Dodanie nowego adresu geograficznego.
   * 
   * @param geographicAddress Adres geograficzny
   */
  public void addGeographicAddress(GeographicAddress geographicAddress) throws Exception 
  {
    // Same rule as addEmailAddress: the previously last address becomes required.
    int addressCount = _geographicAddresses.size();
    if(addressCount > 0) 
      _geographicAddresses.get(addressCount - 1).setRequired(true);
    
    _geographicAddresses.add(geographicAddress);
    
    modified();
  }
  
  /**
   * Dodanie nowego identyfikatora rejestrowego.
   * 
   * @param identifier Identyfikator rejestrowy
   */
  public void addRegisteredIdentifier(RegisteredIdentifier identifier) throws Exception {
    
    this._registeredIdentifiers.add(identifier);
    
    // Same keying rule as addAllRegisteredIdentifiers: the newest identifier of a type wins in the
    // map.
    Integer registeredIdentifierTypeId = identifier.getRegisteredIdentifierTypeId();
    if(registeredIdentifierTypeId != null)
      _registeredIdentifiersList.put(registeredIdentifierTypeId, identifier);
    
    modified();
  }
  
  /**
   * Dodanie nowego adresu telekomunikacyjnego.
   * 
   */
  public void addTelecomAddress(TelecomAddress telecomAddress) throws Exception 
  {
    // Same rule as addEmailAddress: the previously last address becomes required.
    int addressCount = _telecomAddresses.size();
    if(addressCount > 0) 
      _telecomAddresses.get(addressCount - 1).setRequired(true);
    
    _telecomAddresses.add(telecomAddress);
    
    modified();
  }
  
  /**
   * Dodanie nowego adresu sieci Web.
   * 
   */
  public void addWebAddress(WebAddress webAddress) throws Exception 
  {
    // Same rule as addEmailAddress: the previously last address becomes required.
    int addressCount = _webAddresses.size();
    if(addressCount > 0) 
      _webAddresses.get(addressCount - 1).setRequired(true);
    
    _webAddresses.add(webAddress);
    
    modified();
  }  
  
  /**
   * Zmienia stan encji, oznaczając kontrahenta jako zmodyfikowanego.
   */
  public void changeEntityState() throws Exception
  {
    // Each intercepted public method runs the same sequence. It builds a join point from its
    // static part, runs the aspect's before advice and then the around path. The after advice sits
    // in finally, so it runs even when the body or the manager throws.
    JoinPoint point = Factory.makeJP(changeEntityStateJoinPoint, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, changeEntityStateJoinPoint);
      changeEntityStateAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, changeEntityStateJoinPoint);
    }
    finally
    {
      // Runs on normal and exceptional exit alike.
      TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, changeEntityStateJoinPoint);
    }
  }

  /**
   * Runs only when EntityOperationManager.around returned false for changeEntityState.
   */
  private static final void changeEntityStateBody(Party aThis, JoinPoint point) throws Exception
  {
      aThis.modified();
  }
  
  /**
   * @return the _didLoadedAttributes
   */
  public boolean didLoadedAttributes()
  {
    return _didLoadedAttributes;
  }
  
  /**
   * @return the _didLoadedPhotoAttributes
   */
  public boolean didLoadedPhotoAttributes()
  {
    return _didLoadedPhotoAttributes;
  }
  
  /**
   * Zwraca instancję domyślnego adresu email.
   * 
   * @return Instancja domyślnego adresu email
   */
  public EmailAddress getDefaultEmailAddress() 
  {
    return _defaultEmailAddress;
  }
  
  /**
   * Zwraca identyfikator domyślnego adresu email.
   * 
   * @return Identyfikator domyślnego adresu email
   */  
  public Integer getDefaultEmailAddressId()
  {
    // Null when there is no default address, when it is marked deleted, or when its id is null or
    // 0, so this method never returns 0.
    Integer result = null;
    
    if((_defaultEmailAddress != null) && (!_defaultEmailAddress.isDeleted()))
    {
      Integer addressId = _defaultEmailAddress.getId();
      
      if((addressId != null) && (addressId != 0))
        result = addressId;
    }
    
    return result;
  }
  
  /**
   * Zwraca instancję domyślnego adresu geograficznego.
   * 
   * @return Instancja domyślnego adresu geograficznego
   */
  public GeographicAddress getDefaultGeographicAddress() 
  {
    return _defaultGeographicAddress;
  }
  
  /**
   * Zwraca identyfikator domyślnego adresu geograficznego.
   * 
   * @return Identyfikator domyślnego adresu geograficznego
   */  
  public Integer getDefaultGeographicAddressId()
  {
    // Same rule as getDefaultEmailAddressId: null for no address, a deleted one, or id null or 0.
    Integer result = null;
    
    if((_defaultGeographicAddress != null) && (!_defaultGeographicAddress.isDeleted()))
    {
      Integer addressId = _defaultGeographicAddress.getId();
      
      if((addressId != null) && (addressId != 0))
        result = addressId;
    }
    
    return result;
  }
  
  /**
   * Zwraca nazwę organizacji.
   * 
   * @return Nazwa organizacji
   */
  public OrganizationName getDefaultOrganizationName()
  {
    return this._organizationName;
  }

  /**
   * Zwraca krótką nazwę organizacji.
   * 
   * @return Krótka nazwa organizacji
   */
  public OrganizationName getDefaultOrganizationShortName() 
  {
    return this._organizationShortName;
  }
  
  /**
   * Zwraca domyślną nazwę osoby.
   * 
   * @return Nazwa domyślna
   */  
  public PersonName getDefaultPersonName()
  {
    return this._personName;
  }
  
  /**
   * Zwraca krótką nazwę organizacji.
   * 
   * @return Krótka nazwa
   */
  public OrganizationName getDefaultShortName()
  {
    return this._organizationShortName;
  }
  
  /**
   * Zwraca instancję domyślnego adresu telefonu.
   * 
   * @return Instancja domyślnego adresu telefonu
   */
  public TelecomAddress getDefaultTelecomAddress() 
  {
    return _defaultTelecomAddress;
  }
  
  /**
   * Zwraca identyfikator domyślnego adresu telefonu.
   * 
   * @return Identyfikator domyślnego adresu telefonu
   */  
  public Integer getDefaultTelecomAddressId()
  {
    Integer result = null;
    
    // Same rule as getDefaultEmailAddressId: null for no address, a deleted one, or id null or 0.
    if((_defaultTelecomAddress != null) && (!_defaultTelecomAddress.isDeleted()))
    {
      Integer addressId = _defaultTelecomAddress.getId();
      
      if((addressId != null) && (addressId != 0))
        result = addressId;
    }
    
    return result;
  }
  
  /**
   * Zwraca instancję domyślnego adresu sieci Web.
   * 
   * @return Instancja domyślnego adresu sieci Web
   */
  public WebAddress getDefaultWebAddress() 
  {
    return _defaultWebAddress;
  }
  
  /**
   * Zwraca identyfikator domyślnego adresu sieci Web.
   * 
   * @return Identyfikator domyślnego adresu sieci Web
   */  
  public Integer getDefaultWebAddressId()
  {
    Integer result = null;
    
    // Same rule as getDefaultEmailAddressId: null for no address, a deleted one, or id null or 0.
    if((_defaultWebAddress != null) && (!_defaultWebAddress.isDeleted()))
    {
      Integer addressId = _defaultWebAddress.getId();
      
      if((addressId != null) && (addressId != 0))
        result = addressId;
    }
    
    return result;
  }
    
  /**
   * Zwraca listę adresów email.
   * 
   * @return Lista adresów email
   */
  public ArrayList<EmailAddress> getEmailAddresses()
  {
    // The live list is returned, not a copy. Changes made through it bypass the sorting, required
    // marking and modified() calls of the add methods.
    return _emailAddresses;
  }
  
  /** 
   * Zwraca identyfikator adresu mailowego partnerów.
   * 
   * @return Zwraca identyfikator adresu mailowego partnerów.
   */ 
  public Integer getEmailPartyAddressId()
  {
    return _emailPartyAddressId;
  }  
  
  /**
   * Numer zewnętrzny.
   * 
   * @return Numer zewnętrzny
   */
  public String getExternalNumber() 
  {
    return _externalNumber;
  }
  
  /**
   * Ustawienie numeru zewnętrznego.
   * 
   * @param externalNumber Nowy numer zewnętrzny
   */
  public void setExternalNumber(String externalNumber) throws Exception 
  {
    this._externalNumber = externalNumber;
    this.onPropertyChange("ExternalNumber", externalNumber);
    
    modified();
  }
    
  /**
   * Zwraca listę adresów geograficznych.
   * 
   * @return Adresy geograficzne
   */
  public ArrayList<GeographicAddress> getGeographicAddresses()
  {
    return _geographicAddresses;
  }
  
  /** 
   * Zwraca identyfikator adresu geograficznego.
   * 
   * @return Zwraca identyfikator adresu geograficznego.
   */  
  public Integer getGeographicPartyAddressId()
  {
    return _geographicPartyAddressId;
  }
  
  /**
   * Zwraca informację, czy domyślny adres geograficzny kontrahenta ma współrzędne.
   * 
   * @return 1 gdy adres ma współrzędne, w przeciwnym razie 0
   */
  public Integer getHasLocalization()
  {
    // Recomputed on every call because the default address's coordinates can change after it was
    // set, for example when reloadGeoAddresses copies new coordinates into it.
    setupHasLocation();
    return _hasLocalization;
  }
  
  /**
   * Zwraca identyfikator imienia lub nazwy organizacji kontrahenta.
   * 
   * @return Identyfikator nazwy.
   */
  public int getNameId()
  {
    // Requires a party type, plus a person name for a person or an organization name otherwise.
    int result;
    
    if(isPerson())
      result = _personName.getId();
    else
      result = _organizationName.getId();
    
    return result;
  }
  
  /**
   * @return ciąg reprezentujący imię i nazwisko, gdy Party jest organizacją zwraca ciąg organizationName
   */
  public String getNameText()
  {
    String result;
    
    if(isPerson())
    {
      StringBuilder builder = new StringBuilder(_personName.getGivenName());
      builder.append(" ");
      builder.append(_personName.getFamilyName());
      
      result = builder.toString();
    }
    else
      result = _organizationName.getName();
    
    return result;
  }
  
  /**
   * Builds "attributeId|entryId" pairs joined by "#" and skips attributes with no selected entry.
   * Example: 5 -> 12, 7 -> null, 9 -> 3 gives "5|12#9|3". Pair order follows HashMap iteration,
   * not insertion. Reading the map may first trigger the lazy attribute load.
   */
  public String getOneOfManyFeaturesConcatenation() throws Exception
  {
    StringBuilder result = new StringBuilder();
    
    Map<Integer, AttributeOneOfManyValue> attributeOneOfManyValueMap = getPartyOneOfManyAttributes();

    for (AttributeOneOfManyValue attributeOneOfManyValue : attributeOneOfManyValueMap.values()) 
    {
      Integer value = attributeOneOfManyValue.getAttributeEntryId();
      
      if(value == null)
        continue;
      
      if(result.length() > 0)
        result.append("#");
          
      result.append(attributeOneOfManyValue.getAttributeId());
      result.append("|");
      result.append(value);
    }
    
    return result.toString();
  }
  
  /**
   * Zwraca listę nazw organizacji.
   * 
   * @return Nazwy organizacji
   */
  public List<OrganizationName> getOrganizationNames()
  {
    return this._organizationNames;
  }
  
  /**
   * Zwraca listę atrybutów Binary.
   * 
   * @return Atrybut Binary.
   * @throws Exception 
   */
  public Map<Integer, AttributeBinaryValue> getPartyBinaryAttributes() throws Exception
  {
    // Binary, binary collection, HTML, photo and photo collection getters share one lazy load and
    // one flag.
    loadPhotoAttributes();
    return _partyBinaryAttributes;
  }
  
  /**
   * Zwraca listę atrybutów  binarnych.
   * 
   * @return Zestaw atrybutów binarnych
   * @throws Exception 
   */
  public Map<Integer, AttributeBinaryCollectionValue> getPartyBinaryCollectionAttributes() throws Exception
  {
    loadPhotoAttributes();
    return _partyBinaryCollectionAttributes;
  }
  
  /**
   * Zwraca listę atrybutów HTML
   * 
   * @return Atrybuty HTML
   * @throws Exception 
   */
  public Map<Integer, AttributeHTMLValue> getPartyHTMLAttributes() throws Exception
  {
    loadPhotoAttributes();
    return _partyHTMLAttributes;
  }
  
  /**
   * Zwraca identyfikator kontrahenta.
   * 
   * @return Identyfikator kontrahenta
   */
  public int getPartyId()
  {
    return this._id;
  }
  
  /**
   * Ustawienie identyfikatora kontrahenta
   * 
   * @param partyId Identyfikator kontrahenta
   */
  public void setPartyId(Integer partyId) throws Exception
  {
    // The Integer is unboxed into the int field, so null throws NullPointerException.
    this._id = partyId;
    
    // The event carries the stored int value.
    onPropertyChange("PartyId", this._id);
    modified();
  }
  
  /**
   * Atrybuty Many od Many którymi oznaczono kontrahenta.
   * 
   * @return Mapa atrybutów ManyOfMany
   */
  public Map<Integer, AttributeManyOfManyValue> getPartyListAttributes() throws Exception
  {
    loadAttributes();
    return this._partyManyOfManyAttributes;
  }
  
  /**
   * Atrybuty One od Many którymi oznaczono kontrahenta.
   * 
   * @return Mapa atrybutów OneOfMany
   */
  public Map<Integer, AttributeOneOfManyValue> getPartyOneOfManyAttributes() throws Exception
  {
    loadAttributes();
    return this._partyOneOfManyAttributes;
  }
  
  /**
   * Zwraca listę atrybutów Photo.
   * 
   * @return Attribut Photo.
   * @throws Exception 
   */
  public Map<Integer, AttributePhotoValue> getPartyPhotoAttributes() throws Exception
  {
    loadPhotoAttributes();
    return _partyPhotoAttributes;
  }    
      
  /**
   * Zwraca listę atrybutów photo list.
   * 
   * @return Zestaw atrybutów photo list.
   * @throws Exception 
   */
  public Map<Integer, AttributePhotoCollectionValue> getPartyPhotoCollectionAttributes() throws Exception
  {
    loadPhotoAttributes();
    return _partyPhotoListAttributes;
  }    
  
  /**
   * Atrybuty string, integer, coordinate, identifier, itd. którymi oznaczono kontrahenta.
   * 
   * @return Mapa atrybutów
   */
  public Map<Integer, AttributeValue> getPartySimpleAttributes() throws Exception
  {
    // Simple, one-of-many and many-of-many getters share loadAttributes and its flag.
    loadAttributes();
    return this._partySimpleAttributes;
  }
    
  /**
   * Typ kontrahenta
   * 
   * @return Typ kontrahenta
   */
  public PartyType getPartyType() 
  { 
    return this._partyType;
  }
  
  /**
   * Zwraca identyfikator typu kontrahenta.
   * 
   * @return Identyfikator typu 
   */
  public Integer getPartyTypeId()
  {
    Integer partyTypeId = null;
    
    if(_partyType != null)
      partyTypeId = _partyType.getId();
    
    return partyTypeId;
  }
  
  /**
   * Ustawienie identyfikatora typu kontrahenta.
   * 
   * @param partyTypeId Identyfikator typu
   */
  public void setPartyTypeId(Integer partyTypeId) throws Exception
  {
    // The type is looked up first because reloadAttributes, reloadIdentifiers and
    // createDefaultNames all depend on it. partyTypeId must be non-null, since reloadAttributes
    // takes an int. PartyType.find must return a type, since createDefaultNames reads
    // _partyType.isPerson(). Photo-type attributes are not reloaded here, and their loaded flag
    // keeps its value.
    _partyType = PartyType.find(partyTypeId);
    
    reloadAttributes(partyTypeId);
    reloadIdentifiers();
    createDefaultNames(_partyType.isPerson());
    
    onPropertyChange("PartyTypeId", this._partyType);
    modified();
  }
  
  /**
   * Lista z nazwami osoby np. imię, nazwisko, tytuł
   * 
   * @return Lista typu PersonName
   */
  public List<PersonName> getPersonNames()
  {
    return this._personNames;
  }
  
  /**
   * Identyfikator domyślnego adresu email.
   * 
   * @return Identyfikator adresu email
   */
  public int getPrimaryEmailAddressId()
  {
    return _emailAddressId;
  }
  
  /**
   * Ustawienie identyfikatora adresu mailowego partnerów.
   * 
   * @param emailPartyAddressId Identyfikator adresu email
   */
  public void setPrimaryEmailAddressId(Integer emailPartyAddressId)
  {
    // Writes only _emailPartyAddressId, which getEmailPartyAddressId reads back. The default
    // address and the id returned by getPrimaryEmailAddressId stay unchanged.
    this._emailPartyAddressId = emailPartyAddressId;
  }  
  
  /**
   * Identyfikator domyślnego adresu geograficznego.
   * 
   * @return Identyfikator adresu geograficznego
   */
  public int getPrimaryGeoAddressId()
  {
    return this._geographicAddressId;
  }
  
  /**
   * Ustawienie identyfikatora adresu geograficznego partnerów.
   * 
   * @param geographicPartyAddressId Identyfikator adresu geograficznego
   */
  public void setPrimaryGeoAddressId(Integer geographicPartyAddressId)
  {
    // Writes only _geographicPartyAddressId. The default address and getPrimaryGeoAddressId stay
    // unchanged.
    this._geographicPartyAddressId = geographicPartyAddressId;
  }
  
  /**
   * Identyfikator domyślnego adresu telekomunikacyjnego.
   * 
   * @return Identyfikator domyślnego adresu telekomunikacyjnego
   */
  public int getPrimaryTelecomAddressId()
  {
    return _telecomAddressId;
  }
  
  /**
   * Ustawienie identyfikatora adresu telekomunikacyjnego partnerów.
   * 
   * @param telecomPartyAddressId Identyfikator adresu telekomunikacyjnego
   */
  public void setPrimaryTelecomAddressId(Integer telecomPartyAddressId)
  {
    // Writes only _telecomPartyAddressId. The default address and getPrimaryTelecomAddressId stay
    // unchanged.
    this._telecomPartyAddressId = telecomPartyAddressId;
  }
  
  /**
   * Identyfikator domyślnego adresu sieci Web.
   * 
   * @return Identyfikator domyślnego adresu sieci Web
   */
  public int getPrimaryWebAddressId()
  {
    return _webAddressId;
  }
  
  /**
   * Ustawienie identyfikatora adresu sieci Web partnerów.
   * 
   * @param webPartyAddressId Identyfikator adresu sieci Web
   */
  public void setPrimaryWebAddressId(Integer webPartyAddressId)
  {
    // Writes only _webPartyAddressId. The default address and getPrimaryWebAddressId stay
    // unchanged.
    this._webPartyAddressId = webPartyAddressId;
  }

  /**
   * Zwraca mapę identyfikatorów rejestrowych.
   * 
   * @return Map<Integer, RegisteredIdentifier>
   */
  public Map<Integer, RegisteredIdentifier> getRegisteredIdentifierList() 
  {
    return _registeredIdentifiersList;
  }
  
  /**
   * Zwraca listę identyfikatorów rejestrowych.
   * 
   * @return List<RegisteredIdentifier>
   */
  public List<RegisteredIdentifier> getRegisteredIdentifiers() 
  {
    return _registeredIdentifiers;
  }
  
  /**
   * Identyfikator krótkiej nazwy.
   * 
   * @return Identyfikator krótkiej nazwy
   */
  public Integer getShortNameId()
  {
    Integer result = null;
    
    if(_organizationShortName != null)
      result = _organizationShortName.getId();
    
    return result;
  }
  
  /**
   * @return Tekst krótkiej nazwy lub Null gdy kontrahentem jest osoba
   */
  public String getShortNameText()
  {
    String result;
    
    // For an organization a short name must be set. A person always gets null.
    if(isPerson())
      result = null;
    else
      result = _organizationShortName.getName();
    
    return result;
  }
  
  /**
   * Same format for simple attributes, using their string value. Example: 2 -> "abc", 8 -> "10"
   * gives "2|abc#8|10". An empty string value is kept as "3|". Values are not escaped, so a value
   * containing "#" or "|" cannot be told apart from the separators.
   */
  public String getSimpleFeaturesConcatenation() throws Exception
  {
    StringBuilder result = new StringBuilder();
    
    Map<Integer, AttributeValue> simpleAttributes = getPartySimpleAttributes();

    for (AttributeValue attributeValue : simpleAttributes.values()) 
    {
      String value = attributeValue.getValueAsString();
      
      if(value == null)
        continue;
      
      if(result.length() > 0)
        result.append("#");
      
      result.append(attributeValue.getAttributeId());
      result.append("|");
      result.append(value);
    }
    
    return result.toString();
  }
  
  /**
   * Zwraca listę adresów telekomunikacyjnych.
   * 
   * @return Lista adresów telekomunikacyjnych
   */
  public ArrayList<TelecomAddress> getTelecomAddresses()
  {
    return _telecomAddresses;
  }

  /** 
   * Zwraca identyfikator adresu telekomunikacji.
   * 
   * @return  identyfikator adresu telekomunikacji.
   */  
  public Integer getTelecomPartyAddressId()
  {
    return _telecomPartyAddressId;
  }
  
  /**
   * Zwraca listę adresów sieci Web.
   * 
   * @return Lista adresów sieci Web
   */
  public ArrayList<WebAddress> getWebAddresses()
  {
    return _webAddresses;
  }  
  
  /** 
   * Zwraca identyfikator adresu sieci www.
   * 
   * @return identyfikator adresu sieci www.
   */  
  public Integer getWebPartyAddressId()
  {
    return _webPartyAddressId;
  }
    
  /**
   * Sprawdza czy kontrahentem jest osoba
   * 
   * @return Zwraca prawdę gdy {@link Party} posiada typ Osoby 
   */
  public boolean isPerson()
  {
    // _partyType must be set; unlike getPartyTypeId, there is no null check here.
    return this._partyType.isPerson();
  }
  
  /**
   * Dodanie całej listy obiektów AttributeBinaryValue.
   *
   * @param binaryAttributes - Kolekcja obiektów AttributeBinaryValue.
   */
  public void putAllPartyBinaryAttributes(Map<Integer, AttributeBinaryValue> binaryAttributes)
  {
    // Same rule as the simple attributes, but for the photo-type group and its flag: set it with
    // setDidLoadedPartyPhotoAttributes(true), or the first photo-type getter clears these entries.
    this._partyBinaryAttributes.putAll(binaryAttributes);
  }     
  
  /**
   * Dodaj collekcje binarnych atrybutów.
   *
   * @param binaryCollectionAttributes Kolekcja zbierająca binarne atrybuty.
   */
  public void putAllPartyBinaryCollectionAttributes(
                                                     Map<Integer, AttributeBinaryCollectionValue> binaryCollectionAttributes)
  {
    this._partyBinaryCollectionAttributes.putAll(binaryCollectionAttributes);
  }    

  /**
   * Dodanie całej listy obiektów AttributeHTMLValue.
   *
   * @param htmlAttributes - Kolekcja obiektów  AttributeHTMLValue.
   */
  public void putAllPartyHTMLAttributes(Map<Integer, AttributeHTMLValue> htmlAttributes)
  {
    this._partyHTMLAttributes.putAll(htmlAttributes);
  }  
  
  /**
   * Dodanie całej listy obiektów AttributeManyOfManyValue.
   *
   * @param manyOfManyAttributes - Lista obiektów AttributeManyOfManyValue.
   */
  public void putAllPartyListAttributes(Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes)
  {
    this._partyManyOfManyAttributes.putAll(manyOfManyAttributes);
  }    
  
  /**
   * Dodanie całej listy obiektów OneOfMany.
   *
   * @param oneOfManyAttributes - Kolekcja obiektów OneOfMany.
   */
  public void putAllPartyOneOfManyAttributes(Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes)
  {
    this._partyOneOfManyAttributes.putAll(oneOfManyAttributes);
  }
  
  /**
   * Dodanie całej listy obiektów AttributePhotoValue.
   *
   * @param photoAttributes - Kolekcja obiektów  AttributePhotoValue.
   */
  public void putAllPartyPhotoAttributes(Map<Integer, AttributePhotoValue> photoAttributes)
  {
    this._partyPhotoAttributes.putAll(photoAttributes);
  }    
  
  /**
   * Dodanie całej listy obiektów AttributePhotoCollectionValue.
   *
   * @param photoListAttributes Kolekcja obiektów AttributePhotoCollectionValue.
   */
  public void putAllPartyPhotoCollectionAttributes(Map<Integer, AttributePhotoCollectionValue> photoListAttributes)
  {
    this._partyPhotoListAttributes.putAll(photoListAttributes);
  }    
  
  /**
   * Dodanie całej listy AttributeValue
   * 
   * @param attributes - Kolekcja obiektów AttributeValue
   */
  public void putAllPartySimpleAttributes(Map<Integer, AttributeValue> attributes)
  {
    // Entries with an existing key are replaced. The loaded flag is not set here. Values put
    // before the first getter call are therefore wiped by the lazy load that getter triggers,
    // unless setDidLoadedPartyAttributes(true) was called.
    this._partySimpleAttributes.putAll(attributes);
  }   

  /**
   * Przeładowanie adresów geograficznych.
   */
  private static final void reloadGeoAddressesBody(Party aThis, JoinPoint point) throws Exception
  {
      // Runs only when EntityOperationManager.around returned false for reloadGeoAddresses.
      GeographicAddressRepository geographicAddressRepository;

      geographicAddressRepository = new GeographicAddressRepository(null);
      Map<Integer, GeographicAddress> geographicAddressesList = geographicAddressRepository.findList(
              aThis._id);

      // A null result leaves the current list untouched. An empty map clears it, and the
      // coordinate copy below is then skipped.
      if (geographicAddressesList != null)
      {
        aThis._geographicAddresses.clear();
        aThis._geographicAddresses.addAll(geographicAddressesList.values());
      }

      // The default address becomes its reloaded entry, so that the address a form edits in the
      // list is the one the role's address is written from. This list is not sorted or renumbered
      // with OrderItemComparator, unlike addAllGeographicAddresses.
      for (GeographicAddress geoAddress : aThis._geographicAddresses)
      {
        if ((aThis._defaultGeographicAddress != null) && geoAddress.getId().equals(aThis._defaultGeographicAddress.getId()))
        {
          geoAddress.setDefault(true);
          aThis._defaultGeographicAddress = geoAddress;
        }
      }
  }
  
  /**
   * Ponownie wczytuje w adresy geograficzne na podstawie identyfikator kontrahenta.
   *
   * @throws Exception
   */
  public void reloadGeoAddresses() throws Exception
  {
    JoinPoint point = Factory.makeJP(reloadGeoAddressesJoinPoint, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, reloadGeoAddressesJoinPoint);
      reloadGeoAddressesAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, reloadGeoAddressesJoinPoint);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, reloadGeoAddressesJoinPoint);
    }
  }
  
  /**
   * Oznacza kontrahenta jako usuniętego i utrwala zmianę.
   * 
   */
  public void remove() throws Exception
  {
    JoinPoint point = Factory.makeJP(removeJoinPoint, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, removeJoinPoint);
      removeAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, removeJoinPoint);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, removeJoinPoint);
    }
  }
  
  /**
   * Runs only when EntityOperationManager.around returned false for remove.
   */
  private static final void removeBody(Party aThis, JoinPoint point) throws Exception
  {
      // The state is set before persisting so that the persist call writes the deletion.
      aThis.setState(EntityState.Deleted);
      aThis.persist();
  }
  
  /**
   * @param didLoadedPartyAttributes the _didLoadedAttributes to set
   */
  public void setDidLoadedPartyAttributes(boolean didLoadedPartyAttributes)
  {
    this._didLoadedAttributes = didLoadedPartyAttributes;
  }
  
  /**
   * @param didLoadedPhotoAttributes the _didLoadedPhotoAttributes to set
   */
  public void setDidLoadedPartyPhotoAttributes(boolean didLoadedPhotoAttributes)
  {
    this._didLoadedPhotoAttributes = didLoadedPhotoAttributes;
  }
  
  /**
   * Oznacza kontrahenta jako zmodyfikowanego.
   */
  public void setModified() throws Exception
  {
    JoinPoint point = Factory.makeJP(setModifiedJoinPoint, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, setModifiedJoinPoint);
      setModifiedAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, setModifiedJoinPoint);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, setModifiedJoinPoint);
    }
  }
  
  /**
   * Runs only when EntityOperationManager.around returned false for setModified.
   */
  private static final void setModifiedBody(Party aThis, JoinPoint point) throws Exception
  {
	  
      aThis.modified();	    
  }

  
  /**  
   * Ustawienie nazwy organizacji.
   * 
   * @param organizationName Nazwa organizacji
   */
  public void setOrganizationName(OrganizationName organizationName) throws Exception 
  {
    this._organizationName = organizationName;
    
    onPropertyChange("DefaultOrganizationName", this._organizationName);
    modified();
  }
  
  /**
   * Ustawienie krótkiej nazwy organizacji.
   * 
   * @param organizationShortName Krótka nazwa organizacji
   */
  public void setOrganizationShortName(OrganizationName organizationShortName) throws Exception 
  {
    this._organizationShortName = organizationShortName;
    
    onPropertyChange("DefaultOrganizationShortName", this._organizationShortName);
    modified();
  }
  
  /**
   * Ustawienie nazwy osoby.
   * 
   * @param personName Nazwa osoby
   */
  public void setPersonName(PersonName personName) throws Exception 
  {
    _personName = personName;
    
    onPropertyChange("DefaultPersonName", _personName);
    modified();
  }
  
  /**
   * Ustawia domyślny adres email.
   * 
   * @param defaultEmailAddress Adres email
   */
  public void setPrimaryEmailAddress(EmailAddress defaultEmailAddress) throws Exception 
  {
    this._defaultEmailAddress = defaultEmailAddress;
    // A null address stores id 0, which getPrimaryEmailAddressId then returns.
    this._emailAddressId = _defaultEmailAddress != null
      ? _defaultEmailAddress.getId() 
      : 0;
    
    // The event is named after the id but carries the address object.
    onPropertyChange("PrimaryEmailAddressId", _defaultEmailAddress);
    modified();
  }
  
  /**
   * Ustawia domyślny adres geograficzny.
   * 
   * @param defaultGeographicAddress Adres geograficzny
   */
  public void setPrimaryGeoAddress(GeographicAddress defaultGeographicAddress) throws Exception 
  {
    this._defaultGeographicAddress = defaultGeographicAddress;
    
    // A null address stores id 0, which getPrimaryGeoAddressId then returns.
    this._geographicAddressId = _defaultGeographicAddress != null 
      ? _defaultGeographicAddress.getId() 
      : 0;
    
    // The default address changed, so the coordinates flag is recomputed before listeners are
    // notified.
    this.setupHasLocation();
    
    onPropertyChange("PrimaryGeoAddressId", _defaultGeographicAddress);
    modified();
  }
  
  /**
   * Ustawia domyślny adres telekomunikacji.
   * 
   * @param defaultTelecomAddress Adres telekomunikacyjny
   */
  public void setPrimaryTelecomAddress(TelecomAddress defaultTelecomAddress) throws Exception 
  {
    this._defaultTelecomAddress = defaultTelecomAddress;
    this._telecomAddressId = _defaultTelecomAddress != null
      ? _defaultTelecomAddress.getId() 
      : 0;
    
    onPropertyChange("PrimaryTelecomAddressId", _defaultTelecomAddress);
    modified();
  }
  
  /**
   * Ustawia domyślny adres sieci Web.
   * 
   * @param defaultWebAddress Adres sieci Web
   */
  public void setPrimaryWebAddress(WebAddress defaultWebAddress) throws Exception 
  {
    this._defaultWebAddress = defaultWebAddress;
    this._webAddressId = _defaultWebAddress != null
      ? _defaultWebAddress.getId() 
      : 0;
    
    onPropertyChange("PrimaryWebAddressId", _defaultWebAddress);
    modified();
  }
  
  @Override
  public List<PropertyValidation> validate() throws Exception 
  {
    // Infos are collected in a fixed order: geographic, telecom, email, web. Properties with no
    // info are skipped, so an empty list means nothing was reported.
    List<PropertyValidation> result = new ArrayList<PropertyValidation>();
    
    PropertyValidation propertyValidation = getValidateInfo("GeographicAddressId");
    
    if(propertyValidation != null)
      result.add(propertyValidation);
    
    propertyValidation = getValidateInfo("TelecomAddressId");
    
    if(propertyValidation != null)
      result.add(propertyValidation);

    propertyValidation = getValidateInfo("EmailAddressId");
    
    if(propertyValidation != null)
      result.add(propertyValidation);

    propertyValidation = getValidateInfo("WebAddressId");
    
    if(propertyValidation != null)
      result.add(propertyValidation);
    
    return result;
  }
  
  //</editor-fold>  
  
  //<editor-fold defaultstate="collapsed" desc="Private & protected methods">
  
  /**
   * Przeladowywanie identyfikatorów rejestrowych
   */
  protected void reloadIdentifiers() throws Exception 
  {
    PartyRepository partyRepository = new PartyRepository(null);
    
    // Both collections are emptied before loading so that nothing from an earlier load remains
    // beside what loadIdentifiers supplies for _id.
    _registeredIdentifiers.clear();
    _registeredIdentifiersList.clear();
    
    partyRepository.loadIdentifiers(_id, this);
  }
  
  /**
   * Dodaje nazwę organizacji.
   * 
   * @param organizationName Nazwa
   */
  private void addOrganizationName(OrganizationName organizationName) throws Exception
  {
    this._organizationNames.add(organizationName);
    modified();
  }

  /**
   * Dodaje nazwę osoby.
   * 
   * @param personName Nazwa
   */
  private void addPersonName(PersonName personName) throws Exception
  {
    this._personNames.add(personName);
    modified();
  }
  
  /**
   * Tworzy domyślne nazwy tzn. gdy {@link Party} posiada Typ osoby wówczas
   * tworzony będzie imię i nazwisko w przeciwnym razie organizacja i krótka
   * nazwa orginazacji.
   * 
   * @throws Exception
   */
  private void createDefaultNames(boolean isPerson) throws Exception
  {
    // A default name is created only where none is set. An existing name survives a type change,
    // and switching to a person leaves organization names in the list.
    if(isPerson)
    {
      if(this._personName == null)
      {
        // New names get id 0, the current date and the party's current _id. Setting the default
        // and adding to the list each call modified().
        PersonName defaultPersonName = new PersonName(0, new Date(), null, _id);
        setPersonName(defaultPersonName);

        addPersonName(defaultPersonName);
      }
    }
    else
    {
      if(this._organizationName == null)
      {
        OrganizationName defaultOrganizationName = new OrganizationName(0, new Date(), null, _id);
        setOrganizationName(defaultOrganizationName);

        addOrganizationName(defaultOrganizationName);
      }

      if(this._organizationShortName == null)
      {
        OrganizationName defaultOrganizationShortName = new OrganizationName(0, new Date(), null, _id);
        setOrganizationShortName(defaultOrganizationShortName);

        // The short name goes into the same list as the full organization name.
        addOrganizationName(defaultOrganizationShortName);
      }
    }
  }     
  
  private void loadAttributes() throws Exception
  {
    // Loads at most once while the flag stays true. Without a party type nothing is loaded, and
    // the maps are returned as they are. Resetting the flag with
    // setDidLoadedPartyAttributes(false) makes the next getter reload, which clears the maps
    // first.
    if((!_didLoadedAttributes) && (_partyType != null))
    {
      int partyTypeId = _partyType.getId();
      reloadAttributes(partyTypeId);
    }
  }
  
  private void loadPhotoAttributes() throws Exception
  {
    if((!_didLoadedPhotoAttributes) && (_partyType != null))
    {
      int partyTypeId = _partyType.getId();
      reloadPhotoAttributes(partyTypeId);
    }
  }
  
  /**
   * Przeladowywuje atrybuty kontrahenta zgodnie ze wskazanym identyfikatorem powiązanego typu. 
   * 
   * @param partyTypeId Identyfikator typu kontrahenta
   */
  private void reloadAttributes(int partyTypeId) throws Exception
  {
    PartyRepository partyRepository = new PartyRepository(null);
    
    // Only the three maps served through loadAttributes are cleared; the photo-type maps are left
    // as they are.
    this._partySimpleAttributes.clear();
    this._partyOneOfManyAttributes.clear();
    this._partyManyOfManyAttributes.clear();
    
    partyRepository.loadAttributes(_id, partyTypeId, this);
    // Set only after the repository returns, so a failed load leaves the flag false and the next
    // getter tries again.
    _didLoadedAttributes = true;
  }
  
  /**
   * Przeladowywuje atrybuty typu photo kontrahenta zgodnie ze wskazanym identyfikatorem powiązanego typu. 
   * 
   * @param partyTypeId Identyfikator typu kontrahenta
   */
  private void reloadPhotoAttributes(int partyTypeId) throws Exception
  {
    PartyRepository partyRepository = new PartyRepository(null);
    
    // The maps served through loadPhotoAttributes are cleared before loading.
    _partyBinaryAttributes.clear();
    _partyHTMLAttributes.clear();
    _partyBinaryCollectionAttributes.clear();
    _partyPhotoAttributes.clear();
    _partyPhotoListAttributes.clear();
    
    partyRepository.loadPhotoAttributes(_id, partyTypeId, this);
    // Set only after a successful load, so a failure is retried on the next photo-type getter.
    _didLoadedPhotoAttributes = true;
  }
  
  /**
   * Sprawdza czy istnieje definicja współrzędnych 
   */
  private void setupHasLocation()
  {
    // The flag is 1 only when a default address exists and its coordinates id, latitude and
    // longitude are all non-null. Any one missing gives 0. For example, coordinates id 4 with a
    // latitude but a null longitude yields 0.
    this._hasLocalization = (_defaultGeographicAddress != null
                          && _defaultGeographicAddress.getCoordinatesId() != null
                          && _defaultGeographicAddress.getLatitude() != null
                          && _defaultGeographicAddress.getLongitude() != null) ? 1 : 0;
  }
  
  //</editor-fold>  
}
