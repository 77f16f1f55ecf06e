/*
 * Immutable description of a dynamic column's source by three numeric ids, with an optional custom
 * mapping and custom element id text. Equality and hashing use only the three ids, so instances
 * can serve as keys in hash maps and sets.
 */
package zallatia.common;

public class DynamicColumnProperties {

	private final int _sourceElementId;

	private final int _sourceId;

	private final int _valueId;

	private final String _customColumnMapping;
	private final String _customSourceElementIdText;

	/**
	 * Leaves both custom texts null.
	 */
	public DynamicColumnProperties(int sourceId, int sourceElementId, int valueId) {
		this(sourceId, sourceElementId, valueId, null, null);
	}

	/**
	 * Note the parameter order: sourceId comes before sourceElementId, the reverse of the field
	 * order.
	 */
	public DynamicColumnProperties(int sourceId, int sourceElementId, int valueId, String customColumnMapping,
			String customSourceElementIdText) {
		this._sourceElementId = sourceElementId;
		this._sourceId = sourceId;
		this._valueId = valueId;
		this._customColumnMapping = customColumnMapping;
		this._customSourceElementIdText = customSourceElementIdText;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null) {
			if (o == this) {
				result = true;
			} else if (this.getClass() == o.getClass()) {
				DynamicColumnProperties _dynamicColumnProperties = (DynamicColumnProperties) o;
				// The custom mapping and custom text are ignored, so two instances that differ
				// only there are equal.
				result = _dynamicColumnProperties.getSourceElementId() != _sourceElementId ? false
						: _dynamicColumnProperties.getSourceId() != _sourceId ? false
								: _dynamicColumnProperties.getValueId() != _valueId ? false : true;
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// For source element 1, source 2 and value 3: 31*1+2 = 33, then 31*33+3 = 1026.
		int result = _sourceElementId;
		result = 31 * result + _sourceId;
		result = 31 * result + _valueId;
		return result;
	}

	public String getCustomColumnMapping() {
		return _customColumnMapping;
	}

	public String getCustomSourceElementIdText() {
		return _customSourceElementIdText;
	}

	public int getSourceElementId() {
		return _sourceElementId;
	}

	public int getSourceId() {
		return _sourceId;
	}

	public int getValueId() {
		return _valueId;
	}
}
