/*
 * Base class for survey view builders that keeps a built view in step with one survey element. The
 * constructor registers a state listener on the element, and each enabled, required or visibility
 * change is forwarded to the subclass setters. A can-be-visible flag set from outside, as
 * SurveySectionBuilder does, overrides the element's own visibility when it is false. When the
 * main panel is detached from its window, the listener is cleared from the element unless a
 * subclass has turned that off.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.view.View;

import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Panel;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;
import mobile.touch.domain.entity.survey.ISurveyElement;

public abstract class SurveyBaseBuilder implements IBuilder
{
    private final ISurveyElement _surveyElement;
    protected boolean _autoDetachViewFromEntity = true;
    protected boolean _canBeVisible;

    /**
     * Created by a field initializer, which runs before the constructor body, so the listener
     * already exists when the constructor registers it. Its calls go to the subclass overrides and
     * may arrive before build() has created any view.
     */
    public OnSurveyElementStateChanged _surveyElementStateChanged = new OnSurveyElementStateChanged()
    {
        @Override
        public void onEnabledChanged(boolean value) throws Exception
        {
            setEnabled(value);
        }

        @Override
        public void onRequiredChanged(boolean value) throws Exception
        {
            setRequired(value);
        }

        @Override
        public void onVisibilityChanged(boolean value) throws Exception
        {
            // A false _canBeVisible wins: if the element turns visible (true) while the parent has
            // hidden the section, the view still stays hidden.
            if (_canBeVisible)
            {
                setVisible(value);
            }
            else
            {
                setVisible(false);
            }
        }
    };

    public ISurveyElement getSurveyElement()
    {
        return _surveyElement;
    }

    public SurveyBaseBuilder(ISurveyElement surveyElement)
    {
        _canBeVisible = true;
        _surveyElement = surveyElement;

        if (_surveyElement != null)
        {
            _surveyElement.setOnSurveyElementStateChanged(_surveyElementStateChanged);
        }
    }

    @Override
    public void setCanBeVisible(boolean canBeVisible) throws Exception
    {
        _canBeVisible = canBeVisible;

        // Allowing visibility again restores the element's own visibility rather than forcing the
        // view visible; with no element, it counts as visible.
        if (canBeVisible)
        {
            boolean visibility = canElementBeVisible();
            setVisible(visibility);
        }
        else
        {
            setVisible(false);
        }
    }

    private boolean canElementBeVisible() throws Exception
    {
        boolean result = true;

        if (_surveyElement != null)
        {
            result = _surveyElement.isVisible();
        }

        return result;
    }

    protected void initializeMainPanel(Panel mainPanel)
    {
        // Subclasses must call this from their override, or the detach cleanup never happens.
        mainPanel.addOnAttachStateChangeListener(_mainPanelAttachStateListener);
    }

    private View.OnAttachStateChangeListener _mainPanelAttachStateListener = new View.OnAttachStateChangeListener()
    {
        @Override
        public void onViewAttachedToWindow(View v) {}

        @Override
        public void onViewDetachedFromWindow(View v)
        {
            // Removes itself first, so the cleanup runs only once even if the panel is attached
            // and detached again.
            v.removeOnAttachStateChangeListener(_mainPanelAttachStateListener);

            handleDetachedFromWindow();
        }
    };

    private void handleDetachedFromWindow()
    {
        if (_surveyElement != null && _autoDetachViewFromEntity)
        {
            // The Android callback cannot throw checked exceptions, so any failure is handed to
            // the shared handler instead.
            try
            {
                _surveyElement.clearOnSurveyElementStateChanged();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }
}
