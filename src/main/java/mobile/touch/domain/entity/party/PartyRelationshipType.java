package mobile.touch.domain.entity.party;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Read-only description of a relationship type between parties. It holds names for each side and
 * the rule-set ids for adding, editing and removing a relationship. Every field is final and is
 * set only by the constructor.
 */
public class PartyRelationshipType extends TouchEntityElement
{
    /** Encja klasy. */
    private static final Entity _entity = EntityType.PartyRelationshipType.getEntity();
    /** Unikalny identyfikator. **/
    private final Integer _id;
    /** Identyfikator zbioru reguł walidacji dla dodawania powiązania. **/
    private final Integer _additionRuleSetId;
    /** Identyfikator zbioru reguł walidacji dla edycji powiązania. **/
    private final Integer _editionRuleSetId;
    /** Identyfikator zbioru reguł walidacji dla usunięcia powiązania. **/
    private final Integer _removalRuleSetId;
    /** Nazwa. **/
    private final String _name;
    /** Nazwa client side. **/
    private final String _clientSideName;
    /** Nazwa supplier side. **/
    private final String _supplierSideName;

    /** Konstruktor. **/
    public PartyRelationshipType(Integer id, Integer additionRuleSetId, Integer editionRuleSetId, Integer removalRuleSetId,
                                 String name, String clientSideName, String supplierSideName)
    {
        super(_entity);

        _id = id;
        // The rule-set ids are Integer, so null can be stored and is returned unchanged by the
        // getters.
        _additionRuleSetId = additionRuleSetId;
        _editionRuleSetId = editionRuleSetId;
        _removalRuleSetId = removalRuleSetId;
        _name = name;
        _clientSideName = clientSideName;
        _supplierSideName = supplierSideName;
    }

    /** Odnajduje obiekt na podstawie przekazanych parametrów. **/
    public static PartyRelationshipType find(int id)
            throws Exception
    {
        // Looked up by "PartyRelationshipTypeId", and the found element is cast to this class.
        EntityIdentity entityIdentity = new EntityIdentity("PartyRelationshipTypeId", id);
        return (PartyRelationshipType) EntityElementFinder.find(entityIdentity, _entity);
    }

    /** Pobiera identyfikator zbioru reguł walidacji dla dodawania relacji. **/
    public Integer getAdditionRuleSetId()
    {
        return _additionRuleSetId;
    }

    /** Pobiera nazwę po stronie klienta . **/
    public String getClientSideName()
    {
        return _clientSideName;
    }

    /** Pobiera identyfikator zbioru reguł walidacji dla edycji relacji. **/
    public Integer getEditionRuleSetId()
    {
        return _editionRuleSetId;
    }

    /** Pobiera identyfikator. **/
    public Integer getId()
    {
        return _id;
    }

    /** Pobiera nazwę. **/
    public String getName()
    {
        return _name;
    }

    /** Pobiera identyfikator zbioru reguł walidacji dla usunięcia relacji. **/
    public Integer getRemovalRuleSetId()
    {
        return _removalRuleSetId;
    }

    /** Pobiera nazwę po stronie dostawcy. **/
    public String getSupplierSideName()
    {
        return _supplierSideName;
    }

}
