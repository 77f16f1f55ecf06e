package neon.core.entity;

import android.support.annotation.Nullable;

import zallatia.common.IPhotoHistoryContext;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.controls.imagereview.PhotoHistoryContextType;

/**
 * Klasa zawierająca informacje o kontekście zdjęcia w historii
 */
public class PhotoHistoryContext extends EntityElement implements IPhotoHistoryContext
{
    /**
     * Stała przechowująca definicję encji
     */
    private static final Entity _entity = EntityType.PhotoHistoryContext.getEntity();

	/**
	 * Identifiers of the element the photo is attached to. Any of them may be null, and toString
	 * prints null values as "null".
	 */
	private Integer _entityId;
    private Integer _entityElementId;
    private Integer _attributeId;
    private Integer _contextTypeId;
    private Integer _definitionId;
    private Integer _partyRoleId;
    private Boolean _uIShowInContext;
    private Integer _additionalEntityElementId;
    /**
     * Set only by the constructor and never changed afterwards. The copy method is the only way to
     * carry it over into a new instance.
     */
    private final String _partyRoleName;

    /**
     * Filled only by the long constructor. After the short constructor they stay null until a
     * setter is called.
     */
    private Integer _lineEntityId;
    private Integer _lineEntityElementId;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;
    private Integer _linkedDefninitionId;
    private Integer _linkedTypeId;

    /**
     * Konstruktor klasy PhotoHistoryContext
     * @param entityId identyfikator encji
     * @param definitionId identyfikator definicji
     * @param additionalEntityElementId identyfikator elementu w encji additional
     * @param contextType typ kontekstu
     * @param entityElementId identyfikator elementu w encji
     * @param attributeId identyfikator atrybutu
     * @param partyRoleId identyfikator roli
     * @param uIShowInContext informacja o widoczności kontekstu w interfejsie użytkownika
     * @param partyRoleName nazwa(skrót nazwy) roli partnera
     */
    public PhotoHistoryContext(
            Integer entityId, Integer entityElementId, Integer attributeId, Integer contextType,
            Integer definitionId, Integer partyRoleId, Boolean uIShowInContext, Integer additionalEntityElementId,
            String partyRoleName)
    {
        // Every instance starts in the New state, including those created by copy, whatever the
        // state of the source.
        super(EntityState.New, _entity);
        _entityId =  entityId;
        _entityElementId = entityElementId;
        _attributeId = attributeId;
        _contextTypeId = contextType;
        _definitionId = definitionId;
        _partyRoleId = partyRoleId;
        _uIShowInContext = uIShowInContext;
        _additionalEntityElementId = additionalEntityElementId;
        _partyRoleName = partyRoleName;
    }

    /**
     * Konstruktor klasy PhotoHistoryContext
     * @param entityId identyfikator encji
     * @param definitionId identyfikator definicji
     * @param additionalEntityElementId identyfikator elementu w encji additional
     * @param contextType typ kontekstu
     * @param entityElementId identyfikator elementu w encji
     * @param attributeId identyfikator atrybutu
     * @param partyRoleId identyfikator roli
     * @param uIShowInContext informacja o widoczności kontekstu w interfejsie użytkownika
     * @param partyRoleName nazwa(skrót nazwy) roli partnera
     */
    public PhotoHistoryContext(
            Integer entityId,
            Integer entityElementId,
            Integer attributeId,
            Integer contextType,
            Integer definitionId,
            Integer partyRoleId,
            Boolean uIShowInContext,
            Integer additionalEntityElementId,
            String partyRoleName,
            Integer lineEntityId,
            Integer lineEntityElementId,
            Integer concernsEntityId,
            Integer concernsEntityElementId,
            Integer linkedEntityId,
            Integer linkedEntityElementId,
            Integer linkedDefninitionId,
            Integer linkedTypeId)
    {
        // Delegating first keeps the shared fields and the entity state set in one place. The
        // fields below are assigned afterwards, so they end up holding the extra arguments.
        this(
                entityId,
                entityElementId,
                attributeId,
                contextType,
                definitionId,
                partyRoleId,
                uIShowInContext,
                additionalEntityElementId,
                partyRoleName);
        // These are plain assignments with no checks. Null arguments are stored as null.
        _lineEntityId = lineEntityId;
        _lineEntityElementId = lineEntityElementId;
        _concernsEntityId = concernsEntityId;
        _concernsEntityElementId = concernsEntityElementId;
        _linkedEntityId = linkedEntityId;
        _linkedEntityElementId = linkedEntityElementId;
        _linkedDefninitionId = linkedDefninitionId;
        _linkedTypeId = linkedTypeId;
    }

    /**
     * Metoda kopiująca aktualny elemenet historii
     * @return skopiowany element historii
     */
    public PhotoHistoryContext copy()
    {
        // Builds a new instance through the long constructor, so every field is carried over.
        // Field values are passed by reference. The result is in the New state even if the source
        // is not, so it is saved as a new element rather than an update. A field added to the
        // class must also be added here, or copies will drop it.
        return new PhotoHistoryContext(
                _entityId,
                _entityElementId,
                _attributeId,
                _contextTypeId,
                _definitionId,
                _partyRoleId,
                _uIShowInContext,
                _additionalEntityElementId,
                _partyRoleName,
                _lineEntityId,
                _lineEntityElementId,
                _concernsEntityId,
                _concernsEntityElementId,
                _linkedEntityId,
                _linkedEntityElementId,
                _linkedDefninitionId,
                _linkedTypeId
        );
    }

    /**
     * Metoda wypełnia obiekt danymi historii
     * @param entityData obiekt danych
     */
    public void fillEntityData(EntityData entityData)
    {
        // Registers this instance itself, not a copy, in entityData under this class's entity
        // definition. Later changes to this object are therefore seen through entityData.
        entityData.addEntityElement(getEntity(), this);
    }

    /**
     * Metoda pobiera identyfikator elementu encji dodatkowej
     * @return Identyfikator elementu encji dodatkowej
     */
    public Integer getAdditionalEntityElementId()
    {
        return _additionalEntityElementId;
    }

    /**
     * Metoda ustawia identyfikator elementu w encji additional
     * @param additionalEntityElementId identyfikator elementu encji dodatkowej
     */
    public void setAdditionalEntityElementId(Integer additionalEntityElementId)
    {
        _additionalEntityElementId = additionalEntityElementId;
    }

    /**
     * Metoda pobiera identyfikator atrybutu
     * @return identyfikator atrybutu
     */
    public Integer getAttributeId()
    {
        return _attributeId;
    }


    /**
     * Metoda ustawia identyfikator atrybutu
     * @param attributeId identyfikator atrybutu
     */
    public void setAttributeId(Integer attributeId)
    {
        _attributeId = attributeId;
    }

    /**
     * Metoda pobiera identyfikator elementu w encji,
     * w którego kontekście zdjęcie jest dostępne
     * @return identyfikator elementu
     */
    public Integer getConcernsEntityElementId()
    {
        return _concernsEntityElementId;
    }

    /**
     * Metoda ustawia identyfikator elementu w encji,
     * w którego kontekście zdjęcie jest dostępne
     * @param concernsEntityElementId identyfikator elementu
     */
    public void setConcernsEntityElementId(Integer concernsEntityElementId)
    {
        _concernsEntityElementId = concernsEntityElementId;
    }

    /**
     * Metoda pobiera identyfikator encji,
     * w którego kontekście zdjęcie jest dostępne
     * @return identyfikator encji
     */
    public Integer getConcernsEntityId()
    {
        return _concernsEntityId;
    }

    /**
     * Metoda ustawia identyfikator encji,
     * w którego kontekście zdjęcie jest dostępne
     * @param concernsEntityId identyfikator encji
     */
    public void setConcernsEntityId(Integer concernsEntityId)
    {
        _concernsEntityId = concernsEntityId;
    }

    /**
     * Metoda pobiera identyfikator typu kontekstu
     * @return identyfikator typu
     */
    public Integer getContextType()
    {
        return _contextTypeId;
    }

    /**
     * Metoda ustawia identyfikator typu kontekstu
     * @param contextType identyfikator typu
     */
    public void setContextType(Integer contextType)
    {
        _contextTypeId = contextType;
    }

    /**
     * Metoda pobiera identyfikator definicji
     * @return identyfikator definicji
     */
    public Integer getDefinitionId()
    {
        return _definitionId;
    }


    /**
     * Metoda ustawia identyfikator definicji
     * @param definitionId  identyfikator definicji
     */
    public void setDefinitionId(Integer definitionId)
    {
        _definitionId = definitionId;
    }

    /**
     * Metoda pobiera identyfikator elementu w encji, do której zdjęcie zostało przypisane
     * @return identyfikator elementu
     */
    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    /**
     * Metoda ustawia identyfikator elementu w encji, do której zdjęcie zostało przypisane
     * @param entityElementId identyfikator elementu
     */
    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    /**
     * Metoda pobiera identyfikator encji, do której zdjęcie zostało przypisane
     * @return identyfikator encji
     */
    public Integer getEntityId()
    {
        return _entityId;
    }

    /**
     * Metoda ustawia identyfikator encji, do której zdjęcie zostało przypisane
     * @param entityId identyfikator encji
     */
    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    /**
     * Metoda pobiera identyfikator elementu w encji linii,
     * w którego kontekście zdjęcie jest dostępne
     * @return identyfikator elementu
     */
    public Integer getLineEntityElementId()
    {
        return _lineEntityElementId;
    }


    /**
     * Metoda ustawia identyfikator elementu w encji linii,
     * w którego kontekście zdjęcie jest dostępne
     * @param lineEntityElementId identyfikator elementu
     */
    public void setLineEntityElementId(Integer lineEntityElementId)
    {
        _lineEntityElementId = lineEntityElementId;
    }

    /**
     * Metoda pobiera identyfikator encji linii,
     * w którego kontekście zdjęcie jest dostępne
     * @return identyfikator encji
     */
    public Integer getLineEntityId()
    {
        return _lineEntityId;
    }

    /**
     * Metoda ustawia identyfikator encji linii,
     * w którego kontekście zdjęcie jest dostępne
     * @param lineEntityId identyfikator encji
     */
    public void setLineEntityId(Integer lineEntityId)
    {
        _lineEntityId = lineEntityId;
    }

    /**
     * Metoda pobiera identyfikator słownika nadrzędnego
     * @return identyfikator definicji
     */
    public Integer getLinkedDefinitionId()
    {
        // Returns the value written by setLinkedDefninitionId or by the long constructor.
        return _linkedDefninitionId;
    }

    /**
     * Metoda pobiera identyfikator elementu encji nadrzędnej dla danego atrybutu
     * @return identyfikator elementu encji
     */
    public Integer getLinkedEntityElementId()
    {
        return _linkedEntityElementId;
    }

    /**
     * Metoda ustawia identyfikator elementu encji nadrzędnej dla danego atrybutu
     * @param linkedEntityElementId identyfikator elementu encji
     */
    public void setLinkedEntityElementId(Integer linkedEntityElementId)
    {
        _linkedEntityElementId = linkedEntityElementId;
    }

    /**
     * Metoda pobiera identyfikator encji nadrzędnej dla danego atrybutu
     * @return identyfikator encji
     */
    public Integer getLinkedEntityId()
    {
        return _linkedEntityId;
    }

    /**
     * Metoda ustawia identyfikator encji nadrzędnej dla danego atrybutu
     * @param linkedEntityId identyfikator encji
     */
    public void setLinkedEntityId(Integer linkedEntityId)
    {
        _linkedEntityId = linkedEntityId;
    }

    /**
     * Returns the linked type identifier, or null if it was never set.
     */
    public Integer getLinkedTypeId()
    {
        return _linkedTypeId;
    }

    /**
     * Plain assignment with no validation; null is accepted.
     */
    public void setLinkedTypeId(Integer linkedTypeId)
    {
        _linkedTypeId = linkedTypeId;
    }

    /**
     * Metoda pobiera identyfikator roli partnera
     * @return identyfikator roli partnera
     */
    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    /**
     * Metoda ustawia identyfikator roli partnera
     * @param partyRoleId identyfikator roli partnera
     */
    public void setPartyRoleId(Integer partyRoleId)
    {
        _partyRoleId = partyRoleId;
    }

    /**
     * Metoda pobiera nazwę(skrót nazwy) roli partnera
     * @return nazwa(skrót nazwy) roli partnera
     */
    public String getPartyRoleName()
    {
        return _partyRoleName;
    }

    /**
     * Metoda pobiera nazwę(skrót nazwy) roli partnera
     * @return nazwa(skrót nazwy) roli partnera
     */
    @Nullable
    @Override
    public String getPartyRoleShortName()
    {
        // Returns the same field as getPartyRoleName. The interface expects a short name, and this
        // class keeps only one name value, which can be null.
        return _partyRoleName;
    }

    /**
     * Boolean wrapper, so three values are possible: true, false, and null when no value was
     * given.
     */
    public Boolean getUIShowInContext()
    {
        return _uIShowInContext;
    }

    public void setUIShowInContext(Boolean uIShowInContext)
    {
        _uIShowInContext = uIShowInContext;
    }

    /**
     * Setter for the value read by getLinkedDefinitionId.
     */
    public void setLinkedDefninitionId(Integer linkedDefinitionId)
    {
        this._linkedDefninitionId = linkedDefinitionId;
    }

    /**
     * Multi-line diagnostic text. Entity and context type are shown by their enum names, and every
     * other value is shown as a raw number or "null".
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // A null entity id gives an empty entry instead of a type name. A non-null id is mapped
        // through EntityType.getType before name() is called.
        result.append("[Entity] :").append(_entityId != null ? EntityType.getType(_entityId).name(): "");
        result.append(" [EntityElementId] :").append(_entityElementId);
        result.append("\n[AttributeId] :").append(_attributeId);
        // A null context type gives an empty entry. Otherwise the id is mapped through
        // PhotoHistoryContextType.getType.
        result.append("\n[ContextType] :").append(_contextTypeId != null ? PhotoHistoryContextType.getType(_contextTypeId).name() : "");
        result.append("\n[DefinitionId] :").append(_definitionId);
        result.append("\n[PartyRoleId] :").append(_partyRoleId);
        result.append(" [PartyRoleName] :").append(_partyRoleName);
        result.append("\n[UIShowInContextId] :").append(_uIShowInContext);
        result.append("\n[AdditionalEntityElementId] :").append(_additionalEntityElementId);
        result.append("\n[LineEntityId]:").append(_lineEntityId);
        result.append(" [LineEntityElementId]:").append(_lineEntityElementId);
        result.append("\n[ConcernsEntityId]:").append(_concernsEntityId);
        result.append(" [ConcernsEntityElementId]:").append(_concernsEntityElementId);
        result.append("\n[LinkedEntityId]:").append(_linkedEntityId);
        result.append(" [LinkedEntityElementId]:").append(_linkedEntityElementId);
        result.append("\n[LinkedDefinitionId]:").append(_linkedDefninitionId);
        result.append("\n[LinkedTypeId]:").append(_linkedTypeId);
        return result.toString();
    }
}
