/*
 * Adapter for a list of area names. It serves both the province list, with a province-to-cities
 * map, and the city list, without one. When a map is given, tapping a province that has cities
 * starts CityChooserActivity with that province and its cities and finishes the hosting
 * ProvinceChooserActivity. Otherwise a tap marks the tapped name as currentSelectedArea and
 * redraws the list so only that row shows the check mark. The optional OnAreaItemClickListener is
 * told about every tap before either branch runs.
 */
package com.talnetec.ixvaren.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AreaItemAdapter extends BaseAdapter {
	/**
	 * Two resource ids are used as view tag keys, so a recycled row can hold both its ViewHoder
	 * and its area name.
	 */
	public static final int CONVERTVIEW_CLICKLISTENER_TAG = R.string.convertview_clicklistener_tag;
	public static final int CONVERTVIEW_VIEWHOLDER_TAG = R.string.convertview_viewholder_tag;
	
	class ViewHoder {
		TextView tvAreaName;
		ImageView ivSelectedMark;
		ImageView ivChooseAreaMore;
		
		public ViewHoder(View convertView) {
			tvAreaName = (TextView) convertView.findViewById(R.id.tv_choose_area_name);
			ivChooseAreaMore = (ImageView) convertView.findViewById(R.id.iv_choose_area_more);
			ivSelectedMark = (ImageView) convertView.findViewById(R.id.iv_selected_mark);
		}
	}
	
	// 传递点击事件
	private OnAreaItemClickListener onAreaItemClickListener;
	
	private Context context;
	private List<String> areas;
	private LinkedHashMap<String, ArrayList<String>> areaMap;
	private String currentSelectedArea;
	
	/**
	 * One listener is shared by all rows. It identifies the tapped area through the name tag that
	 * getView sets on each bind.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String area = (String) v.getTag(CONVERTVIEW_CLICKLISTENER_TAG);
			
			if(onAreaItemClickListener != null) {
				onAreaItemClickListener.clickAreaItem();
			}
			
			// When a map is given, it must have an entry (possibly an empty list) for every tapped
			// area name.
			if(areaMap != null && areaMap.get(area).size() != 0) {
				Intent intent = new Intent(context, CityChooserActivity.class);
				intent.putExtra("provice", area);
				intent.putStringArrayListExtra("cities", areaMap.get(area));
				context.startActivity(intent);
				
				((ProvinceChooserActivity)context).finish();
				currentSelectedArea = "";
			} else {
				// For example, tapping "A" and then "B" leaves only "B" marked, because every
				// visible row is rebound and compared against this value.
				currentSelectedArea = area;
				AreaItemAdapter.this.notifyDataSetChanged();
			}
		}
	};

	public AreaItemAdapter(Context context, List<String> areas) {
		this.context = context;
		this.areas = areas;
	}

	public AreaItemAdapter(Context context,	List<String> areas,
			LinkedHashMap<String, ArrayList<String>> areaMap) {
		this.context = context;
		this.areas = areas;
		this.areaMap = areaMap;
	}
	
	public void setOnAreaItemClickListener(OnAreaItemClickListener listener) {
		this.onAreaItemClickListener = listener;
	}
	
	@Override
	public int getCount() {
		return areas.size();
	}

	@Override
	public String getItem(int position) {
		return areas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder viewHoder;
		// Inflates a row and its holder only when there is no recycled view. Otherwise it reuses
		// the holder stored on the view.
		if(convertView == null) {
			convertView = View.inflate(context, R.layout.item_choose_area, null);
			viewHoder = new ViewHoder(convertView);
			convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, viewHoder);
		} else {
			viewHoder = (ViewHoder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
		}
		
		String areaName = areas.get(position);
		viewHoder.tvAreaName.setText(areaName);

		// The "more" arrow appears only for provinces that have at least one city.
		if (areaMap != null && areaMap.get(areaName).size() != 0) {
			viewHoder.ivChooseAreaMore.setVisibility(View.VISIBLE);
		} else {
			viewHoder.ivChooseAreaMore.setVisibility(View.GONE);
		}

		// currentSelectedArea starts out null, so no row is marked until one is tapped or the
		// setter is called.
		if(areaName.equals(currentSelectedArea)) {
			viewHoder.ivSelectedMark.setVisibility(View.VISIBLE);
		} else {
			viewHoder.ivSelectedMark.setVisibility(View.GONE);
		}
		
		// Reset on every bind, because a recycled view may still carry the name of the row it
		// showed before.
		convertView.setTag(CONVERTVIEW_CLICKLISTENER_TAG, areaName);
		convertView.setOnClickListener(click);
		
		return convertView;
	}

	public String getCurrentSelectedArea() {
		return currentSelectedArea;
	}

	public void setCurrentSelectedArea(String currentSelectedArea) {
		this.currentSelectedArea = currentSelectedArea;
	}

	/**
	 * Notified on every row tap, before navigation or selection happens.
	 */
	public static interface OnAreaItemClickListener {
		void clickAreaItem();
	}
}
