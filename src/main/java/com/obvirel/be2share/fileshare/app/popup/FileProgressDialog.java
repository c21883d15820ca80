/*
 * Non-cancelable dialog that shows transfer progress: one bar for the current file, one for the
 * whole transfer, a percent and count line, and the receive and send texts. setContentText must be
 * called before the view is created, because those texts are copied into the views only in
 * onCreateView. The caller then feeds updates through progressRun. The OK and No buttons close the
 * dialog and report through ADialog's onDialogListener.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.be2lab_file.abstracts.AFragmentActivity;
import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

@SuppressLint("ValidFragment")
public class FileProgressDialog extends ADialog implements View.OnClickListener{
	private TextView tvContent, tvProgress, tvProgress2, tvReceive, tvSend;
	private Button btnOk, btnNo;
	private ProgressBar progressBar, pbTotal;
	private String receive, send;
	private boolean statePause = false;
	private boolean callDissmiss = false;
	AdView adView;
	
	public FileProgressDialog(AFragmentActivity activity){
		super(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_file_progress, container, false);

		if(ConfigData.debugMode == false){
			// for ad
			 LinearLayout adLayout = (LinearLayout)view.findViewById(R.id.adLayout);
			adView = new AdView(getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
			adView.loadAd(new AdRequest());
			adLayout.addView(adView); 
        }
		
		tvContent = (TextView)view.findViewById(R.id.tvContent);
		tvProgress = (TextView)view.findViewById(R.id.tvProgress);
		tvProgress2 = (TextView)view.findViewById(R.id.tvProgress2);
		btnOk = (Button)view.findViewById(R.id.btnOk);
		btnNo = (Button)view.findViewById(R.id.btnNo);
		btnOk.setOnClickListener(this);
		btnNo.setOnClickListener(this);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		// The second progress text is always hidden.
		tvProgress2.setVisibility(View.GONE);
		pbTotal = (ProgressBar)view.findViewById(R.id.pbTotal);
		tvReceive = (TextView)view.findViewById(R.id.tvReceive);
		tvSend = (TextView)view.findViewById(R.id.tvSend);
		
		tvReceive.setText(receive);
		tvSend.setText(send);
		
		setCancelable(false);
		return view;
	}

	public void setContentText(String receive, String send){
		this.receive = receive;
		this.send = send;
	}


	@Override
	public void onClick(View v) {
		// Closes first, then the button id chooses the positive or negative callback; without a
		// listener, a click only closes the dialog.
		dismiss();
		if(onDialogListener != null){
			switch (v.getId()) {
			case R.id.btnOk:
				onDialogListener.onDialogPositive();
				break;
			case R.id.btnNo:
				onDialogListener.onDialogNegative();
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Sets both bars and the text lines. For example, count 2, totalCount 5 and totalProgress 40
	 * show "40% (2/5)" with fileName beneath. Any exception is caught and that update is dropped,
	 * including one from a call made before onCreateView has found the views.
	 */
	public void progressRun(int count, int totalProgress, String fileName, int fileProgress, int totalCount){
		try{
			pbTotal.setProgress(totalProgress);
			progressBar.setProgress(fileProgress);
		
			tvProgress.setText(totalProgress+"% ("+count+"/"+totalCount+")");
			tvContent.setText(fileName);
		} catch(Exception e){}
	}

}
