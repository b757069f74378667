/*
 * Builds a horizontal, centred row that holds a hidden indeterminate spinner and a text label,
 * both sized to wrap their content. setLoading switches which of the two is visible and toggles
 * the view's enabled state. The loading flag is also kept in a field, so callers read it through
 * isLoading instead of checking visibility.
 */
package com.valrenex.tokknox.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list header or footer that loads more items: a label, replaced by a spinner while loading.
 */
public class LoadMoreButton extends LinearLayout {
    private TextView label;
    private ProgressBar progress;
    private boolean loading;

    public LoadMoreButton(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12 dp is converted to pixels with the display density, e.g. 12 dp at density 1.5 gives
        // 18.0 px. The int cast drops any fraction, so at 1.33 the result is 15.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        // Starts hidden, so a new button shows only its label until setLoading(true) is called.
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        label.setText(text);
    }

    /**
     * While loading, the spinner shows instead of the label and clicks are ignored.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        label.setVisibility(loading ? View.GONE : View.VISIBLE);
        setEnabled(!loading);
    }

    /**
     * Returns the stored flag, which starts false and changes only through setLoading.
     */
    public boolean isLoading() {
        return loading;
    }
}
