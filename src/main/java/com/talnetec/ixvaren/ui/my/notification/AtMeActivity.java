/*
 * Shows the posts that mention the user in an AtMeListView, with AtMeAdapter1 bound to atmeList,
 * which starts empty. The activity registers on EventBus and, when a TransferWeiboEvent arrives on
 * the main thread, replaces the matching entry and redraws.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;
import com.talnetec.ixvaren.ui.home.event.TransferWeiboEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AtMeActivity extends BaseSensorHeaderActivity {

	private AtMeListView lvAtme;

	private BaseAdapter adapter;

	private List<BaseModel> atmeList;

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atme);
		setHeaderCenterTextRes(R.string.at_me);

		lvAtme = (AtMeListView) findViewById(R.id.lv_atme);

		// The same list instance is given to the adapter, so the event handler's changes show up
		// after notifyDataSetChanged.
		atmeList = new ArrayList<BaseModel>();
		adapter = new AtMeAdapter1(atmeList, this);
		lvAtme.setAdapter(adapter);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTransferWeiboEvent(TransferWeiboEvent e) {
		// The match uses equals of the list elements. When no entry matches, the list stays
		// unchanged but the adapter still refreshes.
		int idx = atmeList.indexOf(e.getWeibo());
		if (idx != -1) {
			atmeList.set(idx, e.getWeibo());
		}
		adapter.notifyDataSetChanged();
	}
}
