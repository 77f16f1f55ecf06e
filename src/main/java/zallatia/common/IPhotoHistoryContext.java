/*
 * Context for a photo history, holding entity and element ids, the concerns, linked, line and
 * additional ids, a definition, attribute, party role and a show-in-context flag. Setters exist
 * for most of these, and fillEntityData takes an EntityData. The setter for the linked definition
 * id is named setLinkedDefninitionId.
 */
package zallatia.common;

import android.support.annotation.Nullable;

import zallatia.common.entity.EntityData;

public interface IPhotoHistoryContext {

    @Nullable
    Integer getEntityId();

    @Nullable
    Integer getEntityElementId();

    @Nullable
    Integer getContextType();

    Integer getConcernsEntityId();

    Integer getConcernsEntityElementId();

    Integer getLinkedEntityId();

    Integer getLinkedEntityElementId();

    @Nullable
    Integer getAdditionalEntityElementId();

    @Nullable
    Integer getDefinitionId();

    @Nullable
    Integer getAttributeId();

    @Nullable
    Integer getPartyRoleId();

    /**
     * Has no setter here, unlike the ids, so its value comes only from the implementation.
     */
    @Nullable
    String getPartyRoleShortName();

    Integer getLineEntityId();

    Integer getLineEntityElementId();

    Integer getLinkedTypeId();

    @Nullable
    Boolean getUIShowInContext();

    Integer getLinkedDefinitionId();

    void setUIShowInContext(Boolean UIShowInContext);

    void setEntityId(Integer entityId);

    void setConcernsEntityId(Integer concernsEntityId);

    void setConcernsEntityElementId(Integer concernsEntityElementId);

    void setLinkedEntityId(Integer linkedEntityId);

    void setLinkedEntityElementId(Integer linkedEntityElementId);

    void setLineEntityId(Integer lineEntityId);

    void setLineEntityElementId(Integer lineEntityElementId);

    void setLinkedTypeId(Integer linkedTypeId);

    void setContextType(Integer type);

    void setDefinitionId(Integer definitionId);

    void setAttributeId(Integer attributeId);

    void setPartyRoleId(Integer partyRoleId);

    void setEntityElementId(Integer entityElementId);

    void setAdditionalEntityElementId(Integer additionalEntityElementId);

    void setLinkedDefninitionId(Integer linkedDefninitionId);
    void fillEntityData(EntityData entityData);
}
