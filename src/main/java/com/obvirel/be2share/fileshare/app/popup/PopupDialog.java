/*
 * One dialog class with four layouts chosen by TYPE. COMPLETE shows a message with an exit button,
 * and PROGRESS shows a thirty-step wait counter with a cancel button. WIFI_DIRECT and WIFI_RELAOD
 * reuse the choice layout with one or two buttons. A setContentText overload must run before the
 * view is created, because onCreateView switches on the stored type. Clicks report through the
 * listener kept by the setOnDialogListener override, and the PROGRESS timer is cancelled when the
 * view is destroyed.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.os.Bundle;
import android.os.Handler;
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

import java.util.Timer;
import java.util.TimerTask;

public class PopupDialog extends ADialog{
	private AdView adView;
	private TextView tvSend, tvReceive;
	private String text;
	/**
	 * Set only through this class's setOnDialogListener override, which leaves ADialog's
	 * onDialogListener untouched.
	 */
	private OnDialogListener listener;
	private String receive, send;
	private String confirmText;
	private int orientation;
	private Runnable exitRun;
	
	private Timer timer;
	/**
	 * Seconds shown by the PROGRESS counter; each setContentText call resets it to 1.
	 */
	private int count=1;
	private TYPE type;
	
	
	public static enum TYPE{
		COMPLETE,
		PROGRESS,
		WIFI_DIRECT,
		WIFI_RELAOD;
	}


	public PopupDialog(AFragmentActivity activity) {
		super(activity);
	}
	/**
	 * Together with confirmText, replaces the WIFI button labels only when both are non-null.
	 */
	private String cancelText = null;
	
	/**
	 * For COMPLETE and the WIFI types, whose layouts show a single text.
	 */
	public void setContentText(TYPE type, String text){
		this.text = text;
		this.type = type;
		count = 1;
		
		
	}
	
	/**
	 * For PROGRESS, whose layout shows the send and receive texts.
	 */
	public void setContentText(TYPE type, String send, String receive){
		this.type = type;
		this.send = send;
		this.receive = receive;
		count = 1;
	}
	
	public void setButtonText(String confirmText, String cancelText){
		this.confirmText = confirmText;
		this.cancelText = cancelText;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		
		// None of the types can be closed with the back key.
		setCancelable(false);
		switch(type){
		case COMPLETE:
			view = inflater.inflate(R.layout.dialog_popup_complete, container, false);
			
			if(ConfigData.debugMode == false){
				// for ad
				 LinearLayout adLayout = (LinearLayout)view.findViewById(R.id.adLayout);
				adView = new AdView(getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
				adView.loadAd(new AdRequest());
				adLayout.addView(adView); 
	        }
			
			
			
			TextView tvContent = (TextView)view.findViewById(R.id.tvContent);
			tvContent.setText(text);
			Button btnExit = (Button)view.findViewById(R.id.btnExit);
			btnExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			break;
		case PROGRESS:
			view = inflater.inflate(R.layout.dialog_popup_req, container, false);
			
			// for ad
			LinearLayout adLayout = (LinearLayout)view.findViewById(R.id.adLayout);
			adView = new AdView(getActivity(), AdSize.BANNER, "YOUR_AD_UNIT_ID");
			adView.loadAd(new AdRequest());
			adLayout.addView(adView); 
        
			
			final TextView tvGuide = (TextView)view.findViewById(R.id.tvGuide);
			tvGuide.setText(getString(R.string.please_wait));
			
			
			final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBar);
			pb.setVisibility(View.VISIBLE);
			
			Button btnExit2 = (Button)view.findViewById(R.id.btnExit);
			btnExit2.setText(getString(R.string.cancel));
			btnExit2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if(listener != null){
						listener.onDialogNegative();
					}
				}
			});
			
			
			tvReceive = (TextView)view.findViewById(R.id.tvReceive);
			tvSend = (TextView)view.findViewById(R.id.tvSend);
			tvReceive.setText(receive);
			tvSend.setText(send);
			
			// The bar runs from 0 to 30, one step per tick of the counter.
			pb.setMax(30);
			
			// The Handler is made here on the UI thread, so each tick from the Timer's thread is
			// posted back to that thread before it touches views.
			final Handler handler = new Handler();
			
			// ticks once a second, updating the wait counter on the UI thread
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							pb.setProgress(count);
							tvGuide.setText(activity.getString(R.string.please_wait)+" ("+count+"/30"+activity.getString(R.string.second)+")");
							count++;
						}
					});
					
				}
			};
			timer = new Timer();
			// The first tick runs at once and then repeats every 1000 ms. Each tick shows count
			// and then raises it, so the guide ends with (1/30 plus the seconds label) at 0 s and
			// (2/30 …) after 1 s.
			timer.schedule(tt, 0, 1000);
			
			break;
		case WIFI_DIRECT:
		case WIFI_RELAOD:
			view = inflater.inflate(R.layout.dialog_choice, container, false);
			
			TextView tvContent2 = (TextView)view.findViewById(R.id.tvContent);
			tvContent2.setText(text);
			
			Button left = (Button)view.findViewById(R.id.btnLeft);
			Button right = (Button)view.findViewById(R.id.btnRight);
			Button center = (Button) view.findViewById(R.id.btnCenter);
			// The right button is never shown for the WIFI types.
			right.setVisibility(View.GONE);
			// The WIFI buttons only call the listener; unlike the other types, they do not dismiss
			// the dialog themselves.
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onDialogNegative();
					}
				}
			});
			
			
			center.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener !=null){
						listener.onDialogPositive();
					}
				}
			});
			// WIFI_DIRECT shows both buttons; WIFI_RELAOD hides the left one and keeps only the
			// center button.
			if(type==TYPE.WIFI_DIRECT){
				center.setText(getString(R.string.wifi_on));
				left.setText(getString(R.string.exit_app));
			} else {
				center.setText(getString(R.string.d_advice_6));
				left.setText(getString(R.string.exit_app));
				left.setVisibility(View.GONE);
			}
			
			if(confirmText != null && cancelText!=null){
				center.setText(confirmText);
				left.setText(cancelText);
			}
			break;
		default:
			break;
		}
	
		return view;
	}
	@Override
	public void setOnDialogListener(OnDialogListener listener){
		this.listener = listener;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(timer != null){
			// Cancelling here ends the ticks that post updates to this dialog's views once those
			// views are gone.
			timer.cancel();
			timer = null;
		}
	}
	
	
}
