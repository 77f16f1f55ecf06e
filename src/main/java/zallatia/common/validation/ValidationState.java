/*
 * Three states: not yet validated, found valid, found invalid.
 */
package zallatia.common.validation;

public enum ValidationState {
    NotValidated,
    Valid,
    Invalid
}
