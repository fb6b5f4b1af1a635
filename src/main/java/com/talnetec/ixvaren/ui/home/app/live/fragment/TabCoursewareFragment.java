/*
 * Shows a live room's courseware in a tab. onActivityCreated reads the LiveRoom passed in the
 * fragment's arguments and hands its id to a CoursewareListView. It then attaches an adapter
 * backed by a list that starts empty.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveRoom;

import java.util.ArrayList;
import java.util.List;

public class TabCoursewareFragment extends Fragment
{
	private List<BaseModel> cwList;
	private CoursewareAdapter adapter;
	private LiveRoom liveRoom;
	private CoursewareListView lv;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_tab_courseware, null);
		// Inflating with a null root drops the root layout's params, so full-size params are set
		// here instead.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Bundle b = getArguments();
		// Arguments are required, and opening the tab without them fails at once with a
		// RuntimeException. The LiveRoom is read under the key "live_room".
		if (b == null)
		{
			throw new RuntimeException("must put a liveRoom object,when open this fragment!");
		}
		
		lv = (CoursewareListView) getView().findViewById(R.id.lv);
		lv.setEmptyHeaderView(View.inflate(getActivity(), R.layout.live_room_tab_empty_view, null));
		
		liveRoom = (LiveRoom) b.getSerializable("live_room");
		lv.setLiveRoomId(liveRoom.getId());
		
		cwList = new ArrayList<BaseModel>();
		adapter = new CoursewareAdapter(cwList, getActivity());
		lv.setAdapter(adapter);
	}
}
