/*
 * Persists signature collections in dbo_SignatureCollection together with the signatures they
 * contain and those signatures' image files. modify picks an id, reusing the existing one or
 * taking a new one from the table pool, and then inserts, updates or deletes the row according to
 * the entity state. Inserts and updates run in one connector transaction that also saves each
 * signature through SignatureRepository. Where a saved signature has a file, that transaction also
 * records an attribute value and a photo value for it. modifyCollections stamps the owning entity
 * element id on each collection before calling modify. find reads one row back as an Unchanged
 * SignatureCollection without filling its signatures.
 */
package mobile.touch.repository.signature;

import android.graphics.Bitmap;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.signaturebag.SignatureFile;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.SystemAttribute;
import mobile.touch.domain.entity.signature.Signature;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributePhotoValueRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SignatureCollectionRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectQuery =
        "select EntityElementId, EntityId, SignatureCollectionDefinitionId, SignatureCollectionId from dbo_SignatureCollection";
	/**
	 * Key under which TablePoolRepository hands out new SignatureCollectionId values.
	 */
	private final static String TableName = "dbo_SignatureCollection";
    private static final String DeleteQuery =
            "delete from dbo_SignatureCollection where SignatureCollectionId = @SignatureCollectionId";
    /**
     * The @ names here match the four parameters that createParams always builds, so InsertQuery
     * and UpdateQuery share one parameter list.
     */
    private static final String InsertQuery =
        "insert into dbo_SignatureCollection ( EntityElementId, EntityId, SignatureCollectionDefinitionId, SignatureCollectionId ) values ( @EntityElementId, @EntityId, @SignatureCollectionDefinitionId, @SignatureCollectionId)";
    /**
     * Updates by SignatureCollectionId only; the id column itself is never rewritten.
     */
    private static final String UpdateQuery =
        "update dbo_SignatureCollection set EntityElementId = @EntityElementId, EntityId = @EntityId, SignatureCollectionDefinitionId = @SignatureCollectionDefinitionId where SignatureCollectionId = @SignatureCollectionId";
    
    /**
     * These three helpers are used only by modifySignatures while a collection is inserted or
     * updated.
     */
    private final AttributePhotoValueRepository _attributePhotoValueRepository;
    private final AttributeValueRepository _attributeValueRepository;
    private final SignatureRepository _signatureRepository;

	public SignatureCollectionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
		
		// Two helpers are built directly with a null identity, while the attribute value
		// repository comes from RepositoryFactory and is cast to its concrete type.
		_attributePhotoValueRepository = new AttributePhotoValueRepository(null);
		_attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		_signatureRepository = new SignatureRepository(null);
    }
	
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        SignatureCollection entity = null;

        // Only the first row is mapped and its signatures list is not loaded; no row gives null.
        if (reader.nextResult())
        {
            int[] indexTable = this.createIndexTable(reader);

            entity = this.createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		SignatureCollection signatureCollection = (SignatureCollection)item;
		
		int signatureCollectionId = 0;
		Integer signatureCollectionIdObj = signatureCollection.getSignatureCollectionId();
		// A null or zero id means the collection has no row yet, so a fresh id is drawn from the
		// table pool; for example, null draws the next pool value, while 42 is kept and used as
		// is.
		if (signatureCollectionIdObj == null || signatureCollectionIdObj == 0)
        {
            TablePool tablePool = (new TablePoolRepository(null)).getNextUniqueId(TableName);
            signatureCollectionId = tablePool.getTableUniqueId();
        }
		else
			signatureCollectionId = signatureCollectionIdObj;
				
		//check if there is any signature added to the collection
		boolean hasSignatures = false;
		List<Signature> signatures = signatureCollection.getSignatures();
		// The loop stops at the first signature that has a value; an empty list leaves
		// hasSignatures false.
		for (Signature signature : signatures)
		{
			if (signature.hasValue())
			{
				hasSignatures = true;
				break;
			}			
		}
		
        // New or Changed collections with no valued signature are not written and come back in
        // their old state; Deleted removes the row whatever the signatures hold; Unchanged does
        // nothing.
        switch (item.getState())
        {
            case Unchanged:
                break;

            case New:
            	if (hasSignatures)
            		item = insertEntity(signatureCollection, signatureCollectionId);
            	break;

            case Changed:
            	if (hasSignatures)
            		item = updateEntity(signatureCollection, signatureCollectionId);
                break;
            
            case Deleted:
            	// deleteEntity returns null, so modify returns null for a deleted collection.
            	item = deleteEntity(signatureCollection, signatureCollectionId);
            	break;

            default:
                throw new LibraryException(Dictionary.getInstance().translate("6F906065-3FD8-4EFC-8A49-B00C8AC43911",
                		                                                      "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
	}
	
	/**
	 * Each collection gets the owner's id before modify so that inserted or updated rows point at
	 * it. The results of modify are discarded, so callers see only the in-place changes that
	 * insert and update make to each item, and deleted collections stay in the list.
	 */
	public void modifyCollections(final List<SignatureCollection> collections, final int entityElementId) throws Exception
	{
		for (SignatureCollection signatureCollection : collections)
		{
			signatureCollection.setEntityElementId(entityElementId);
			this.modify(signatureCollection);
		}
	}

    /**
     * Slots 0 to 3 follow createIndexTable: EntityElementId, EntityId,
     * SignatureCollectionDefinitionId and SignatureCollectionId.
     */
    private SignatureCollection createEntity(IDataReader reader, int[] indexTable)
    {
    	Integer entityElementId = reader.getInt32(indexTable[0]);
    	Integer entityId = reader.getInt32(indexTable[1]);
    	Integer signatureCollectionDefinitionId = reader.getInt32(indexTable[2]);
    	Integer signatureCollectionId = reader.getInt32(indexTable[3]);

        SignatureCollection result = new SignatureCollection();

        result.setEntityElementId(entityElementId);
        result.setEntityId(entityId);
        result.setSignatureCollectionDefinitionId(signatureCollectionDefinitionId);
        result.setSignatureCollectionId(signatureCollectionId);

        return result;
    }

    /**
     * Positions are looked up by name, so the column order in SelectQuery does not matter, but the
     * slot order that createEntity reads does.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[]
        { 
            reader.getOrdinal("EntityElementId"),
            reader.getOrdinal("EntityId"),
            reader.getOrdinal("SignatureCollectionDefinitionId"),
            reader.getOrdinal("SignatureCollectionId")
        };

        return result;
    }

    /**
     * The id comes in separately rather than from the item, because a new collection still carries
     * null or 0 at this point.
     */
    private List<DbParameter> createParams(SignatureCollection item, Integer id)
    {
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	DbParameterSingleValue param;

    	param = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(param);

        param = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(param);

        param = this.createParameter("@SignatureCollectionDefinitionId", DbType.Integer, item.getSignatureCollectionDefinitionId());
        parameterList.add(param);

        param = this.createParameter("@SignatureCollectionId", DbType.Integer, id);
        parameterList.add(param);

        return parameterList;
    }
	
    /**
     * Touches only the collection row, keyed by the id that modify chose, and runs as a single
     * statement on the connector.
     */
    private SignatureCollection deleteEntity(SignatureCollection item, int signatureCollectionId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue param = this.createParameter("@SignatureCollectionId", DbType.Integer, signatureCollectionId);
        parameterList.add(param);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        return null;
    }

	
	private SignatureCollection insertEntity(SignatureCollection item, int signatureCollectionId) throws Exception
    {
        try
        {
            // The collection row, its signatures and their attribute and photo values are written
            // in one transaction, so a failure in any of them rolls all of them back.
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = this.createParams(item, signatureCollectionId);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            //assign saved signature collection id
            item.setSignatureCollectionId(signatureCollectionId);     
            //modify all signatures contained in this collection
            modifySignatures(item, signatureCollectionId);

            // The state becomes Unchanged only after every write has succeeded; on an exception
            // the item keeps its New state, although its id has already been set.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Rolls back and rethrows the same exception so that the caller sees the original
            // failure.
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }
	
	/**
	 * Saves only signatures that have a value, giving each the collection id first so that its row
	 * points at this collection. When the saved copy carries a file, a new attribute value is
	 * added with entity type Signature, element set to the signature id and attribute set to
	 * SystemAttribute.Signature. A photo value is then stored under that attribute value id with
	 * photo id 1 and the file's type, size, name, thumbnail and path, compressed as PNG.
	 */
	private void modifySignatures(SignatureCollection signatureCollection, int signatureCollectionId) throws Exception
	{
		List<Signature> signatures = signatureCollection.getSignatures();
		for (Signature signature : signatures)
		{
			if (signature.hasValue())
			{
				signature.setSignatureCollectionId(signatureCollectionId);
				// The instance returned by SignatureRepository.modify is used from here on,
				// because its signature id keys the attribute and photo values below.
				Signature emptySignature = (Signature)_signatureRepository.modify(signature);
				SignatureFile signatureFile = emptySignature.getSignatureFile();
				if (signatureFile != null)
				{
					int entityTypeId = EntityType.Signature.getValue();
					int entityElementId = emptySignature.getSignatureId();
					int attributeId = SystemAttribute.Signature.getValue();
					Bitmap thumbnail = signatureFile.getThumbnail();
					String fileName = emptySignature.getSignatureName();
					String filePostfix = null;
					String fileType = signatureFile.getFileType();
					String attributeName = SystemAttribute.Signature.getName();
					// The file size is narrowed to int for the photo value.
					int fileSize = (int)signatureFile.getFileSize();
					int attributePhotoId = 1;
					// A fresh attribute value is added on every pass, including each time an
					// existing collection is updated.
					Integer attributeValueId = _attributeValueRepository.addAttributeValue(entityTypeId, entityElementId, attributeId, 
																						   null, null, null);
					AttributePhotoValue attributePhotoValue = new AttributePhotoValue(null, 0, entityTypeId, entityElementId, attributeId,
																					  null, null, null, null, 
																					  attributeValueId, attributePhotoId, filePostfix, fileType,
																					  fileSize, fileName, thumbnail, attributeName,
																					  1, true, null, null, null, 
																					  Bitmap.CompressFormat.PNG, null, null, null, null);
					attributePhotoValue.setPath(signatureFile.getPath());
            
					_attributePhotoValueRepository.modify(attributePhotoValue);
				}
			}
		}
	}
	
	/**
	 * Follows the same flow as insertEntity but rewrites the existing row by
	 * SignatureCollectionId, and every valued signature is saved again through modifySignatures.
	 */
	private SignatureCollection updateEntity(SignatureCollection item, int signatureCollectionId) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = this.createParams(item, signatureCollectionId);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            //assign saved signature collection id
            item.setSignatureCollectionId(signatureCollectionId);            
            //modify all signatures contained in this collection
            modifySignatures(item, signatureCollectionId);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // As in insertEntity, any failure rolls back the row update and all signature writes
            // before the exception is rethrown.
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }
}
