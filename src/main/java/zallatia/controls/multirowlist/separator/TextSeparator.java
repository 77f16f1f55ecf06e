/*
 * Column separator shown as a label with the given text. It is as wide as the text, as tall as its
 * parent and vertically centred. The server rule check hook does nothing.
 */
package zallatia.controls.multirowlist.separator;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.Label;

class TextSeparator extends Label implements ISeparator{
    //region Constructor

    public TextSeparator(Context context, String text) {
        super(context);
        this.initialize(text);
    }

    //endregion

    //region Members

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

    }

    //endregion

    //region Methods

    private void initialize(String text){

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The view fills the parent height, so without this the text would sit at the top edge.
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setText(text);
    }

    //endregion
}
