/*
 * Shows a live room's interactive messages and keeps the list current from EventBus events.
 * onActivityCreated reads the LiveRoom from the arguments, gives its id to the list view and
 * attaches an adapter over weiboList. The four subscribers then edit that same list in place and
 * notify the adapter. Registration lasts from onCreate to onDestroy, and ThreadMode.MAIN delivers
 * each event on the main thread, so the handlers may touch the adapter directly.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.jobs.event.LiveInteractionMsgArrivedEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishLiveInteractionMessageNgEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishLiveInteractionMessageOkEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishingLiveInteractionMessageEvent;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.model.LiveRoom;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabInteractiveClassroomFragment extends Fragment
{
	private List<BaseModel> weiboList;
	private LiveInteractionMessageAdapter adapter;
	private InteractiveClassroomListView lvClassroom;
	private LiveRoom liveRoom;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater
				.inflate(R.layout.fragment_tab_interactive_classroom, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle b = getArguments();
		// Unlike the other tabs, missing arguments do not throw here; the room is read only when a
		// Bundle is present.
		if (b != null)
		{
			liveRoom = (LiveRoom) b.getSerializable("live_room");
		}

		lvClassroom = (InteractiveClassroomListView) getView().findViewById(R.id.lv_home);
		lvClassroom.setEmptyHeaderView(View.inflate(getActivity(), R.layout.live_room_tab_empty_view, null));
		lvClassroom.setRoomId(liveRoom.getId());
		
		weiboList = new ArrayList<BaseModel>();
		adapter = new LiveInteractionMessageAdapter(weiboList, getActivity());
		lvClassroom.setAdapter(adapter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPublisingEvent(OnPublishingLiveInteractionMessageEvent event)
	{
		// A message being published goes to the top right away, and the list scrolls to it before
		// its outcome event arrives.
		weiboList.add(0, event.getMessage());
		adapter.notifyDataSetChanged();
		lvClassroom.setSelection(0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPublishNgEvent(OnPublishLiveInteractionMessageNgEvent event)
	{
		// remove(Object) matches by equals, so the failed message must compare equal to the one
		// added while publishing. If nothing matches, the list is unchanged.
		weiboList.remove(event.getMessage());
		adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPublishOkEvent(OnPublishLiveInteractionMessageOkEvent event)
	{
		LiveInteractionMessage mb = event.getMessage();
		// A confirmed message replaces the equal entry at that entry's position. If no entry
		// matches, for example because no publishing event was seen, the message is inserted at
		// the top.
		if (weiboList.indexOf(mb) != -1)
		{
			weiboList.set(weiboList.indexOf(mb), mb);
		}
		else
		{
			weiboList.add(0, mb);
		}

		adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnLiveInteractionMsgArrivedEvent(LiveInteractionMsgArrivedEvent event)
	{
		LiveInteractionMessage msg = event.getMsg();
		
		// A message that arrives is added at the top, but the list does not scroll to it.
		weiboList.add(0, msg);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
