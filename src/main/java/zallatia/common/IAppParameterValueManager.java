/*
 * Reads application parameters by integer id as a string, an Integer, an extra value under a
 * second id, or an Integer-keyed map of strings.
 */
package zallatia.common;

import java.util.Map;

public interface IAppParameterValueManager {
	String getParameterValueAsString(Integer parameterId) throws Exception;
	String getParameterValueExtraValue(Integer parameterId, Integer extraValueId) throws Exception;
	Integer getParameterValueAsInt(Integer parameterId) throws Exception;
	Map<Integer, String> getParameterValueManyOfManyAsString(Integer parameterId) throws Exception;
}
