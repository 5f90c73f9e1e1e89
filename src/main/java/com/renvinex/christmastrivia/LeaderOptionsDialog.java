/*
 * Shows a titleless dialog of three radio buttons that choose the leaderboard option and stores
 * the choice as the "leaderoption" preference. setupView loads the layout, and loadSelection
 * checks the stored option and wires the radio group so each change is saved at once.
 * selectedOption keeps the value read when the dialog opened. On cancel, refreshIfChanged compares
 * the stored preference with that value and sends a local "event_leaderboard" broadcast only when
 * they differ.
 */
package com.renvinex.christmastrivia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class LeaderOptionsDialog extends Dialog {

	protected Context context;
	/**
	 * Value read from preferences when the dialog opened, and the baseline that refreshIfChanged
	 * compares against.
	 */
	protected int selectedOption = 1;
	
	public LeaderOptionsDialog(Context context) {
		super(context);
		try {
			this.context = context;
			this.setupView();
			this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			        refreshIfChanged();
			    }
			});
		}
		catch (Exception ex) {
		}
	}
	
	protected void refreshIfChanged() {
		try {
			String val = AppUtils.getPref(context,"leaderoption");
			// A missing or non-numeric preference makes parseInt throw, so the catch sends no
			// broadcast.
			int saved = Integer.parseInt(val);
			if (saved != selectedOption) {
				broadcastLeaderboardEvent();
			}
		}
		catch (Exception ex) {
		}
	}
	
	
	protected void onOptionChanged(int checkedId) {
		int option = 1;
		
		try {
			// The buttons map to stored values 1, 3 and 4, and any id other than radio1 or radio2
			// is treated as the third.
			if (checkedId == R.id.radio1) {
				option = 1;
			}
			else if (checkedId == R.id.radio2) {
				option = 3;
			}
			else {
				option = 4;
			}
			this.saveOption(option);
		}		
		catch (Exception ex) {
		}

	}
	
	protected void loadSelection() {
		int option = 1;
		try {
			RadioGroup radios = (RadioGroup)findViewById(R.id.radioGroup);
			RadioButton rb_1 = (RadioButton)radios.findViewById(R.id.radio1);
			RadioButton rb_2 = (RadioButton)radios.findViewById(R.id.radio2);
			RadioButton rb_3 = (RadioButton)radios.findViewById(R.id.radio3);
			
			// The listener is attached before the setChecked calls below, so checking the stored
			// option also fires onOptionChanged and writes the same value back.
			radios.setOnCheckedChangeListener
			(new RadioGroup.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(RadioGroup group, int checkedId) {
			        // This will get the radiobutton that has changed in its check state
			        RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
			        if (null != checkedRadioButton) {
			    		onOptionChanged(checkedId);
			        }
			    }
			}
			);
			String val = AppUtils.getPref(context,"leaderoption");
			// On first use the option is stored as 1, and selectedOption keeps its default of 1 to
			// match.
			if (val == null) {
				option = 1;
				this.saveOption(option);
				rb_1.setChecked(true);
			}
			else {
				option = Integer.parseInt(val);
				if (option == 1) {
					rb_1.setChecked(true);
				}
				else if (option == 3) {
					rb_2.setChecked(true);
				}
				else if (option == 4) {
					rb_3.setChecked(true);
				}
				selectedOption = option;
			}
			
		}
		catch (Exception ex) {
		}
	}
	
	protected void saveOption(int option) {
		try {
			String val = String.valueOf(option);
			AppUtils.setPref(context,"leaderoption",val);
		}
		catch (Exception ex) {
		}
	}
	
	protected void setupView() {
		try {
			// requestWindowFeature has to run before setContentView, or Android rejects the window
			// feature.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.leaderoptions);
			this.loadSelection();
		}
		catch (Exception ex) {
		}
	}
	
	protected void broadcastLeaderboardEvent() {
		try {
			Intent intent = new Intent("event_leaderboard");
			 LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		catch (Exception ex) {
		}
	}
	
}
