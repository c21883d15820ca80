/*
 * Non-cancelable dialog offering three choices on its buttons: left for cancel, right for overlap
 * and center for continue. The message text must be set before the dialog is shown. It declares
 * its own OnDialogListener and an overloaded setter, which keep the callback in this class's
 * listener field rather than in ADialog's. A banner ad is added when debugMode is off.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.be2lab_file.abstracts.AFragmentActivity;
import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class ChoiceDialog extends ADialog implements View.OnClickListener{
	private TextView tvTitle, tvContent;
	private AdView adView;
	private String content;


	public ChoiceDialog(AFragmentActivity activity) {
		super(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_choice, container, false);
		
		if(ConfigData.debugMode == false){
			// for ad
			LinearLayout adLayout = (LinearLayout)view.findViewById(R.id.adLayout);
			adView = new AdView(getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
			adView.loadAd(new AdRequest());
			adLayout.addView(adView);
		}
		
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		tvContent = (TextView)view.findViewById(R.id.tvContent);
		view.findViewById(R.id.btnLeft).setOnClickListener(this);
		view.findViewById(R.id.btnRight).setOnClickListener(this);
		view.findViewById(R.id.btnCenter).setOnClickListener(this);
		tvTitle.setVisibility(View.GONE);
		// content must be set through setContentText before the view is created; the title is
		// always hidden.
		tvContent.setText(content);
		setCancelable(false);
		
		
		return view;
	}

	public void setContentText(String content){
		this.content = content;
	}
	
	public void setOnDialogListener(OnDialogListener listener){
		this.listener = listener;
	}
	private OnDialogListener listener; 
	public interface OnDialogListener{
		void onDialogCancel();
		void onDialogOverlap();
		void onDialogContinue();
	}


	@Override
	public void onClick(View v) {
		// Closes the dialog first, then the button id picks the callback; with no listener set, a
		// click only closes the dialog.
		dismiss();
		if(listener != null){
			switch (v.getId()) {
			case R.id.btnLeft:
				listener.onDialogCancel();
				break;
			case R.id.btnRight:
				listener.onDialogOverlap();
				break;
			case R.id.btnCenter:
				listener.onDialogContinue();
				break;
			default:
				break;
			}
		}
	}
}
