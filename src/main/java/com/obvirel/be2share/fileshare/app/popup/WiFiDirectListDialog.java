/*
 * Shows a non-cancelable dialog that lists discovered peer devices by nickname and lets the user
 * pick one or close it. The static showProgress dismisses any dialog already shown under the
 * shared tag, then shows a new instance through a back-stack transaction, and closeProgress
 * dismisses it by the same tag. The list given to the constructor or to setList feeds the inner
 * adapter, and an empty list swaps the ListView for an empty-state layout. Tapping an item reports
 * that device to the OnDialogListener and then dismisses. A dismiss requested after the instance
 * state is saved is recorded and carried out in onResume.
 */
package com.obvirel.be2share.fileshare.app.popup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.be2lab_file.abstracts.ABaseAdapter;
import com.be2lab_file.abstracts.AFragmentActivity;
import com.be2lab_file.abstracts.AViewHolder;
import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.platform.ComManager.DeviceInformation;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class WiFiDirectListDialog extends DialogFragment{

    /**
     * Serves as both the fragment tag and the back-stack name, which is how showProgress and
     * closeProgress find the instance that is showing.
     */
    protected final static String tag = WiFiDirectListDialog.class.getSimpleName();
    private ArrayList<DeviceInformation> list;
    private int orientation;
    /**
     * Set in onSaveInstanceState and cleared in onResume; while it is true, dismiss only records
     * the request.
     */
    private boolean statePause = false;
    /**
     * Records that a dismiss was requested, so that onResume can repeat it once the fragment is
     * active again.
     */
    private boolean callDissmiss = false;
    private ListView lvWifiDirect;
    private LinearLayout tvEmpty;
    private Adapter adapter;
    private Button btnNo;
    private OnDialogListener onDialogListener;
    private AdView adView;

    /**
     * Uses the views and adapter created in onCreateView, so it must be called after that; any
     * exception is caught and only logged.
     */
    public void setList(ArrayList<DeviceInformation> list){
        try{
            if(list.size() == 0){
                lvWifiDirect.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
            }else{

                lvWifiDirect.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
            }

            // Keeps the field in step with the adapter because the item click listener indexes
            // this list by row position.
            this.list = list;
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }catch(Exception e){
            Log.e("wifiDialog", "Error "+ e.getStackTrace());
        }

    }

    public void setOnDialogListener(OnDialogListener onDialogListener){
        this.onDialogListener = onDialogListener;
    }

    /**
     * onClose is reported on every dismiss call, including the one that follows an item selection.
     */
    public interface OnDialogListener{
        void onListItemSelected(DeviceInformation device);
        void onClose();
    }

    /**
     * Example: if a dialog is already showing under the tag, it is dismissed; the new one is then
     * shown by show(ft, tag), which commits the back-stack transaction. The listener must be set
     * on the returned instance before any item tap or dismiss, since both call it.
     */
    public static WiFiDirectListDialog showProgress(AFragmentActivity activity, ArrayList<DeviceInformation> list) {

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);

        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        ft.addToBackStack(tag);

        WiFiDirectListDialog customProgress  = new WiFiDirectListDialog(list);
        customProgress.show(ft, tag);

        return customProgress;
    }

    /**
     * Goes through the overridden dismiss, so onClose fires and the close is deferred if the
     * fragment is paused.
     */
    public static void closeProgress(FragmentActivity activity) {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);

        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
    }

    public WiFiDirectListDialog(){
    }

    /**
     * Because setRetainInstance(true) is set in onCreate, this instance and its list survive
     * configuration changes.
     */
    public WiFiDirectListDialog(ArrayList<DeviceInformation> list){
        this.list = list;
    }

    /**
     * Marks the fragment as paused, since committing the dismiss transaction after the state has
     * been saved is not allowed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        statePause = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_direct_list, container, false);

        /*setup the ad*/
        if(!ConfigData.debugMode) {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.adLayout);

            // Create an ad.
            adView = new AdView(getActivity(), AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");

            adView.loadAd(new AdRequest());

            layout.addView(adView);

        }

        tvEmpty = (LinearLayout) view.findViewById(R.id.tvEmpty);

        lvWifiDirect = (ListView) view.findViewById(R.id.lvWifiDirect);
        // The list may still be null here; the visibility check below covers that case.
        adapter = new Adapter(getActivity(), list);
        lvWifiDirect.setAdapter(adapter);
        lvWifiDirect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDialogListener.onListItemSelected(list.get(position));
                dismiss();
            }
        });

        // Example: null or zero devices hide the ListView and show the empty layout; three devices
        // show the list.
        if(list == null || list.size() == 0){
            lvWifiDirect.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        }else{
            lvWifiDirect.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }

        btnNo = (Button) view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        orientation = getResources().getConfiguration().orientation;

        // The back key and outside touches do not close the dialog; only btnNo, an item tap or
        // closeProgress close it.
        setCancelable(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        // Keeps the list, the listener and the pause flags across rotation.
        setRetainInstance(true);
    }

    public void onDestroyView() {
        if (adView != null) {
            adView.destroy();
        }

        Dialog dialog = getDialog();
        // For a retained instance, the dismiss message is cleared so that destroying the view
        // during a configuration change does not also dismiss the fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void dismiss() {

        // onClose is reported before the pause check, so a deferred close notifies right away, and
        // the repeat call from onResume notifies again.
        onDialogListener.onClose();

        callDissmiss = true;
        if(!statePause) {
            super.dismiss();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        statePause = false;
        //verificamos si lo habian cerrado en el estado Pause
        //para cerrarlo
        if(callDissmiss){
            dismiss();
        }
    }

    //<editor-fold desc="ADAPTER">

    private class Adapter extends ABaseAdapter<DeviceInformation>{

        public Adapter(Activity activity, ArrayList<DeviceInformation> list) {
            super(activity, list);
        }

        @Override
        public AViewHolder<DeviceInformation> getViewHolder() {
            // Holder supplies the row layout, looks up tvName in setView and writes the nickname
            // in setItem, so setView must run before setItem.
            return new Holder();
        }

        class Holder extends AViewHolder<DeviceInformation>{

            TextView tvName;

            @Override
            public int getLayout() {
                return R.layout.lv_wifidirect_item;
            }

            @Override
            public void setView(View convertView) {
                tvName = (TextView) convertView.findViewById(R.id.tvName);
            }

            @Override
            public void setItem(DeviceInformation item) {
                tvName.setText(item.nickname);
            }
        }
    }

    //</editor-fold>
}
