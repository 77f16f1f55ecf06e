/*
 * The value side of a filter: a required non-null value plus optional display text or time-date
 * format, and flags that tell the filter how to treat the value. Each constructor rejects a null
 * value with a translated LibraryException. The flags and the separator can change later through
 * setters, but the value, display text and format cannot.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class FilterValue {

	private boolean _treatNullAsZero;
	private boolean _isExtraItem;
	/**
	 * Defaults to true, unlike the other flags, which start false.
	 */
	private boolean _onlyOnMasterRows = true;
	private boolean _numericValue;
	private boolean _isStatic;
	private final Object _value;
	/**
	 * Set only through the constructor that takes a String; the other constructors leave it null.
	 */
	private final String _displayValue;
	/**
	 * Set only by the constructor that takes a TimeDateFormat; null otherwise.
	 */
	private TimeDateFormat _timeDateFormat;
	/**
	 * Null until setMultiFrazeSeparator is called.
	 */
	private String _multiFrazeSeparator;
	
	public FilterValue(Object value) throws LibraryException {
		if (value == null) {
			throw new LibraryException(Dictionary.getInstance().translate("c81c8adc-6a88-4bc7-b11a-c3a785b30ba9",
					"Wartość nie może być nullem.", ContextType.Error));
		}

		_value = value;
		_displayValue = null;
	}

	public FilterValue(Object value, TimeDateFormat timeDateFormat) throws LibraryException {
		if (value == null) {
			throw new LibraryException(Dictionary.getInstance().translate("c81c8adc-6a88-4bc7-b11a-c3a785b30ba9",
					"Wartość nie może być nullem.", ContextType.Error));
		}

		this._value = value;
		this._timeDateFormat = timeDateFormat;
		_displayValue = null;
	}

	/**
	 * A literal null as the second argument does not compile, because both two-argument
	 * constructors would match; cast it to choose one.
	 */
	public FilterValue(Object value, String displayValue) throws LibraryException {
		if (value == null) {
			throw new LibraryException(Dictionary.getInstance().translate("c81c8adc-6a88-4bc7-b11a-c3a785b30ba9",
					"Wartość nie może być nullem.", ContextType.Error));
		}

		_value = value;
		_displayValue = displayValue;
	}

	public String getDisplayValue() {
		return _displayValue;
	}

	public String getMultiFrazeSeparator() {
		return _multiFrazeSeparator;
	}

	public void setMultiFrazeSeparator(String value) {		
		_multiFrazeSeparator = value;
	}
	
	public TimeDateFormat getTimeDateFormat() {
		return _timeDateFormat;
	}

	public Object getValue() {
		return _value;
	}

	public boolean isExtraItem() {
		return _isExtraItem;
	}

	public boolean isNumericValue() {
		return _numericValue;
	}

	public void setNumericValue(boolean numericValue) {
		_numericValue = numericValue;
	}

	public boolean isOnlyOnMasterRows() {
		return _onlyOnMasterRows;
	}

	public void setOnlyOnMasterRows(boolean onlyOnMasterRows) {
		_onlyOnMasterRows = onlyOnMasterRows;
	}

	public boolean isStatic() {
		return _isStatic;
	}

	public boolean isTreatNullAsZero() {
		return _treatNullAsZero;
	}

	public void setTreatNullAsZero(boolean treatNullAsZero) {
		_treatNullAsZero = treatNullAsZero;
	}

	public void setIsExtraItem(boolean isExtraItem) {
		_isExtraItem = isExtraItem;
	}

	public void setIsStatic(boolean value) {
		_isStatic = value;
	}
}
