/*
 * Shows the section titles as a single-choice list and passes a tapped row's position straight to
 * MainActivity.switchItem, keeping the checked row in step. The jump methods let other code switch
 * to fixed positions the same way.
 */
package com.velleno.szw.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velleno.szw.R;
import com.velleno.szw.activity.MainActivity;

/**
 * The sliding menu: the sections in MainActivity.TAGS order; a tap switches to that section.
 */
public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Positions must match MainActivity's sections, since a row's position is passed on unchanged;
	 * e.g. row 2 is live view.
	 */
	private static final int[] TITLES = { R.string.menu_account, R.string.menu_device, R.string.menu_live_view,
			R.string.playback, R.string.push_alarm, R.string.menu_file, R.string.collection, R.string.menu_setting,
			R.string.demonstrat_center };

	private ListView mListView;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		mListView = (ListView) view.findViewById(R.id.lv_menu);
		return view;
	}

	@Override
	protected void initData()
	{
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		mListView.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_activated_1, titles));
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checks the section MainActivity last showed, so a rebuilt menu agrees with it.
		mListView.setItemChecked(((MainActivity) mActivity).mLastPosition, true);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		switchItem(position);
	}

	/**
	 * Fixed positions in TITLES: 1 is devices, 2 live view, 3 playback.
	 */
	public void jump2DeviceFragmentItem()
	{
		switchItem(1);
	}

	public void jump2PlayItem()
	{
		switchItem(2);
	}

	public void jump2PlayBackItem()
	{
		switchItem(3);
	}

	private void switchItem(int position)
	{
		// The row is checked before the switch, so jumps made from code also move the highlight.
		mListView.setItemChecked(position, true);
		((MainActivity) getActivity()).switchItem(position);
	}
}
