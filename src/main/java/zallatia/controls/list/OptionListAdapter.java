/*
 * Feeds a list of OptionItem rows to an Android list, each row showing the option name and, when
 * its counter is above zero, a small rounded badge with that number. Each row's layout is built
 * once by ViewHolder, which is kept in the row's tag, and is refilled by fillData every time
 * getView hands back a recycled row. addPosition appends and notifies observers, while
 * updateOptionCounter finds an item by its own index, not its list position, and changes its
 * counter without notifying.
 */
package zallatia.controls.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OptionListAdapter extends BaseAdapter
{
    /* members  */

    private final List<OptionItem> _dataSource = new ArrayList<OptionItem>();
    private final Context _context;

    /* c-tor  */

    public OptionListAdapter(Context context)
    {
        this._context = context;
    }

    /* public methods  */

    public void addPosition(OptionItem optionItem)
    {
        this._dataSource.add(optionItem);
        // Notifies observers so the attached list rebuilds its rows.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return _dataSource.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _dataSource.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position itself, not anything taken from the OptionItem.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A null view means nothing to recycle; otherwise the view is one this adapter built
        // earlier, so the cast below holds.
        if (view == null)
        {
            view = createView();
        }

        LinearLayout layout = (LinearLayout) view;
        fillData(layout, position);

        return view;
    }

    /**
     * Matches on OptionItem.getIndex and stops at the first hit; an unknown index changes nothing,
     * and with duplicate indexes only the earliest item is updated. No notification is sent, so
     * rows already on screen show the new number only once getView binds them again.
     */
    public void updateOptionCounter(int index, int counter)
    {
        OptionItem option = null;
        Iterator<OptionItem> iterator = this._dataSource.iterator();
        while (iterator.hasNext() && option == null)
        {
            OptionItem tmpOption = iterator.next();
            int optionIndex = tmpOption.getIndex();
            if (optionIndex == index)
            {
                option = tmpOption;
            }
        }
        if (option != null)
        {
            option.setOptionCounter(counter);
        }
    }

    /* private methods  */

    private View createView()
    {
        LinearLayout layout = new LinearLayout(_context);
        ViewHolder holder = new ViewHolder(_context, layout);
        layout.setTag(holder);

        return layout;
    }

    private void fillData(LinearLayout layout, int position)
    {
        OptionItem option = _dataSource.get(position);
        ViewHolder holder = (ViewHolder)layout.getTag();

        Label name = holder.getName();
        String optionName = option.getOptionName();
        name.setText(optionName);

        Label counter = holder.getCounter();
        int optionCounter = option.getOptionCounter();
        // Zero or negative counts hide the badge: a count of 3 shows "3", a count of 0 shows
        // nothing.
        if (optionCounter > 0)
        {
            String counterText = Integer.toString(optionCounter);

            counter.setVisibility(View.VISIBLE);
            counter.setText(counterText);
        }
        else
        {
            // GONE rather than INVISIBLE, so the weighted name label takes the freed width.
            counter.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a row's two labels once and keeps references to them so fillData can rebind without
     * searching the view tree.
     */
    static class ViewHolder
    {
        /* static  */

        private static RoundRectShape CounterShape;
        private static final int CounterTextColor = Color.WHITE;
        /**
         * These sizes are scaled through DisplayMeasure when the class is first loaded, so its
         * singleton must be usable by then.
         */
        private static final int CounterSize = DisplayMeasure.getInstance().scalePixelLength(30);
        private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(15);
        private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(15);

        /* members  */

        private final Label _name;
        private final Label _counter;

        /* c-tor  */

        public ViewHolder(Context context, LinearLayout layout)
        {
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // Right padding only, keeping the badge off the row's right edge; the name label
            // carries its own padding on all sides.
            layout.setPadding(0, 0 , HorizontalPadding, 0);

            this._name = new Label(context);
            this._counter = new Label(context);

            this._name.setTextSize(16f);
            this._name.setTextColor(CustomColor.LIST_TEXT_COLOR);
            this._name.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
            this._name.setEllipsize(TextUtils.TruncateAt.END);
            // Weight 1 gives the name all the width the fixed-size badge does not use; long names
            // are cut with an ellipsis.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            this._name.setLayoutParams(nameParams);


            Drawable counterBackground = this.createCounterDrawable();
            this._counter.setBackground(counterBackground);

            this._counter.setTextSize(16f);
            this._counter.setTextColor(CounterTextColor);
            // Hidden until fillData sees a positive counter.
            this._counter.setVisibility(View.GONE);
            this._counter.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(CounterSize, CounterSize);
            this._counter.setLayoutParams(counterParams);

            layout.addView(this._name);
            layout.addView(this._counter);
        }

        /* public methods  */

        public void createBackgroundShape()
        {
            if (CounterShape == null)
            {
                float counterRadius = DisplayMeasure.getInstance().scalePixelLength(3f);
                float counterBackgroundInnerRadius = counterRadius;
                float counterBackgroundOuterRadius = counterRadius;
                float counterBackgroundInnerRound = counterBackgroundInnerRadius;
                float counterBackgroundOuterRound = counterBackgroundOuterRadius;
                // RoundRectShape reads these eight values as x and y radius pairs for the four
                // corners; all are equal, so every corner gets the same rounding.
                float counterCornersRounded[] = {
                        counterBackgroundInnerRound, counterBackgroundInnerRound, counterBackgroundInnerRound, counterBackgroundInnerRound,
                        counterBackgroundOuterRound, counterBackgroundOuterRound, counterBackgroundOuterRound, counterBackgroundOuterRound};

                CounterShape = new RoundRectShape(counterCornersRounded, null, null);
            }
        }

        public Label getCounter()
        {
            return this._counter;
        }

        public Label getName()
        {
            return this._name;
        }

        /* private methods  */

        private Drawable createCounterDrawable()
        {
            // Ensures the shared shape exists before it is wrapped.
            this.createBackgroundShape();

            ShapeDrawable shapeDrawable = new ShapeDrawable(CounterShape);
            Paint paint = shapeDrawable.getPaint();
            paint.setColor(CustomColor.ErrorBottomBarBackground);
            paint.setStyle(Paint.Style.FILL);

            return shapeDrawable;
        }
    }

}
