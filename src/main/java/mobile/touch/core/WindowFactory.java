/*
 * Builds the view for a built-in window: the window id is mapped to a StaticContainer type, and
 * the matching survey, header discount or HTML preview window is constructed with the context and
 * list item and asked for its view.
 */
package mobile.touch.core;

import android.content.Context;

import zallatia.common.IControlContainer;
import zallatia.common.entity.EntityData;

import mobile.touch.core.staticcontainers.headerdiscount.HeaderDiscountWindow;
import mobile.touch.core.staticcontainers.html.HTMLPreviewWindow;
import mobile.touch.core.staticcontainers.survey.SurveyWindow;

import neon.core.StaticContainer;
import neon.core.staticcontainers.IWindowFactory;

/**
 * Fabryka okien.
 */
public class WindowFactory implements IWindowFactory
{
    @Override
    public IControlContainer createWindow(Context context, int windowId, EntityData listItem, int containerId) throws Exception
    {
        IControlContainer view;

        StaticContainer staticContainer = StaticContainer.getType(windowId);

        switch (staticContainer)
        {
            case Survey:
                SurveyWindow surveyWindow = new SurveyWindow(context, listItem);
                view = surveyWindow.createView();
                break;

            case HeaderDiscount:
                HeaderDiscountWindow headerDiscountWindow = new HeaderDiscountWindow(context, listItem);
                view = headerDiscountWindow.createView();
                break;

            case HTMLPreview:
                HTMLPreviewWindow htmlPreviewWindow = new HTMLPreviewWindow(context, listItem);
                view = htmlPreviewWindow.createView();
                break;

            // Any other type yields null, so callers must handle a missing view; containerId plays
            // no part in the choice.
            default:
                view = null;
        }

        return view;
    }
}
