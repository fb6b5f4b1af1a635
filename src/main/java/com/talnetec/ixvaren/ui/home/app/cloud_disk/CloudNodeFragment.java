/*
 * Shows the contents of one cloud disk folder as a page pushed over the host activity. The host
 * calls setNodeId, setToken and setCurSelectedCloudNodeList before attaching the fragment, because
 * init reads them only once, in onActivityCreated, to set up the list view and a new adapter.
 * Inside MyCloudFileActivity the host's teacher id is also passed to the list, which switches the
 * list's data source.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.fragment.BaseFilterFragment;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnUpdatedSelectedCloudFileListEvent;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudNodeFragment extends BaseFilterFragment {

	protected CloudNodeListView lv;
	protected long nodeId;
	protected String token;
	protected CloudNodeAdapter adapter;
	protected List<CloudNode> curSelectedCloudNodeList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	protected void init() {
		lv = (CloudNodeListView) findViewById(R.id.lv);
		lv.setNodeId(nodeId);
		lv.setToken(token);

		if (getActivity() instanceof MyCloudFileActivity) {
			lv.setTeacherId(((MyCloudFileActivity) getActivity())
					.getTeacherId());
		}

		adapter = new CloudNodeAdapter(new ArrayList<BaseModel>(),
				getActivity());
		adapter.setSelectedCloudNodeList(curSelectedCloudNodeList);
		adapter.setToken(token);
		lv.setAdapter(adapter);
	}

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_cloud_node;
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setCurSelectedCloudNodeList(
			List<CloudNode> curSeletedCloudNodeList) {
		this.curSelectedCloudNodeList = curSeletedCloudNodeList;
	}

	/**
	 * The adapter shares the selection list, so a redraw is enough to show selection changes made
	 * elsewhere. The subscription is active because needRegisterEventBus returns true.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedSelectedCloudFileListEvent(
			OnUpdatedSelectedCloudFileListEvent event) {
		adapter.notifyDataSetChanged();
	}

}
