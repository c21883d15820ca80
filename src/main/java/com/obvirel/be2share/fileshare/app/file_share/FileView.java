/*
 * Drives a two-pane file-sharing screen: a local explorer on the left feeds a selection list on
 * the right, and the Send control connects to a Wi-Fi Direct peer and transfers that selection
 * through ServiceManager. Peer discovery repeats on a Timer thread every 30 seconds, refilling
 * wifiDirectList, and results reach the device-list dialog through the main-thread Handler. After
 * a connection, the non-client side sends a JSON offer; the receiver maps each entry under
 * DEFAULT_PATH, asks about existing files and answers with per-file modes; the sender then sends
 * only entries matching its offer. Listeners are registered in onResume and cleared in onStop, and
 * shared flags (isWiFiReq, isConnFail, selfCancel, isStop) coordinate dialogs and toasts across
 * the asynchronous callbacks.
 */
package com.obvirel.be2share.fileshare.app.file_share;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.be2lab_file.abstracts.AFragment;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.popup.ADialog;
import com.obvirel.be2share.fileshare.app.popup.CToast;
import com.obvirel.be2share.fileshare.app.popup.ChoiceDialog;
import com.obvirel.be2share.fileshare.app.popup.FileProgressDialog;
import com.obvirel.be2share.fileshare.app.popup.PopupDialog;
import com.obvirel.be2share.fileshare.app.popup.WiFiDirectListDialog;
import com.obvirel.be2share.fileshare.appt.util.FileUtils;
import com.obvirel.be2share.platform.ComManager.DeviceInformation;
import com.obvirel.be2share.platform.DataManager.FileInformation;
import com.obvirel.be2share.platform.DataManager.FileSharingInformation;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;
import com.obvirel.be2share.platform.ServiceManager.listeners.ClientFileShareListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.ComListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.DeviceUpdateListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.NetworkConnectionListener;
import com.obvirel.be2share.platform.ServiceManager.listeners.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileView extends AFragment implements View.OnClickListener{
	/**
	 * Period of the discovery timer in milliseconds; the first run happens immediately and then
	 * one every 30 seconds.
	 */
	private static final int DISCOVERY_TIME = 30000;
	/**
	 * Root on external storage under which every received file is placed; receiveFileInfoJson
	 * drops any entry whose resolved path falls outside it.
	 */
	public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory()+"/be2Share/fileshare";
	private ImageButton ibtnAdd; 
	private ImageButton ibtnDel;
	private LinearLayout ibtnSend;
	private FileExplorer localFileView;
	private SelectFileView selectFileView;
		
	private Handler handler;
	/**
	 * Files listed in the most recent offer built by sendFileInfo; isOfferedFile checks incoming
	 * requests against it, so it must be refilled before each offer is sent.
	 */
	private ArrayList<FileInformation> list = new ArrayList<FileInformation>();
	/**
	 * Written by the discovery timer thread and the discovery callback, and read by the
	 * device-list dialog; stopDiscovery and each timer run clear it before it is refilled.
	 */
	private ArrayList<DeviceInformation> wifiDirectList = new ArrayList<DeviceInformation>();		// Wi-Fi Direct Device List
	
	/**
	 * Set to true whenever a transfer ends or is cancelled.
	 */
	private boolean goodEnd;
	/**
	 * True between onStop and onResume; while set, progress callbacks skip updating an existing
	 * dialog and onIsWifiEnabled shows no prompt.
	 */
	private boolean isStop;
	/**
	 * True from a successful connect request until a connection, disconnection or cancel;
	 * initWifiDirectReq uses it to cancel a pending request before starting another.
	 */
	private boolean isWiFiReq = false;
	private Timer discoveryTimer;
	/**
	 * True while the Wi-Fi off/on toggle after a discovery failure is in progress, so the
	 * Wi-Fi-off event it causes does not open the enable-Wi-Fi prompt.
	 */
	private boolean isWifiDiscoveryFail = false;		
	/**
	 * Last value reported by onIsWifiEnabled; onResume uses it to close a stale enable-Wi-Fi
	 * prompt.
	 */
	private boolean isWifiOn = false;
	
	private FileExplorer.OnFileSelectListener localFileViewListener;
	
	// Dialogs
	private WiFiDirectListDialog wifiDirectDeviceListDialog;	// Select Wi-Fi Direct List Dialog
	private PopupDialog wifiConnectReqDialog;					// Connecting Wi-Fi Direct Dialog
	private FileProgressDialog fileTransferDialog;				// File Transfer Progress Dialog
	private ChoiceDialog askFileNameDialog;
	
	// Listeners
	private SendFileRequestListener sendFileReqListener;
	private ReceiveFileShareListener receiveFileShareListener;
	private PopupDialog wifiOnDialog;
	/**
	 * Set when a connect attempt timed out and the toast was already shown, so a following FAILED
	 * state does not show a second one.
	 */
	private boolean isConnFail = false;
	/**
	 * True when this device started the cancel; onCancel uses it to choose between the two cancel
	 * toasts and then resets it.
	 */
	private boolean selfCancel = false;
	/**
	 * Name of the peer passed to onConnected on the sending side; used as the peer label in the
	 * send progress dialog.
	 */
	private String clientName;
	/**
	 * This device's nickname from onDeviceInfo; placed in the offer's "device" field so the
	 * receiver can label its dialog.
	 */
	private String deviceName;
	
	 enum STATE_TYPE {
		WIFI_DIRECT_DEVICE_LIST_DIALOG,
		WIFI_DIRECT_REQ_WAIT_DIALOG,
		WIFI_DIRECT_TRANSFER_DIALOG,
		WIFI_DIRECT_COMPLETE_RECEIVE,
		WIFI_DIRECT_COMPLETE_SEND,
		WIFI_DIRECT_DISCONNECT,
		WIFI_DIRECT_TRANSFER_CANCEL
	}; 
	/**
	 * Written only by saveState; nothing in this class reads it back.
	 */
	private STATE_TYPE stateType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Child fragments are looked up by tag first, so after the fragment is recreated the
		// existing panes are reused instead of being added a second time.
		Fragment left = findChildFragmentByTag("left");		
		if(left==null){
			localFileView = new FileExplorer();
			// Ticking a file in the explorer adds it straight to the selection pane.
			localFileViewListener = new FileExplorer.OnFileSelectListener() {
				@Override
				public void onFileSelect(FileSharingInformation fileInfo) {					
					selectFileView.add(fileInfo);
				}
			};
			localFileView.setOnFileSelectListener(localFileViewListener);
			addChildView(localFileView, R.id.leftLayout, "left");
		}else{
			localFileView = (FileExplorer)left;
		}
		
		
		//addRightPanel		
		Fragment right = findChildFragmentByTag("right");
		if(right==null){
			selectFileView = new SelectFileView();
			// When the selection changes, the explorer re-syncs so its check marks follow the
			// selection pane.
			selectFileView.setOnFileChangeListener(new SelectFileView.OnFileChangeListener() {
				
				@Override
				public void onFileChangeListener() {
					localFileView.syncList();
				}
			});
			addChildView(selectFileView, R.id.rightLayout, "right");
		}else{
			selectFileView = (SelectFileView)right;
		}
		
		// Send, Receive Listener 
		initListener();
		// Discovery starts as soon as the fragment is created, before the Send button is ever
		// pressed, so the device list is already filling when the dialog opens.
		startDiscovery();		
		
		handler = new Handler();		
		isStop = false;
		goodEnd = false;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the dialogs, the discovery timer and the listeners alive
		// across configuration changes; onCreate's tag lookups rely on the retained child
		// fragments.
		setRetainInstance(true);
	}
	
	/**
	 * Creates the send and receive listeners that onResume hands to ServiceManager, then registers
	 * the network connection callbacks.
	 */
	public void initListener() {		
		sendFileReqListener = new SendFileRequestListener();
		receiveFileShareListener = new ReceiveFileShareListener();
		initConnect();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.file_view, container, false);		
		ibtnAdd = (ImageButton) v.findViewById(R.id.ibtnAdd);
		ibtnDel = (ImageButton) v.findViewById(R.id.ibtnDel);		
		ibtnSend= (LinearLayout) v.findViewById(R.id.lySend);
		
		ibtnAdd.setOnClickListener(this);
		ibtnDel.setOnClickListener(this);
		ibtnSend.setOnClickListener(this);		
		// If the device-list dialog survived a view recreation, it is pointed back at the shared
		// device list.
		if(wifiDirectDeviceListDialog!=null)
			wifiDirectDeviceListDialog.setList(wifiDirectList);
		return v;
	}

	@Override
	public void onResume(){
		super.onResume();			
		
		// Both transfer listeners are registered only while the fragment is resumed; onStop clears
		// them again.
		if(ServiceManager.getInstance() != null) {
			ServiceManager.getInstance().setClientFileShareListener(receiveFileShareListener);
			ServiceManager.getInstance().setRequestListener(sendFileReqListener);
		}
		isStop = false;
		
		// Wi-Fi may have been turned on elsewhere while the fragment was stopped, so an
		// enable-Wi-Fi prompt left open is closed here.
		if(isWifiOn && wifiOnDialog!=null) {
			wifiOnDialog.dismiss();
			wifiOnDialog = null;
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		isStop = true;				
		
		// Clears the transfer listeners registered in onResume.
		if(ServiceManager.getInstance()!=null){
			ServiceManager.getInstance().setClientFileShareListener(null);
			ServiceManager.getInstance().setRequestListener(null);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The discovery timer runs on its own thread and would outlive the fragment.
		stopDiscovery();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibtnAdd:
			// Only checked items are copied; each one is cloned so the selection pane holds its
			// own object, and the clone keeps isCheck true.
			ArrayList<FileSharingInformation> select = localFileView.getFileList();
			FileSharingInformation item = null;
			if(select!=null)
				for(int i=0; i<select.size(); i++) {
					item = select.get(i);
					if(item.isCheck) {
						item = item.clone();
						item.isCheck = true;
						selectFileView.add(item);		
					}
				}								
			//local file add to selcet file list
			
			break;
		case R.id.ibtnDel:
			selectFileView.remove();
			break;
		case R.id.lySend:
			// With an empty selection a toast is shown and no dialog opens.
			if(selectFileView.getFileList().size() != 0) {				
				boolean result = false;			
				
				// The loop stops at the first selected path that FileUtils.isContainFile accepts,
				// so result ends true if at least one selected entry passes, not only when all do.
				for(int i=0; i<selectFileView.getFileList().size(); i++) {					
					if(FileUtils.isContainFile(selectFileView.getFileList().get(i).path)) {
						result = true;
					} else {
						result = false;
					}					
					
					if(result == true)
						break;
				}				
				
				if(result) {					
					// Show Wi-Fi direct device list.
					wifiDirectDeviceListDialog = WiFiDirectListDialog.showProgress(getAFragmentActivity(), wifiDirectList);
					// Picking a device stops discovery before connecting, and both callbacks drop
					// the dialog reference so later discovery updates no longer target it.
					wifiDirectDeviceListDialog.setOnDialogListener(new WiFiDirectListDialog.OnDialogListener() {
						
						@Override
						public void onListItemSelected(DeviceInformation item) {							
							stopDiscovery();				        	
				        	initWifiDirectReq(item);							
				        	wifiDirectDeviceListDialog = null;
						}		
						
						@Override
						public void onClose() {
							wifiDirectDeviceListDialog = null;
						}						
					});
				} else {
					CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.select_file_plz1), false);
				}
			} else {
				CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.select_no_file), false);
			}
			
			break;
		}
	}	
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	/**
	 * Calling stopDiscovery first cancels any running timer and empties the device list, so
	 * repeated calls never leave two timers running.
	 */
	public void startDiscovery() {
		stopDiscovery();
		TimerTask discovery = new TimerTask() {
			@Override
			public void run() {
				Log.i(tag, ">>>> --> startDiscovery Timer ");
				// Each cycle empties the list and shows the empty list in the dialog before the
				// new discovery fills it again.
				wifiDirectList.clear();
				if(wifiDirectDeviceListDialog!=null){
					// Dialog updates are posted to the main-thread Handler because this code runs
					// on the Timer thread.
					handler.post(new Runnable() {						
						@Override
						public void run() {
							wifiDirectDeviceListDialog.setList(wifiDirectList);
						}
					});					
				}
				
				ServiceManager.getInstance().discovery(new DeviceUpdateListener() {					
					String tag = "discovery";
					@Override
					public void onUpdateList(ArrayList<DeviceInformation> list) {
						Log.i(tag, "--> wifi Device onUpdateList " + list.size());	
						// Each update replaces the whole list rather than merging it, so a device
						// missing from the latest report disappears from the dialog.
						wifiDirectList.clear();						
						if(wifiDirectDeviceListDialog!=null) {
							Log.i(tag, "--> wifiDirectDialog != null");
							handler.post(new Runnable() {
								@Override
								public void run() {
									wifiDirectDeviceListDialog.setList(wifiDirectList);		
								}
							});
							
						} else {
							Log.i(tag, "--> wifiDirectDialog == null");
						}
						
						for(int i=0; i<list.size(); i++) {
							DeviceInformation item = list.get(i);
							wifiDirectList.add(item);
							Log.i(tag, ">>> list "+i+", "+item.nickname);
						}
						
						if(wifiDirectDeviceListDialog!=null){
							// The dialog is refreshed twice per update, once with the cleared list
							// and once after the refill.
							handler.post(new Runnable() {						
								@Override
								public void run() {
									wifiDirectDeviceListDialog.setList(wifiDirectList);
								}
							});						
						}
					}

					@Override
					public void onDiscoveryFailure(int cause) {										
						// Only NO_SERVICE_REQUESTS triggers the Wi-Fi reload prompt; other causes are
						// ignored here.
						if(cause == WifiP2pManager.NO_SERVICE_REQUESTS) {
							// The timer is stopped before the prompt so no new discovery cycles
							// start while the user decides.
							stopDiscovery();
							
							final PopupDialog dialog = new PopupDialog(getAFragmentActivity());							
							dialog.setContentText(PopupDialog.TYPE.WIFI_RELAOD, getAFragmentActivity().getString(R.string.discovery_searching_fail));							
							dialog.showDialog();							
							dialog.setOnDialogListener(new ADialog.OnDialogListener() {								
								@Override
								public void onDialogPositive() {
									isWifiDiscoveryFail = true;
									dialog.dismiss();
									
									// Toggle Wi-Fi off and back on, then retry discovery
									final WifiManager wifi = (WifiManager)getAFragmentActivity().getSystemService(Context.WIFI_SERVICE);
									wifi.setWifiEnabled(false);
									// Wi-Fi is re-enabled 2000 ms after being disabled;
									// isWifiDiscoveryFail stays true for that whole window so the
									// Wi-Fi-off event from the toggle opens no prompt.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											wifi.setWifiEnabled(true);
											startDiscovery();
											isWifiDiscoveryFail = false;
										}
									}, 2000);									
								}
								
								@Override
								public void onDialogNegative() {
									// Declining the reload closes the whole activity.
									getAFragmentActivity().finish();									
								}

								@Override
								public void onDialogCancel() {									
								}								
							});
						}						
					}
				});
				
			}
		};
		
		if(discoveryTimer!=null){
			discoveryTimer.cancel();
			discoveryTimer=null;			
		}		
		discoveryTimer = new Timer();
		discoveryTimer.schedule(discovery, 0, DISCOVERY_TIME);		
	}
	
	public void stopDiscovery() {
		Log.i(tag, ">>>> --> stopDiscovery Timer ");
		if(discoveryTimer!=null){
			discoveryTimer.cancel();
			discoveryTimer=null;
			wifiDirectList.clear();			
		}	
	}

	public void initConnect() {
		ServiceManager.getInstance().setNetworkConnectionListener(new NetworkConnectionListener() {
			
			@Override
			public void onIsWifiP2pEnabled(boolean enabled) {
				Log.i(tag, "onIsWifi "+enabled);				
			}
			
			@Override
			public void onConnected(boolean isClient, String deviceName) {
				Log.i(tag, "onConnected isClient =  " + isClient + " deviceName = " + deviceName);
				// Once connected, both the waiting dialog and the device-list dialog are no longer
				// needed.
				if(wifiConnectReqDialog != null) {
					wifiConnectReqDialog.dismiss();
					wifiConnectReqDialog = null;
				}
				
				if(wifiDirectDeviceListDialog != null) {
					wifiDirectDeviceListDialog.dismiss();
					wifiDirectDeviceListDialog = null;
				}

				// Discovery stops on both sides, but only the side that is not the client builds
				// and sends the file offer.
				if(isClient) {
					stopDiscovery();	
				} else {	        		
					stopDiscovery();
					clientName = deviceName;
					sendFileInfo();
					isWiFiReq = false;
				}
			}

			@Override
			public void onDisconnected() {
				Log.i(tag, "onDisconnected");				
				// A disconnect ends any pending request and closes the transfer and waiting
				// dialogs.
				isWiFiReq = false;
				if(fileTransferDialog!=null){
					fileTransferDialog.dismiss();
					fileTransferDialog = null;
				}
				
				if(wifiConnectReqDialog!=null){
					wifiConnectReqDialog.dismiss();
					wifiConnectReqDialog = null;
				}				
			}

			@Override
			public void onDeviceInfo(String strNick) {
				deviceName = strNick;
			}

			@Override
			public void onWifiP2pState(String state) {
				Log.i(tag, "state "+state);
				// States are matched as case-insensitive strings; DISCONNECTED reopens discovery
				// so a new transfer can be started, and resets selfCancel.
				if(state.equalsIgnoreCase("DISCONNECTED")) {
					if(fileTransferDialog!=null){
						fileTransferDialog.dismiss();
						fileTransferDialog = null;
					}
					
					startDiscovery();
					selfCancel = false;
				} else if(state.equalsIgnoreCase("FAILED")) {															
					// The failure toast is shown only above JELLY_BEAN and only when onTimeOver
					// has not already shown one; isConnFail is reset afterwards either way.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && !isConnFail) {
						if(wifiConnectReqDialog!=null){
							wifiConnectReqDialog.dismiss();
							wifiConnectReqDialog = null;
						}
						
						CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.fail_to_connect), false);
					}
					
					// With a null item, cancelling the request ends with discovery restarted.
					connetionReqBeforeCancel(null);
					isConnFail = false;
				} else if(state.equalsIgnoreCase("CONNECTED")) {
					stopDiscovery();
				}
			}
			
			// Builds the offer that the receiver answers with per-file modes. A selected directory
			// is expanded only one level: its plain files are listed with the folder name as
			// "directory", and its subfolders are skipped. Loose files use "None". list is refilled
			// with every listed file so a later request can be checked against this offer alone.
			public void sendFileInfo() {
				if(wifiDirectDeviceListDialog!=null){
					wifiDirectDeviceListDialog.dismiss();
					wifiDirectDeviceListDialog = null;
				}
				// Clearing list first means the offer check in isOfferedFile is always against
				// this offer only.
				list.clear();
				JSONObject fileInfo = new JSONObject();
				JSONArray jarr = new JSONArray();
				FileInformation fi = null;
				int cnt = 0;
				long size = 0;
				
				for(int i=0; i<selectFileView.getFileList().size(); i++) {
					FileSharingInformation fsItem = selectFileView.getFileList().get(i);
					if(fsItem.isDirectroy) {					
						// listFiles returns null for unreadable paths or paths that are not
						// directories; the null check then skips the folder instead of failing.
						File[] files = new File(fsItem.path).listFiles();
						for(int n=0; files != null && n<files.length; n++) {							
							if(!files[n].isDirectory()) {
								fi = new FileInformation();
								JSONObject obj = new JSONObject();

								fi.directory = fsItem.name;
								fi.file = files[n];
								fi.fileName = files[n].getName();
								list.add(fi);
								

								try {								
									obj.put("fullPath", fi.file.getAbsolutePath());
									obj.put("directory", fsItem.name);
									obj.put("name", files[n].getName());
									obj.put("size", files[n].length());
									// Entries are stored at index cnt, which rises only after a
									// full entry is built, so the array stays gapless. Example:
									// folder "Docs" holding a.txt (100 bytes) and a subfolder,
									// plus a loose b.png (50 bytes), gives 2 entries, totalCnt 2
									// and totalSize 150.
									jarr.put(cnt, obj);
									size += files[n].length();
									cnt++;
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}							
						}
					} else {
						JSONObject obj = new JSONObject();
						fi = new FileInformation();
						File file = new File(fsItem.path);
						fi.file = file;
						fi.fileName = file.getName();
						list.add(fi);

						try {								
							obj.put("fullPath", fi.file.getAbsolutePath());
							obj.put("directory", "None");
							obj.put("name", file.getName());
							obj.put("size", file.length());
							jarr.put(cnt, obj);
							size += file.length();
							cnt++;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// No offer is sent when nothing was listed, for example when only empty folders or
				// folders with only subfolders are selected.
				if(jarr.length() > 0) {		
					try {
						fileInfo.put("Information", "fileInfo");							
						fileInfo.put("device", deviceName);							
						fileInfo.put("totalCnt", cnt);	
						fileInfo.put("totalSize", size);
						fileInfo.put("list", jarr);
						ServiceManager.getInstance().sendFileInfo(fileInfo.toString(), sendFileReqListener);	
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			}

			@Override
			public void onIsWifiEnabled(boolean isEnabled) {
				Log.i(tag, "onIsWifiEnabled isOn = "+isEnabled);	
				isWifiOn = isEnabled;
				
				// No prompt is shown while the fragment is stopped or below JELLY_BEAN.
				if(!isStop) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						if(!isEnabled) {
							// Prompts only when no toggle is in progress, no prompt is already
							// open and the fragment is still attached to an activity.
							if(!isWifiDiscoveryFail && wifiOnDialog == null && getActivity() != null && getAFragmentActivity() != null) {								
								final WifiManager wifi = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
								
								wifiOnDialog = new PopupDialog(getAFragmentActivity());
								wifiOnDialog.setContentText(PopupDialog.TYPE.WIFI_DIRECT, getAFragmentActivity().getString(R.string.wifi_info));							
								wifiOnDialog.showDialog();
								wifiOnDialog.setOnDialogListener(new ADialog.OnDialogListener() {
									
									@Override
									public void onDialogPositive() {
										wifiOnDialog.dismiss();										
										wifiOnDialog = null;
										wifi.setWifiEnabled(true);
									}
									
									@Override
									public void onDialogNegative() {										
										// Declining to enable Wi-Fi closes the activity.
										getActivity().finish();
									}

									@Override
									public void onDialogCancel() {
										
									}								
								});
							}					
						} else {
							if(wifiOnDialog != null) {
								wifiOnDialog.dismiss();				
								wifiOnDialog = null;
							}
						}
					}
				}
			}
        });	
	}
	
	/**
	 * Clears the pending flag and cancels any connect attempt; success and failure are treated
	 * alike: with an item it then connects to that device, with null it restarts discovery. A
	 * timeout does nothing.
	 */
	public void connetionReqBeforeCancel(final DeviceInformation item) {
		isWiFiReq = false;
		
		ServiceManager.getInstance().cancelConnect(new ComListener() {							
			@Override
			public void onSuccess() {
				Log.i(tag, "stopDiscovery cancelConnect onSuccess");
				if(item != null){
					connection(item);
				}else{
					startDiscovery();
				}
			}

			@Override
			public void onFailure(int reason) {
				Log.i(tag, "stopDiscovery cancelConnect onFaileure "+reason);
				if(item != null){
					connection(item);
				}else{
					startDiscovery();
				}
			}

			@Override
			public void onTimeOver() {
			}
		});	
	}
	
	/**
	 * A request still pending is cancelled first, and the new connection starts from the cancel
	 * callback.
	 */
	public void initWifiDirectReq(final DeviceInformation item) {
		if(isWiFiReq) {		
			connetionReqBeforeCancel(item);
		} else {
			connection(item);
		}		
	}
	
	/**
	 * onSuccess only means the request was accepted; the real connection is reported later through
	 * onConnected, and until then the waiting dialog lets the user cancel.
	 */
	public void connection(final DeviceInformation item) {
		stopDiscovery();
		ServiceManager.getInstance().connect(item, new ComListener() {
			
			@Override
			public void onTimeOver() {
				Log.w(tag, "CONNETION TIME OVER "+isWiFiReq);
				// Only a pending request shows the failure toast here; isConnFail then stops the
				// FAILED state from showing it again.
				if(isWiFiReq) {
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
						isConnFail = true;
					}					
									
					if(wifiConnectReqDialog!=null){
						wifiConnectReqDialog.dismiss();
						wifiConnectReqDialog = null;
						CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.fail_to_connect), false);
					}
					connetionReqBeforeCancel(null);
				} else {
					if(wifiConnectReqDialog != null) {
						wifiConnectReqDialog.dismiss();				
						wifiConnectReqDialog = null;
					}
				}				
			}
			
			@Override
			public void onSuccess() {
				isWiFiReq = true;
				wifiConnectReqDialog = new PopupDialog(getAFragmentActivity());
				// The waiting dialog shows this device's name and the chosen peer's nickname.
				wifiConnectReqDialog.setContentText(PopupDialog.TYPE.PROGRESS, ServiceManager.getInstance().getDeviceName(), item.nickname);
				wifiConnectReqDialog.showDialog();
				wifiConnectReqDialog.setOnDialogListener(new ADialog.OnDialogListener() {					
					@Override
					public void onDialogPositive() {						
					}
					
					@Override
					public void onDialogNegative() {
						// Cancelling the wait cancels the request and restarts discovery.
						connetionReqBeforeCancel(null);
						wifiConnectReqDialog = null;
					}

					@Override
					public void onDialogCancel() {
						
					}				
				});
			}

			@Override
			public void onFailure(int reason) {
				isWiFiReq = false;
				// A rejected request is cancelled and discovery restarts before the failure toast.
				connetionReqBeforeCancel(null);
				CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.fail_to_connect), false);
			}			
		});							
	        
	}

	/**
	 * Discovery restarts after a disconnect whether it succeeded or failed, so the screen is
	 * always ready for the next transfer.
	 */
	public void disconnect() {
		ServiceManager.getInstance().disconnect(new ComListener() {							
			@Override
			public void onSuccess() {
				Log.i(tag, "disConnect success");
				startDiscovery();				
			}

			@Override
			public void onFailure(int reason) {
				Log.i(tag, "disConnect fail "+reason);
				startDiscovery();
			}

			@Override
			public void onTimeOver() {
			}														
		});	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
		
	public void saveState(STATE_TYPE stateType) {
		this.stateType = stateType;
	}	
	
	/**
	 * Compares canonical paths so "..", "." and symbolic links are resolved first; the separator
	 * is appended so a sibling such as ".../fileshareX" does not count as inside ".../fileshare".
	 * Example: directory "../x" gives ".../fileshare/../x/name", which becomes
	 * ".../be2Share/x/name" and is rejected. If either path cannot be resolved, the answer is
	 * false.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Exact match of absolute path strings against the last offer, checked by a linear scan; a
	 * path naming the same file differently does not match.
	 */
	private boolean isOfferedFile(File file) {
		String requested = file.getAbsolutePath();
		for(int i=0; i<list.size(); i++) {
			FileInformation offered = list.get(i);
			if(offered.file != null && offered.file.getAbsolutePath().equals(requested))
				return true;
		}
		return false;
	}
		
	/**
	 * Receiving side: onStart gets the peer's offer, the user settles each existing file, a reply
	 * with per-file modes goes back, and progress, end and cancel callbacks drive the dialogs.
	 */
	class ReceiveFileShareListener implements ClientFileShareListener{
		String tag = "receive";
		private String device;
		private String title;
		/**
		 * Number of files in the received offer, shown in the progress dialog and the completion
		 * popup.
		 */
		private int totalCount;
		
		@Override
		public void onReceiveFile(ArrayList<File> file) {
			Log.i(tag, "onReceiveFile " + file);
		}

		@Override
		public void onError() {
			Log.i(tag, "onError");			
		}

		@Override
		public void onProgress(int count, int totalCount, String fileName, final int progress) {
			// A missing progress dialog is created on the first progress event; an existing one is
			// left alone while the fragment is stopped.
			if(fileTransferDialog != null) {
				if(isStop) {
					return;
				}
			} else {				
				fileTransferDialog = new FileProgressDialog(getAFragmentActivity());
				fileTransferDialog.setContentText(ServiceManager.getInstance().getDeviceName(), device);
				fileTransferDialog.showDialog();
				fileTransferDialog.setOnDialogListener(new ADialog.OnDialogListener() {					
					@Override
					public void onDialogPositive() {
					}
					
					@Override
					public void onDialogNegative() {
						selfCancel = true;
						// Receive-side dialogs always cancel with argument 2, send-side ones with
						// 1.
						ServiceManager.getInstance().cancelFile(2);
					}

					@Override
					public void onDialogCancel() {
						
					}				
				});
			}
									
			// Updates go through the Handler so the dialog is touched on the main thread; the null
			// check covers a dialog closed before the Runnable runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(fileTransferDialog !=null) 
						fileTransferDialog.progressRun(count, totalCount, fileName, progress, ReceiveFileShareListener.this.totalCount);
				}
			});
		}

		@Override
		public void onEnd() {
			Log.i(tag, "onEnd()");			
			if(fileTransferDialog!=null){
				fileTransferDialog.dismiss();
				fileTransferDialog = null;
			}
			goodEnd = true;		
			// The explorer is moved back to its default path before the completion popup, and the
			// link is then dropped, which restarts discovery.
			localFileView.defaultFilePath();
						
			final PopupDialog dialogComplete = new PopupDialog(getAFragmentActivity());
			dialogComplete.setContentText(PopupDialog.TYPE.COMPLETE, String.valueOf(totalCount)+getAFragmentActivity().getString(R.string.receive_complete));
			dialogComplete.showDialog();
			disconnect();
		}

		@Override
		public void onCancel() {
			Log.i(tag, "onCancel()");
			if(fileTransferDialog!=null){
				fileTransferDialog.dismiss();
				fileTransferDialog = null;
			}			
			
			// A cancel started here shows the transfer-cancel toast; one started by the peer also
			// closes any open overwrite question before its own toast.
			if(selfCancel) {
				CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.file_transfer_cancel), false);
			} else {
				if(askFileNameDialog != null) {
					askFileNameDialog.dismiss();
					askFileNameDialog = null;
				}
				CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.file_receive_cancel), false);
			}			
			
			selfCancel = false;
			goodEnd = true;			
			disconnect();
		}

		@Override
		public void onStart(String info) {
			Log.i(tag, "onStart() info = "+info);	
			receiveFileInfoJson(info);
		}
		
		private void receiveFileInfoJson(String info) {
			Log.i(tag, "receiveFileInfoJson "+info);
			try {
				JSONObject root = new JSONObject(info);
				// All of these keys are required: a missing key throws JSONException, the whole
				// offer is dropped and no reply is sent.
				String _info = root.getString("Information");		// fileInfo
				totalCount = root.getInt("totalCnt");
				long totalSize = root.getLong("totalSize");
				device = root.getString("device");
				JSONArray jArray = root.getJSONArray("list");
				Log.i(tag, _info+", "+device+", "+totalCount+", "+totalSize+", "+jArray);
				ArrayList<FileSharingInformation> fileList = new ArrayList<FileSharingInformation>();
				
				for(int i=0; i<jArray.length(); i++) {
					JSONObject obj = jArray.getJSONObject(i);
					long size = obj.getLong("size");
					String fileName = obj.getString("name");
					String directory = obj.getString("directory");
					String fullPath = obj.getString("fullPath");
					String path = DEFAULT_PATH;
					
					// Example: directory "Photos" with name "a.jpg" maps to
					// DEFAULT_PATH/Photos/a.jpg, while "None" maps to DEFAULT_PATH/a.jpg.
					if(directory == null || directory.equalsIgnoreCase("None")) {
						path += "/"+fileName;
					} else {
						path += "/"+directory+"/"+fileName;
					}
					// Entries whose name or directory would lead outside DEFAULT_PATH are skipped,
					// so they are neither asked about nor included in the reply.
					if(!isInsideDirectory(new File(DEFAULT_PATH), new File(path))) {
						Log.w(tag, "skip localPath "+path);
						continue;
					}
					Log.i(tag, "localPath "+path);
					FileSharingInformation item = new FileSharingInformation();
					item.fileSize = String.valueOf(size);	
					item.name = fileName;
					item.path = path;
					// The sender's path is kept so the reply can name each file exactly as it was
					// offered.
					item.hostFullPath = fullPath;
					item.directoryName = directory;
					fileList.add(item);					
				}	
				
				askFileName(fileList, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Walks the list one index at a time; for an existing local file the next step runs only
		 * from the dialog's callback, so at most one question is open at once. When reqIndex
		 * reaches the list size, the reply is sent; an empty list replies at once with an empty
		 * array.
		 */
		private void askFileName(final ArrayList<FileSharingInformation> fileList, final int reqIndex) {
			if(fileList.size() == reqIndex) {
				responseFileInfoJson(fileList);
				askFileNameDialog = null;
			} else {
				final FileSharingInformation fileShare = fileList.get(reqIndex);
				final File file = new File(fileList.get(reqIndex).path);
				if(file.exists()) {
					askFileNameDialog = new ChoiceDialog(getAFragmentActivity());
					askFileNameDialog.setContentText(fileShare.name);
					askFileNameDialog.showDialog();
					askFileNameDialog.setOnDialogListener(new ChoiceDialog.OnDialogListener() {
						
						@Override
						public void onDialogOverlap() {
							// Mode 0 means the file is received from its start, overwriting the
							// local copy.
							fileShare.mode = 0;
							askFileName(fileList, reqIndex+1);
						}
						
						@Override
						public void onDialogContinue() {
							// Resume from the size of the existing local file
							fileShare.mode = 1;
							// Example: a local file of 4096 bytes gives offset 4096, and the reply
							// asks for the data after those bytes.
							fileShare.offset = file.length();
							askFileName(fileList, reqIndex+1);
						}
						
						@Override
						public void onDialogCancel() {
							// Cancelling here ends the chain, so no reply is sent for this offer.
							selfCancel = true;
							ServiceManager.getInstance().cancelFile(2);
						}
					});
				} else {
					// Files that do not exist locally always get mode 0 without a question.
					fileShare.mode = 0;
					askFileName(fileList, reqIndex+1);
				}
			}			
		}
		
		/**
		 * Sends one reply entry per kept file with the sender's fullPath, and the offset only for
		 * mode 1; the progress dialog opens straight after, before any progress arrives.
		 */
		private void responseFileInfoJson(ArrayList<FileSharingInformation> fileList) {			
			JSONArray jArray = new JSONArray();			
			try {
				for(int i=0; i<fileList.size(); i++) {
					JSONObject jobj = new JSONObject();					
					FileSharingInformation item = fileList.get(i);					
					jobj.put("name", item.name);
					jobj.put("mode", item.mode);
					jobj.put("directoryName", item.directoryName);
					jobj.put("fullPath", item.hostFullPath);
					if(item.mode == 1)
						jobj.put("offset", item.offset);
					jArray.put(jobj);
				}	
				
				ServiceManager.getInstance().sendResponseInfo(jArray.toString());				
				title = "'"+device+"' "+getAFragmentActivity().getString(R.string.receive_file);			
				fileTransferDialog = new FileProgressDialog(getAFragmentActivity());
				fileTransferDialog.setContentText(ServiceManager.getInstance().getDeviceName(), device);
				fileTransferDialog.showDialog();
				fileTransferDialog.setOnDialogListener(new ADialog.OnDialogListener() {					
					@Override
					public void onDialogPositive() {
					}
					
					@Override
					public void onDialogNegative() {
						selfCancel = true;
						ServiceManager.getInstance().cancelFile(2);
					}

					@Override
					public void onDialogCancel() {
						
					}				
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}	
	
	/**
	 * Sending side: onResponseInfo gets the receiver's reply, sends only files from the last
	 * offer, and the start, progress, end, error and cancel callbacks drive the dialog and then
	 * disconnect.
	 */
	class SendFileRequestListener implements RequestListener {
		String tag = "SendFileReq";
		private String title;
		private int totalCount;
		
		@Override
		public void onError() {
			// Any transfer error drops the link, which then restarts discovery.
			CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.fail_to_transfer), true);
			disconnect();
		}

		@Override
		public void onEnd() {
			Log.i(tag, "onEnd");
			if(fileTransferDialog!=null){
				fileTransferDialog.dismiss();
				fileTransferDialog = null;						
			}
			goodEnd = true;
			saveState(STATE_TYPE.WIFI_DIRECT_COMPLETE_SEND);
			
			CToast.show(getAFragmentActivity(), String.valueOf(totalCount)+getAFragmentActivity().getString(R.string.transfer_complete), true);
			disconnect();						
		}

		@Override
		public void onStart(int count, long totalSize) {
			// The count reported at the start is kept for the progress dialog and the completion
			// toast.
			totalCount = count;
			Log.i(tag, "onStart "+count+", size "+totalSize);
			
			title = "'"+clientName+"' "+getAFragmentActivity().getString(R.string.send_file);			
			fileTransferDialog = new FileProgressDialog(getAFragmentActivity());
			// On the sending side the peer's name is passed first and this device's second, the
			// reverse of the receive-side dialog.
			fileTransferDialog.setContentText(clientName, ServiceManager.getInstance().getDeviceName());			
			fileTransferDialog.showDialog();
			fileTransferDialog.setOnDialogListener(new ADialog.OnDialogListener() {					
				@Override
				public void onDialogPositive() {
				}
				
				@Override
				public void onDialogNegative() {
					selfCancel = true;
					ServiceManager.getInstance().cancelFile(1);
				}

				@Override
				public void onDialogCancel() {
					
				}				
			});
		}

		@Override
		public void onProgress(int count, int totalCount, String fileName, final int progress) {
			// Same lazy creation as on the receive side, in case progress arrives with no dialog
			// open.
			if(fileTransferDialog!=null) {
				if(isStop) {					
					return;
				}				
			} else {
				fileTransferDialog = new FileProgressDialog(getAFragmentActivity());
				fileTransferDialog.setContentText(clientName, ServiceManager.getInstance().getDeviceName());
				fileTransferDialog.showDialog();
				fileTransferDialog.setOnDialogListener(new ADialog.OnDialogListener() {					
					@Override
					public void onDialogPositive() {
					}
					
					@Override
					public void onDialogNegative() {
						selfCancel = true;
						ServiceManager.getInstance().cancelFile(1);
					}

					@Override
					public void onDialogCancel() {
						
					}				
				});
			}			

			handler.post(new Runnable() {
				@Override
				public void run() {
					if(fileTransferDialog!=null)
						fileTransferDialog.progressRun(count, totalCount, fileName, progress, SendFileRequestListener.this.totalCount);
				}				
			});	
		}

		@Override
		public void onCancel() {
			Log.i(tag, "onCancel()");
			if(fileTransferDialog!=null){
				fileTransferDialog.dismiss();
				fileTransferDialog = null;  
			}			

			// selfCancel picks the toast: the transfer-cancel text for a cancel started here, the
			// receive-cancel text otherwise.
			if(selfCancel) {
				CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.file_transfer_cancel), false);    						
			} else {
				CToast.show(getAFragmentActivity(), getAFragmentActivity().getString(R.string.file_receive_cancel), false);
			}
			
			selfCancel = false;
			goodEnd = true;
			disconnect();  					
		}

		@Override
		public void onResponseInfo(String info) {
			Log.i(tag, "onResponseInfo() info = "+info);			
			responseInfoJson(info);
		}
		
		private void responseInfoJson(String info) {
			try {
				// A malformed reply or a missing key throws, and then nothing is sent at all.
				JSONArray jsonArray = new JSONArray(info);
				ArrayList<FileInformation> fileList = new ArrayList<FileInformation>();
				
				for(int i=0; i<jsonArray.length(); i++) {
					JSONObject jobj = jsonArray.getJSONObject(i);
					File requestedFile = new File(jobj.getString("fullPath"));
					// Only paths from the last offer are accepted, so the receiver cannot ask for
					// other files on this device; other entries are logged and dropped.
					if(!isOfferedFile(requestedFile)) {
						Log.w(tag, "skip fullPath "+requestedFile.getPath());
						continue;
					}
					FileInformation item = new FileInformation();					
					item.fileName = jobj.getString("name");
					item.directory = jobj.getString("directoryName");
					item.mode = jobj.getInt("mode");
					item.file = requestedFile;
					// The offset is read only for mode 1, matching the receiver, which includes it
					// only in that case.
					if(item.mode == 1)
						item.offset = jobj.getLong("offset");
					fileList.add(item);
				}	
				
				// The filtered list may be empty when no entry matched the offer; it is passed to
				// sendFile either way.
				ServiceManager.getInstance().sendFile(fileList, sendFileReqListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}									
		}		
	}	
}
