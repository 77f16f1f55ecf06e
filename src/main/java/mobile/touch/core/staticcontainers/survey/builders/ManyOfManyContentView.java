/*
 * Vertical panel listing many-of-many items as rows built by ManyOfManyRowBuilder, with spacers
 * between rows and a clear-all row when more than two items are shown. initParams supplies the
 * delete callback and the focus target that every row shares. setReadOnly decides whether the next
 * rebuild adds delete controls. Row deletes go to OnEntityDeleted.deleted for each item, while the
 * clear-all button calls deleteAll.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IContentItem;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.binaryedit.IContentView;
import zallatia.controls.binaryedit.OnEntityDeleted;

import java.util.List;

import mobile.touch.core.R;

public class ManyOfManyContentView
    extends LinearLayout
    implements IContentView
{

    private OnEntityDeleted _entityDeleted;

    /**
     * Read-only flag; it takes effect only on the next rebuildContentPanel call.
     */
    private boolean _isDone;

    @Nullable private View _rootView;

    /**
     * Shared by the clear-all row; exceptions from deleteAll go to ExceptionHandler instead of
     * escaping the click.
     */
    private View.OnClickListener _bigDeleteClicked = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                ManyOfManyContentView.this.handleBigDelete();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };


    public ManyOfManyContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.initialize();
    }

    public ManyOfManyContentView(Context context)
    {
        this(context, null);
    }


    /**
     * Call before rebuildContentPanel so that the rows receive the callback and the focus target.
     */
    public void initParams(OnEntityDeleted entityDeleted, @Nullable View rootView)
    {
        _entityDeleted = entityDeleted;
        _rootView = rootView;
    }

    @Override
    public int rebuildContentPanel(Context context, List<? extends IContentItem> collection)
    {
        // Rebuilds from scratch each time, so repeated calls do not duplicate rows.
        this.removeAllViews();

        List<? extends ManyOfManyItem> itemCollection = (List<? extends ManyOfManyItem>)collection;

        // Counts shown rows only, since items flagged deleted are skipped. Example: four items
        // with one deleted give three rows with two spacers between them, then a spacer and the
        // clear row, and the method returns 3.
        int count = 0;

        if (itemCollection != null && !itemCollection.isEmpty())
        {
            for (ManyOfManyItem item : itemCollection)
            {
                if (item.isDeleted() == false)
                {
                    if (count > 0)
                    {
                        VerticalSpacer divider = new VerticalSpacer(context);
                        this.addView(divider);
                    }

                    ManyOfManyRowBuilder builder = new ManyOfManyRowBuilder(context, item, _entityDeleted, _isDone, _rootView);
                    View photoView = builder.build();
                    this.addView(photoView);

                    count++;
                }

            }
        }

        // "Clear all" row is offered only when more than two items are shown
        if (_isDone == false && count > 2)
        {
            // Placeholder item with no id or name, flagged so the row builder shows the clear
            // button instead of a delete icon.
            ManyOfManyItem clearButton = new ManyOfManyItem(null, null);
            clearButton.setClearButton(true);

            VerticalSpacer divider = new VerticalSpacer(context);
            this.addView(divider);

            ManyOfManyRowBuilder builder = new ManyOfManyRowBuilder(context, clearButton, _entityDeleted, _isDone, _rootView, _bigDeleteClicked);
            View clearButtonView = builder.build();
            this.addView(clearButtonView);
        }

        return count;
    }

    @Override
    public void setReadOnly(boolean isDone)
    {
        _isDone = isDone;
    }


    protected void handleBigDelete()
        throws Exception
    {
        // Moves focus to the root view before deleting, as single-row deletes also do.
        if (_rootView != null)
        {
            _rootView.requestFocus();
        }

        _entityDeleted.deleteAll();
    }


    private void initialize()
    {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
        this.setOrientation(VERTICAL);

        this.setBackgroundResource(R.drawable.white_bg);
    }
}
