/*
 * Full-screen advice panel with a confirm button and a toggle that records whether the advice
 * should appear again.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.be2lab_file.abstracts.AFragmentActivity;
import com.be2lab_file.utils.ScreenUtils;
import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.R;

public class Advice extends ADialog {
	private Button btnConfirm;
	private ImageButton ibtnRepeat;
	public Advice(AFragmentActivity activity) {
		super(activity);
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Replaces the style set by ADialog.onCreate with a panel theme.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Panel);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_advice, container, false);
		
		ibtnRepeat = (ImageButton)view.findViewById(R.id.ibtnRepeat);
		btnConfirm = (Button)view.findViewById(R.id.btnConfirm);
		
		ibtnRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the toggle's selected state on each tap.
				ibtnRepeat.setSelected(!v.isSelected());
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A selected toggle stores false, so the advice is hidden next time; an unselected
				// toggle keeps it visible.
				ConfigData.setVisibleAdvice(!ibtnRepeat.isSelected());
				dismiss();
			}
		});
		setCancelable(true);
		
		LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.rootLayout);
		DisplayMetrics dm =ScreenUtils.getScreenSize(getActivity());
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Stretches the root to at least the full screen size; on a 1080 by 1920 pixel screen it
		// gets a minimum of 1080 wide and 1920 high.
		rootLayout.setMinimumHeight(height);
		rootLayout.setMinimumWidth(width);
		return view;
	}
}
