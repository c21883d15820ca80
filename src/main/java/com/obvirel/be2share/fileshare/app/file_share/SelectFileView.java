/*
 * Keeps the list of files picked for sharing, shows it in a ListView and saves every change
 * through ConfigData. onCreate loads the saved list, and onCreateView binds it to a
 * FileExplorerAdater. After that, add, remove and the adapter's item-select callback all edit the
 * same ArrayList, then refresh the view and write the list back. Paths are compared without regard
 * to case, so adding a path that is already listed takes the existing entry out instead.
 */
package com.obvirel.be2share.fileshare.app.file_share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.be2lab_file.abstracts.AFragment;
import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.adapter.FileExplorerAdater;
import com.obvirel.be2share.platform.DataManager.FileSharingInformation;

import java.util.ArrayList;

public class SelectFileView extends AFragment {
	public interface OnFileChangeListener{
		public void onFileChangeListener();
	}
	/**
	 * Called when an entry leaves the list by a tap or by re-adding its path; adding a new file
	 * and remove() do not call it.
	 */
	private OnFileChangeListener listener;
	
	private FileExplorerAdater adapter;
	private ArrayList<FileSharingInformation> fileList;
	private ListView lvFile;
	
	public void setOnFileChangeListener(OnFileChangeListener listener) {
		this.listener =listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileList = ConfigData.getRecentSharedFileList();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_file_explorer, container, false);
		adapter = new FileExplorerAdater(getActivity(), fileList, false);
		adapter.setOnFileExplorerListener(new FileExplorerAdater.OnFileExplorerListener() {
			@Override
			public void onChangeList(FileSharingInformation parent, ArrayList<FileSharingInformation> fileList) {
			}

			@Override
			public void onItemSelect(FileSharingInformation itemInfo) {
				// Tapping a row drops that entry, then runs the same refresh, save and notify
				// steps as the removal path in add.
				SelectFileView.this.fileList.remove(itemInfo);
				notifyDataSetChanged();
				ConfigData.putRecentSharedFileList(SelectFileView.this.fileList);	
				listener.onFileChangeListener();
			}});
		lvFile = (ListView)view.findViewById(R.id.lvFile);
		lvFile.setAdapter(adapter);
		notifyDataSetChanged();
		return view;
	}
	
	/**
	 * Acts as a toggle. If an entry has the same path ignoring case, the first such entry is
	 * removed and the new item is not added, so adding "/sdcard/A.jpg" while "/sdcard/a.jpg" is
	 * listed leaves neither. Otherwise the item is appended and saved.
	 */
	public void add(FileSharingInformation item){
		if(overlapFile(item)){
			for(int i = 0; i<fileList.size(); i++){
				if(item.path.equalsIgnoreCase(fileList.get(i).path)){
					fileList.remove(i);
					break;
				}
			}
			notifyDataSetChanged();
			ConfigData.putRecentSharedFileList(fileList);
			listener.onFileChangeListener();
		} else {
			fileList.add(item);
			notifyDataSetChanged();
			ConfigData.putRecentSharedFileList(fileList);
		}
		
	}
	public void remove(){
		for(int i = 0; i <fileList.size(); i++){
			if(fileList.get(i).isCheck){
				fileList.remove(i);
				// Steps back so the element shifted into slot i is checked too; without this, the
				// second of two checked items in a row would be skipped.
				i--;
			}
		}
		notifyDataSetChanged();
		ConfigData.putRecentSharedFileList(fileList);
	}
	
	public ArrayList<FileSharingInformation> getFileList(){
		return fileList;
	}
	
	private boolean overlapFile(FileSharingInformation item) {
		for(int i = 0; i<fileList.size(); i++){
			if(item.path.equalsIgnoreCase(fileList.get(i).path)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Hides the ListView when the list is empty; it relies on onCreateView having already set
	 * adapter and lvFile.
	 */
	private void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
		if(fileList.size()==0){
			lvFile.setVisibility(View.GONE);
		} else {
			lvFile.setVisibility(View.VISIBLE);
		}
	}

	
}
