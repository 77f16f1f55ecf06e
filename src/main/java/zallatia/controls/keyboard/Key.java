/*
 * Contract shared by text and image keys so keyboard code can treat both alike: keycode access,
 * id, a click listener, and styling calls that an implementation may ignore.
 */
package zallatia.controls.keyboard;

import zallatia.common.theme.ButtonStyle;

public interface Key {

    int getKeycode();

    int getId();

    void setId(int id);

    void setOnKeyClickListener(OnKeyClickListener listener);

    void setTextColor(int color);

    void setTextSize(float size);

    void setTextStyle(int type);

    void setButtonStyle(ButtonStyle style);

    void setPadding(int left, int top, int right, int bottom);

    void setBackgroundColor(int color);

    void setControlIdentifier(String identifier);
}
