/*
 * Shows the calendar color as a swatch in the preference row and, on click, a dialog with a grid
 * of the colors from the calendar_colors array. The currentColor field is shared by both views:
 * onBindView paints the swatch with it, and the grid adapter puts a check mark on the matching
 * cell. A tapped cell closes the dialog and passes its color to the listener. The row itself
 * changes only when setCurrentColor is called.
 */
package com.valrenex.tokknox.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrenex.tokknox.R;

/**
 * Preference showing the color of the user's own calendar. A click opens the palette of
 * calendar colors; the chosen one goes to the {@link OnColorSelectedListener}, which sets it with
 * {@link #setCurrentColor(int)} once the calendar is updated.
 */
public class CalendarColorPreference extends Preference {

    /**
     * Receives the color the user tapped in the dialog, with its alpha exactly as read from the
     * color array.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(CalendarColorPreference preference, int selectedColor);
    }

    /**
     * Optional; when it is null, a tap in the grid only closes the dialog.
     */
    private OnColorSelectedListener onColorSelectedListener;
    /**
     * Starts at 0, which paints a fully transparent swatch until setCurrentColor is called.
     */
    private int currentColor;

    public CalendarColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout must contain the colorSample view that onBindView paints.
        setWidgetLayoutResource(R.layout.preference_calendar_color);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }

    public void setCurrentColor(int argb) {
        currentColor = argb;
        // notifyChanged makes the list rebind this row, so onBindView repaints the swatch with the
        // new color.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(R.id.colorSample).setBackgroundColor(currentColor);
    }

    @Override
    protected void onClick() {
        // The colors are copied out of the TypedArray so it can be recycled before the dialog
        // opens; an entry that is not a color reads as 0.
        TypedArray colorArray = getContext().getResources().obtainTypedArray(R.array.calendar_colors);
        final int[] colors = new int[colorArray.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = colorArray.getColor(i, 0);
        }
        colorArray.recycle();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_calendar_color, null);
        GridView samples = (GridView) view.findViewById(R.id.samples);
        samples.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Object getItem(int i) {
                return colors[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                // Recycled cells keep their background drawable, so it is set up only for new
                // cells. The check mark compares colors with alpha forced to opaque, so 0x80336699
                // matches 0xff336699.
                ImageView sample = (ImageView) convertView;
                if (sample == null) {
                    sample = new ImageView(parent.getContext());
                    sample.setScaleType(ImageView.ScaleType.CENTER);
                    sample.setBackgroundResource(R.drawable.calendar_color_sample);
                }
                // The current color is marked
                sample.setImageResource((colors[pos] | 0xff000000) == (currentColor | 0xff000000) ? R.drawable.ic_action_done : 0);
                // SRC_ATOP tints only the drawable's painted pixels with this cell's color,
                // keeping the sample's shape.
                sample.getBackground().setColorFilter(colors[pos], PorterDuff.Mode.SRC_ATOP);
                return sample;
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_choose_color_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Attached after show() because the handler needs the dialog reference to dismiss it.
        samples.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dialog.dismiss();
                if (onColorSelectedListener != null) {
                    onColorSelectedListener.onColorSelected(CalendarColorPreference.this, colors[position]);
                }
            }
        });
    }
}
