/*
 * Starts the splash screen and waits until it has created the app database and started the login
 * window. Robolectric's main looper is drained repeatedly between short sleeps so that background
 * work can finish. The test then builds `LoginActivity` from the started intent, checks the
 * database version that was recorded and counts the text fields in the window.
 */
package mobile.touch.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import neon.core.repository.SynchInfoRepository;
import zallatia.data.sqlclient.DataBaseManager;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The same method runs before and after each test, so no test starts or ends with an open
     * connector.
     */
    @Before
    @After
    public void closeDatabase() throws Exception {
        if (DataBaseManager.getInstance().hasDbManager()) {
            DataBaseManager.getInstance().getDbManager().destroyDbConnector();
        }
    }

    /**
     * Counts `EditText` views recursively; a layout holding a login field and a password field
     * yields 2.
     */
    private static int countFields(View view) {
        int count = view instanceof EditText ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countFields(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void splashCreatesTheDatabaseAndOpensTheLoginWindow() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Intent next = null;
        // Up to 600 rounds of 50 ms each allow roughly 30 seconds; idling the looper runs the
        // tasks the splash has posted.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the splash started no activity", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();

        assertEquals(Integer.valueOf(11170), new SynchInfoRepository(null).getCurrentDatabaseVersion());
        assertEquals(2, countFields(login.getWindow().getDecorView()));
    }
}
