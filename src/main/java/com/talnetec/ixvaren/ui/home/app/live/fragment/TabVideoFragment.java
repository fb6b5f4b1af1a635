/*
 * Shows a live room's videos in a tab. onActivityCreated reads the LiveRoom from the fragment's
 * arguments and passes its id to a LiveRoomVideoListView. It then binds a LiveRoomVideoAdapter
 * over a list that starts empty.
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

public class TabVideoFragment extends Fragment
{
	private List<BaseModel> videoList;
	private LiveRoomVideoAdapter adapter;
	private LiveRoom liveRoom;
	private LiveRoomVideoListView lv;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_tab_video, null);
		// Inflating without a parent discards the root's layout params, so full-size params are
		// applied here.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Bundle b = getArguments();
		// A missing arguments Bundle makes this tab throw a RuntimeException. The LiveRoom itself
		// is read from the "live_room" key.
		if (b == null)
		{
			throw new RuntimeException("must put a liveRoom object,when open this fragment!");
		}
		
		liveRoom = (LiveRoom) b.getSerializable("live_room");
		
		lv = (LiveRoomVideoListView) getView().findViewById(R.id.lv);
		lv.setEmptyHeaderView(View.inflate(getActivity(), R.layout.live_room_tab_empty_view, null));
		lv.setLiveRoomId(liveRoom.getId());
		
		videoList = new ArrayList<BaseModel>();
		adapter = new LiveRoomVideoAdapter(videoList, getActivity());
		lv.setAdapter(adapter);
	}
	
	
}
