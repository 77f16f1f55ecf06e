package mobile.touch.domain.entity.survey;
import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.survey.SurveyPageRepository;
import mobile.touch.repository.survey.SurveyRepository;
import neon.core.entity.IDynamicField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Obiekt ankiety.
 */
public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport
{
    /**
     * Punkt złączenia aspektu dla czyszczenia podpisów.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;

    /**
     * Punkt złączenia aspektu dla usuwania logu czasu ankiety.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;

    /**
     * Id ankiety.
     */
    private int _id;

    /**
     * Id definicji ankiety.
     */
    private int _definitionId;

    /**
     * Id Party role twórcy ankiety.
     */
    private int _creatorPartyRoleId;

    /**
     * Id Party role kontrahenta, którego dotyczy ankieta.
     */
    private Integer _clientPartyRoleId;

    /**
     * Data utworzenia (ostateczna).
     */
    private Date _createDate;

    /**
     * Data utworzenia (systemowa).
     */
    private Date _systemCreateDate;

    /**
     * Definicja ankiety.
     */
    private SurveyDefinition _surveyDefinition;

    /**
     * Wskazuje czy ankieta jest efektywna.
     */
    private Integer _isEffective;

    /**
     * Flaga oznaczająca, czy ankieta jest ankietą przeglądu.
     */
    private Boolean _isReview = false;

    /**
     * Id encji ankiety.
     */
    private static final Integer SurveyEntityId;

    /**
     * Encja ankiety.
     */
    private static final Entity Entity;

    /**
     * Tekst informacji o generowaniu nowych zadań CRM.
     */
    private static String GenerateNewCRMTask;

    /**
     * Tekst informacji o generowaniu nowych zadań CRM z usunięciem niezatwierdzonych zadań.
     */
    private static String GenerateNewCRMTaskWithoutUnapproved;

    /**
     * Obiekt komunikacji.
     */
    private Communication _communication;

    /**
     * Repozytorium komunikacji.
     */
    private CommunicationRepository _communicationRepository;

    /**
     * Kolekcja wpisów ankiety.
     */
    private final EntryCollection _entryCollection = new EntryCollection();

    /**
     * Kolekcja formuł ktore nie byly przypisane do zadnego elementu.
     */
    private SurveyFormulaCollection _otherFormulasCollection = new SurveyFormulaCollection();

    /**
     * Zadania powiązane z daną ankietą.
     */
    private List<Task> _connectedTaskList;

    /**
     * Obiekt support GPS.
     */
    private GpsSupport _gpsSupport;

    /**
     * Event odpowiedzialny za uruchamianie formuł.
     */
    private final OnEntryValueChanged _entryValueChanged = new OnEntryValueChanged()
    {
        // The listener is held in a final field, so getOnEntryValueChanged always hands out this
        // same instance.
        @Override
        public void valueChanged(List<SurveyFormula> formulaCollection, ISurveyElement surveySectionEntry) throws Exception
        {
            // Formula updates for an entry are routed to the owning survey.
            Survey.this.updateValues(formulaCollection, surveySectionEntry);
        }
    };

    /**
     * Nazwa elementu encji, której dotyczy ankieta.
     */
    private String _concernsEntityElementName;

    /**
     * Repozytorium stron.
     */
    private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);

    /**
     * HTML-owy atrybut podsumowania.
     */
    private AttributeHTMLValue _htmlPresentation;

    /**
     * Kolekcja zadań do historycznej aktualizacji.
     */
    private List<Task> _historicalTasksToUpdate;

    /**
     * Id zadania powiązanego z ankietą.
     */
    private Integer _communicationTaskId;

    /**
     * Id komunikacji powiązanej z ankietą.
     */
    private Integer _communicationId;

    /**
     * Party role twórcy ankiety.
     */
    private PartyRole _creatorPartyRole;

    /**
     * Party role kontrahenta, którego dotyczy ankieta.
     */
    private PartyRole _clientPartyRole;

    /**
     * Flaga oznaczająca, czy wszystkie powiązane zadania są poprawne.
     */
    private Boolean _hasAllTasksValid;

    /**
     * Log czasu pracy użytkownika z ankietą.
     */
    private UserActivityTimeLog _userSurveyTimeLog;
    /**
     * Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     */
    private Boolean _hasAllTasksApprovedOrRejected;

    /**
     * Serwis kolekcji adresów.
     */
    private AddressCollectionService _addressService;
    /**
     * Id elementu encji, której dotyczy ankieta.
     */
    private Integer _concernsEntityElementId;
    /**
     * Id encji, której dotyczy ankieta.
     */
    private Integer _concernsEntityId;
    /**
     * Kolekcje adresów.
     */
    private List<AddressCollection> _addressCollections;

    /**
     * Id ankiety formularza audytu (powiązanej).
     */
    private Integer _auditedSurveyId;

    /**
     * Id usera ankiety formularza audytu (powiązanej).
     */
    private Integer _auditedSurveyUserId;

    /**
     * Data utworzenia ankiety formularza audytu (powiązanej).
     */
    private Date _auditedSurveyCreateDate;

    /**
     * Flaga oznaczająca, czy usuwać niezatwierdzone, automatycznie generowane zadania.
     */
    private Boolean _canRemoveUnapprovedAutoGenerateTasks;

    /**
     * Id powiązanej encji.
     */
    private Integer _linkedEntityId;

    /**
     * Id powiązanego elementu encji.
     */
    private Integer _linkedEntityElementId;

    /**
     * Powiązana promocja.
     */
    private ConsumerPromotion _linkedConsumerPromotion;

    /**
     * Nazwa powiązanego obiektu.
     */
    private String _linkedAspectName;

    /**
     * Czyszczenie podpisów.
     */
    @Override
    public void clearSignatures() throws Exception
    {
        // The before advice runs first and then the body runs through the around advice. The after
        // advice sits in finally, so it runs even when the body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            clearSignatures_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    /***
     * @param section - sekcja dla której wyrejestrowujemy zależności i wywołuemy przeliczenia formuł
     */
    public void deinitializeFormulasForSection(SurveySection section) throws Exception
    {
        // The section is removed from the loose formulas' dependants first, and then each of its
        // entries is removed.
        _otherFormulasCollection.removeDependant(section);
        List<? extends ISurveyElement> entries = section.getSurveySectionEntry();
        List<ISurveyElement> elements = new ArrayList<>();

        for (ISurveyElement surveySectionEntry : entries)
        {
            // Each entry drops its registered value-changed listeners, so its later edits no
            // longer trigger formula updates.
            surveySectionEntry.cleanEntryValueChangedCollection();
            this._otherFormulasCollection.removeDependant(surveySectionEntry);
            elements.add(surveySectionEntry);
        }
        // The section is added after its entries, so recalculation covers every entry and the
        // section itself.
        elements.add(section);
        // Recalculation runs only after every element has been unregistered.
        this.recalculateFormulasForEntries(elements, false);
    }

    /**
     * Właściwa treść usuwania logu czasu ankiety.
     */
    private static final void deleteUserSurveyTimeLog_aroundBody8(Survey survey, JoinPoint point)
    {
        // Whatever delete throws is passed to rethrow$ and thrown from here, so nothing is
        // swallowed.
        try
        {
            // This requires _userSurveyTimeLog to be non-null.
            survey._userSurveyTimeLog.delete();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Usuwa log czasu pracy użytkownika z ankietą.
     */
    public void deleteUserSurveyTimeLog() throws Exception
    {
        // This uses the same sequence as clearSignatures: before advice, body through the around
        // advice, and after advice in finally.
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            deleteUserSurveyTimeLog_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality depends only on the id, so two different instances that both still hold id 0
        // compare equal. The instanceof test also makes a null argument return false.
        return (object instanceof Survey) && (this == object || this._id == ((Survey) object)._id);
    }

    /**
     * Pobiera datę utworzenia ankiety; gdy jej brak, a jest data systemowa, wyszukuje ją.
     */
    public Date findCreationDate() throws Exception
    {
        // findCreateDate is used only when the final create date is missing and a system create
        // date exists. When both are null, the result is null.
        return _createDate == null && _systemCreateDate != null ? findCreateDate() : _createDate;
    }

    /**
     * Pobiera kolekcje adresów.
     *
     * @param addressCollectionDefinitionId id definicji kolekcji adresów.
     * @return kolekcja adresów o podanej definicji.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId) throws Exception
    {
        // This call fills the _addressCollections cache that the loop reads.
        getAddressCollections();
        AddressCollection result = null;
        for (AddressCollection addressCollection : _addressCollections)
        {
            // The first collection with a matching definition id wins, and later duplicates are
            // ignored. A null argument never matches, so the result is then null.
            if (result == null && addressCollection.getAddressCollectionDefinitionId().equals(addressCollectionDefinitionId))
            {
                result = addressCollection;
            }
        }
        return result;
    }

    /**
     * Pobranie identyfikatora roli kontrahenta, którego dotyczy kolekcja adresów.
     *
     * @return Id roli kontrahenta.
     */
    @Override
    public Integer getAddressCollectionClientPartyRoleId()
    {
        return _clientPartyRoleId;
    }

    /**
     * Pobranie identyfikatora roli kontrahenta, którego dotyczy kolekcja adresów.
     *
     * @return Id roli kontrahenta.
     */
    @Override
    public Integer getAddressCollectionConcernsPartyRoleId()
    {
        Integer concernsPartyRoleId = null;

        // The concerns element id counts as a party role id only when the concerns entity is
        // PartyRole. For any other entity, or when no entity is set, the result is null.
        if (_concernsEntityId != null && _concernsEntityId.intValue() == EntityType.PartyRole.getValue())
        {
            concernsPartyRoleId = _concernsEntityElementId;
        }

        return concernsPartyRoleId;
    }

    /**
     * Pobranie identyfikatora obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Id obiektu.
     */
    @Override
    public Integer getAddressCollectionEntityElementId()
    {
        // The entity and element pair point at the survey definition, while the object pair below
        // points at this survey itself. This requires _surveyDefinition to be set.
        return _surveyDefinition.getId();
    }

    /**
     * Pobranie identyfikatora encji obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Id encji.
     */
    @Override
    public Integer getAddressCollectionEntityId()
    {
        return EntityType.SurveyDefinition.getValue();
    }

    /**
     * Pobranie dynamicznego identyfikatora obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Dynamiczny identyfikator obiektu.
     */
    @Override
    public Integer getAddressCollectionObjectEntityElementId()
    {
        // The object pair identifies this particular survey by its own id under the survey entity.
        return _id;
    }

    /**
     * Pobranie dynamicznego identyfikatora encji obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Dynamiczny identyfikator encji.
     */
    @Override
    public Integer getAddressCollectionObjectEntityId()
    {
        return SurveyEntityId;
    }

    /**
     * Pobieranie kolekcji adresów.
     *
     * @return kolekcja adresów.
     */
    @Override
    public List<AddressCollection> getAddressCollections() throws Exception
    {
        // Both the service and the collections are created on first use and then reused. A null
        // result from the service is requested again on the next call.
        if (_addressService == null)
        {
            _addressService = new AddressCollectionService(this);
        }
        if (_addressCollections == null)
        {
            _addressCollections = _addressService.getAddressCollections();
        }

        return _addressCollections;
    }

    /**
     * Pobieranie kolekcji adresów.
     *
     * @param isIncludeRelatedObject - wskazuje czy czy uwzględnić pobieranie obiektów powiązanych.
     * @return kolekcja adresów.
     */
    @Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
    {
        // Parametr nie jest uwzględniany.
        return getAddressCollections();
    }

    /**
     * Pobranie dynamicznego identyfikatora atrybutu.
     *
     * @return Dynamiczny identyfikator atrybutu.
     */
    @Override
    public Integer getAttributeEntityElementId() throws Exception
    {
        // Attributes are looked up by the definition id under the SurveyDefinition entity.
        // Attribute values are keyed by this survey's own id.
        return _definitionId;
    }

    /**
     * Pobranie identyfikatora encji atrybutu.
     *
     * @return Identyfikator encji atrybutu.
     */
    @Override
    public Integer getAttributeEntityId() throws Exception
    {
        return EntityType.SurveyDefinition.getValue();
    }

    /**
     * Pobranie dynamicznego identyfikatora wartości atrybutu.
     *
     * @return Dynamiczny identyfikator wartości atrybutu.
     */
    @Override
    public Integer getAttributeValueEntityElementId()
    {
        // Values belong to this survey instance, not to its definition.
        return _id;
    }

    /**
     * Pobranie identyfikatora encji wartości atrybutu.
     *
     * @return Identyfikator encji wartości atrybutu.
     */
    @Override
    public Integer getAttributeValueEntityId()
    {
        return getEntity().getId();
    }

    /**
     * Pobiera _auditedSurveyCreateDate - Ankieta korekty.
     *
     * @return data utworzenia ankiety.
     */
    public Date getAuditedSurveyCreateDate()
    {
        return this._auditedSurveyCreateDate;
    }

    /**
     * Pobiera _auditedSurveyId - Ankieta korekty.
     *
     * @return id ankiety.
     */
    public Integer getAuditedSurveyId()
    {
        return this._auditedSurveyId;
    }

    public void setAuditedSurveyId(Integer id) throws Exception
    {
        this._auditedSurveyId = id;
        // With a null id, or when the repository returns no details, the previous audited user id
        // and create date are kept. Unlike most setters here, this one neither raises a property
        // change nor marks the survey modified.
        if (id != null)
        {
            SurveyRepository surveyRepository = getSurveyRepository();
            // The repository is queried on every non-null assignment.
            Pair<Integer, Date> auditedSurveyDetails = surveyRepository.loadSurveyUserAndCreateDate(id);

            if (auditedSurveyDetails != null)
            {
                this._auditedSurveyUserId = auditedSurveyDetails.first;
                this._auditedSurveyCreateDate = auditedSurveyDetails.second;
            }
        }
    }

    /**
     * Pobiera _auditedSurveyUserId - Ankieta korekty.
     *
     * @return id użytkownika ankiety.
     */
    public Integer getAuditedSurveyUserId()
    {
        return this._auditedSurveyUserId;
    }

    public String getAutogenerateCRMTaskYellowText() throws Exception
    {
        // The text is chosen by the cached app parameter, and both texts are static and shared by
        // all surveys.
        return this.getIfRemoveUnapprovedAutoGenerateTasks() ? GenerateNewCRMTaskWithoutUnapproved : GenerateNewCRMTask;
    }

    /**
     * Pobranie Party role kontrahenta, którego dotyczy ankieta.
     *
     * @return Party role kontrahenta, którego dotyczy ankieta.
     */
    public PartyRole getClientPartyRole()
    {
        // The party role is loaded lazily. A failed lookup is logged and returns null, and the
        // next call retries because the field stays null.
        if (this._clientPartyRole == null && this._clientPartyRoleId != null)
        {
            try
            {
                this._clientPartyRole = PartyRole.find_2(this._clientPartyRoleId);
                return this._clientPartyRole;
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
        return this._clientPartyRole;
    }

    /**
     * Pobranie Id Party role kontrahenta, którego dotyczy ankieta.
     *
     * @return Identyfikator kontrahenta, którego dotyczy ankieta.
     */
    public Integer getClientPartyRoleId()
    {
        return this._clientPartyRoleId;
    }

    /**
     * Ustawienie Id Party role klienta, którego dotyczy ankieta.
     *
     * @param clientPartyRoleId Identyfikator klienta, którego dotyczy ankieta.
     */
    public void setClientPartyRoleId(Integer clientPartyRoleId) throws Exception
    {
        _clientPartyRoleId = clientPartyRoleId;
        // The cached party role is cleared so getClientPartyRole loads the one matching the new
        // id.
        this._clientPartyRole = null;

        // Listeners are notified before the survey is marked modified.
        onPropertyChange("ClientPartyRoleId", _clientPartyRoleId);
        modified();
    }

    /**
     * Pobranie obiektu komunikacji.
     *
     * @return Obiekt komunikacji.
     */
    public Communication getCommunication()
    {
        return _communication;
    }

    /**
     * Ustawienie obiektu komunikacji.
     *
     * @param communication Obiekt komunikacji.
     */
    public void setCommunication(Communication communication)
    {
        _communication = communication;
    }

    /**
     * Pobiera identyfikator komunikacji powiązanej z ankietą.
     *
     * @return Identyfikator komunikacji powiązanej z ankietą.
     */
    public Integer getCommunicationId()
    {
        return _communicationId;
    }

    /**
     * Ustawia identyfikator komunikacji powiązanej z ankietą.
     */
    public void setCommunicationId(Integer communicationId) throws Exception
    {
        _communicationId = communicationId;
        // The time log's communication id is kept in step with the survey's. This requires
        // _userSurveyTimeLog to be non-null.
        this._userSurveyTimeLog.setCommunicationId(_communicationId);

        onPropertyChange("CommunicationId", _communicationId);
        modified();
    }

    /**
     * Pobranie repozytorium komunikacji.
     *
     * @return Repozytorium typu repozytorium komunikacji.
     */
    public CommunicationRepository getCommunicationRepository() throws Exception
    {
        // The repository is created on first use and reused afterwards.
        if (_communicationRepository == null)
        {
            _communicationRepository = new CommunicationRepository(null);
        }

        return _communicationRepository;
    }

    /**
     * Pobranie identyfikatora zadania powiązanego z ankietą.
     *
     * @return Identyfikator zadania powiązanego z ankietą.
     */
    @Override
    public Integer getCommunicationTaskId()
    {
        return _communicationTaskId;
    }

    /**
     * Ustawienie identyfikatora zadania powiązanego z ankietą.
     */
    public void setCommunicationTaskId(Integer communicationTaskId)
    {
        _communicationTaskId = communicationTaskId;
    }

    /**
     * Pobranie identyfikatora encji elementu, którego dotyczy ankieta.
     *
     * @return Identyfikatora encji elementu, którego dotyczy ankieta
     */
    public Integer getConcernsEntityElementId()
    {
        return _concernsEntityElementId;
    }

    /**
     * Ustawianie identyfikatora encji elementu, którego dotyczy ankieta.
     */
    public void setConcernsEntityElementId(Integer concernsEntityElementId) throws Exception
    {
        _concernsEntityElementId = concernsEntityElementId;
        onPropertyChange("ConcernsEntityElementId", _concernsEntityElementId);
        modified();
    }

    /**
     * Pobranie nazwy encji elementu, którego dotyczy ankieta.
     *
     * @return Nazwa encji elementu, którego dotyczy ankieta.
     */
    @Nullable
    public String getConcernsEntityElementName() throws Exception
    {
        // The name is resolved only when both the concerns entity id and the element id are set. A
        // name that is already resolved is kept even if those ids change later.
        if (_concernsEntityElementName == null && _concernsEntityId != null && _concernsEntityElementId != null)
        {
            setupConcernsEntityElementName();
        }

        return _concernsEntityElementName;
    }

    /**
     * Pobranie identyfikatora encji, którego dotyczy ankieta.
     *
     * @return zwraca identyfikator encji, którego dotyczy ankieta
     */
    public Integer getConcernsEntityId()
    {
        return _concernsEntityId;
    }

    /**
     * Ustawianie identyfikatora encji, którego dotyczy ankieta
     *
     * @param concernsEntityId Identyfikator encji ankiety.
     */
    public void setConcernsEntityId(Integer concernsEntityId) throws Exception
    {
        _concernsEntityId = concernsEntityId;
        onPropertyChange("ConcernsEntityId", _concernsEntityId);
        modified();
    }

    /**
     * Id elementu encji, którego dotyczy ankieta.
     *
     * @return id elementu encji
     */
    @Override
    public Integer getConcernsPartyRoleId()
    {
        // This returns the concerns element id whatever entity it belongs to. Unlike
        // getAddressCollectionConcernsPartyRoleId, it does not check that the entity is PartyRole.
        return getConcernsEntityElementId();
    }

    /**
     * Pobiera zadania powiązane z daną ankietą.
     *
     * @return Lista zadań.
     */
    public List<Task> getConnectedTaskList()
    {
        return _connectedTaskList;
    }

    /**
     * Pobiera repozytorium powiązania promocji i aktywności.
     *
     * @return the repozytorium powiązania promocji i aktywności
     */
    public ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository() throws Exception
    {
        // A new lookup goes through the factory on every call. The cast assumes the factory
        // registers this repository type for the entity.
        return (ConsumerPromotionActivityRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
    }

    /**
     * Pobiera repozytorium promocji i powiązanych obiektów.
     *
     * @return the repozytorium promocji i powiązanych obiektów
     */
    public ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository() throws Exception
    {
        return (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionObject.getValue());
    }

    /**
     * Pobiera repozytorium ról promocji.
     *
     * @return the repozytorium ról promocji
     */
    public ConsumerPromotionRoleRepository getConsumerPromotionRoleRepository() throws Exception
    {
        return (ConsumerPromotionRoleRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
    }

    /**
     * Pobranie daty utworzenia.
     */
    public Date getCreateDate()
    {
        return _createDate;
    }

    /**
     * Ustawienie daty utworzenia.
     */
    public void setCreateDate(Date createDate) throws Exception
    {
        this._createDate = createDate;

        onPropertyChange("CreateDate", _createDate);
        modified();
    }

    /**
     * Pobranie Party role twórcy ankiety.
     *
     * @return Party role twórcy ankiety.
     */
    public PartyRole getCreatorPartyRole()
    {
        // Because the id is a primitive int, 0 stands for no creator. A failed lookup is logged
        // and null is returned, and the field stays null, so the next call tries again.
        if (this._creatorPartyRole == null && this._creatorPartyRoleId != 0)
        {
            try
            {
                this._creatorPartyRole = PartyRole.find_2(this._creatorPartyRoleId);
                return this._creatorPartyRole;
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
        return this._creatorPartyRole;
    }

    /**
     * Pobranie Id Party role twórcy ankiety.
     *
     * @return Identyfikator Party role twórcy ankiety.
     */
    public int getCreatorPartyRoleId()
    {
        return this._creatorPartyRoleId;
    }

    /**
     * Ustawienie Id Party role twórcy ankiety.
     *
     * @param creatorPartyRoleId Identyfikator twórcy ankiety.
     */
    public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
    {
        // The int field is filled by unboxing, so a null argument throws NullPointerException
        // before anything else changes.
        this._creatorPartyRoleId = creatorPartyRoleId;
        // The time log is re-initialized on every creator change, before listeners are notified.
        initializeUserSurveyTimeLog();

        onPropertyChange("CreatorPartyRoleId", _creatorPartyRoleId);
        modified();
    }

    /**
     * Pobranie identyfikatora definicji ankiety.
     *
     * @return Identyfikator definicji ankiety.
     */
    @Override
    public Integer getDefinitionId()
    {
        return _definitionId;
    }

    /**
     * Ustawianie identyfikatora definicji ankiety.
     */
    public void setDefinitionId(Integer definitionId) throws Exception
    {
        // A null argument throws NullPointerException when it is unboxed into the int field.
        _definitionId = definitionId;
        onPropertyChange("DefinitionId", _definitionId);
        modified();
    }

    /**
     * Pobiera wartość atrybutu do podglądu.
     *
     * @param attributeId the attribute id
     * @return the dynamic field
     */
    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        IDynamicField value = null;

        // Attribute kinds are searched in a fixed order: simple, one-of-many, many-of-many,
        // binary, binary collection, photo, and photo collection. The first map that holds the id
        // wins. Each getter is called before the matching field is read. If no map holds the id,
        // the result is null.
        if (this.getSimpleAttributes().containsKey(attributeId))
        {
            value = this._simpleAttributes.get(attributeId);
        }
        else if (this.getOneOfManyAttributes().containsKey(attributeId))
        {
            value = this._oneOfManyAttributes.get(attributeId);
        }
        else if (this.getManyOfManyAttributes().containsKey(attributeId))
        {
            value = this._manyOfManyAttributes.get(attributeId);
        }
        else if (this.getBinaryAttributes().containsKey(attributeId))
        {
            value = this._binaryAttributes.get(attributeId);
        }
        else if (this.getBinaryCollectionAttributes().containsKey(attributeId))
        {
            value = this._binaryCollectionAttributes.get(attributeId);
        }
        else if (this.getPhotoAttributes().containsKey(attributeId))
        {
            value = this._photoAttributes.get(attributeId);
        }
        else if (this.getPhotoCollectionAttributes().containsKey(attributeId))
        {
            value = this._photoCollectionAttributes.get(attributeId);
        }

        return value;
    }

    /**
     * Pobiera wartość atrybutu.
     *
     * @param attributeId Id atrybutu.
     * @return  Wartość atrybutu.
     */
    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        // The field is cast to AttributeValue, so a field of any other type throws
        // ClassCastException. When no field exists, the result is null.
        AttributeValue value = (AttributeValue) getDynamicField(attributeId);

        Object result = null;

        if (value != null)
        {
            result = value.getValue();
        }

        return result;
    }

    /**
     * Id dynamicznego obiektu.
     *
     * @return zwraca id ankiety
     */
    @Override
    public int getEntityElementId()
    {
        return this.getId();
    }

    /**
     * Pobranie identyfikatora encji obiektu.
     *
     * @return zwraca id encji ankiety
     */
    @Override
    public int getEntityId()
    {
        return Survey.SurveyEntityId;
    }

    /**
     * Pobranie kolekcji wpisów ankiety.
     *
     * @return Kolekcja wpisów ankiety.
     */
    public EntryCollection getEntryCollection()
    {
        return _entryCollection;
    }

    /**
     * Pobiera obiekt support GPS.
     *
     * @return Obiekt support gps.
     */
    public GpsSupport getGpsSupport()
    {
        return _gpsSupport;
    }

    /**
     * Pobiera atrybut podsumowania w postaci HTML-a.
     */
    @Override
    @Nullable
    public AttributeHTMLValue getHTMLPresentation() throws Exception
    {
        // The HTML attribute is looked up only when a definition is set, and it is cached once
        // found. A null result is looked up again on the next call.
        if (_htmlPresentation == null && _surveyDefinition != null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

            // 100279 - id atrybutu prezentacji HTML.
            _htmlPresentation = (AttributeHTMLValue) attributeValueRepository.findAttributeValueEntity(100279, EntityType.SurveyDefinition.getValue(), this._surveyDefinition.getId(), this._surveyDefinition);
        }

        return _htmlPresentation;
    }

    /**
     * Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     *
     * @return Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     */
    public Boolean getHasAllTasksApprovedOrRejected()
    {
        return _hasAllTasksApprovedOrRejected;
    }

    /**
     * Ustawienie flagi oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     *
     * @param hasAllTasksApprovedOrRejected Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     */
    public void setHasAllTasksApprovedOrRejected(Boolean hasAllTasksApprovedOrRejected) throws Exception
    {
        // This raises a property change but does not mark the survey modified.
        _hasAllTasksApprovedOrRejected = hasAllTasksApprovedOrRejected;
        onPropertyChange("HasAllTasksApprovedOrRejected", this._hasAllTasksApprovedOrRejected);
    }

    /**
     * Flaga oznaczająca, czy wszystkie zadania są poprawne.
     *
     * @return Flaga oznaczająca, czy wszystkie zadania są poprawne.
     */
    public Boolean getHasAllTasksValid()
    {
        return _hasAllTasksValid;
    }

    /**
     * Ustawienie flagi oznaczająca, czy wszystkie zadania są poprawne.
     *
     * @param hasAllTasksValid Flaga oznaczająca, czy wszystkie zadania są poprawne.
     */
    public void setHasAllTasksValid(Boolean hasAllTasksValid) throws Exception
    {
        // This raises a property change but does not mark the survey modified.
        _hasAllTasksValid = hasAllTasksValid;
        onPropertyChange("HasAllTasksValid", hasAllTasksValid);
    }

    /**
     * Pobiera kolekcję zadań do historycznej aktualizacji.
     *
     * @return Kolekcji zadań do historycznej aktualizacji.
     */
    public List<Task> getHistoricalTasksToUpdate()
    {
        return _historicalTasksToUpdate;
    }

    /**
     * Pobranie identyfikatora ankiety.
     *
     * @return Identyfikator ankiety.
     */
    public int getId()
    {
        return this._id;
    }

    /**
     * Ustawianie identyfikatora ankiety.
     */
    public void setId(Integer id) throws Exception
    {
        // A null argument throws NullPointerException when it is unboxed into the int field.
        _id = id;
        onPropertyChange("Id", _id);
        modified();
    }

    public boolean getIfRemoveUnapprovedAutoGenerateTasks() throws Exception
    {
        boolean result = false;
        // The parameter is read once and the result is cached in
        // _canRemoveUnapprovedAutoGenerateTasks, so later changes to the parameter are not seen by
        // this instance. A missing parameter, an empty value or any value other than 1 gives
        // false; for example, 2 gives false.
        if (this._canRemoveUnapprovedAutoGenerateTasks == null)
        {
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
            // Wartość parametru aplikacji 196 równa 1 włącza usuwanie niezatwierdzonych zadań.
            IAppParameterValue parameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(196));
            if (parameterValue != null && parameterValue.hasValue())
            {
                if (parameterValue.getValueAsInt().intValue() == 1)
                {
                    result = true;
                }
            }

            this._canRemoveUnapprovedAutoGenerateTasks = result;
        }
        else
        {
            result = this._canRemoveUnapprovedAutoGenerateTasks;
        }

        return result;
    }

    /**
     * Wskazuje czy ankieta jest efektywna.
     *
     * @return Czy ankieta jest efektywna
     */
    public Integer getIsEffective()
    {
        return _isEffective;
    }

    /**
     * Ustawia informację czy ankieta jest efektywna.
     *
     * @param isEffective wskazuje czy ankieta jest efektywna
     */
    public void setIsEffective(Integer isEffective)
    {
        _isEffective = isEffective;
    }

    /**
     * Flaga oznaczająca, czy ankieta jest ankietą przeglądu.
     *
     * @return flaga przeglądu.
     */
    public Boolean getIsReview()
    {
        return this._isReview;
    }

    /**
     * Ustawienie flagi oznaczającej, czy ankieta jest ankietą przeglądu.
     *
     * @param isReview flaga przeglądu
     */
    public void setIsReview(Boolean isReview)
    {
        this._isReview = isReview;
    }

    /**
     * Pobiera nazwę powiązanej encji
     *
     * @return nazwa powiązanej encji
     */
    @Nullable
    public String getLinkedAspectName() throws Exception
    {
        // A name is resolved only for a linked consumer promotion; any other linked entity gives
        // null. The loaded promotion is cached for getLinkedConsumerPromotion.
        if (this._linkedAspectName == null && this._linkedEntityId != null && this._linkedEntityElementId != null)
        {
            if (_linkedEntityId.equals(EntityType.ConsumerPromotion.getValue()))
            {
                if (_linkedConsumerPromotion == null)
                {
                    _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
                }

                if (_linkedConsumerPromotion != null)
                {
                    this._linkedAspectName = _linkedConsumerPromotion.getName();
                }
            }
        }

        return this._linkedAspectName;
    }

    /**
     * This returns null until getLinkedAspectName has loaded the promotion.
     */
    public ConsumerPromotion getLinkedConsumerPromotion()
    {
        return _linkedConsumerPromotion;
    }

    /**
     * Pobranie identyfikatora powiązanego obiektu encji.
     *
     * @return the linked entity element id
     */
    public Integer getLinkedEntityElementId()
    {
        return this._linkedEntityElementId;
    }

    /**
     * Changing the id does not clear a linked name or promotion that was already resolved.
     */
    public void setLinkedEntityElementId(Integer linkedEntityElementId)
    {
        this._linkedEntityElementId = linkedEntityElementId;
    }

    /**
     * Pobranie identyfikatora powiązanej encji.
     *
     * @return the linked entity id
     */
    public Integer getLinkedEntityId()
    {
        return this._linkedEntityId;
    }

    /**
     * Changing the entity id does not clear a linked name or promotion that was already resolved.
     */
    public void setLinkedEntityId(Integer linkedEntityId)
    {
        this._linkedEntityId = linkedEntityId;
    }

    /**
     * The result is null while no survey definition is set.
     */
    public String getName()
    {
        String result = null;

        if (this._surveyDefinition != null)
        {
            result = this._surveyDefinition.getName();
        }

        return result;
    }

    /**
     * Id dynamicznego obiektu.
     *
     * @return zwraca id ankiety
     */
    @Override
    public Integer getObjectEntityElementId()
    {
        return _id;
    }

    /**
     * Pobranie identyfikatora encji obiektu.
     *
     * @return zwraca id encji ankiety
     */
    @Override
    public Integer getObjectEntityId()
    {
        return Survey.Entity.getId();
    }

    /**
     * Every call returns the same listener instance.
     */
    public OnEntryValueChanged getOnEntryValueChanged()
    {
        return _entryValueChanged;
    }

    /**
     * Pobiera repozytorium stron.
     *
     * @return Repozytorium stron.
     */
    public SurveyPageRepository getPageRepository()
    {
        return _pageRepository;
    }

}
