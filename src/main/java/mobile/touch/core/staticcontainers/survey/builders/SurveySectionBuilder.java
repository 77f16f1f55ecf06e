/*
 * Groups the builders of one survey section and an optional header, passing the section's enabled,
 * required and visibility changes on to all of them. It creates no view of its own: build returns
 * null.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.view.View;

import zallatia.controls.Header;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.survey.ISurveyElement;

public class SurveySectionBuilder extends SurveyBaseBuilder
{
    private List<IBuilder> _builders;
    private Header _header;

    public SurveySectionBuilder(ISurveyElement surveySection)
    {
        super(surveySection);

        _builders = new ArrayList<IBuilder>();
    }

    public void addBuilder(IBuilder builder)
    {
        // Null builders are ignored. Only builders added before a state change receive it; earlier
        // changes are not replayed to builders added later.
        if (builder != null)
        {
            _builders.add(builder);
        }
    }

    public void addBuilders(List<IBuilder> builders)
    {
        if (builders != null)
        {
            _builders.addAll(builders);
        }
    }

    @Override
    public View build() throws Exception
    {
        return null;
    }

    @Override
    public void setEnabled(boolean value) throws Exception
    {
        for (IBuilder builder : _builders)
        {
            builder.setEnabled(value);
        }

        if (_header != null)
        {
            _header.setEnabled(value);
        }
    }

    public void setHeader(Header header)
    {
        _header = header;
    }

    @Override
    public void setRequired(boolean value) throws Exception
    {
        // The header is not told about required changes.
        for (IBuilder builder : _builders)
        {
            builder.setRequired(value);
        }
    }

    @Override
    public void setVisible(boolean value) throws Exception
    {
        // Children get setCanBeVisible rather than setVisible, so showing the section restores
        // each child's own element visibility instead of forcing the child visible.
        for (IBuilder builder : _builders)
        {
            builder.setCanBeVisible(value);
        }

        if (_header != null)
        {
            // GONE rather than INVISIBLE, so a hidden header takes no space.
            int visibility = value ? View.VISIBLE : View.GONE;
            _header.setVisibility(visibility);
        }
    }
}
