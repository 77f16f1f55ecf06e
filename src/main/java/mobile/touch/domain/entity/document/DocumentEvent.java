package mobile.touch.domain.entity.document;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Document event entity element. Instances share the static entity descriptor.
 */
public class DocumentEvent extends TouchEntityElement
{
	/// <summary>
	/// Encja (EntityElement) dla tego typu.
	/// </summary>
	private static final Entity _entity = EntityType.DocumentEvent.getEntity();
	
	/// <summary>
	/// Data utworzenia.
	/// </summary>
	private Date _createDate;
    
	/// <summary>
    /// Identyfikator zdarzenia.
    /// </summary>
    private int _documentEventId;
    
    /// <summary>
    /// Komentarz.
    /// </summary>
    private String _remarks;
    
    /// <summary>
    /// Identyfikator typu zdarzenia.
    /// </summary>
    private Integer _documentEventTypeId;
    
    /// <summary>
    /// Identyfikator dokumentu.
    /// </summary>
    private Integer _documentId;
    
    /// <summary>
    /// Identyfikator elementu encji źródła.
    /// </summary>
    private Integer _sourceEntityElementId;
    
    /// <summary>
    /// Identyfikator encji źródła.
    /// </summary>
    private Integer _sourceEntityId;
    
    /// <summary>
    /// Identyfikator roli partnera użytkownika.
    /// </summary>
    private Integer _userPartyRoleId;
    
    /**
    * Dostępna domyślna metoda konstruująca. 
    */
    public DocumentEvent()
    {
    	super(_entity);
    }
    
    /**
     * Tworzy obiekt.
     * @param documentEventTypeId Identyfikator typu zdarzenia dokumentu.
     * @param documentId Identyfikator Dokumentu.
     * @param sourceEntityId Identyfikator encyjny źródła (np. formatki).
     * @param sourceEntityElementId Identyfikator elementu encji źródła.
     * @param userPartyRoleId Identyfikator role partnera użytkownika.
     */
    public DocumentEvent(Integer documentEventTypeId, Integer documentId, Integer sourceEntityId, Integer sourceEntityElementId, Integer userPartyRoleId)
    {
    	super(_entity);
    	
    	this._documentEventTypeId = documentEventTypeId;
    	this._documentId = documentId;
    	this._sourceEntityElementId = sourceEntityElementId;
    	this._sourceEntityId = sourceEntityId;
    	this._userPartyRoleId = userPartyRoleId;
    }
    
    /**
	 * Odnajduje element encji.
	 * 
	 * @param id
	 *            identyfikator obiektu
	 * @return Element encji dokumentu.
	 */
	public static DocumentEvent find(int id) throws Exception
	{
		// Looks up by the "DocumentEventId" identity key. The result is cast to DocumentEvent.
		EntityIdentity entityIdentity = new EntityIdentity("DocumentEventId", id);
		DocumentEvent result = (DocumentEvent) EntityElementFinder.find(
				entityIdentity, _entity);

		return result;
	}
	
	public Date getCreateDate()
	{
		return _createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this._createDate = createDate;
	}
	
	public Integer getDocumentEventTypeId()
	{
		return _documentEventTypeId;
	}
	
	public void setDocumentEventTypeId(Integer documentEventTypeId)
	{
		this._documentEventTypeId = documentEventTypeId;
	}

	public Integer getDocumentId()
	{
		return _documentId;
	}
	
	public void setDocumentId(Integer documentId)
	{
		this._documentId = documentId;
	}

	/**
	 * Returns 0 when no id was set, because the field is a primitive int.
	 */
	public Integer getId()
	{
		return _documentEventId;
	}
	
	/**
	 * The Integer is unboxed into an int field, so passing null throws NullPointerException.
	 */
	public void setId(Integer documentEventId)
	{
		this._documentEventId = documentEventId;
	}

	public String getRemarks()
	{
		return _remarks;
	}
	
	public void setRemarks(String remarks)
	{
		this._remarks = remarks;
	}

	public Integer getSourceEntityElementId()
	{
		return _sourceEntityElementId;
	}
	
	public void setSourceEntityElementId(Integer sourceEntityElementId)
	{
		this._sourceEntityElementId = sourceEntityElementId;
	}

	public Integer getSourceEntityId()
	{
		return _sourceEntityId;
	}
	
	public void setSourceEntityId(Integer sourceEntityId)
	{
		this._sourceEntityId = sourceEntityId;
	}

	public Integer getUserPartyRoleId()
	{
		return _userPartyRoleId;
	}
	
	public void setUserPartyRoleId(Integer userPartyRoleId)
	{
		this._userPartyRoleId = userPartyRoleId;
	}    
}
