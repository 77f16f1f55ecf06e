/*
 * Holds one row of container details for ContainerInfoAdapter, in one of three shapes chosen by
 * the constructor. The first shape is component data: component, definition and repository ids,
 * control, extension, query, configuration flag and identifier. The second is entity data: id,
 * type, field mapping and value. The third is a single entity string. Fields a constructor leaves
 * unset stay at 0 or null, and the adapter treats 0 and null as absent and skips those rows.
 */
package zallatia.controls.binaryfile.views;

public class ContainerInfo {
    int _compId;
    int _defId;
    int _repId;

    String _controlName;
    String _extName;
    String _query;

    /**
     * Kept as text, not a boolean, and shown as given after " konfigurowalny: ". It has a getter
     * but no setter.
     */
    String _isBusinessConfigurationOn;
    String _controlIdentifier;

    int _entityId;
    String _entityType;
    String _entityFM;
    String _entityValue;

    String _entity;




    /**
     * Fills only the component group, so the entity fields stay 0 and null and the adapter draws
     * no entity rows for this object. A zero id here also hides its own row; for example, defId 0
     * gives no " definicja" line.
     */
    public ContainerInfo(int compId, int defId, int repId, String aControlName, String extName, String query, String isBusinessConfigurationOn, String aControlIdentifier) {
        _compId = compId;
        _defId = defId;
        _repId = repId;
        _controlName = aControlName;
        _extName = extName;
        _query = query;
        _isBusinessConfigurationOn = isBusinessConfigurationOn;
        _controlIdentifier = aControlIdentifier;
    }


    /**
     * Fills only the entity group. An entityId of 0 suppresses the "Encja:" header and id row, yet
     * the type, field mapping and value rows still show when they are non-null.
     */
    public ContainerInfo(int entityId, String entityType, String entityFM, String entityValue) {
        _entityId = entityId;
        _entityType = entityType;
        _entityFM = entityFM;
        _entityValue = entityValue;
    }

    /**
     * Holds a lone entity text, which the adapter shows as a shaded heading row with no prefix.
     */
    public ContainerInfo(String entity) {
        _entity = entity;
    }


    public int getCompId() {
        return _compId;
    }

    public void setCompId(int _compId) {
        this._compId = _compId;
    }

    public String getControlIdentifier() { return _controlIdentifier; }

    public void setControlIdentifier(String _controlIdentifier) { this._controlIdentifier = _controlIdentifier; }

    public String getControlName() { return _controlName; }

    public void setControlName(String aControlName) {
        _controlName = aControlName;
    }

    public int getDefId() {
        return _defId;
    }

    public void setDefId(int _defId) {
        this._defId = _defId;
    }

    public String getEntity() {
        return _entity;
    }

    public void setEntity(String _entity) {
        this._entity = _entity;
    }

    public String getEntityFM() {
        return _entityFM;
    }

    public void setEntityFM(String _entityFM) {
        this._entityFM = _entityFM;
    }

    public int getEntityId() {
        return _entityId;
    }

    public void setEntityId(int _entityId) {
        this._entityId = _entityId;
    }

    public String getEntityType() {
        return _entityType;
    }

    public void setEntityType(String _entityType) { this._entityType = _entityType; }

    public String getEntityValue() {
        return _entityValue;
    }

    public void setEntityValue(String _entityValue) {
        this._entityValue = _entityValue;
    }

    public String getExtName() {
        return _extName;
    }

    public void setExtName(String anExtName) {
        _extName = anExtName;
    }

    public String getIsBusinessConfigurationOn() {
        return _isBusinessConfigurationOn;
    }

    public String getQuery() {
        return _query;
    }

    public void setQuery(String _query) {
        this._query = _query;
    }

    public int getRepId() {
        return _repId;
    }

    public void setRepId(int _repId) {
        this._repId = _repId;
    }
}
