/*
 * Holds an editable working copy of a settlement document line. setDocumentLine copies a source
 * line's values into this entity and sets up its field formulas, and callers then validate single
 * properties through getValidateInfo. persist writes the values back into the source line, marks
 * it persisted and notifies an optional listener. The settled and cancelled net/gross setters
 * recalculate derived values and tax unless _copyMode is on. Validation bounds come from remaining
 * and maximum correctable amounts, and quantities must be whole numbers unless the selected unit
 * carries the document's divisibility marker.
 */
package mobile.touch.domain.entity.document.settlement;

import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.OnValueChange;
import zallatia.common.entity.PersistException;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;

import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.ProductUnit;

public class SettlementDocumentLineEx extends SettlementDocumentLine
{
	/**
	 * Source line being edited. The constructor leaves it null, so setDocumentLine must be called
	 * before persist, persistBaseEntityValues or rewriteValues, which all dereference it.
	 */
	private SettlementDocumentLine _documentLine;
	/**
	 * Optional callback fired after a successful write-back in persist; null means nobody is
	 * notified.
	 */
	private OnValueChange _onPersisted;

	/**
	 * Komunikat błędu w przypadku braku ustawionej wartości w polu 'Ilość'.
	 */
	private static final String QUANTITY_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
		"68f3ebdc-1254-4db5-9fd5-319551fa033f", "Ilość jest wymagana.", ContextType.UserMessage);
	/**
	 * Komunikat błędu w przypadku wprowadzenia ilości o wartości mniejszej od zera.
	 */
	private static final String QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE = Dictionary.getInstance().translate(
		"d698ed7c-1228-4506-960c-3b83d8e0be61", "Ilość nie może być mniejsza od.", ContextType.UserMessage);
	/**
	 * Komunikat błędu w przypadku braku ustawionej wartości w polu 'Wartość'.
	 */
	private static final String VALUE_REQUIRED_ERROR_MESSAGE = Dictionary.getInstance().translate(
		"5673d50b-8c17-40e1-977c-44453b39dab8", "Wartość jest wymagana.", ContextType.UserMessage);
	/**
	 * Komunikat błędu w przypadku wprowadzenia wartości o wartości mniejszej od zera.
	 */
	private static final String VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE = Dictionary.getInstance().translate(
		"d5d8f5b9-a300-483c-828f-4fffc62db03f", "Wartość nie może być mniejsza od.", ContextType.UserMessage);
	/**
	 * Komunikat błędu w przypadku wprowadzenia wartości przekraczającej wartość maksymalną.
	 */
	private static final String VALUE_MORE_THAN_ERROR_MESSAGE = Dictionary.getInstance().translate(
		"025ed1b8-a08a-4815-83aa-416b5cdd06bd", "Wartość nie może być większa od.", ContextType.UserMessage);
	/**
	 * Komunikat błędu w przypadku wprowadzenia wartości wykraczającej poza przedział.
	 */
	private static final String VALUE_OUT_OF_RANGE_ERROR = Dictionary.getInstance().translate(
		"656a0c79-b550-4abe-a0aa-4d04b5f133f1", "Wartość musi się zawierać w przedziale", ContextType.UserMessage);
	/**
	 * Komunikat błędu w przypadku wprowadzenia ilości niecałkowitej.
	 */
	private static final String QUANTITY_DIVISIBILITY_ERROR_MESSAGE = Dictionary.getInstance().translate(
		"7a08c678-046c-46e4-b4d7-7bee4f0e9531", "Wartość w polu musi być całkowita.", ContextType.UserMessage);


	public SettlementDocumentLineEx(SettlementDocument document)
		throws Exception
	{	
		// The same document is passed to the base constructor and also registered as the owner
		// entity.
		super(document);
		
		this.setOwnerEntity(document);
	}

	public SettlementDocumentLine getDocumentLine()
	{
		return _documentLine;
	}

	public void setDocumentLine(SettlementDocumentLine documentLine)
		throws Exception
	{
		_documentLine = documentLine;

		// Formulas are reset before the copy and initialized again only after it, so they are set
		// up against the source line's values rather than the previous ones.
		resetFormulas();

		this.rewriteValues(_documentLine);

		this.initializeEntityFieldFormulas();
	}

	public OnValueChange getOnPersisted()
	{
		return _onPersisted;
	}

	public void setOnPersisted(OnValueChange onPersisted)
	{
		_onPersisted = onPersisted;
	}

	@Override
	public PropertyValidation getValidateInfo(String propertyName)
		throws Exception
	{
		// Stays null, and is returned as null, when isConnectionAvailable rejects the property, so
		// callers get no validation object in that case.
		PropertyValidation result = null;

		if (this.isConnectionAvailable(propertyName))
		{
			// Each settled or cancelled field has its own rule, and any name not listed falls back
			// to the base class rules.
			if (propertyName.equals("Comment"))
			{
				result = EntityValidationHelper.validateText(this, propertyName, this.getComment(),
					"CommentRequiredErrorMessage", "CommentLengthErrorMessage", 500, false);
			}
			else if (propertyName.equals("SettledQuantity"))
			{
				result = this.validateQuantity(propertyName);
			}
			else if (propertyName.equals("SettledGrossValue"))
			{
				result = this.validateGrossValue(propertyName);
			}
			else if (propertyName.equals("SettledNetValue"))
			{
				result = this.validateNetValue(propertyName);
			}
			else if (propertyName.equals("CancelledQuantity"))
			{
				result = this.validateCancelledQuantity(propertyName);
			}
			else if (propertyName.equals("CancelledNetValue"))
			{
				result = this.validateCancelledNetValue(propertyName);
			}
			else if (propertyName.equals("CancelledGrossValue"))
			{
				result = this.validateCancelledGrossValue(propertyName);
			}
			else
			{
				result = super.getValidateInfo(propertyName);
			}
		}

		return result;
	}

	@Override
	public void persist()
		throws Exception
	{
		try
		{
			// Write-back happens only when getIsEditFromRestriction is non-zero. With zero the
			// call returns without touching the source line or firing the listener.
			if (this.getIsEditFromRestriction() != 0)
			{
				this.persistBaseEntityValues();

				// The source line is flagged persisted before the listener runs, so the listener
				// sees it already marked.
				_documentLine.setPersisted(true);

				if (_onPersisted != null)
				{
					_onPersisted.changed();
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including one thrown by the listener, is rethrown as PersistException
			// with the cause attached.
			throw new PersistException("Nie udało się zapisać encji.", ex);
		}
	}

	/**
	 * Copies this working copy's values into the source line; rewriteValues() copies in the
	 * opposite direction.
	 */
	public void persistBaseEntityValues()
		throws Exception
	{
		_documentLine.rewriteValues(this);
	}

	/**
	 * Reloads values from the source line, dropping edits, but without the formula reset and
	 * re-initialization that setDocumentLine performs.
	 */
	public void rewriteValues()
		throws Exception
	{
		this.rewriteValues(_documentLine);
	}

	@Override
	public void setCancelledGrossValue(BigDecimal cancelledGrossValue) throws Exception
	{
		super.setCancelledGrossValue(cancelledGrossValue);

		// In copy mode the value is only stored. Otherwise the cancelled value is recalculated
		// first and the tax after it.
		if (!_copyMode)
		{
			this.calculateCancelledValue();
			this.calculateTax();
		}
	}

	@Override
	public void setCancelledNetValue(BigDecimal cancelledNetValue) throws Exception
	{
		super.setCancelledNetValue(cancelledNetValue);

		if (!_copyMode)
		{
			this.calculateCancelledValue();
			this.calculateTax();
		}
	}

	@Override
	public void setSettledGrossValue(BigDecimal settledGrossValue) throws Exception
	{
		super.setSettledGrossValue(settledGrossValue);

		// Same pattern as the cancelled setters, but the settled value is recalculated before the
		// tax.
		if (!_copyMode)
		{
			this.calculateValue();
			this.calculateTax();
		}
	}

	@Override
	public void setSettledNetValue(BigDecimal settledNetValue) throws Exception
	{
		super.setSettledNetValue(settledNetValue);

		if (!_copyMode)
		{
			this.calculateValue();
			this.calculateTax();
		}
	}

	/**
	 * Walidacja pola WartoscNettoAnulowana.
	 * 
	 * @param propertyName
	 *            Nazwa pola, które ma być sprawdzone.
	 * @return Informacja o stanie walidacji.
	 * @throws Exception
	 *             Wyjątek zgłaszany w przypadku wystąpienia blędu podczas wykonywania metody.
	 */
	private PropertyValidation validateCancelledNetValue(String propertyName)
		throws Exception
	{
		PropertyValidation result = null;

		// Checked only when the cancel-net flag equals 1; any other flag value reports the field
		// as correct.
		if (this.getUIAllowCancelNetValue() == 1)
		{
			BigDecimal minValue = null;
			double settledValue = 0d;
			// The settled amount subtracted is net or gross depending on isNetto, and a null
			// settled amount counts as 0.
			if (this.isNetto())
			{
				settledValue = this.getSettledNetValue() == null ? 0d : this.getSettledNetValue()
					.doubleValue();
			}
			else
			{
				settledValue = this.getSettledGrossValue() == null ? 0d : this.getSettledGrossValue()
					.doubleValue();
			}

			// minValue serves as the upper bound: remaining minus settled, floored at 0. Example:
			// remaining 100 and settled 30 give 70, while settled 120 gives max(0, -20) = 0. With
			// no remaining value it stays null and goes to roundValue as is.
			if (this.getRemainingNetValue() != null)
			{
				double value = Math.max(0d, this.getRemainingNetValue().doubleValue()
					- settledValue);
				minValue = BigDecimal.valueOf(value);
			}

			// The cancelled net value is optional (the false flag), must be at least 0 and must
			// not exceed the rounded bound.
			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getCancelledNetValue(), VALUE_REQUIRED_ERROR_MESSAGE, false,
				BigDecimal.ZERO, VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE,
				RoundUtils.roundValue(minValue), VALUE_MORE_THAN_ERROR_MESSAGE,
				VALUE_OUT_OF_RANGE_ERROR);
		}
		else
		{
			result = EntityValidationHelper.getCorrectValidation(propertyName);
		}

		return result;
	}

	/**
	 * Walidacja pola WartoscBruttoAnulowana.
	 * 
	 * @param propertyName
	 *            Nazwa pola, które ma być sprawdzone.
	 * @return Informacja o stanie walidacji.
	 * @throws Exception
	 *             Wyjątek zgłaszany w przypadku wystąpienia blędu podczas wykonywania metody.
	 */
	private PropertyValidation validateCancelledGrossValue(String propertyName)
		throws Exception
	{
		PropertyValidation result = null;

		if (this.getUIAllowCancelGrossValue() == 1)
		{
			BigDecimal minValue = null;
			double settledValue = 0d;
			// Same rule as the net variant, except that the bound starts from the remaining gross
			// value while the subtracted settled amount is still chosen by isNetto.
			if (this.isNetto())
			{
				settledValue = this.getSettledNetValue() == null ? 0d : this.getSettledNetValue()
					.doubleValue();
			}
			else
			{
				settledValue = this.getSettledGrossValue() == null ? 0d : this.getSettledGrossValue()
					.doubleValue();
			}

			if (this.getRemainingGrossValue() != null)
			{
				double value = Math.max(0d, this.getRemainingGrossValue().doubleValue()
					- settledValue);
				minValue = BigDecimal.valueOf(value);
			}

			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getCancelledGrossValue(), VALUE_REQUIRED_ERROR_MESSAGE, false,
				BigDecimal.ZERO, VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE,
				RoundUtils.roundValue(minValue), VALUE_MORE_THAN_ERROR_MESSAGE,
				VALUE_OUT_OF_RANGE_ERROR);
		}
		else
		{
			result = EntityValidationHelper.getCorrectValidation(propertyName);
		}

		return result;
	}

	/**
	 * Walidacja pola WartoscBruttoRozliczona.
	 * 
	 * @param propertyName
	 *            Nazwa pola, które ma być sprawdzone.
	 * @return Informacja o stanie walidacji.
	 * @throws Exception
	 *             Wyjątek zgłaszany w przypadku wystąpienia blędu podczas wykonywania metody.
	 */
	private PropertyValidation validateGrossValue(String propertyName)
		throws Exception
	{
		PropertyValidation result = null;

		// The settled gross value is checked only for value-measured lines in gross mode;
		// otherwise it is reported correct.
		if (this.isValueMeasure() && !this.isNetto())
		{
			boolean isRequired = true;
			// BigDecimal.compareTo returns -1, 0 or 1, so != 1 means the cancelled amount is at
			// most 0. The field is required unless a positive amount was cancelled. Example:
			// cancelled 5 makes it optional, while cancelled 0 or null keeps it required.
			if (this.getCancelledGrossValue() != null)
			{
				if (this.getCancelledGrossValue().compareTo(BigDecimal.ZERO) != 1)
					isRequired = true;
				else
					isRequired = false;
			}

			// Range is 0 up to the rounded remaining gross value.
			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getSettledGrossValue(), VALUE_REQUIRED_ERROR_MESSAGE, isRequired,
				BigDecimal.ZERO, VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE,
				RoundUtils.roundValue(this.getRemainingGrossValue()),
				VALUE_MORE_THAN_ERROR_MESSAGE, VALUE_OUT_OF_RANGE_ERROR);
		}
		else
		{
			result = EntityValidationHelper.getCorrectValidation(propertyName);
		}

		return result;
	}

	/**
	 * Walidacja pola WartoscNettoRozliczona.
	 * 
	 * @param propertyName
	 *            Nazwa pola, które ma być sprawdzone.
	 * @return Informacja o stanie walidacji.
	 * @throws Exception
	 *             Wyjątek zgłaszany w przypadku wystąpienia blędu podczas wykonywania metody.
	 */
	private PropertyValidation validateNetValue(String propertyName)
		throws Exception
	{
		PropertyValidation result = null;

		// Unlike the gross rule, net mode alone triggers this check, whatever isValueMeasure
		// returns.
		if (this.isNetto())
		{
			boolean isRequired = true;
			// Required unless a positive net amount was cancelled, using the same compareTo test
			// as validateGrossValue.
			if (this.getCancelledNetValue() != null)
			{
				if (this.getCancelledNetValue().compareTo(BigDecimal.ZERO) != 1)
					isRequired = true;
				else
					isRequired = false;
			}

			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getSettledNetValue(), VALUE_REQUIRED_ERROR_MESSAGE, isRequired,
				BigDecimal.ZERO, VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE,
				RoundUtils.roundValue(this.getRemainingNetValue()),
				VALUE_MORE_THAN_ERROR_MESSAGE, VALUE_OUT_OF_RANGE_ERROR);
		}
		else
		{
			result = EntityValidationHelper.getCorrectValidation(propertyName);
		}

		return result;
	}

	/**
	 * Walidacja pola Ilosc.
	 * 
	 * @param propertyName
	 *            Nazwa pola, które ma być sprawdzone.
	 * @return Informacja o stanie walidacji.
	 * @throws Exception
	 *             Wyjątek zgłaszany w przypadku wystąpienia blędu podczas wykonywania metody.
	 */
	private PropertyValidation validateQuantity(String propertyName)
		throws Exception
	{
		PropertyValidation result = null;

		// Value-measured lines take their requirement from the cancelled net value, not the
		// cancelled quantity.
		if (this.isValueMeasure())
		{
			boolean isRequired = true;
			if (this.getCancelledNetValue() != null)
			{
				if (this.getCancelledNetValue().compareTo(BigDecimal.ZERO) != 1)
					isRequired = true;
				else
					isRequired = false;
			}

			// The value messages are used here, and the null bound arguments leave the top of the
			// range open, so only the lower bound of 0 applies.
			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getQuantity(), VALUE_REQUIRED_ERROR_MESSAGE, isRequired, BigDecimal.ZERO,
				VALUE_NEGATIVE_OR_ZERO_ERROR_MESSAGE, null, null, null);
		}
		else
		{
			// For other lines the requirement depends on the cancelled quantity, and the upper
			// bound is the rounded maximum correctable quantity.
			boolean isRequired = true;
			if (this.getCancelledQuantity() != null)
			{
				if (this.getCancelledQuantity().compareTo(BigDecimal.ZERO) != 1)
					isRequired = true;
				else
					isRequired = false;
			}

			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getQuantity(), QUANTITY_REQUIRED_ERROR_MESSAGE, isRequired, BigDecimal.ZERO,
				QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE,
				RoundUtils.roundValue(this.getMaxCorrectQuantity()),
				VALUE_MORE_THAN_ERROR_MESSAGE, VALUE_OUT_OF_RANGE_ERROR);

			// The whole-number check runs only after the range check passed and a quantity is set.
			if (result.isCorrect() && _quantity != null)
			{
				// Decimals are allowed only when the document definition names a divisibility
				// marker and the selected unit carries it. With no marker id configured, every
				// unit must take whole numbers.
				boolean canBeDecimal = false;
				ProductUnit selectedUnit = this.getSelectedUnit();
				DocumentDefinition documentDefinition = _document.getDocumentDefinition();
				Integer divisibilityUnitMarkerDefinitionId = documentDefinition
					.getDivisibilityUnitMarkerDefinitionId();
				if (divisibilityUnitMarkerDefinitionId != null)
				{
					canBeDecimal = selectedUnit
						.containsMarkerDefinition(divisibilityUnitMarkerDefinitionId);
				}

				if (!canBeDecimal)
				{
					boolean isDecimalCorrect = true;
					// Zero or a value without a fractional part passes. Example: 3 passes, while
					// 2.5 fails with the divisibility message.
					if ((_quantity.compareTo(BigDecimal.ZERO) == 0)
						|| !RoundUtils.isValueDecimal(_quantity))
					{
						isDecimalCorrect = true;
					}
					else
					{
						isDecimalCorrect = false;
					}

					if (isDecimalCorrect)
					{
						// The earlier range result is replaced here by a fresh correct or error
						// validation.
						result = PropertyValidation.getCorrectValidation(propertyName);
					}
					else
					{
						result = PropertyValidation.getErrorValidation(propertyName,
							QUANTITY_DIVISIBILITY_ERROR_MESSAGE);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Walidacja pola IloscAnulowana.
	 * 
	 * @param propertyName
	 *            Nazwa pola, które ma być sprawdzone.
	 * @return Informacja o stanie walidacji.
	 * @throws Exception
	 *             Wyjątek zgłaszany w przypadku wystąpienia blędu podczas wykonywania metody.
	 */
	private PropertyValidation validateCancelledQuantity(String propertyName)
		throws Exception
	{
		PropertyValidation result = null;

		// Checked only when the cancel-quantity flag equals 1; any other flag value reports the
		// field as correct.
		if (this.getUIAllowCancelQuantity() == 1)
		{
			BigDecimal lineRemainingValue = this.getRemainingValue();
			BigDecimal lineSettled;
			// A null settled quantity counts as 0 when computing the bound.
			if (_quantity == null)
			{
				lineSettled = BigDecimal.ZERO;
			}
			else
			{
				lineSettled = _quantity;
			}
			// The upper bound is the smaller of the maximum correctable quantity and what remains
			// after the settled quantity, floored at 0 and not rounded. Example: remaining 10,
			// settled 4 and max correctable 8 give min(8, 6) = 6. Settled 12 gives min(8, -2) =
			// -2, which is floored to 0.
			BigDecimal maxValue = BigDecimal.ZERO.max(this.getMaxCorrectQuantity().min(
				lineRemainingValue.subtract(lineSettled)));

			// The cancelled quantity is optional, and a null value also skips the whole-number
			// check below.
			result = EntityValidationHelper.validateBigDecimal(this, propertyName,
				this.getCancelledQuantity(), QUANTITY_REQUIRED_ERROR_MESSAGE, false,
				BigDecimal.ZERO, QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE, maxValue,
				VALUE_MORE_THAN_ERROR_MESSAGE, VALUE_OUT_OF_RANGE_ERROR);

			// The whole-number rule here is applied to the cancelled quantity, under the same unit-marker
			// condition as in validateQuantity.
			if (result.isCorrect() && this.getCancelledQuantity() != null)
			{
				boolean canBeDecimal = false;
				ProductUnit selectedUnit = this.getSelectedUnit();
				DocumentDefinition documentDefinition = _document.getDocumentDefinition();
				Integer divisibilityUnitMarkerDefinitionId = documentDefinition
					.getDivisibilityUnitMarkerDefinitionId();
				if (divisibilityUnitMarkerDefinitionId != null)
				{
					canBeDecimal = selectedUnit
						.containsMarkerDefinition(divisibilityUnitMarkerDefinitionId);
				}

				if (!canBeDecimal)
				{
					boolean isDecimalCorrect = true;
					if ((this.getCancelledQuantity().compareTo(BigDecimal.ZERO) == 0)
						|| !RoundUtils.isValueDecimal(this.getCancelledQuantity()))
					{
						isDecimalCorrect = true;
					}
					else
					{
						isDecimalCorrect = false;
					}

					if (isDecimalCorrect)
					{
						result = PropertyValidation.getCorrectValidation(propertyName);
					}
					else
					{
						result = PropertyValidation.getErrorValidation(propertyName,
							QUANTITY_DIVISIBILITY_ERROR_MESSAGE);
					}
				}
			}
		}
		else
		{
			result = EntityValidationHelper.getCorrectValidation(propertyName);
		}

		return result;
	}
}
