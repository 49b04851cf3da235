/*
 * Serves the list of LanguageModel items to a ListView, reusing each row's view and its looked-up
 * children through a ViewHolder kept in the view's tag.
 */
package com.velleno.szw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleno.szw.R;
import com.velleno.szw.model.LanguageModel;

import java.util.List;

/**
 * The language list: each language's name, with a check mark on the chosen one.
 */
public class LanguageListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, so the caller can change check marks in the models and call
	 * notifyDataSetChanged to redraw.
	 */
	private List<LanguageModel> list;

	public LanguageListAdapter(Context context, List<LanguageModel> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its children are found once; a recycled row gets them back
		// from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_language, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.item_language_name);
			holder.ivCheck = (ImageView) convertView.findViewById(R.id.item_language_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LanguageModel model = list.get(position);
		holder.tvName.setText(model.getName());
		// INVISIBLE rather than GONE keeps the mark's space, so rows keep the same layout whether
		// checked or not.
		holder.ivCheck.setVisibility(model.isCheck() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		TextView tvName;
		ImageView ivCheck;
	}
}
