/*
 * Holds ten optional operands for a boolean operator: five used as given and five to be negated.
 * Each is stored as an Object and is null when unset. Subclasses implement getResult by folding
 * the set operands and call getBooleanValue to read each one as a boolean. The setters are
 * overloaded for String, Object, Boolean and Integer, and all of them store the value unchanged.
 * So the runtime type stored, not the setter used, decides how getBooleanValue reads an operand.
 */
package neon.core.entity.logical;

import android.support.annotation.NonNull;

import zallatia.common.BooleanTools;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;

public abstract class LogicalEntity extends EntityElement {

    //#region Pola w˙gľlne encji
    /**
     * Pierwsza wartoúę
     */
    protected Object _firstValue;

    /**
     * Druga wartoúę
     */
    protected Object _secondValue;

    /**
     * Trzecia wartoúę
     */
    protected Object _thirdValue;

    /**
     * Czwarta wartoúę
     */
    protected Object _fourthValue;

    /**
     * Pi¬ta wartoúę
     */
    protected Object _fifthValue;

    /**
     * Pierwsza wartoúę
     */
    protected Object _firstNotValue;

    /**
     * Druga wartoúę
     */
    protected Object _secondNotValue;

    /**
     * Trzecia wartoúę
     */
    protected Object _thirdNotValue;

    /**
     * Czwarta wartoúę
     */
    protected Object _fourthNotValue;

    /**
     * Pi¬ta wartoúę
     */
    protected Object _fifthNotValue;
    //#endregion

    //#region Konstruktory
    /**
     * Konstruktor domyúlny
     *
     * @param entityState Stan encji
     * @param entity      Typ encji
     */
    public LogicalEntity(EntityState entityState, Entity entity) {
        // The entity state and entity type both come from the subclass. LogicalAnd and LogicalOr
        // pass EntityState.New and their own static Entity.
        super(entityState, entity);
    }
    //#endregion

    //#region Metody dostÍpu
    public Object getFifthNotValue() {
        return _fifthNotValue;
    }

    /**
     * String overloads keep the text as it is. It is parsed only when getResult runs, through
     * BooleanTools in getBooleanValue.
     */
    public void setFifthNotValue(String value) {
        this._fifthNotValue = value;
    }

    public Object getFifthValue() {
        return _fifthValue;
    }

    public void setFifthValue(String value) {
        this._fifthValue = value;
    }

    public Object getFirstNotValue() {
        return _firstNotValue;
    }

    public void setFirstNotValue(String value) {
        this._firstNotValue = value;
    }

    public Object getFirstValue() {
        return _firstValue;
    }

    public void setFirstValue(String value) {
        this._firstValue = value;
    }

    public Object getFourthNotValue() {
        return _fourthNotValue;
    }

    public void setFourthNotValue(String value) {
        this._fourthNotValue = value;
    }

    public Object getFourthValue() {
        return _fourthValue;
    }

    public void setFourthValue(String value) {
        this._fourthValue = value;
    }

    public Object getSecondNotValue() {
        return _secondNotValue;
    }

    public void setSecondNotValue(String value) {
        this._secondNotValue = value;
    }

    public Object getSecondValue() {
        return _secondValue;
    }

    public void setSecondValue(String value) {
        this._secondValue = value;
    }

    public Object getThirdNotValue() {
        return _thirdNotValue;
    }

    public void setThirdNotValue(String value) {
        this._thirdNotValue = value;
    }

    public Object getThirdValue() {
        return _thirdValue;
    }

    public void setThirdValue(String value) {
        this._thirdValue = value;
    }

    /**
     * Object overloads accept any value. At evaluation, getBooleanValue throws LibraryException
     * for anything other than Boolean, String or Integer, so a Long or Double set here fails only
     * when getResult is called.
     */
    public void setFifthNotValue(Object value) {
        this._fifthNotValue = value;
    }

    public void setFifthNotValue(Boolean value) {
        this._fifthNotValue = value;
    }

    public void setFifthNotValue(Integer value) {
        this._fifthNotValue = value;
    }

    public void setFifthValue(Object value) {
        this._fifthValue = value;
    }

    public void setFifthValue(Boolean value) {
        this._fifthValue = value;
    }

    public void setFifthValue(Integer value) {
        this._fifthValue = value;
    }

    public void setFirstNotValue(Object value) {
        this._firstNotValue = value;
    }

    public void setFirstNotValue(Boolean value) {
        this._firstNotValue = value;
    }

    public void setFirstNotValue(Integer value) {
        this._firstNotValue = value;
    }

    public void setFirstValue(Object value) {
        this._firstValue = value;
    }

    public void setFirstValue(Boolean value) {
        this._firstValue = value;
    }

    public void setFirstValue(Integer value) {
        this._firstValue = value;
    }

    public void setFourthNotValue(Object value) {
        this._fourthNotValue = value;
    }

    public void setFourthNotValue(Boolean value) {
        this._fourthNotValue = value;
    }

    public void setFourthNotValue(Integer value) {
        this._fourthNotValue = value;
    }

    public void setFourthValue(Object value) {
        this._fourthValue = value;
    }

    public void setFourthValue(Boolean value) {
        this._fourthValue = value;
    }

    public void setFourthValue(Integer value) {
        this._fourthValue = value;
    }

    public void setSecondNotValue(Object value) {
        this._secondNotValue = value;
    }

    public void setSecondNotValue(Boolean value) {
        this._secondNotValue = value;
    }

    public void setSecondNotValue(Integer value) {
        this._secondNotValue = value;
    }

    public void setSecondValue(Object value) {
        this._secondValue = value;
    }

    public void setSecondValue(Boolean value) {
        this._secondValue = value;
    }

    public void setSecondValue(Integer value) {
        this._secondValue = value;
    }

    public void setThirdNotValue(Object value) {
        this._thirdNotValue = value;
    }

    public void setThirdNotValue(Boolean value) {
        this._thirdNotValue = value;
    }

    public void setThirdNotValue(Integer value) {
        this._thirdNotValue = value;
    }

    public void setThirdValue(Object value) {
        this._thirdValue = value;
    }

    public void setThirdValue(Boolean value) {
        this._thirdValue = value;
    }

    public void setThirdValue(Integer value) {
        this._thirdValue = value;
    }
    //#endregion

    //#region Metody publiczne
    public abstract Boolean getResult() throws LibraryException;

    /**
     * Pobiera wartoúę logiczn¬ z obiektu
     *
     * @param value Obiekt zawierajacy wartoúę
     * @return Wartoúę z obiektu
     * @throws LibraryException
     */
    protected boolean getBooleanValue(@NonNull Object value) throws LibraryException {

        // The default false survives only for a false Boolean, a String that BooleanTools reads as
        // false, or an Integer equal to zero.
        boolean result = false;
        // A null value matches none of the instanceof tests and would reach the exception. Both
        // subclasses check for null before calling this method.
        if (value instanceof Boolean){
            result = (Boolean)value;
        }
        else if (value instanceof String) {
            result = BooleanTools.getBooleanValue((String) value);
        }
        else if (value instanceof Integer) {
            // equals(0) autoboxes 0 to an Integer. So 5 and -1 both give true, while 0 leaves the
            // result false.
            if (!value.equals(0))
                result = true;
        } else {
            // This exception is shared by LogicalAnd and LogicalOr, because both call this method.
            // Other number types, such as Long or Short, end up here even when they hold 0 or 1.
            throw new LibraryException("B\u0142\u0105d encji LogicalAnd, nieogs\u0142ugiwany typ danych");
        }
        return result;
    }
    //#endregion
}
