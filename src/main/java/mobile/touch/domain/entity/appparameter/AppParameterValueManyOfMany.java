/*
 * Collects several numeric values of one app parameter into parallel lists: addAppParameterValue
 * keeps each entry that has a value, its text, its parsed int and any non-null context id. The
 * single-value getters read index 0, while the list getters hand back the live lists. Equality
 * rests on the parameter id and on the definition level of the first stored entry on each side.
 */
package mobile.touch.domain.entity.appparameter;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.appparameter.AppParameterValueRepository;

/**
 * Holds several values of one app parameter. The single-value getters read the first added value,
 * so they throw IndexOutOfBoundsException until addAppParameterValue has stored one, except
 * getContextEntityElementId, which returns null while no context id is stored.
 */
public class AppParameterValueManyOfMany extends EntityElement implements IAppParameterValue {

	private static final Entity _entity = EntityType.AppParameterValue.getEntity();

	private int _appParameterId;

	private List<AppParameterValue> _appParameterValues;

	private List<String> _simpleValues;
	private List<Integer> _intValues;

	/**
	 * Only non-null context ids are stored, so this list can be shorter than the value lists, and
	 * its indexes need not line up with theirs.
	 */
	private List<Integer> _contextEntityElementIdList;

	public AppParameterValueManyOfMany(int appParameterId) {

		super(EntityState.New, _entity);

		_appParameterId = appParameterId;
		_appParameterValues = new ArrayList<>();
		_simpleValues = new ArrayList<>();
		_intValues = new ArrayList<>();
		_contextEntityElementIdList = new ArrayList<>();
	}

	public void addAppParameterValue(AppParameterValue appParameterValue) {

		// An entry without a value is dropped entirely, so none of the lists grows for it.
		if (appParameterValue.hasValue()) {
			_appParameterValues.add(appParameterValue);
			String value = appParameterValue.getValue();
			_simpleValues.add(value);
			// The value must parse as a decimal int: text such as "12" gives 12, while non-numeric
			// text makes parseInt throw NumberFormatException.
			_intValues.add(Integer.parseInt(value));

			Integer contextEntityElementId = appParameterValue.getContextEntityElementId();
			if (contextEntityElementId != null) {
				_contextEntityElementIdList.add(contextEntityElementId);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {

		boolean isEqual = true;

		if (this != obj) {
			if (obj == null || getClass() != obj.getClass()) {
				isEqual = false;
			} else {
				AppParameterValueManyOfMany other = (AppParameterValueManyOfMany) obj;
				// The level check runs only when the ids match, and it reads the first entry of
				// both objects, so it throws IndexOutOfBoundsException if either one holds no
				// entries.
				if (_appParameterId != other._appParameterId || hasDifferentDefinitionLevels(other)) {
					isEqual = false;
				}
			}
		}

		return isEqual;
	}

	@Override
	public int getAppParameterId() {

		return _appParameterId;
	}

	public List<AppParameterValue> getAppParameterValues() {

		return _appParameterValues;
	}

	public void setAppParameterValues(List<AppParameterValue> appParameterValues) {

		// Replaces only the entry list, while the text, int and context-id lists keep what earlier
		// adds stored, so getValue and getIntValues can disagree with getAppParameterValues
		// afterwards.
		_appParameterValues = appParameterValues;
	}

	@Override
	public Integer getContextEntityElementId() {

		return _contextEntityElementIdList.isEmpty() ? null : _contextEntityElementIdList.get(0);
	}

	@Override
	public List<Integer> getContextEntityElementIdList() {

		return _contextEntityElementIdList;
	}

	@Override
	public List<Integer> getIntValues() {
		return _intValues;
	}

	@Override
	public Map<Integer, String> getNamedValues() {
		// Collects getValueAsInt of every stored entry, in add order, and passes all those ids to
		// the repository in one call.
		AppParameterValueRepository repo = new AppParameterValueRepository();
		List<Integer> ids = new ArrayList<Integer>();
		for (AppParameterValue val : _appParameterValues) {
			Integer value = val.getValueAsInt();
			ids.add(value);
		}
		return repo.getNamesForEntries(ids);
	}

	@Override
	public Integer getParameterDefinitionLevelId() {
		return _appParameterValues.get(0).getParameterDefinitionLevelId();
	}

	@Override
	public String getValue() {

		return _simpleValues.get(0);
	}

	@Override
	public Integer getValueAsInt() {
		// Always null here; the parsed numbers are in getIntValues.
		return null;
	}

	@Override
	public List<String> getValues() {

		return _simpleValues;
	}

	@Override
	public boolean hasValue() {

		return !_simpleValues.isEmpty();
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + _appParameterId;

		return result;
	}

	private boolean hasDifferentDefinitionLevels(AppParameterValueManyOfMany other) {

		Integer appParameterDefinitionLevelId = _appParameterValues.get(0).getParameterDefinitionLevelId();

		Integer otherAppParameterDefinitionLevelId = other.getAppParameterValues().get(0).getParameterDefinitionLevelId();

		// Throws NullPointerException when this object's first entry has a null level id; a null
		// on the other side just counts as different.
		return !appParameterDefinitionLevelId.equals(otherAppParameterDefinitionLevelId);
	}
}
