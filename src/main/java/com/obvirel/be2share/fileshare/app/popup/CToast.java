/*
 * Shows a short toast built from a custom layout that holds a message and a coloured flag, with
 * one colour for positive results and another for negative ones.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvirel.be2share.fileshare.app.R;

public class CToast {
	public static void show(Activity activity, String msg, boolean isPisitive){
		View layout = activity.getLayoutInflater().inflate(R.layout.custom_toast, null);
		ImageView ivFlag = (ImageView)layout.findViewById(R.id.ivFlag);
		TextView tvContent = (TextView)layout.findViewById(R.id.tvContent);
		tvContent.setText(msg);
		
		if(isPisitive){
			ivFlag.setBackgroundColor(Color.parseColor("#00bff3"));
		} else {
			ivFlag.setBackgroundColor(Color.parseColor("#f5696c"));
		}
		
		
		Toast toast = new Toast(activity);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		// FILL gravity stretches the toast over the whole screen, and the view gets a translucent
		// black background behind the content.
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.getView().setBackgroundColor(Color.parseColor("#B3000000"));
		
		toast.show();
	}
}
