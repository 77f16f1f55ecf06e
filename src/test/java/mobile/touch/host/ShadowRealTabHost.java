package mobile.touch.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: a device runs Android's own TabHost, which puts the chosen tab's page into its content frame.
 * Robolectric's stand-in only keeps the tab specs and shows no page, so this shadow, with no methods of its own,
 * lets the framework's code run (and ShadowRealTabSpec does the same for its tab specs).
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
