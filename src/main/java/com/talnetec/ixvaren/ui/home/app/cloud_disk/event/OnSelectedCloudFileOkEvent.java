/*
 * Delivers the outcome of a cloud file selection, with the request id tying the chosen nodes back
 * to the request that asked for them.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.event;

import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;

import java.util.List;

public class OnSelectedCloudFileOkEvent {

	private List<CloudNode> selectedCloudFileList;
	private long requestId;

	public OnSelectedCloudFileOkEvent(long requestId,
			List<CloudNode> selectedCloudFileList) {
		super();
		this.requestId = requestId;
		// The caller's list is kept as the same object rather than copied, so later changes to it
		// show through getSelectedCloudFileList.
		this.selectedCloudFileList = selectedCloudFileList;
	}

	public List<CloudNode> getSelectedCloudFileList() {
		return selectedCloudFileList;
	}

	public void setSelectedCloudFileList(
			List<CloudNode> selectedCloudFileList) {
		this.selectedCloudFileList = selectedCloudFileList;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

}
