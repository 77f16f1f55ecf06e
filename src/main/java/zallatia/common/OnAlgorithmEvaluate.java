/*
 * Callback evaluating an algorithm chosen by id against EntityElement parameters, returning any
 * Object.
 */
package zallatia.common;

import zallatia.common.entity.EntityElement;

public interface OnAlgorithmEvaluate {

    Object evaluateAlgorithm(Integer id, EntityElement parameters) throws Exception;
}
