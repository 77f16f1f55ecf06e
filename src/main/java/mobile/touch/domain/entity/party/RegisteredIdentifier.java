/*
 * Holds one typed identifier value for a party, and optionally a party role, together with
 * validity dates and the ids of rules that decide whether the value is required, whether it is
 * editable, and how it is rewritten and checked. isRequired and isReadOnly evaluate RuleSets from
 * RulesManager against a context made of the owner entity (if any) followed by this element. The
 * main path is getValidateInfo("Identifier"). When a type id is present, it first rewrites the
 * value through the validation rules of the configured rule set. It then checks the value with an
 * Algorithm, or as required text, and merges the rule-set validation into that result. validate()
 * returns the base results plus Name and Identifier; the date checks run only when asked for by
 * property name.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.validationrule.ValidationRule;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;

import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class RegisteredIdentifier
		extends TouchPersistanceEntityElement
{
	//region Fields

	private static final int MaxIdentifierLength = 100;

	/**
	 * Descriptor shared by all instances and passed to the base constructor.
	 */
	protected static final Entity _entity = EntityType.RegisteredIdentifier.getEntity();

	private static final String IdentifierLengthErrorMessage = Dictionary.getInstance().translate("695704d7-0ac3-460d-92be-7bb8cf4089b8",
			"Identyfikator nie może być dłuższy niż", ContextType.UserMessage);

	private static final String IdentifierReqErrorMessage = Dictionary.getInstance().translate("234fa798-1027-47f2-8906-2ddb60eacca4",
			"Identyfikator jest wymagany.", ContextType.UserMessage);

	private static final String NameLengthErrorMessage = Dictionary.getInstance().translate("7d8a8ebe-50dd-4099-ae42-1d714da8cbbf",
			"Nazwa typu identyfikatora nie może być dłuższa niż", ContextType.UserMessage);

	private static final String NameReqErrorMessage = Dictionary.getInstance().translate("3a88a0f6-dbc3-4104-9501-901549a783ea",
			"Nazwa typu identyfikatora jest wymagana.", ContextType.UserMessage);

	private static final String ValidFromDateErrorMessage = Dictionary.getInstance().translate("695704d7-0ac3-460d-92be-7bb8cf4089b8",
			"Data początku ważności nie może być wcześniejsza niż", ContextType.UserMessage);

	private static final String ValidFromReqErrorMessage = Dictionary.getInstance().translate("05b02f2d-5df6-4d5c-ab35-aa470c13501f",
			"Data początku ważności jest wymagana.", ContextType.UserMessage);

	private static final String ValidToDateErrorMessage = Dictionary.getInstance().translate("695704d7-0ac3-460d-92be-7bb8cf4089b8",
			"Data końca ważności nie może być wcześniejsza niż", ContextType.UserMessage);

	private static final String ValidToReqErrorMessage = Dictionary.getInstance().translate("ee9872f2-b031-46c7-8c80-b3de97fdcc6d",
			"Data końca ważności jest wymagana.", ContextType.UserMessage);

	/**
	 * Null means undecided, and isReadOnly then works out the answer from the enabled rule.
	 * setEnabledRuleId writes null here so the state is worked out again.
	 */
	private Boolean _isReadOnly;

	/**
	 * Controls the rewrite step in getValidateInfo; setIdentifier turns it off only while its own
	 * change notification runs.
	 */
	private boolean _evaluate = true;
	private String _identifier;
	private final Integer _registeredIdentifierTypeId;
	private int _id;
	private Date _validFrom;
	private Date _validTo;
	private String _name;
	private int _partyId;
	private Integer _requiredRuleId;
	private Integer _enabledRuleId;
	private Integer _validationAlgorithmId;
	private Integer _partyRoleId;
	private boolean _isAssignedToPartyRole;
	private Integer _validationRuleSetId;

	//endregion

	//region Constructors

	public RegisteredIdentifier(
			int id,
			Date validFrom,
			Date validTo,
			String identifier,
			String type,
			Integer registeredIdentifierTypeId,
			Integer partyId,
			Integer requiredRuleId,
			Integer enabledRuleId,
			Integer validationAlgorithmId,
			Integer partyRoleId,
			boolean isAssignedToPartyRole,
			Integer validationRuleSetId)
			throws Exception
	{
		super(_entity, null);

		_identifier = identifier;
		_registeredIdentifierTypeId = registeredIdentifierTypeId;
		_id = id;
		_validFrom = validFrom;
		_validTo = validTo;
		// The type parameter is stored as the name, which getName returns and the Name check
		// validates.
		_name = type;
		_partyId = partyId;
		_requiredRuleId = requiredRuleId;
		_enabledRuleId = enabledRuleId;
		_validationAlgorithmId = validationAlgorithmId;
		_partyRoleId = partyRoleId;
		_isAssignedToPartyRole = isAssignedToPartyRole;
		_validationRuleSetId = validationRuleSetId;
	}

	//endregion

	//region Methods

	public boolean canBeSaved()
	{
		// Example: null and "" both give false, while " " gives true because only emptiness is
		// tested.
		return (_identifier != null && _identifier.isEmpty() == false);
	}

	//endregion

	//region Properties

	public Integer getEnabledRuleId()
	{
		return _enabledRuleId;
	}

	public void setEnabledRuleId(Integer enabledRuleId)
	{
		_enabledRuleId = enabledRuleId;

		// Clearing the stored state makes the next isReadOnly call evaluate the newly assigned
		// rule.
		_isReadOnly = null;
	}

	public int getId()
	{
		return _id;
	}

	public void setId(Integer id)
	{
		_id = id;
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	public void setIdentifier(String identifier)
			throws Exception
	{
		_identifier = identifier;

		// If the notification leads back into getValidateInfo("Identifier"), the rewrite step is
		// skipped, so the value just written is not rewritten again.
		_evaluate = false;

		this.onPropertyChange("Identifier", _identifier);

		_evaluate = true;

		// modified() runs only after the flag is restored.
		this.modified();
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
			throws Exception
	{
		_name = name;

		this.onPropertyChange("Name", _name);
		this.modified();
	}

	public int getPartyId()
	{
		return _partyId;
	}

	public void setPartyId(Integer partyId)
	{
		_partyId = partyId;
	}

	public Integer getPartyRoleId()
	{
		return _partyRoleId;
	}

	public void setPartyRoleId(Integer partyRoleId)
	{
		_partyRoleId = partyRoleId;
	}

	public Integer getRegisteredIdentifierTypeId()
	{
		return _registeredIdentifierTypeId;
	}

	public Integer getRequiredRuleId()
	{
		return _requiredRuleId;
	}

	public void setRequiredRuleId(Integer requiredRuleId)
	{
		_requiredRuleId = requiredRuleId;
	}

	public Date getValidFrom()
	{
		return _validFrom;
	}

	public void setValidFrom(Date validFrom)
			throws Exception
	{
		_validFrom = validFrom;

		onPropertyChange("ValidFrom", _validFrom);

		modified();
	}

	public Date getValidTo()
	{
		return _validTo;
	}

	public void setValidTo(Date validTo)
			throws Exception
	{
		_validTo = validTo;

		onPropertyChange("ValidTo", _validTo);

		modified();
	}

	//endregion

	//region Methods

	@Override
	public PropertyValidation getValidateInfo(String propertyName)
			throws Exception
	{
		// The rule is evaluated on every call, whatever the property name; only the Identifier
		// branch reads the result.
		boolean isRequired = this.isRequired();

		PropertyValidation result;

		if (propertyName.equals("Name"))
		{
			result = EntityValidationHelper.validateText(this,
					propertyName,
					_name,
					NameReqErrorMessage,
					NameLengthErrorMessage,
					MaxIdentifierLength,
					true);
		}
		else if (propertyName.equals("Identifier"))
		{
			// Without a type id, the identifier is simply required text of at most 100 characters.
			if (_registeredIdentifierTypeId != null)
			{
				if (_evaluate)
				{
					String identifier = this.getIdentifier();
					
					// Only a non-empty identifier with a rule set is rewritten. The result goes
					// back through setIdentifier, so this validation call also raises a change
					// notification and calls modified().
					if (this.getValidationRuleSetId() != null && identifier != null && !identifier.isEmpty())
					{
						identifier = this.validateWithValidationRuleSet(identifier, this.getValidationRuleSetId());
						
						this.setIdentifier(identifier);
					}
				}

				// When an algorithm id is set and the value is non-empty, the algorithm decides
				// and the required rule is ignored; an id with no matching algorithm leaves
				// isCorrect true.
				if (_validationAlgorithmId != null && _identifier != null && !_identifier.isEmpty())
				{
					Algorithm algorithm = AlgorithmManager.getInstance().getAlgorithm(_validationAlgorithmId);

					Boolean isCorrect = true;

					if (algorithm != null)
					{
						isCorrect = (Boolean)algorithm.evaluate(_identifier);
					}

					if (isCorrect)
					{
						result = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						// algorithm is non-null here, because a null algorithm leaves isCorrect
						// true.
						String errorMessage = algorithm.getMessage();

						result = EntityValidationHelper.getErrorValidation(propertyName, errorMessage);
					}
				}
				else if (isRequired)
				{
					// Reached only when no algorithm check applies: a non-empty value gets the
					// required and length check, and a null or empty value gets the required
					// error.
					if (_identifier != null && (_identifier == null || _identifier.isEmpty() == false))
					{
						result = EntityValidationHelper.validateText(this,
								propertyName,
								_identifier,
								IdentifierReqErrorMessage,
								IdentifierLengthErrorMessage,
								MaxIdentifierLength,
								true);
					}
					else
					{
						result = EntityValidationHelper.getErrorValidation(propertyName, IdentifierReqErrorMessage);
					}
				}
				else
				{
					// An identifier that is not required and has no algorithm counts as correct,
					// even when it is empty.
					result = EntityValidationHelper.getCorrectValidation(propertyName);
				}

				// Rule-set findings are merged into whichever result the branches above produced,
				// but only for a non-empty identifier.
				if (this.getValidationRuleSetId() != null && this.getIdentifier() != null && !this.getIdentifier().isEmpty())
				{
					PropertyValidation ruleResult = EntityValidationHelper.validateWithRuleSet(propertyName, _validationRuleSetId, this.getIdentifier());
					EntityValidationHelper.mergeValidationInfo(result, ruleResult);
				}
			}
			else
			{
				result = EntityValidationHelper.validateText(this,
						propertyName,
						_identifier,
						IdentifierReqErrorMessage,
						IdentifierLengthErrorMessage,
						MaxIdentifierLength,
						true);
			}
		}
		else if (propertyName.equals("ValidFrom"))
		{
			// ValidFrom is checked against the current date, while ValidTo is checked against
			// _validFrom.
			Date date = new Date();

			result = EntityValidationHelper.validateDate(this,
					propertyName,
					_validFrom,
					date,
					true,
					ValidFromReqErrorMessage,
					ValidFromDateErrorMessage,
					true);

		}
		else if (propertyName.equals("ValidTo"))
		{
			result = EntityValidationHelper.validateDate(this,
					propertyName,
					_validTo,
					_validFrom,
					true,
					ValidToReqErrorMessage,
					ValidToDateErrorMessage,
					true);
		}
		else
		{
			// Property names not handled here go to the base class.
			result = super.getValidateInfo(propertyName);
		}

		return result;
	}

	public Integer getValidationAlgorithmId()
	{
		return _validationAlgorithmId;
	}

	public void setValidationAlgorithmId(Integer validationAlgorithmId)
	{
		_validationAlgorithmId = validationAlgorithmId;
	}

	public Integer getValidationRuleSetId()
	{
		return _validationRuleSetId;
	}

	public boolean isAnyFieldFilledIn()
	{
		boolean result = false;

		boolean isNameEntered = (_name != null && _name.isEmpty() == false);
		boolean isIdentifierEntered = (_identifier != null && _identifier.isEmpty() == false);

		if (isNameEntered || isIdentifierEntered)
		{
			result = true;
		}

		return result;
	}

	public boolean isAssignedToPartyRole()
	{
		return _isAssignedToPartyRole;
	}

	public boolean isReadOnly()
			throws Exception
	{
		boolean result = false;

		if (_isReadOnly == null)
		{
			// A null or zero rule id, or an id with no rule set, leaves the identifier editable.
			if (_enabledRuleId != null && _enabledRuleId != 0)
			{
				RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(_enabledRuleId);

				if (logicRuleSet != null)
				{
					// A rule that evaluates to true means the field is enabled, so the result is
					// the opposite of the evaluation.
					if (logicRuleSet.evaluate(this.getContextForRules()))
					{
						result = false;
					}
					else
					{
						result = true;
					}
				}
			}
		}
		else
		{
			result = _isReadOnly;
		}

		return result;
	}

	public boolean isRequired()
			throws Exception
	{
		boolean isRequired = false;

		// The value is required only when a non-zero rule id resolves to a rule set that evaluates
		// to true for the current context.
		if (_requiredRuleId != null && _requiredRuleId != 0)
		{
			RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(_requiredRuleId);

			if (logicRuleSet != null)
			{
				isRequired = logicRuleSet.evaluate(this.getContextForRules());
			}
		}

		return isRequired;
	}

	@Override
	public List<PropertyValidation> validate()
			throws Exception
	{
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();

		List<PropertyValidation> parentList = super.validate();

		result.addAll(parentList);

		PropertyValidation propertyValidation;
		
		// Only Name and Identifier are added after the base results. The Identifier check can
		// rewrite the stored identifier as a side effect.
		propertyValidation = this.getValidateInfo("Name");

		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		propertyValidation = this.getValidateInfo("Identifier");
		
		if(propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		return result;
	}

	public String validateWithValidationRuleSet(String value, Integer validationRuleSetId)
			throws Exception
	{
		List<ValidationRule> validationRules = ValidationRuleManager.getInstance().getValidationRules(validationRuleSetId);

		if (validationRules != null && validationRules.isEmpty() == false)
		{
			// The rules are chained, so each rule's output is the next rule's input: for rules A
			// then B the result is B(A(value)). A null or empty list returns the value unchanged.
			for (ValidationRule validationRule : validationRules)
			{
				value = validationRule.evaluate(value);
			}
		}

		return value;
	}

	private List<EntityElement> getContextForRules()
	{
		// The owner entity, when present, comes first and this element second, which is the order
		// the rule sets receive.
		List<EntityElement> result = new ArrayList<EntityElement>(2);
		
		if (_ownerEntity != null)
		{
			result.add(_ownerEntity);
		}
		
		result.add(this);
		
		return result;
	}

	//endregion
}
