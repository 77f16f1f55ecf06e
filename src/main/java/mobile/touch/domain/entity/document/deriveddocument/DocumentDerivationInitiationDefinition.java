/*
 * Immutable holder for how a derivation may be started: a required initiation mode id plus a
 * nullable availability rule set id and a nullable source document status id. All three are fixed
 * in the constructor and are only read through getters.
 */
package mobile.touch.domain.entity.document.deriveddocument;

public class DocumentDerivationInitiationDefinition
{
	private final int _documentDerivationInitiationModeId;
	private final Integer _availabilityRuleSetId;
	private final Integer _sourceDocumentStatusId;

	public DocumentDerivationInitiationDefinition(
			int documentDerivationInitiationModeId,
			Integer availabilityRuleSetId,
			Integer sourceDocumentStatusId)
	{
		_documentDerivationInitiationModeId = documentDerivationInitiationModeId;
		_availabilityRuleSetId = availabilityRuleSetId;
		_sourceDocumentStatusId = sourceDocumentStatusId;
	}

	public Integer getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}

	public int getDocumentDerivationInitiationModeId()
	{
		return _documentDerivationInitiationModeId;
	}

	public Integer getSourceDocumentStatusId()
	{
		return _sourceDocumentStatusId;
	}
}
