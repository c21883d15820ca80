/*
 * A storage-browsing fragment that lets the user pick files to share. The current folder lives in
 * two fields, filePath and fileList. The shortcut buttons, the home and default buttons, the
 * breadcrumb buttons and directory taps in the adapter each replace both fields, then call
 * syncList to flag recently shared entries and refresh the adapter, and then rebuild the
 * breadcrumb bar with resetHsView2. onCreate picks the starting folder before any view exists.
 * onCreateView then builds the adapter in plus mode and forwards selected items to the
 * OnFileSelectListener, which must be set before any item is selected.
 */
package com.obvirel.be2share.fileshare.app.file_share;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.be2lab_file.abstracts.AFragment;
import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.PlatformApplication;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.adapter.FileExplorerAdater;
import com.obvirel.be2share.platform.DataManager.FileSharingInformation;
import com.obvirel.be2share.platform.ServiceManager.ServiceManager;

import java.io.File;
import java.util.ArrayList;

public class FileExplorer extends AFragment implements View.OnClickListener
{

	// 버튼
	private Button btnLocal;
	private Button btnPhoto;
	private Button btnMusic;
	private Button btnMovie;
	private Button btnSave;

	private Button btnDefaultDir;
	private Button btnHome;

	private FileExplorerAdater adapter;
	private TextView tvDeviceName;

	private ArrayList<FileSharingInformation> fileList;
	private String filePath;

	private HorizontalScrollView hsView;
	private LinearLayout lyHorizon;
	private ListView lvFile;
	private RelativeLayout lyHorizon2;
	private HorizontalScrollView hsView2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Starts in the Music folder under external storage when that folder exists, and otherwise
		// at the storage root listed by getRootSDcard.
		File file = new File(Environment.getExternalStorageDirectory(), "Music");

		if (!file.exists())
		{
			fileList = FileSharingInformation.getRootSDcard();
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else
		{
			fileList = FileSharingInformation.getLocalSDcard(file);
			filePath = file.getAbsolutePath();
		}

	}

	private OnFileSelectListener listener;

	public interface OnFileSelectListener
	{
		public void onFileSelect(FileSharingInformation item);
	}

	public void setOnFileSelectListener(OnFileSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.file_explorer, container, false);
		btnLocal = (Button) view.findViewById(R.id.btnLocal);
		btnLocal.setOnClickListener(this);
		btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(this);
		btnMusic = (Button) view.findViewById(R.id.btnMusic);
		btnMusic.setOnClickListener(this);
		btnMovie = (Button) view.findViewById(R.id.btnMovie);
		btnMovie.setOnClickListener(this);
		btnSave = (Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		hsView = (HorizontalScrollView) view.findViewById(R.id.hsView);
		lyHorizon = (LinearLayout) view.findViewById(R.id.lyHorizon);
		lvFile = (ListView) view.findViewById(R.id.lvFile);
		lyHorizon2 = (RelativeLayout) view.findViewById(R.id.lyHorizon2);
		hsView2 = (HorizontalScrollView) view.findViewById(R.id.hsView2);
		tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
		tvDeviceName.setText(ServiceManager.getInstance().getDeviceName() + "");


		// The breadcrumb bar is built from the folder chosen in onCreate, before the adapter
		// exists.
		resetHsView2(new FileSharingInformation(new File(filePath)));

		// The adapter gets the same list object held in fileList, with plus mode on, so directory
		// taps navigate inside the list.
		adapter = new FileExplorerAdater(getActivity(), fileList, true);
		adapter.setOnFileExplorerListener(new FileExplorerAdater.OnFileExplorerListener()
		{

			@Override
			public void onItemSelect(FileSharingInformation itemInfo)
			{
				/**
				 * 공유 처리
				 */
				listener.onFileSelect(itemInfo);
				// The check flags are rebuilt after the listener runs, so they reflect the
				// recently shared list as it stands at that point.
				syncList();
			}

			@Override
			public void onChangeList(FileSharingInformation parent, ArrayList<FileSharingInformation> tList)
			{
				// The adapter has already switched to tList. The fragment adopts that list and the
				// folder's path so syncList, the shortcut highlighting and the breadcrumb bar all
				// describe the same folder.
				fileList = tList;
				resetHsView2(parent);
				filePath = parent.path;
				syncList();
			}
		});
		lvFile.setAdapter(adapter);

		// The first sync flags recently shared entries, highlights the matching shortcut and hides
		// the list when the starting folder is empty.
		syncList();

		btnDefaultDir = (Button) view.findViewById(R.id.btnDefaultDir);
		btnDefaultDir.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				defaultFilePath();
			}
		});

		btnHome = (Button) view.findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				File tFile = Environment.getExternalStorageDirectory();
				filePath = tFile.getAbsolutePath();
				fileList = FileSharingInformation.getLocalSDcard(tFile);
				syncList();
				resetHsView2(new FileSharingInformation(tFile));

			}
		});

		return view;
	}

	/**
	 * Jumps to FileView.DEFAULT_PATH, following the same steps as the other navigation routes.
	 */
	public void defaultFilePath()
	{
		File tFile = new File(FileView.DEFAULT_PATH);
		filePath = tFile.getAbsolutePath();
		fileList = FileSharingInformation.getLocalSDcard(tFile);
		syncList();
		resetHsView2(new FileSharingInformation(new File(FileView.DEFAULT_PATH)));

	}

	@Override
	public void onClick(View v)
	{
		// For an unrecognised id, tFile stays null, so only the toast appears and the current
		// folder is left as it is.
		File tFile = null;
		switch (v.getId())
		{
			case R.id.btnLocal:
				tFile = new File(PlatformApplication.ROOT_PATH);
				break;
			case R.id.btnPhoto:
				tFile = new File(PlatformApplication.DCIM_PATH);
				break;
			case R.id.btnMusic:
				tFile = new File(PlatformApplication.MUSIC_PATH);
				break;
			case R.id.btnMovie:
				tFile = new File(PlatformApplication.MOVIE_PATH);
				break;
			case R.id.btnSave:
				tFile = new File(PlatformApplication.DEFAULT_PATH);
				break;
			default:
				Toast.makeText(getAFragmentActivity(), "!!", 1000).show();
				break;
		}

		if (tFile != null)
		{
			filePath = tFile.getAbsolutePath();
			fileList = FileSharingInformation.getLocalSDcard(tFile);
			syncList();
			resetHsView2(new FileSharingInformation(tFile));
		}
	}

	/**
	 * Rebuilds the breadcrumb bar by walking from the given path up to the filesystem root. Each
	 * named folder gets a text Button and the root gets an ImageButton, after which the loop
	 * stops. Each new view is added after the previous one, and the previous one is given RIGHT_OF
	 * the new view. For /storage/emulated/0 the views are added as "0", "emulated", "storage" and
	 * then the root, but they are laid out as root, storage, emulated, 0, so the current folder
	 * ends up rightmost. The -14 left margin overlaps neighbouring buttons.
	 */
	public void resetHsView2(FileSharingInformation parent)
	{
		lyHorizon2.removeAllViews();
		// Ids count up from 100 so that each RIGHT_OF rule can name the view added after it. They
		// only need to be distinct within lyHorizon2.
		int id = 100;
		File file = new File(parent.path);
		while (file != null)
		{
			// A file with no parent is the root. It has no name to show, so it is drawn as a 70 px
			// wide icon.
			if (file.getParentFile() == null)
			{
				final ImageButton tmpBtn = new ImageButton(getAFragmentActivity());
				tmpBtn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// A breadcrumb tap navigates to the folder stored in the button's tag and
						// redraws the bar from that folder.
						File file = (File) v.getTag();
						filePath = file.getAbsolutePath();
						fileList = FileSharingInformation.getLocalSDcard(file);
						syncList();

						if (file.isDirectory())
						{
							FileSharingInformation tFile = new FileSharingInformation(file);
							resetHsView2(tFile);
						}

					}
				});
				tmpBtn.setTag(file);
				tmpBtn.setPadding(20, 20, 20, 20);
				tmpBtn.setBackgroundResource(R.drawable.sel_fs1_01);
				tmpBtn.setImageResource(R.drawable.root);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(70, ViewGroup.LayoutParams.MATCH_PARENT);
				tmpBtn.setId(id++);

				if (lyHorizon2.getChildCount() == 0)
				{
					tmpBtn.setLayoutParams(params);
					lyHorizon2.addView(tmpBtn);

				}
				else
				{

					Button preButn = (Button) lyHorizon2.getChildAt(lyHorizon2.getChildCount() - 1);
					tmpBtn.setLayoutParams(params);
					lyHorizon2.addView(tmpBtn);
					RelativeLayout.LayoutParams preParams = (RelativeLayout.LayoutParams) preButn.getLayoutParams();
					preParams.addRule(RelativeLayout.RIGHT_OF, tmpBtn.getId());
					preParams.leftMargin = -14;

				}
				break;
			}
			final Button tmpBtn = new Button(getAFragmentActivity());
			tmpBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					File file = (File) v.getTag();
					filePath = file.getAbsolutePath();
					fileList = FileSharingInformation.getLocalSDcard(file);
					syncList();

					if (file.isDirectory())
					{
						FileSharingInformation tFile = new FileSharingInformation(file);
						resetHsView2(tFile);
					}

				}
			});
			if (!file.getName().equalsIgnoreCase(""))
				tmpBtn.setText(file.getName());
			tmpBtn.setTag(file);
			tmpBtn.setGravity(Gravity.CENTER);
			tmpBtn.setPadding(0, 0, 0, 0);
			tmpBtn.setBackgroundResource(R.drawable.sel_fs1_01);
			tmpBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.nineTvSp));
			tmpBtn.setTextColor(Color.parseColor("#282828"));
			tmpBtn.setMinWidth(75);
			tmpBtn.setHeight(200);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The id must be set before the view is added, because the previous view's RIGHT_OF
			// rule refers to it.
			tmpBtn.setId(id++);

			if (lyHorizon2.getChildCount() == 0)
			{
				tmpBtn.setLayoutParams(params);
				lyHorizon2.addView(tmpBtn);

			}
			else
			{

				Button preButn = (Button) lyHorizon2.getChildAt(lyHorizon2.getChildCount() - 1);
				tmpBtn.setLayoutParams(params);
				lyHorizon2.addView(tmpBtn);
				RelativeLayout.LayoutParams preParams = (RelativeLayout.LayoutParams) preButn.getLayoutParams();
				preParams.addRule(RelativeLayout.RIGHT_OF, tmpBtn.getId());
				preParams.leftMargin = -14;

			}

			file = file.getParentFile();
			if (file != null)
				tmpBtn.setPadding(20, 0, 20, 0);
		}

		// After the first layout pass, the bar scrolls by the position of child 0, which is the
		// current folder and sits at the right end, so the deepest folder comes into view. The
		// listener removes itself so the scroll happens only once. Below Jelly Bean, only the
		// older removeGlobalOnLayoutListener name exists.
		if (lyHorizon2.getChildCount() != 0)
		{
			// 첫 번째 버튼 위치로 스크롤 (루트만 있으면 ImageButton)
			if (lyHorizon2.getChildAt(0) instanceof Button)
			{
				final Button tmpBtn = (Button) lyHorizon2.getChildAt(0);

				tmpBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						hsView2.scrollBy((int) tmpBtn.getX(), (int) tmpBtn.getY());

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							tmpBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						else
						{
							tmpBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}
			else
			{
				final ImageButton tmpBtn = (ImageButton) lyHorizon2.getChildAt(0);

				tmpBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{

					@Override
					public void onGlobalLayout()
					{
						hsView2.scrollBy((int) tmpBtn.getX(), (int) tmpBtn.getY());

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							tmpBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						else
						{
							tmpBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}
		}

	}

	/**
	 * Builds a breadcrumb into lyHorizon by inserting each ancestor at index 0, so the root ends
	 * up first. Its buttons replace fileList and call syncList but leave filePath unchanged,
	 * unlike the buttons made by resetHsView2.
	 */
	public void resetHsView(FileSharingInformation parent)
	{
		lyHorizon.removeAllViews();
		File file = new File(parent.path);
		while (file != null)
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
			Button btn = new Button(getAFragmentActivity());
			btn.setText(file.getName());
			btn.setLayoutParams(lp);
			btn.setTag(file);
			btn.setBackgroundResource(R.drawable.sel_fs1_01);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.nineTvSp));
			btn.setTextColor(Color.parseColor("#282828"));
			lp.setMargins(0, 0, 0, 0);

			lyHorizon.addView(btn, 0);
			file = file.getParentFile();
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					File file = (File) v.getTag();
					fileList = FileSharingInformation.getLocalSDcard(file);
					syncList();

					if (file.isDirectory())
					{
						FileSharingInformation tFile = new FileSharingInformation(file);
						resetHsView(tFile);
					}

				}
			});
		}

	}

	public ArrayList<FileSharingInformation> getFileList()
	{
		return fileList;
	}

	/**
	 * Highlights only the shortcut whose path equals filePath, ignoring case. Any subfolder of a
	 * shortcut leaves every shortcut unselected.
	 */
	private void syncBtn()
	{
		if (filePath != null)
		{
			btnLocal.setSelected(false);
			btnPhoto.setSelected(false);
			btnMusic.setSelected(false);
			btnMovie.setSelected(false);
			btnSave.setSelected(false);
			
			Log.i(tag, ">>>>>>> " + filePath);
			
			if (filePath.equalsIgnoreCase(PlatformApplication.ROOT_PATH))
			{
				btnLocal.setSelected(true);
			}
			else if (filePath.equalsIgnoreCase(PlatformApplication.DCIM_PATH))
			{
				btnPhoto.setSelected(true);
			}
			else if (filePath.equalsIgnoreCase(PlatformApplication.MUSIC_PATH))
			{
				btnMusic.setSelected(true);
			}
			else if (filePath.equalsIgnoreCase(PlatformApplication.MOVIE_PATH))
			{
				btnMovie.setSelected(true);
			}
			else if (filePath.equalsIgnoreCase(PlatformApplication.DEFAULT_PATH))
			{
				btnSave.setSelected(true);
			}
		}
	}

	/**
	 * Clears every isCheck flag, then sets the flag on the first fileList entry whose path matches
	 * each recently shared entry, ignoring case. For example, if the recent list holds /a/x.jpg
	 * and the folder /a lists x.jpg and y.jpg, only x.jpg is checked. Before onCreateView has
	 * created the adapter, only the flags and shortcut state change.
	 */
	public void syncList()
	{
		syncBtn();

		ArrayList<FileSharingInformation> selectList = ConfigData.getRecentSharedFileList();
		for (int i = 0; i < fileList.size(); i++)
			fileList.get(i).isCheck = false;
		for (int i = 0; i < selectList.size(); i++)
		{
			for (int n = 0; n < fileList.size(); n++)
			{
				if (selectList.get(i).path.equalsIgnoreCase(fileList.get(n).path))
				{
					fileList.get(n).isCheck = true;
					break;
				}

			}

		}
		if (adapter != null)
		{
			adapter.setList(fileList);
			if (fileList != null)
			{
				// An empty folder hides the ListView entirely instead of showing an empty list.
				if (fileList.size() == 0)
				{
					lvFile.setVisibility(View.GONE);
				}
				else
				{
					lvFile.setVisibility(View.VISIBLE);
				}
			}
		}

	}

}
