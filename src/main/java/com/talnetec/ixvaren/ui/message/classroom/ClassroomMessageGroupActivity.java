/*
 * Lists the classroom message groups with an empty-state text. On creation a background task reads
 * the groups from ClassroomDao and sorts them. Only then does it create the adapter over the
 * shared allBaseMessageList. Classroom events from the event bus, handled on the main thread, then
 * insert, replace, re-sort or remove entries in that same list and refresh the adapter once it
 * exists.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.MessageGroupAdapter;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClassroomMessageGroupActivity extends BaseHeaderActivity {
	private ListView lv;
	private MessageGroupAdapter adapter;
	private List<BaseModel> allBaseMessageList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_classroom_message_group);
		setHeaderCenterTextRes(R.string.class_room);
		
		lv = (ListView) findViewById(R.id.lv);
		
		// The empty view is added to the ListView's parent, which must be a ViewGroup;
		// setEmptyView then shows it in place of the list while the adapter is missing or empty.
		TextView emptyView = (TextView) View.inflate(this, R.layout.message_group_list_empty_view, null);
		ViewGroup parent = (ViewGroup) lv.getParent();
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView.setText(R.string.no_classroom_message_current);
		parent.addView(emptyView);
		emptyView.setVisibility(View.GONE);
		lv.setEmptyView(emptyView);
		
		allBaseMessageList = new  ArrayList<BaseModel>();
		
		loadCache();       
	}      
	
	private void loadCache() {
		new EasyLocalTask<Void, List<MessageGroup>>(){
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The loading view covers the whole database read and is hidden before the adapter
				// is built.
				getSimpleLoadingView().show();
			}

			@Override
			protected void onPostExecute(List<MessageGroup> result) {
				super.onPostExecute(result);
				getSimpleLoadingView().hide();
				// The adapter is created only after the cache loads. An event arriving before that
				// only changes the list, and skips notifyDataSetChanged.
				allBaseMessageList.addAll(result);
				adapter = new MessageGroupAdapter(allBaseMessageList, ClassroomMessageGroupActivity.this);
				lv.setAdapter(adapter);
				
			}

			@Override
			protected List<MessageGroup> doInBackground(Void... params) {
				List<MessageGroup> classrooms = ClassroomDao.getInstance().getServings();
				Collections.sort(classrooms);
				return classrooms;
			} 
		}.execute();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateClassroomAndClassroomMessageEvent(InsertOrUpdateClassroomAndClassroomMessageEvent event) {
		if (App.getCurrentUser() == null) {
			return;
		}
		
		Classroom e = event.getClassroom();
		
		if (e == null) {
			return;
		}
		
		if (event.getExtraAction() != null
				&& event.getExtraAction() == ExtraAction.DELETE_CLASSROOM) {
				allBaseMessageList.remove(e);
		} else {
			
			if (e.isSubscribed()) {
				int indexOf = allBaseMessageList.indexOf(e);
				if (indexOf == -1) {
					// 班级参数有变化时，参数没有更新完成前不显示班级消息
					if (event.isClassroomParamsHasChanged()) {
						// Returns before the refresh, leaving the list unchanged until a later
						// event brings the classroom again.
						return;
					}
					
					if (allBaseMessageList.size() > 0) {
						allBaseMessageList.add(0, e);
					} else {
						allBaseMessageList.add(e);
					}
				} else {
					allBaseMessageList.set(indexOf, e);
					Collections.sort(allBaseMessageList);
				}
			} else {
				allBaseMessageList.remove(e);
			}
			
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
}
