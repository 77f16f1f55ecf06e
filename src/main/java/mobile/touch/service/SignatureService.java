/*
 * Creates the signature collections that an ISignatureSupport object needs and checks whether any
 * of their signatures are available. getSignaturesCollections finds collection assignments by the
 * object's signature entity id and element id. For each assignment it loads the collection
 * definition and the signature definitions, both cached per service instance under the collection
 * definition id. It then creates one Signature for each definition whose origin the support object
 * accepts, and sets the signer or the related party role from that origin. The repositories come
 * from the constructor, and clearSignatures and hasAnySignatures work on lists that
 * getSignaturesCollections returns.
 */
package mobile.touch.service;

import android.annotation.SuppressLint;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.signature.Signature;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.signature.SignatureCollectionAssignment;
import mobile.touch.domain.entity.signature.SignatureCollectionDefinition;
import mobile.touch.domain.entity.signature.SignatureDefinition;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.signature.SignatureCollectionAssignmentRepository;
import mobile.touch.repository.signature.SignatureDefinitionRepository;

import neon.core.rules.RulesManager;

@SuppressLint("UseSparseArrays")
public class SignatureService
{
	private final ISignatureSupport _signatureSupportObject;
	
	private SignatureCollectionAssignmentRepository _signatureCollectionAssignmentRepository;
	private SignatureDefinitionRepository _signatureDefinitionRepository;
	private PartyRoleRepository _partyRoleRepository;
	
	/**
	 * Holds only definitions that were found, so an id with no definition is looked up again on
	 * every request.
	 */
	private Map<Integer, SignatureCollectionDefinition> _signatureCollectionDefinitions = new HashMap<Integer, SignatureCollectionDefinition>();
	/**
	 * Signature definitions per collection definition id; a null repository result is not stored.
	 */
	private Map<Integer, List<SignatureDefinition>> _signatureDefinitions = new HashMap<Integer, List<SignatureDefinition>>();
	
	public SignatureService(ISignatureSupport signatureSupportObject)
	{
		_signatureSupportObject = signatureSupportObject;

		// If a repository constructor throws, the error goes to ExceptionHandler and that
		// repository field and the ones after it stay null.
		try
		{
			_signatureCollectionAssignmentRepository = new SignatureCollectionAssignmentRepository(null);
			_signatureDefinitionRepository = new SignatureDefinitionRepository(null);
			_partyRoleRepository = new PartyRoleRepository(null);
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
	}
	
	/**
	 * A failure in one collection is handled and the loop goes on, so the other collections are
	 * still cleared. The list itself is then emptied, so it must be modifiable.
	 */
	public void clearSignatures(List<SignatureCollection> signatureCollections)
	{
		for (SignatureCollection signatureCollection : signatureCollections)
		{
			try
			{
				signatureCollection.clearSignatures();	
			}
			catch (Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
		
		signatureCollections.clear();
	}
	
	/**
	 * Returns an empty list when there is no support object. If an exception occurs partway
	 * through, the collections already added are still returned.
	 */
	public List<SignatureCollection> getSignaturesCollections()
	{
		List<SignatureCollection> signaturesCollections = new ArrayList<SignatureCollection>();
		
		try
		{
			if (_signatureSupportObject != null)
			{
				EntityIdentity assignmentEntityIdentity = new EntityIdentity();

				// Assignments are looked up by the signature entity ids, while the collections
				// built below are stamped with the object entity ids, which come from separate
				// getters.
				assignmentEntityIdentity.addValue(
						"EntityId",
						_signatureSupportObject.getSignatureEntityId());
					
				assignmentEntityIdentity.addValue(
						"EntityElementId",
						_signatureSupportObject.getSignatureEntityElementId());
			
				List<SignatureCollectionAssignment> signatureCollectionAssignmentCollection = _signatureCollectionAssignmentRepository.
						findCollection(assignmentEntityIdentity);
				
				for (SignatureCollectionAssignment signatureCollectionAssignment : signatureCollectionAssignmentCollection)
				{
					Integer signatureCollectionDefinitionId = signatureCollectionAssignment.getSignatureCollectionDefinitionId();
					SignatureCollectionDefinition signatureCollectionDefinition = getSignatureCollectionDefinition(signatureCollectionDefinitionId);
					
					SignatureCollection signatureCollection = new SignatureCollection();
					
					signatureCollection.setEntityId(_signatureSupportObject.getObjectEntityId());
					signatureCollection.setEntityElementId(_signatureSupportObject.getObjectEntityElementId());

					signatureCollection.setSignatureCollectionDefinitionId(signatureCollectionDefinitionId);
					signatureCollection.setSignatureCollectionDefinition(signatureCollectionDefinition);
				
					List<SignatureDefinition> signatureDefinitions = getSignatureDefinitions(signatureCollectionDefinitionId);
				
					List<Signature> signatures = new ArrayList<Signature>();
				
					for (SignatureDefinition signatureDefinition : signatureDefinitions)
					{
						// The origin stays null when the definition has no origin id.
						SignatureOrigin signatureOrigin = null;
						Integer signatureOriginId = signatureDefinition.getSignatureOriginId();
					
						if (signatureOriginId != null)
						{
							signatureOrigin = SignatureOrigin.getType(signatureOriginId);
						}
				
						Integer partyRoleId = null;

						if(_signatureSupportObject.availableForSignatureOrigin(signatureOrigin))
						{
							ApplicationInfo appInfo = ApplicationContext.getInstance().getApplicationInfo();
							Signature signature = new Signature();
					
							signature.setSignatureDefinitionId(signatureDefinition.getSignatureDefinitionId());
							signature.setSignatureDefinition(signatureDefinition);
						
							Integer signedByPartyRoleId = null;
						
							// The executor, client and execution-level origins set who signs. The
							// two related origins instead set a party role and leave the signer
							// null.
							switch(signatureOrigin)
							{
								case SignatureOriginExecutor:
									
									signedByPartyRoleId = appInfo.getUserId();
									
									break;
									
								case SignatureOriginClient:
									
									signedByPartyRoleId = _signatureSupportObject.getSignatureClientPartyRoleId();
									
									break;
									
								case SignatureOriginExecutorRelated:
									
									partyRoleId = appInfo.getUserId();
									
									break;
									
								case SignatureOriginClientRelated:
									
									partyRoleId = _signatureSupportObject.getSignatureClientPartyRoleId();
									
									break;
									
								case SignatureOriginExecutionLevel:
									
									signedByPartyRoleId = _signatureSupportObject.getConcernsPartyRoleId();
									
									break;
							}
					
							signature.setSignedByPartyRoleId(signedByPartyRoleId);
							
							// Only the related origins reach this branch, and only they cost an
							// extra repository lookup for the role type.
							if(partyRoleId != null)
							{
								//Signature have different party role
								signature.setPartyRoleId(partyRoleId);
								Integer partyRoleTypeId = _partyRoleRepository.getPartyRoleType(partyRoleId);
								signature.setPartyRoleTypeId(partyRoleTypeId);
							}
							
							signatures.add(signature);
						}
					}
					
					signatureCollection.addAllSignatures(signatures);
					signaturesCollections.add(signatureCollection);	
				}
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
		
		return signaturesCollections;
	}
	
	/**
	 * Returns true when at least one signature, with an origin the support object accepts, has an
	 * availability rule set that evaluates to true. Signatures with no rule set never count. Every
	 * rule is evaluated because the loop does not stop early, and exceptions from rules reach the
	 * caller. A null list gives false.
	 */
	public boolean hasAnySignatures(List<SignatureCollection> signaturesCollections) throws Exception
	{
		boolean result = false;
		
		if (signaturesCollections != null)
		{
			RulesManager rulesManager = RulesManager.getInstance(); 
			
			for (SignatureCollection signatureColllection : signaturesCollections)
			{
				List<Signature> signatures = signatureColllection.getSignatures();
				
				for (Signature signature : signatures)
				{
					SignatureOrigin signatureOrigin = signature.getSignatureOrigin();
					
					if (_signatureSupportObject.availableForSignatureOrigin(signatureOrigin))
					{
					
						Integer availabiltyRuleSetId = signature.getAvailabilityRuleSetId();
					
						if (availabiltyRuleSetId != null)
						{
							boolean available = rulesManager.calculateFromRule(
									availabiltyRuleSetId,
									true,
									_signatureSupportObject);
						
							// Once result is true it stays true, whatever later rules return.
							if (result || available)
							{
								result = true;
							}
						}	
					}
				}
			}
		}
		
		return result;
	}
		
	/**
	 * Uses the cache first and falls back to SignatureCollectionDefinition.find. A null result is
	 * returned without being cached.
	 */
	private SignatureCollectionDefinition getSignatureCollectionDefinition(Integer signatureCollectionDefinitionId) throws Exception
	{
		SignatureCollectionDefinition result = _signatureCollectionDefinitions.get(signatureCollectionDefinitionId);
		
		if (result == null)
		{
			result = SignatureCollectionDefinition.find(signatureCollectionDefinitionId);
			
			if (result != null)
			{
				_signatureCollectionDefinitions.put(signatureCollectionDefinitionId, result);
			}
		}

		return result;
	}
	
	/**
	 * The repository is queried by SignatureCollectionDefinitionId, and the list it returns is
	 * cached as is, so later calls return that same list instance.
	 */
	private List<SignatureDefinition> getSignatureDefinitions(Integer signatureCollectionDefinitionId) throws Exception
	{
		List<SignatureDefinition> result = _signatureDefinitions.get(signatureCollectionDefinitionId);
		
		if (result == null)
		{
			EntityIdentity entityIdentity = new EntityIdentity("SignatureCollectionDefinitionId",
					signatureCollectionDefinitionId);
			
			result = _signatureDefinitionRepository.findCollection(entityIdentity);

			if (result != null)
			{
				_signatureDefinitions.put(signatureCollectionDefinitionId, result);
			}
		}
		
		return result;
	}
}
