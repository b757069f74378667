package com.valrenex.tokknox.calendar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrenex.tokknox.R;

/**
 * The dialog that allows the user to choose a calendar color
 */
public class ChooseColorDialog extends AppCompatDialogFragment {

	/**
	 * Listener for a user's color selection
	 */
	public interface OnColorSelectedListener {
		/**
		 * Called when the user selects a color
		 *
		 * @param dialog The calling dialog
		 * @param color  The selected color
		 */
		void onColorSelected(ChooseColorDialog dialog, int color);
	}

	// The listener for color selection
	private OnColorSelectedListener onColorSelectedListener;
	// The color sample adapter
	private ColorSampleAdapter adapter;

	/**
	 * Creates a new instance of {@link ChooseColorDialog}
	 *
	 * @param selectedColor The currently selected color
	 * @return The new dialog
	 */
	public static ChooseColorDialog newInstance(int selectedColor) {
		// The starting color travels in the arguments bundle so it survives the fragment being
		// re-created by the system, which uses the no-argument constructor.
		Bundle args = new Bundle();
		args.putInt(ARGS_KEY_SELECTED_COLOR, selectedColor);

		ChooseColorDialog frag = new ChooseColorDialog();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnColorSelectedListener, otherwise this cast throws
		// ClassCastException when the dialog is attached.
		onColorSelectedListener = (OnColorSelectedListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Copy the available colors into an array
		TypedArray colorArray = getActivity().getResources().obtainTypedArray(R.array.calendar_colors);
		// Each entry of the color array resource is read as a color; an entry that is not a color
		// yields 0.
		int colorCount = colorArray.length();
		int[] colors = new int[colorCount];
		for (int i = 0; i < colorCount; i++) {
			colors[i] = colorArray.getColor(i, 0);
		}
		// TypedArray must be recycled after use; the colors are already copied into the int array.
		colorArray.recycle();

		// Determine what was the previously selected color
		int curColorVal = 0;
		// A saved state wins over the arguments, so a rotation keeps the user's pending choice
		// rather than resetting to the color passed to newInstance.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				curColorVal = args.getInt(ARGS_KEY_SELECTED_COLOR, 0);
			}
		} else {
			curColorVal = savedInstanceState.getInt(ARGS_KEY_SELECTED_COLOR, 0);
		}

		// Create the adapter to present the sample colors, set the current selection
		adapter = new ColorSampleAdapter(colors);
		// A color that is not in the palette, including the default 0, falls back to the first
		// sample.
		adapter.setSelectedColor(curColorVal);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_calendar_color, null);

		GridView samples = (GridView)view.findViewById(R.id.samples);
		samples.setAdapter(adapter);
		samples.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Clicking a sample only moves the check mark; nothing is reported until OK is
				// pressed.
				adapter.setSelection(i);
			}
		});

		builder
				.setTitle(R.string.dialog_choose_color_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Reports the color, not the position; Cancel passes a null listener and
						// just closes the dialog without a callback.
						onColorSelectedListener.onColorSelected(ChooseColorDialog.this, adapter.getSelectedColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keep the current selection across re-creation
		if (adapter != null) {
			outState.putInt(ARGS_KEY_SELECTED_COLOR, adapter.getSelectedColor());
		}
	}

	/**
	 * An adapter to present the set color options in a grid
	 */
	private class ColorSampleAdapter extends BaseAdapter {

		// Holds the color samples
		private int[] theColors;
		// The currently selected color
		private int selection;

		/**
		 * Creates a new adapter with the given set of colors
		 *
		 * @param colors The colors that will be displayed.
		 */
		public ColorSampleAdapter(int[] colors) {
			theColors = colors;
		}

		/**
		 * Get the currently selected color
		 *
		 * @return The selected color value
		 */
		public int getSelectedColor() {
			// Throws ArrayIndexOutOfBoundsException when the palette is empty, since selection
			// stays 0 with no colors.
			return theColors[selection];
		}

		/**
		 * Sets the current selection
		 *
		 * @param pos The selected item position
		 */
		public void setSelection(int pos) {
			// Rejects positions outside the palette so getSelectedColor can index theColors
			// directly.
			if (pos < 0 || pos >= theColors.length) {
				throw new IllegalArgumentException("pos out of range");
			}
			selection = pos;
			// Redraws the grid so the check mark moves to the new sample.
			notifyDataSetChanged();
		}

		/**
		 * Change the current color selection. If the color is not one of the
		 * available options, the first option is selected.
		 *
		 * @param color The desired color.
		 * @return The index position of the current selection
		 */
		public int setSelectedColor(int color) {
			boolean found = false;
			int foundIndex = 0;
			// Linear search; with duplicate colors the first matching position is selected.
			int total = getCount();
			// Find the given color in the list of colors in this view
			while (!found && foundIndex < total) {
				if (color == theColors[foundIndex]) {
					found = true;
				} else {
					++foundIndex;
				}
			}

			if (found) {
				selection = foundIndex;
			} else {
				selection = 0;
			}
			notifyDataSetChanged();
			return selection;
		}

		@Override
		public int getCount() {
			return theColors.length;
		}

		@Override
		public Object getItem(int i) {
			return theColors[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// If the current view is null, generate a new one
			if (convertView == null) {
				ImageView imgBtn = new ImageView(parent.getContext());
				imgBtn.setScaleType(ImageView.ScaleType.CENTER);
				imgBtn.setBackgroundResource(R.drawable.calendar_color_sample);
				convertView = imgBtn;
			}

			// If the current position in the grid is the selected color,
			// set the special color selection icon. Otherwise, remove the icon.
			ImageView imgBtn = (ImageView)convertView;
			if (pos == selection) {
				imgBtn.setImageResource(R.drawable.ic_action_done);
			} else {
				// Clears a check mark left over from a recycled view that was previously the
				// selected sample.
				imgBtn.setImageDrawable(null);
			}

			// Change the background color to match the current sample
			imgBtn.getBackground().setColorFilter(theColors[pos], PorterDuff.Mode.SRC_ATOP);
			return imgBtn;
		}
	}

	private static final String ARGS_KEY_SELECTED_COLOR = "ArgsKey.selectedColor";
}
