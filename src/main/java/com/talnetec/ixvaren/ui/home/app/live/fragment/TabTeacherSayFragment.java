/*
 * Shows only the messages the live room's creator posted directly, and keeps them current from
 * EventBus events. The LiveRoom from the arguments supplies two things: the room id for the
 * TeacherSayListView, and the creator that needHandleMsg checks messages against. Each subscriber
 * first passes its message through that filter, then edits weiboList in place and notifies the
 * adapter. Registration lasts from onCreate to onDestroy, and delivery is on the main thread.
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

public class TabTeacherSayFragment extends Fragment
{
	private List<BaseModel> weiboList;
	private LiveInteractionMessageAdapter adapter;
	private TeacherSayListView lvTs;
	private LiveRoom liveRoom;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater
				.inflate(R.layout.fragment_tab_teacher_say, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle b = getArguments();
		if (b == null)
		{
			throw new RuntimeException(
					"must put a liveRoom object,when open this fragment!");
		}
		
		// needHandleMsg reads the creator from this room, so the event filters depend on this
		// field.
		liveRoom = (LiveRoom) b.getSerializable("live_room");
		
		lvTs = (TeacherSayListView) getView().findViewById(R.id.lv_home);
		lvTs.setEmptyHeaderView(View.inflate(getActivity(), R.layout.live_room_tab_empty_view, null));
		lvTs.setRoomId(liveRoom.getId());
		
		weiboList = new ArrayList<BaseModel>();
		adapter = new LiveInteractionMessageAdapter(weiboList, getActivity());
		lvTs.setAdapter(adapter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPublisingEvent(OnPublishingLiveInteractionMessageEvent event)
	{
		if (needHandleMsg(event.getMessage()))
		{
			// A message that passes the filter goes to the top immediately, and the list scrolls
			// to it while publishing is still pending.
			weiboList.add(0, event.getMessage());
			adapter.notifyDataSetChanged();
			lvTs.setSelection(0);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPublishNgEvent(OnPublishLiveInteractionMessageNgEvent event)
	{
		if (needHandleMsg(event.getMessage()))
		{
			// Removal matches by equals, so a message with no equal entry leaves the list
			// unchanged.
			weiboList.remove(event.getMessage());
			adapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPublishOkEvent(OnPublishLiveInteractionMessageOkEvent event)
	{
		if (needHandleMsg(event.getMessage()))
		{
			LiveInteractionMessage mb = event.getMessage();
			// An equal entry is replaced at its position; otherwise the confirmed message is
			// inserted at the top.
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
	}
	
	// Only the room creator's own, non-forwarded messages belong on this tab
	private boolean needHandleMsg(LiveInteractionMessage message)
	{
		if (liveRoom.getCreator().getId() != message.getUid())
		{
			return false;
		}
		
		// Example: a message whose uid equals the creator's id and whose transpond is null is
		// kept. The same message with a non-null transpond is dropped.
		return message.getTranspond() == null;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnLiveInteractionMsgArrivedEvent(LiveInteractionMsgArrivedEvent event)
	{
		LiveInteractionMessage msg = event.getMsg();
		
		if (needHandleMsg(msg))
		{
			// A matching arrived message is added at the top, but the list does not scroll to it,
			// unlike a message being published.
			weiboList.add(0, msg);
			adapter.notifyDataSetChanged();
		}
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
