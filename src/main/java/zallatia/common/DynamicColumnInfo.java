/*
 * Immutable record that pairs a column header with the ids of its assignment element and its
 * assignment, and with the properties that describe where the column's values come from.
 */
package zallatia.common;

public class DynamicColumnInfo {

	private final int _assignmentElementId;

	private final int _assignmentId;

	private final String _header;

	/**
	 * Stored as passed; the constructor does not check it for null.
	 */
	private final DynamicColumnProperties _dynamicColumnProperties;

	public DynamicColumnInfo(int assignmentElementId, int assignmentId, String header,
			DynamicColumnProperties dynamicColumnProperties) {
		this._assignmentElementId = assignmentElementId;
		this._assignmentId = assignmentId;
		this._header = header;
		this._dynamicColumnProperties = dynamicColumnProperties;
	}

	public int getAssignmentElementId() {
		return _assignmentElementId;
	}

	public int getAssignmentId() {
		return _assignmentId;
	}

	public DynamicColumnProperties getDynamicColumnProperties() {
		return _dynamicColumnProperties;
	}

	public String getHeader() {
		return _header;
	}
}
