/*
 * Shows an HTML archive, named by the HTMLFile intent extra, in an HTMLView, with the activity
 * acting as the view's IHTMLWindow host. If the application is not initialized yet, it opens
 * SplashScreenActivity and finishes itself. When the previous activity is a ContainerActivity,
 * that container's static data is passed to the view as context. Back presses go to the view
 * first.
 */
package mobile.touch.core.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import zallatia.common.IActivity;
import zallatia.common.exception.ExceptionHandler;

import mobile.touch.controls.html.HTMLView;
import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.TouchApplication;

public class HTMLActivity extends BackgroundActivity implements IHTMLWindow
{
    /**
     * Intent extra key whose string value names the archive to display.
     */
    public static final String HTMLFile = "HTMLFile";

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public void cancel()
    {
        this.finish();
    }

    @Override
    public void save()
    {
    }

    @Override
    public void saveAndBlock()
    {
    }

    @Override
    public void close()
    {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getActionBar();

        if (actionBar != null)
        {
            actionBar.hide();
        }

        TouchApplication application = (TouchApplication) getApplication();

        // Without an initialized application the view cannot be built, so the splash screen is
        // started in a new task and this screen closes.
        if (application.isInitialized())
        {
            HTMLView htmlView = null;
            try
            {
                String htmlFile = this.getIntent().getExtras().getString(HTMLFile);

                htmlView = new HTMLView(this, this);

                // Only a previous ContainerActivity contributes context data to the page; any
                // other previous screen adds nothing.
                IActivity activity = ((TouchApplication) getApplication()).getPrevActivity();

                if (activity instanceof ContainerActivity)
                {
                    htmlView.addContextData(((ContainerActivity) activity).getContainer().getContainerComponentStaticData());
                }

                setContentView(htmlView);
                htmlView.showHtmlArchive(htmlFile);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
                // Any error while loading is reported, and the screen is closed.
                finish();
            }
        }
        else
        {
            Intent intent = new Intent(application, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);

            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (this._contentView instanceof HTMLView)
        {
            HTMLView webView = (HTMLView)this._contentView;

            // The view handles back first, for example to step back inside the page; only when it
            // declines does the activity close.
            if (!webView.onBackPressed())
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }
}
