/*
 * Lists, creates, renames, deletes and plays named favorite groups of device channels, kept as
 * text lines of the form "username&favoName&did$channel" in one favorites file. getListViewData
 * rebuilds the list of distinct group names for the current user from that file, and
 * FavoriteAdapter shows them. Every change (add, rename, delete, detail edit, becoming visible
 * again) rereads the file and then notifies the adapter. curFavoName carries the chosen group
 * across the add dialog and the channel-picker result, and is saved when a group is played.
 */
package com.velleno.szw.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velleno.szw.R;
import com.velleno.szw.activity.AddMoreChannelActivity;
import com.velleno.szw.activity.FavoriteDetailActivity;
import com.velleno.szw.activity.MainActivity;
import com.velleno.szw.model.ChannelInfo;
import com.velleno.szw.model.DeviceInfo;
import com.velleno.szw.model.FavoDidChannel;
import com.velleno.szw.util.DoubleClickAble;
import com.velleno.szw.util.FileOperation;
import com.velleno.szw.util.ToastUtil;
import com.velleno.szw.view.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteFragment extends BaseFragment implements OnClickListener {

	private ImageView mLeftBtn, mRightBtn;
	private TextView mTitle;
	private SlidingMenu mSlidingMenu;
	private ListView mLv;
	private SharedPreferences session;
	private String username = "";
	private FavoriteAdapter mAdapter;
	/**
	 * Distinct favorite names of the current user in file order; the adapter reads this list
	 * directly, so it is cleared and refilled in place rather than replaced.
	 */
	private List<String> favoList = new ArrayList<String>();
	/**
	 * Set before AddMoreChannelActivity starts so onActivityResult knows which group the picked
	 * channels belong to; also set when a row is tapped.
	 */
	private String curFavoName = "";
	private Map<String, List<FavoDidChannel>> favoInfoMap = new HashMap<String, List<FavoDidChannel>>();
	private static final int REQUEST_FAVO_ADD = 10;
	private static final int REQUEST_FAVO_EDIT = 11;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite, container,
				false);
		mLeftBtn = (ImageView) view.findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) view.findViewById(R.id.iv_right_back);
		mTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mLv = (ListView) view.findViewById(R.id.frag_favorite_lv);
		return view;
	}

	@Override
	protected void initData() {
		setUpListener();
		session = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Falls back to "local" when no account is stored, so offline favorites are kept under
		// that user prefix.
		username = session.getString("account", "local");
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mRightBtn.setBackgroundResource(R.drawable.device_add_selector);
		mTitle.setText(getString(R.string.collection));
		// Assumes the hosting activity is MainActivity; another host would throw
		// ClassCastException here.
		mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();
		getListViewData();
		mAdapter = new FavoriteAdapter(mActivity);
		mLv.setAdapter(mAdapter);
	}

	private void setUpListener() {
		mRightBtn.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Drops a click that follows the previous one too quickly, so one tap cannot open two
		// dialogs.
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.iv_left_back:
			if (mSlidingMenu.isSecondaryMenuShowing()) {
				mSlidingMenu.showContent();
			} else {
				mSlidingMenu.showSecondaryMenu();
			}
			break;
		case R.id.iv_right_back:
			showAddDialog(OPT_ADD, "");
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; a null Intent (for example when the picker is backed out of)
		// writes nothing, but the list is still refreshed.
		switch (requestCode) {
		case REQUEST_FAVO_ADD:
			if (data != null) {
				@SuppressWarnings("unchecked")
				List<ChannelInfo> selectedInfos = (List<ChannelInfo>) data
						.getSerializableExtra("channelInfos");
				for (int i = 0; i < selectedInfos.size(); i++) {
					ChannelInfo info = selectedInfos.get(i);
					// Each picked channel becomes one file line; the channel is stored 1-based, so
					// a ChannelInfo channel of 0 is written as "1" and switchLiveView later
					// subtracts 1 again.
					if (info != null)
						FileOperation.writeToFile(
								mActivity,
								FileOperation.FavoriteFile,
								getFavoInfo(this.username, this.curFavoName, info.getDid(),
										info.getChannel() + 1 + ""));
				}
			}
			getListViewData();
			mAdapter.notifyDataSetChanged();
			break;
		case REQUEST_FAVO_EDIT:
			getListViewData();
			mAdapter.notifyDataSetChanged();
			break;
		}

	}

	private static final int OPT_ADD = 0;
	private static final int OPT_EDIT = 1;

	/**
	 * Shows the name dialog: OPT_ADD creates a new favorite, otherwise the
	 * entry deleteStr is renamed.
	 */
	private void showAddDialog(final int type, final String deleteStr) {		
		final CustomDialog addDialog = new CustomDialog(getActivity(),
				R.style.CommonDialogStyle, R.layout.dialog_favorite);
		addDialog.setCanceledOnTouchOutside(true);
		addDialog.show();
		
		TextView tvCancel = (TextView) addDialog.findViewById(R.id.dialog_favorite_cacel);
		TextView tvSave = (TextView) addDialog.findViewById(R.id.dialog_favorite_ok);
		final EditText etName = (EditText) addDialog.findViewById(R.id.dialog_favorite_et);
		tvCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				addDialog.dismiss();
			}
		});
		tvSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String etStr = etName.getText().toString().trim();
				// A name already used by this user is rejected first; an empty or '&'-containing
				// name then leaves the dialog open without a message.
				if (favoList.contains(etStr)) {
					ToastUtil.showToast(mActivity,
							getString(R.string.collection_tips_file_name_same));
				} else {
					// '&' is refused because it separates the fields of every stored line;
					// allowing it would shift the favorite name and the did$channel part into
					// other split positions.
					if (etStr.length() != 0 && !etStr.contains("&")) {
						if (type == OPT_ADD) {
							// For a new favorite nothing is written yet; the name only reaches the
							// file, and therefore the list, once onActivityResult stores at least
							// one channel under it.
							FavoriteFragment.this.curFavoName = etStr;
							Intent addIntent = new Intent(mActivity,
									AddMoreChannelActivity.class);
							startActivityForResult(addIntent, REQUEST_FAVO_ADD);
						} else {
							// deleteStr is "username&oldName&" and is replaced by
							// "username&newName&".
							String curStr = username + "&" + etStr + "&";
							FileOperation.replace2File(mActivity,
									FileOperation.FavoriteFile, deleteStr,
									curStr);
						}
						// In the add case this refresh runs before any channel is saved, so the
						// new name does not appear yet.
						addDialog.dismiss();
						getListViewData();
						mAdapter.notifyDataSetChanged();
					}

				} 
				
			}
		});

	}

	/**
	 * Builds one favorites-file line, e.g. ("local", "Home", "ABC", "2") gives "local&Home&ABC$2".
	 */
	public static String getFavoInfo(String username, String favoName,
			String did, String channel) {
		return username + "&" + favoName + "&" + did + "$" + channel;
	}

	/**
	 * Rebuilds favoList from the file: a line needs more than two '&' fields and its first field
	 * must equal username; field 1 is the name, added once however many channels share it.
	 */
	private void getListViewData() {
		favoList.clear();
		String[] array = FileOperation.readFromFile(getActivity(),
				FileOperation.FavoriteFile).split("\n");
		for (int i = 0; i < array.length; i++) {
			String infoStr = array[i];
			if (infoStr.split("&").length > 2) {
				if (username.equals(infoStr.split("&")[0])) {
					String favoName = infoStr.split("&")[1];
					if (!favoList.contains(favoName)) {
						favoList.add(favoName);
					}
				}
			}
		}
	}

	/**
	 * Rows show favoList entries by position; a tap on a row opens the edit dialog for that name.
	 */
	class FavoriteAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FavoriteAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return favoList.size();
		}

		@Override
		public Object getItem(int i) {
			return favoList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;
			// Captured per call so the click listener below acts on the name shown in this row,
			// even after the view is recycled for another position.
			final String str = favoList.get(i);
			if (view == null) {

				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.item_listview_favorite, null);
				viewHolder.tvName = (TextView) view
						.findViewById(R.id.item_favorite_name);
				viewHolder.favoLayout = (LinearLayout) view.findViewById(R.id.item_favorite_layout);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.tvName.setText(str);
			viewHolder.favoLayout.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					curFavoName = str;
					// The prefix "username&name&" is what rename replaces, delete passes to the
					// file helper, and the live and edit actions split to recover the name.
					showEditDialog(username + "&" + str + "&");					
				}
			});
			return view;
		}

		class ViewHolder {
			public TextView tvName;
			public LinearLayout favoLayout;
		}

	}

	/**
	 * deleData is "username&favoName&"; the favorite name is taken from its second '&' field.
	 */
	private void showEditDialog(final String deleData) {
		final CustomDialog editDialog = new CustomDialog(getActivity(), R.style.CommonDialogStyle, R.layout.dialog_favorite_edit);
		editDialog.setCanceledOnTouchOutside(true);
		editDialog.show();
		TextView tvRename = (TextView) editDialog.findViewById(R.id.dialog_favo_edit_rename);
		TextView tvDelete = (TextView) editDialog.findViewById(R.id.dialog_favo_edit_delete);
		TextView tvLive = (TextView) editDialog.findViewById(R.id.dialog_favo_edit_live);
		TextView tvEdit = (TextView) editDialog.findViewById(R.id.dialog_favo_edit_edit);
		
		tvRename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog(OPT_EDIT, deleData);
				editDialog.dismiss();
			}
		});
		tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edit dialog is dismissed right after this confirmation is shown; the file is
				// only changed when the positive button is pressed.
				new AlertDialog.Builder(mActivity)
						.setTitle(getString(R.string.sure_to_delete))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										FileOperation.delete2File2(mActivity,FileOperation.FavoriteFile, deleData);
										getListViewData();
										mAdapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).show();
				
				editDialog.dismiss();
			}
		});
		
		tvLive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes field 1 of "username&name&" as the favorite name and plays all its stored
				// channels.
				switchLiveView(getListDataByFavo(deleData.split("&")[1]));
				editDialog.dismiss();
			}
		});
		tvEdit.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,
						FavoriteDetailActivity.class);
				intent.putExtra("favoName", deleData.split("&")[1]);
				intent.putExtra("username", username);
				startActivityForResult(intent, REQUEST_FAVO_EDIT);
				editDialog.dismiss();
			}
		});
		
	}

	/**
	 * An empty list leaves the current live views untouched. Otherwise the live views are replaced
	 * by the group's channels, the play screen is opened through the "MENU" fragment if it exists,
	 * and the group name is saved as "favo_name".
	 */
	private void switchLiveView(List<FavoDidChannel> list) {
		if (list.size() != 0) {
			FList.getInstance().clearLiveViews();
			String channelName = getString(R.string.channel);
			for (int i = 0; i < list.size(); i++) {
				FavoDidChannel favoDidChannel = list.get(i);
				// Channels whose device is not in the device list are skipped, so fewer views may
				// be added than the group holds.
				DeviceInfo dev = FList.getInstance().getDeviceInfoById(
						list.get(i).did);
				if (dev != null) {
					// The stored 1-based channel is shown as is in the title and passed as a
					// 0-based index, e.g. "3" gives the channel label plus " 3" and index 2; a
					// non-numeric channel throws NumberFormatException.
					String childName = String.format("%s %d", channelName,
							Integer.parseInt(favoDidChannel.channel));
					FList.getInstance().addLiveViewData(
							new ChannelInfo(dev.getDid(), Integer.parseInt(favoDidChannel.channel) - 1,
									false, childName, dev.getNickName(), dev
											.getChannelSize()));
				}
			}
			FList.setDeviceMenegment(true);
			MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag("MENU");
			if (menuFragment != null) {
				menuFragment.jump2PlayItem();
			}
			session.edit().putString("favo_name", curFavoName).commit();
		}
	}

	/**
	 * Collects the did and channel of every line that begins with "username&favoName&", then sorts
	 * them with FavoDidChannel's own ordering.
	 */
	private List<FavoDidChannel> getListDataByFavo(String favoName) {
		List<FavoDidChannel> favoDevList = new ArrayList<FavoDidChannel>();
		String[] array = FileOperation.readFromFile(mActivity,
				FileOperation.FavoriteFile).split("\n");
		for (int i = 0; i < array.length; i++) {
			String infoStr = array[i];
			// The trailing '&' in the prefix keeps a name like "Home" from matching the lines of
			// "Home2".
			if (infoStr.startsWith(username + "&" + favoName + "&")) {
				if (infoStr.split("&").length > 2) {
					String favoInfo = infoStr.split("&")[2];
					if (favoInfo.contains("$")) {
						// '$' is wrapped in a character class because split takes a regex and a
						// bare "$" would match only the end of the string; both the did and the
						// channel part must be present.
						if (favoInfo.split("[$]").length > 1) {
							favoDevList.add(new FavoDidChannel(favoInfo.split("[$]")[0], favoInfo.split("[$]")[1]));
						}
					}

				}
			}
		}
		if (favoDevList.size() > 0) {
			Collections.sort(favoDevList);
		}
		return favoDevList;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Rereads the file whenever the fragment is shown again, picking up changes made while it
		// was hidden.
		if (!hidden) {
			getListViewData();
			mAdapter.notifyDataSetChanged();
		}
	}

	
}
