/*
 * Holds the value of a many-of-many attribute as a list of entry ids, together with a
 * comma-separated display string of the entries' names that is fetched through
 * AttributeEntryRepository. Every mutator of the list rebuilds the display string and then raises
 * the value-changed notification, the "Value" property change and the modified mark, in that
 * order. getDisplayValue sorts the string lazily according to the sort mode, and _wasSort records
 * whether the current string is already sorted. When history is logged, the ids given at
 * construction are kept as a start list that isValueChanged compares against.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.CSVUtil;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Application;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobile.touch.controls.SortMode;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.attribute.AttributeEntryRepository;

public class AttributeManyOfManyValue extends AttributeValue
{
	//region Constants

	private static final Entity _entity =
			EntityType.ManyOfManyAttributeValue.getEntity();

	//endregion

	//region Attribute entry repository

	/**
	 * Attribute entry repository.
	 */
	private AttributeEntryRepository _entryRepository;

	//endregion

	//region Private fields

	/**
	 * Display value. The display values of attributes.
	 */
	private String _displayValue;

	/**
	 * Value. The id's of the attributes entries.
	 */
	private List<Integer> _value;

	/**
	 * Format.
	 */
	private String _format;

	/**
	 * True once the display string has been sorted for its current contents; cleared whenever the
	 * string is rebuilt or appended, so that the next getDisplayValue sorts again.
	 */
	private boolean _wasSort;

	//endregion

	//region Start value
	/**
	 * Start value.
	 */
	private List<Integer> _startValue;

	/**
	 * Start value.
	 */
	public List<Integer> getStartValue()
	{
		return _startValue;
	}

	//endregion

	//region Constructor

	public AttributeManyOfManyValue(
			EntityElement parentEntity, int id, int entityId, int entityElementId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			Integer enabledRuleId, Integer requiredRuleId, List<Integer> value, String displayValue,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, List<Integer> startValue, Integer sortModeId, String format)
			throws Exception
	{
		super(_entity, parentEntity,
				AttributeValueType.ManyOfMany, id, entityId, entityElementId,
				attributeId, attributeAssignmentId, attributeEntryId, enabledRuleId,
				requiredRuleId, name, sequence, defaultValueAlgorithmId,
				validationAlgorithmId, visibileRuleSetId, validationRuleSetId, logHistory, sortModeId);

		this._displayValue = displayValue;
		this._value = value;
		this._format = format;
		this._wasSort = false;

		// A display string passed in is kept as is; only a missing or empty one is built, and with
		// a null or empty id list it stays null.
		if (this._displayValue == null || this._displayValue.isEmpty())
		{
			buildDisplayValue();
		}

		if (logHistory)
		{
			// The start list is a separate copy, so later in-place changes to the value list, such
			// as clearValues or remove, do not alter what isValueChanged compares against.
			if (this._startValue == null)
			{
				this._startValue = new ArrayList<Integer>();
			}

			if (startValue != null)
			{
				this._startValue.addAll(startValue);
			}
		}
	}

	//endregion

	//region Static methods

	public static void copyValues(AttributeManyOfManyValue src, AttributeManyOfManyValue desc, boolean replaceNotEmptyValue) throws Exception
	{
		if (src != null && desc != null)
		{
			// Copies only when forced or when the target has no list yet. The target then holds
			// its own copy of the source's list.
			if (replaceNotEmptyValue || desc.getValue() == null)
			{
				List<Integer> value = src.getValue();
				desc.setValue(value != null ? new ArrayList<Integer>(value) : null);

				String displayValue = src.getDisplayValue();
				desc._displayValue = displayValue;

				Integer attributeEntryId = src.getAttributeEntryId();
				desc.setAttributeEntryId(attributeEntryId);
			}
		}
	}

	//endregion

	//region Methods.

	public void appendDisplayValue(String value)
	{
		// Appends without a repository lookup: "a" followed by "b" gives "a, b". Only a non-empty
		// existing string clears _wasSort, since a single name needs no sorting.
		if (this._displayValue == null || this._displayValue.isEmpty())
		{
			this._displayValue = value;
		}
		else
		{
			StringBuilder builder = new StringBuilder(this._displayValue);
			builder.append(", ");
			builder.append(value);

			this._displayValue = builder.toString();

			this._wasSort = false;
		}
	}

	@TouchOperation
	public void clearDisplayValue() throws Exception
	{
		this._displayValue = null;
	}

	/**
	 * Erase values.
	 *
	 * @throws Exception
	 */
	@TouchOperation
	public void clearValues() throws Exception
	{
		// The list is cleared in place, so any other holder of the same list reference sees it
		// emptied; with a null list nothing happens and no notification fires.
		if (this._value != null)
		{
			this._value.clear();
			this.buildDisplayValue();

			this.notifyValueChanged();

			this.onPropertyChange("Value", this._value);

			this.modified();
		}
	}

	@Override
	public String getDisplayValue()
	{
		// Sorting happens on read rather than when the value is set, and the sorted string
		// replaces the stored one.
		sortDisplayValuesIfNeed();
		return this._displayValue;
	}

	@Override
	public List<Integer> getValue()
	{
		return _value;
	}

	public void setValue(List<Integer> value)
			throws Exception
	{
		// The list is stored by reference, not copied; the display string is rebuilt before the
		// notifications so listeners read a matching display value.
		this._value = value;
		this.buildDisplayValue();

		this.notifyValueChanged();

		this.onPropertyChange("Value", this._value);

		this.modified();
	}

	@Override
	public boolean isValueChanged()
	{
		boolean result = false;

		// A null list counts as empty, so a null list and an empty list compare as unchanged.
		int startSize = this._startValue != null ? this._startValue.size() : 0;
		int endSize = this._value != null ? this._value.size() : 0;

		if (startSize != endSize)
		{
			result = true;
		}
		else
		{
			if (startSize > 0)
			{
				// Order is ignored: start [3, 5] against current [5, 3] has equal sizes and each
				// start id is present, so the result is false; against [3, 7] the id 5 is missing
				// and the loop stops with true.
				for (int i = 0; !result && i < startSize; ++i)
				{
					Integer item = this._startValue.get(i);

					if (this._value.contains(item))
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

		return result;
	}

	/**
	 * Remove one value.
	 *
	 * @param id Id.
	 * @throws Exception
	 */
	public void remove(Integer id) throws Exception
	{
		if (id != null && this._value != null)
		{
			// With an Integer argument, List.remove removes the element equal to the id rather
			// than the element at that index; notifications fire only if something was removed.
			if (this._value.remove(id))
			{
				buildDisplayValue();

				this.notifyValueChanged();

				this.onPropertyChange("Value", this._value);

				this.modified();
			}
		}
	}

	private void buildDisplayValue ()
		throws Exception
	{
		if (this._value != null && !this._value.isEmpty())
		{
			// The repository is created on first need and reused afterwards.
			if (this._entryRepository == null)
			{
				this._entryRepository = new AttributeEntryRepository(null);
			}

			// Names come from the repository for this attribute and the current ids and are joined
			// with ", ".
			this._displayValue = CSVUtil.arrayListToString(this._entryRepository.getManyOfManyDisplayList(this.getAttributeId(), this._value), ", ", false);
		}
		else
		{
			this._displayValue = null;
		}

		this._wasSort = false;
	}

	private void sortDisplayValuesIfNeed()
	{
		if(!_wasSort && this.getSortModeId() != null && this._displayValue != null)
		{
			// The string is split on commas and each piece is trimmed, so "pear, Apple, fig"
			// becomes pear, Apple and fig before sorting.
			String[] values = this._displayValue.split(",");
			List<String> valuesList = new ArrayList<String>(Arrays.asList(values));

			// A single name is left unsorted and _wasSort stays false, so this check repeats on
			// each read.
			if (valuesList.size() > 1)
			{
				switch (SortMode.getMode(this.getSortModeId()))
				{
					case SortByName:
					{
						List<String> trimValueList = new ArrayList<String>();

						for (String val : valuesList)
						{
							trimValueList.add(val.trim());
						}

						Locale current = Application.getInstance().getApplication().getCurrentNotFinishingActivity().getResources().getConfiguration().locale;
						// The Collator orders by the locale of the current activity's
						// configuration, turning the example into "Apple, fig, pear".
						Collator collator = Collator.getInstance(current);
						Collections.sort(trimValueList, collator);

						this._displayValue = CSVUtil.arrayListToString(trimValueList, ", ", false);

						this._wasSort = true;

						break;
					}
					case SortBySequence:
					{
						try
						{
							// Rebuilding replaces the string, including any names added with
							// appendDisplayValue, with what the repository returns for the current
							// ids.
							buildDisplayValue();

							this._wasSort = true;

						}
						catch (Exception e)
						{
							// A lookup failure goes to ExceptionHandler and _wasSort stays false,
							// so the next read tries again.
							ExceptionHandler.handleException(e);
						}

						break;
					}

					default:
						break;
				}
			}
		}
	}

	//endregion
}
