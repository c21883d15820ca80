/*
 * Binds FileSharingInformation entries to list rows that show an icon, a name, a size and a check
 * image, and turns taps on a row into navigation, opening or selection. The row body (lyFileItem)
 * and the side area (lyEvent) each carry the row's item as a tag, and onClick recovers the item
 * from the tapped view. In plus mode, tapping a directory row replaces the adapter's own list with
 * that folder's contents and then reports the new list through onChangeList. Tapping a file row
 * opens the file with an ACTION_VIEW intent. The side area reports the item through onItemSelect,
 * and the listener must be set before it is tapped because those calls do not check for null.
 */
package com.obvirel.be2share.fileshare.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.be2lab_file.abstracts.ABaseAdapter;
import com.be2lab_file.abstracts.AViewHolder;
import com.be2lab_file.utils.FilenameUtils;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.popup.CToast;
import com.obvirel.be2share.platform.DataManager.FileSharingInformation;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerAdater extends ABaseAdapter<FileSharingInformation>
{
	/**
	 * Fixed at construction. It picks the check drawables and decides whether tapping a directory
	 * row navigates into it.
	 */
	private boolean isPlus = false;
	
	// ------ 리스너 객체
	public interface OnFileExplorerListener
	{
		public void onItemSelect(FileSharingInformation itemInfo);
		public void onChangeList(FileSharingInformation parent, ArrayList<FileSharingInformation> tList);
	}
	private OnFileExplorerListener listener;
	public FileExplorerAdater(Activity activity, ArrayList<FileSharingInformation> list, boolean isPlus)
	{
		super(activity, list);
		this.isPlus = isPlus;
	}

	@Override
	public void setList(ArrayList<FileSharingInformation> list)
	{
		super.setList(list);
	}
	
	public void setOnFileExplorerListener(OnFileExplorerListener listener)
	{
		this.listener = listener;
	}
	@Override
	public AViewHolder getViewHolder()
	{
		return new FileViewHolder();
	}
	
	private class FileViewHolder extends AViewHolder<FileSharingInformation> implements View.OnClickListener
	{
		public ImageView ivKind;
		public TextView tvName;
		public TextView tvSize;
		public LinearLayout lyFileItem;
		public LinearLayout lyEvent;
		public ImageView ibtnCb;
		
		@Override
		public int getLayout()
		{
			return R.layout.adapter_file_explorer2;
		}
		
		@Override
		public void setView(View convertView)
		{
			ivKind = (ImageView) convertView.findViewById(R.id.ivKind);
			tvName = (TextView) convertView.findViewById(R.id.tvName);
			lyFileItem = (LinearLayout) convertView.findViewById(R.id.lyFileItem);
			lyEvent = (LinearLayout) convertView.findViewById(R.id.lyEvent);
			lyFileItem.setOnClickListener(this);
			lyEvent.setOnClickListener(this);
			lyEvent.setFocusable(false);
			lyFileItem.setFocusable(false);
			tvSize = (TextView) convertView.findViewById(R.id.tvSize);
			ibtnCb = (ImageView) convertView.findViewById(R.id.ibtnCb);
			// The background is set once, when the holder binds its views. setItem only changes it
			// again in plus mode.
			if(isPlus)
				ibtnCb.setBackgroundResource(R.drawable.sel_fs1_07_plus);
			else
				ibtnCb.setBackgroundResource(R.drawable.sel_fs1_07);
		}
		
		@Override
		public void setItem(FileSharingInformation item)
		{
			tvName.setText(item.name);
			tvSize.setText(item.fileSize);
			// Both clickable areas get the item as their tag because holders are reused across
			// rows, so onClick must read the current item from the view rather than keep its own
			// field.
			lyEvent.setTag(item);
			lyFileItem.setTag(item);
			if(item.isDirectroy)
			{
				ivKind.setImageResource(R.drawable.icon_folder);
			}
			else
			{
				String extension = FilenameUtils.getExtension(item.name);
				if(extension.equalsIgnoreCase("apk"))
				{
					String filePath = item.path;
					// For apk files the archive is parsed to show the app's own icon. sourceDir
					// and publicSourceDir are pointed at the file so loadIcon can read resources
					// from it. When parsing returns null, the row falls back to the icon for the
					// file's extension.
					PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
				    if(packageInfo != null){
				        final ApplicationInfo appInfo = packageInfo.applicationInfo;
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				        {
				            appInfo.sourceDir = filePath;
				            appInfo.publicSourceDir = filePath;
				        }
				        final Drawable icon = appInfo.loadIcon(activity.getPackageManager());
				        ivKind.setImageDrawable(icon);
				    }else{
				        ivKind.setImageResource(FilenameUtils.getExtensionImg(item.path));
				    }
				}else{
					ivKind.setImageResource(FilenameUtils.getExtensionImg(item.path));
				}
				
			}
			
			// Both plus-mode cases reset the background because row views are recycled. A checked
			// item gets fs1_07plus_off, and an unchecked one gets the selector back. Outside plus
			// mode, the background from setView is kept.
			if(item.isCheck && isPlus)
				ibtnCb.setBackgroundResource(R.drawable.fs1_07plus_off);
			else if(isPlus)
				ibtnCb.setBackgroundResource(R.drawable.sel_fs1_07_plus);
		}

		public void onClick(View v)
		{
			FileSharingInformation item = (FileSharingInformation) v.getTag();
			switch (v.getId())
			{
				case R.id.lyFileItem:
					
					// The adapter's list is replaced before the listener is called, so the
					// listener receives the same list object that the adapter now shows.
					if(item.isDirectroy && isPlus)
					{
						File tFile = new File(item.path);
						ArrayList<FileSharingInformation> list = FileSharingInformation.getLocalSDcard(tFile);
						setList(list);
						if(listener != null)
							listener.onChangeList(item, list);
					}
					else 
					{
						if(isPlus)
						{
							selectFile(item.path);
						}
						else
						{
							// Outside plus mode, tapping a directory does nothing.
							if(!item.isDirectroy)	// 파일만 클릭 가능
							{
								selectFile(item.path);
							}
						}
					}
					break;
					
				case R.id.lyEvent:
					if(isPlus)
					{
						File testFile = new File(item.path);
						// A directory is only reported when listFiles succeeds and at least one
						// direct child is not a directory. For example, an empty folder, a folder
						// holding only subfolders, or one whose listing returns null shows a toast
						// instead.
						if (testFile.isDirectory() == true)
						{
							File[] fileList = testFile.listFiles();
							if (fileList == null)
								CToast.show(activity, activity.getString(R.string.select_file_plz1), false);
							else
							{
								boolean check = false;
								for (int i = 0; i < fileList.length; i++)
								{
									if (fileList[i].isDirectory() == false)
										check = true;
								}
								if (check)
								{
									listener.onItemSelect(item);
								}
								else
								{
									CToast.show(activity, activity.getString(R.string.select_file_plz1), false);
								}
							}
						}
						else
						{
							listener.onItemSelect(item);
						}
					}
					else
					{
						listener.onItemSelect(item);
					}
					
					break;

				default:
					break;
			}
			
		}
		
	}
	
	public void selectFile(String filePath)
	{
		try
		{
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String extension = FilenameUtils.getExtension(filePath);
			String type = mime.getMimeTypeFromExtension(extension);
			if(type==null)
				type = "*/*";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.fromFile(new File(filePath));
			intent.setDataAndType(data, type);
			activity.startActivity(intent);
		}
		catch(Exception e)
		{
			CToast.show(activity,activity.getString(R.string.app_not_exist),false);
		}
		
	}
	
}
