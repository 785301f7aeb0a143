/*
 * Runs a two-step dialog flow for starting a game and a radio dialog for picking the variant. For
 * the computer and over-the-board modes, a time-control pick fills the shared timeParams, logs an
 * analytics event if the context provides one, then opens the color list. The color pick bundles
 * timeParams with a color code and hands it to the listener under mode. The variant pick is saved
 * under "variant" in default shared preferences, retitles the menu item and is reported to the
 * listener. Set mode before opening the time-control list, and call showVariantDialog before any
 * variant pick so variantItem is set.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elnodor.craft.beautifulchess.ChessClock;
import com.elnodor.craft.beautifulchess.R;

public class GameSetupMenu {

	/**
	 * Filled by the time-control click; the same instance goes into the color bundle and is
	 * returned by getTimeParams.
	 */
	private ChessClock.TimeParameters timeParams;
	public int mode;
	private MenuItem variantItem;
	/**
	 * 0 selects the standard title and 1 the Chess960 title; read from preferences at construction
	 * and written back on each pick.
	 */
	private int variant;
	private BundleListener listener;

	public GameSetupMenu(Context context, BundleListener listener) {
		this.timeParams = new ChessClock.TimeParameters();
		this.listener = listener;
		variant = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("variant", 0);
	}
	
	/**
	 * Shows a list dialog for the start game options.
	 * @param context Activity context
	 * @param adapter items of the list
	 * @param arrayId array the items come from; selects the click handling
	 * @param title dialog title
	 * */
	public void showChoiceDialog(Context context, ListAdapter adapter, int arrayId, String title) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setTitle(title)
				.setAdapter(adapter, buildChoiceListener(context, arrayId)).show();
	}

	/**
	 * Returns null for any other array, and for time controls in any mode other than computer and
	 * over the board.
	 */
	private DialogInterface.OnClickListener buildChoiceListener(final Context context, int arrayId) {
		switch (arrayId) {
		case R.array.choose_color: {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle extras = new Bundle();
					extras.putSerializable("time control", timeParams);
					// Row 0 gives color code 1, row 1 gives 2, and any other row gives 0.
					switch (which) {
					case 0:
						extras.putInt("play as color", 1); 
						break;
					case 1:
						extras.putInt("play as color", 2); 
						break;
					default: 
						extras.putInt("play as color", 0);
					}
					listener.onBundle(mode, extras);
				}
			};
		}
			
		case R.array.time_controls: {
			switch (mode) {
			case R.id.computer:
			case R.id.overTheBoard: {
				return new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Values are milliseconds, as the labels show: row 4 sets 300000 (5 min)
						// and 5000 (5 s), each given twice. A row above 8 leaves timeParams as it
						// was.
						switch ( which ) {
						case 0: timeParams.set(60000,0,60000,0); break;//1 min
						case 1: timeParams.set(120000,1000, 120000,1000); break;//2 min
						case 2: timeParams.set(180000,2000, 180000,2000); break;//3 min
						case 3: timeParams.set(300000,0,300000,0); break;//5 min
						case 4: timeParams.set(300000,5000, 300000,5000); break;//5 | 5
						case 5: timeParams.set(600000,0,600000,0); break;//10 min
						case 6: timeParams.set(900000,10000,900000,10000); break;//15 | 10
						case 7: timeParams.set(1800000,15000, 1800000,15000); break;//30 | 15
						case 8: timeParams.set(0,0,0,0); break;//No time
						}
						if (context instanceof AnalyticsProvider) {
							Bundle extras = new Bundle();
							extras.putString("var", timeParams.toString());
							// Game mode 3 for over the board, 2 for computer.
							extras.putLong("game_mode", mode == R.id.overTheBoard ? 3L : 2L);
							extras.putString("item_category", "choose time control");
							((AnalyticsProvider) context).getAnalytics().logEvent("button_click", extras);
						}
						// This dialog's clicks go to the choose_color listener, which ends the
						// flow.
						showChoiceDialog(context, new IconArrayAdapter(context, 
								R.array.choose_color, R.array.choose_color_drawable), R.array.choose_color, "Play as");
					}
				};
			}
			default: return null;
			}
		}
		default: return null;
		}
	}

	/**
	 * Customized dialog for choosing Chess960 or standard chess  
	 * */
	public void showVariantDialog(Context context, MenuItem item) {
		variantItem = item;
		showRadioDialog(context, R.array.variant);
	}

	/**
	 * Customized radio button dialog; for the variant array it stores the chosen variant  
	 * */
	private void showRadioDialog(final Context context, int arrayId) {
		// Button ids start at 1, so id i stands for variant i - 1; with variant 1, checkedItem is
		// 2 and the second button starts checked.
		int i = 1;
		LayoutInflater mInflater = LayoutInflater.from(context);
		final Dialog dialog = new Dialog(context, R.style.MyAlertDialogCustomTitleStyle);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.radiobutton_dialog);
		RadioGroup myRadioGroup = dialog.findViewById(R.id.myRadioGroup);
		String[] buttons = context.getResources().getStringArray(arrayId);
		int checkedItem = variant + 1;
		//create radiobuttons. checked radio button for current variant
		for (String button : buttons) {
			RadioButton rdbtn = (RadioButton) mInflater.inflate(R.layout.my_radio_button, myRadioGroup, false);
			rdbtn.setText(button);
			rdbtn.setId(i);
			if (i == checkedItem) rdbtn.setChecked(true);
			myRadioGroup.addView(rdbtn);
			i++;
		}

		// Only the variant array gets a listener; other arrays just show their buttons.
		if (arrayId == R.array.variant)
			myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group,
						int checkedId) {
					switch (checkedId) {
					case 1: variant = 0;
					break;
					case 2: variant = 1;
					break;
					// Ids other than 1 and 2 return without saving or notifying.
					default: return;
					}
					variantItem.setTitle(context.getString(
							variant == 1 ? R.string.variant_960 : R.string.variant_standard));
					// The dismiss is posted 300 ms later, so the new check stays visible briefly;
					// Handler() binds to the calling thread's Looper.
					dismissLater(dialog);
					PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.edit().putInt("variant", variant).apply();
					Bundle extras = new Bundle();
					extras.putInt("chess variant", variant);
					listener.onBundle(R.id.chess_variant, extras);
				}
			});
		dialog.show();
	}

	private void dismissLater(final Dialog dialog) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}}, 300);
	}

	/**
	 * Returns the shared instance that the dialogs keep changing.
	 */
	public ChessClock.TimeParameters getTimeParams() {
		return timeParams;
	}
}
