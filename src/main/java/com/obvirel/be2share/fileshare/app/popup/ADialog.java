/*
 * Base for the app's dialog fragments: it holds the owning activity and shows each dialog under a
 * tag built from its class name. It also defers dismissal while the fragment's state is saved.
 * onSaveInstanceState marks the dialog paused, dismiss then only records isExit, and onResume
 * carries out the stored dismissal. The instance is retained across configuration changes.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.be2lab_file.abstracts.AFragmentActivity;
import com.google.ads.AdView;

public abstract class ADialog extends DialogFragment {
	protected final String tag = ADialog.class.getSimpleName();
	protected AFragmentActivity activity;
	protected AdView adView;
	private boolean isPause, isExit;
	
	protected OnDialogListener onDialogListener;
	public static interface OnDialogListener{
		void onDialogPositive();
		void onDialogNegative();
		void onDialogCancel();
	}
	
	@SuppressWarnings("unused")
	private ADialog(){}
	/**
	 * Subclasses must pass the activity, because showDialog and closeDialog use its support
	 * FragmentManager.
	 */
	public ADialog(AFragmentActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Uses the subclass's full class name, so a tag lookup finds dialogs of one class only.
	 */
	public String getDialogTag(){return getClass().getName();}
	/** BackStack에 매치됨. */
	public ADialog showDialog(){
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	    // Any dialog already shown under the same tag is dismissed before this one is shown.
	    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(getDialogTag());
	    if (prev != null) {
	        DialogFragment f = (DialogFragment)prev;
	        f.dismiss();
	    }
	    ft.addToBackStack(getDialogTag());
	    show(ft, getDialogTag());
	    return this;
	}
	public void closeDialog(){
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(getDialogTag());
	    if (prev != null) {
	        DialogFragment f = (DialogFragment)prev;
	        f.dismiss();
	    }
	}
	public void setOnDialogListener(OnDialogListener onDialogListener){
		this.onDialogListener = onDialogListener;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
		onCancel(new DialogInterface() {
			
			@Override
			public void dismiss() {}
			
			@Override
			public void cancel() {
				if(onDialogListener != null){
					onDialogListener.onDialogCancel();
				}
				
			}
		});
		isPause = false;
	}
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
		if(isExit){
			dismiss();
		}
	}
	
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
	    // Clearing the dismiss message stops the retained dialog's teardown from reporting a
	    // dismissal back to this fragment when only its view is being destroyed.
	    if (dialog != null && getRetainInstance()){
	        dialog.setDismissMessage(null);
	    }
	    if(adView != null){
	    	adView.destroy();
	    }
	    
		super.onDestroyView();
	}
	@Override
	public void dismiss() {
		// After onSaveInstanceState, dismissal is postponed and carried out by onResume.
		if(isPause){
			isExit = true;
		} else {
			isExit= false;
			super.dismiss();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle arg0) {
		isPause = true;
		super.onSaveInstanceState(arg0);
	}
}
