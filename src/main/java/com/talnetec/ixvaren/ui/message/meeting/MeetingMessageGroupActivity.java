/*
 * Shows the cached list of meeting message groups and keeps it current from EventBus events.
 * onCreate sets up the list with an empty-state view and starts loadCache. loadCache reads and
 * sorts the groups off the main thread and only then creates the adapter over allBaseMessageList.
 * The event handlers edit that same list on the main thread and refresh the adapter if it already
 * exists.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.MessageGroupAdapter;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeetingMessageGroupActivity extends BaseHeaderActivity {
	
	private ListView lv;
	
	private MessageGroupAdapter adapter;
	
	/**
	 * Backing list shared with the adapter; edits here show up after notifyDataSetChanged.
	 */
	private List<BaseModel> allBaseMessageList;

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_message_group);
		setHeaderCenterTextRes(R.string.app_meeting);
		
		lv = (ListView) findViewById(R.id.lv);
		
		TextView emptyTv 
			= (TextView) View.inflate(this, R.layout.message_group_list_empty_view, null);
		emptyTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyTv.setText(R.string.no_meeting_message_current);
		emptyTv.setVisibility(View.GONE);
		((ViewGroup) lv.getParent()).addView(emptyTv);
		lv.setEmptyView(emptyTv);
		
		allBaseMessageList = new ArrayList<BaseModel>();
		loadCache();
	}
	
	private void loadCache() {
		new EasyLocalTask<Void, List<MessageGroup>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getSimpleLoadingView().show();
			}
			
			@Override
			protected void onPostExecute(List<MessageGroup> result) {
				super.onPostExecute(result);
				getSimpleLoadingView().hide();
				// The list is appended to rather than replaced, so meetings added by events before
				// the load finished stay in it.
				allBaseMessageList.addAll(result);
				adapter 
					= new MessageGroupAdapter(allBaseMessageList, MeetingMessageGroupActivity.this);
				lv.setAdapter(adapter);  
			}
			
			@Override
			protected List<MessageGroup> doInBackground(Void... params) {
				List<MessageGroup> cachedSchoolMessages 
					= MeetingDao.getInstance().getServings();
				
				// Uses the groups' natural order, the same order applied when an existing meeting
				// is updated.
				Collections.sort(cachedSchoolMessages);
				return cachedSchoolMessages;
			}
			
		}.execute();
	}
	
	/**
	 * adapter is created only when the cache load finishes. An event delivered before then has
	 * no adapter to refresh and is skipped.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCachedMessageDraftEvent(OnCachedMessageDraftEvent event) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateMeetingAndMeetingMessageEvent(InsertOrUpdateMeetingAndMeetingMessageEvent event) {
		if (App.getCurrentUser() == null) {
			return;
		}
		
		Meeting meeting = event.getMeeting();
		if (meeting == null) {
			return;
		}
		
		// remove and indexOf match by the models' equals, so the event's Meeting finds whichever
		// cached entry it equals.
		if (event.getExtraAction() != null && event.getExtraAction() == ExtraAction.DELETE_MEETING) {
			allBaseMessageList.remove(meeting);
		} else {
			int index = allBaseMessageList.indexOf(meeting);
			// A meeting not yet in the list goes to the top without sorting; a known one is
			// replaced and the whole list re-sorted so its position follows the natural order.
			if (index == -1) {
				allBaseMessageList.add(0, meeting);
			} else {
				allBaseMessageList.set(index, meeting);
				Collections.sort(allBaseMessageList);
			}
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
}
