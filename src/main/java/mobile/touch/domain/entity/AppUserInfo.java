/*
 * Holds an application user's party role id, up to five organisation-structure entry ids keyed by
 * level 1 to 5, and a superior user id, and resolves them on demand. Entries are fetched through
 * OrgStructureEntry.find by id and kept in a per-instance map. The superior's name is fetched
 * through PartyRoleRepository and kept, so repeated reads usually avoid new lookups. The two
 * IDynamicEntitySupport overloads that take a dynamic entity id map a level to its entry or to one
 * of that entry's attribute values; the other two return null.
 */
package mobile.touch.domain.entity;

import android.util.SparseArray;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.entity.IDynamicEntitySupport;

public class AppUserInfo extends TouchEntityElement implements IDynamicEntitySupport
{
    public AppUserInfo(Integer partyRoleId, Integer orgStructureEntryId1
            , Integer orgStructureEntryId2, Integer orgStructureEntryId3, Integer orgStructureEntryId4
            , Integer orgStructureEntryId5, Integer superiorAppUserId)
    {
        // _entity is static, so it is set when the class loads, before this constructor runs, even
        // though it is declared further down.
        super(_entity);

        _partyRoleId = partyRoleId;

        // A null id leaves its level out of the array, so getOrgStructureEntryId for that level
        // returns null. Keys go in ascending order 1 to 5, which lets SparseArray.append add each
        // key at the end.
        if (orgStructureEntryId1 != null) _orgStructureEntryIds.append(1, orgStructureEntryId1);
        if (orgStructureEntryId2 != null) _orgStructureEntryIds.append(2, orgStructureEntryId2);
        if (orgStructureEntryId3 != null) _orgStructureEntryIds.append(3, orgStructureEntryId3);
        if (orgStructureEntryId4 != null) _orgStructureEntryIds.append(4, orgStructureEntryId4);
        if (orgStructureEntryId5 != null) _orgStructureEntryIds.append(5, orgStructureEntryId5);

        _superiorAppUserId = superiorAppUserId;
    }

    private static final Entity _entity = EntityType.AppUserInfo.getEntity();

    private String _superiorAppUserName;

    /**
     * Cache of entries already found, keyed by entry id rather than by level; only
     * getOrgStructureEntryByEntryId fills it.
     */
    private Map<Integer, OrgStructureEntry> _orgStructureEntries = new HashMap<>();
    /**
     * Level (1 to 5) to org-structure entry id; levels passed as null to the constructor are
     * absent.
     */
    private SparseArray<Integer> _orgStructureEntryIds = new SparseArray<>();
    private final Integer _partyRoleId;
    private Integer _superiorAppUserId;

    //region Find

    public static AppUserInfo find(int id) throws Exception
    {
      // Instances are looked up by party role id.
      EntityIdentity entityIdentity = new EntityIdentity("PartyRoleId", id);

      return (AppUserInfo)EntityElementFinder.find(entityIdentity, _entity);
    }

    //endregion

    //region Getters / Setters

    @Override
    public EntityElement getDynamicEntity(Integer connectedEntityId
            , Integer connectedEntityElementId, Object ruleOwner) throws Exception
    {
        return null;
    }

    @Override
    public EntityElement getDynamicEntity(Integer dynamicEntityId, Integer dynamicEntityFieldValue)
            throws Exception
    {
        EntityElement dynamicEntity = null;

        if (dynamicEntityId != null)
        {
            // Only the OrgStructureEntry entity type is resolved; any other type, or a null id or
            // field value, yields null. The field value is read as a level, so 2 returns the
            // level-2 entry, not the entry whose id is 2.
            if (dynamicEntityId == EntityType.OrgStructureEntry.getValue())
            {
                if (dynamicEntityFieldValue != null)
                {
                    dynamicEntity = this.getOrgStructureEntry(dynamicEntityFieldValue);
                }
            }
        }

        return dynamicEntity;
    }

    @Override
    public Object getDynamicEntityValue(Integer connectedEntityId, Integer connectedEntityElementId
            , Object ruleOwner) throws Exception
    {
        return null;
    }

    @Override
    public Object getDynamicEntityValue(Integer dynamicEntityId, Integer dynamicEntityFieldValue
            , Integer dynamicFeatureEntityId, Integer dynamicFeatureEntityElementId) throws Exception
    {
        Object value = null;

        if (dynamicEntityId != null)
        {
            if (dynamicEntityId == EntityType.OrgStructureEntry.getValue())
            {
                // The value is looked up only when the feature entity is Attribute, and then
                // dynamicFeatureEntityElementId is the attribute id. For example, field value 3
                // picks the level-3 entry and returns that attribute's value, or null if the entry
                // or the attribute is missing.
                if (dynamicEntityFieldValue != null && dynamicFeatureEntityId == EntityType.Attribute.getValue())
                {
                    OrgStructureEntry orgStructureEntry = this.getOrgStructureEntry(dynamicEntityFieldValue);
                    if (orgStructureEntry != null)
                    {
                        AttributeValue attributeValue = orgStructureEntry.getAttributeValue(dynamicFeatureEntityElementId);
                        if (attributeValue != null)
                        {
                            value = attributeValue.getValue();
                        }
                    }
                }
            }
        }

        return value;
    }

    public OrgStructureEntry getOrgStructureEntry(Integer level) throws Exception
    {
        Integer orgStructureEntryId = _orgStructureEntryIds.get(level);
        // Two steps: level to entry id here, then entry id to entity through the cache; an empty
        // level returns null without any lookup.
        return (orgStructureEntryId == null) ? null : getOrgStructureEntryByEntryId(orgStructureEntryId);
    }

    public OrgStructureEntry getOrgStructureEntryByEntryId(Integer orgStructureEntryId) throws Exception
    {
        OrgStructureEntry orgStructureEntry = _orgStructureEntries.get(orgStructureEntryId);
        // A null find result is not cached, so a later call for the same id queries again.
        if (orgStructureEntry == null) {
            orgStructureEntry = OrgStructureEntry.find(orgStructureEntryId);
            if (orgStructureEntry != null) {
                _orgStructureEntries.put(orgStructureEntryId, orgStructureEntry);
            }
        }

        return orgStructureEntry;
    }

    public Integer getOrgStructureEntryId(int level)
    {
        return _orgStructureEntryIds.get(level);
    }

    public Integer getOrgStructureEntryId1()
    {
        return getOrgStructureEntryId(1);
    }

    public Integer getOrgStructureEntryId2()
    {
        return getOrgStructureEntryId(2);
    }

    public Integer getOrgStructureEntryId3()
    {
        return getOrgStructureEntryId(3);
    }

    public Integer getOrgStructureEntryId4()
    {
        return getOrgStructureEntryId(4);
    }

    public Integer getOrgStructureEntryId5()
    {
        return getOrgStructureEntryId(5);
    }

    public Collection<Integer> getOrgStructureEntryIds() throws Exception
    {
        // A set, so an id used at more than one level appears once, and level order is not kept.
        Collection<Integer> result = new HashSet<>();

        for (int i = 0; i < _orgStructureEntryIds.size(); i++)
        {
            Integer orgStructureEntryId = _orgStructureEntryIds.valueAt(i);

            result.add(orgStructureEntryId);
        }

        return result;
    }

    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    public Integer getSuperiorAppUserId() { return  _superiorAppUserId; }

    public String getSupervisorPartyRoleName() throws Exception
    {
        // Fetched once and kept; nothing is fetched while the superior id is null, and a null name
        // from the repository means the next call queries again.
        if (_superiorAppUserName == null && _superiorAppUserId != null)
        {
            PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
            _superiorAppUserName = partyRoleRepository.getPartyRoleName(_superiorAppUserId);
        }

        return _superiorAppUserName;
    }

    //endregion
}
