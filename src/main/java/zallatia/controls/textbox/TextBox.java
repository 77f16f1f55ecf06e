package zallatia.controls.textbox;

import android.content.Context;
import android.text.InputType;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.KeyboardType;

public class TextBox extends BaseTextBox {

	/*----------------------------------------------------------------------------------------------------
	 *	Constructors
	 *---------------------------------------------------------------------------------------------------- */

	public TextBox(Context context) {
		super(context);
	}

    //region Public methods

    public void setKeyboardType(KeyboardType value) {
        // The new type replaces the current class and variation; only the multi-line flag set
        // earlier stays set; suggestions are always turned off.
        int oldInputType = getInputType();
        int newInputType = value.getValue() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        int inputType = (oldInputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) | newInputType;
        setInputType(inputType);

        this._lastInputType = inputType;
    }

    //endregion

    //region Events

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck value){
	}

    //endregion

    //region View methods

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
		// Order: value-changed callback, "TextValue" property change, error hidden, then the text
		// callback that SerialTextBox uses to move focus.
		super.onTextChanged(text, start, before, count);
		// Any exception from these callbacks is handled here and never reaches the caller.
		try {
			if(_valueChanged != null){
				_valueChanged.valueChanged();
			}

			onPropertyChange("TextValue", text.toString());

			if(_controlExtension != null){
				_controlExtension.hideError();
			}

			if(_onTextChanged != null){
				_onTextChanged.changed(text.toString());
			}

		} catch (Exception ex){
			ExceptionHandler.handleException(ex);
		}
	}

    //endregion
}
