/*
 * Loads a folder's nodes page by page for the cloud disk list: from TeachingBiz1 when a nonzero
 * teacher id is set, and otherwise from FileBiz using the token. Folder id, token, search word and
 * teacher id are plain fields that callers set before a refresh.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.FileBiz;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;

import java.util.List;

public class CloudNodeListView extends BaseListView {

	protected long nodeId;
	protected String token;
	protected String searchWord;
	protected int teacherId;

	/**
	 * Number of the last page loaded; the next footer load asks for page + 1.
	 */
	protected int page = 1;

	public CloudNodeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A refreshType of 1 resets to the first page, and any other success counts one more page. For
	 * example, after a fresh load page is 1; a footer load then fetches page 2 and sets page to 2.
	 */
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> result, int refreshType) { // 刷新成功
		super.onRefreshSucceed(result, refreshType);
		if (refreshType == 1) {
			page = 1;
		} else {
			page++;
		}
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		if (teacherId != 0) {
			return TeachingBiz1.getCloudNodeList(nodeId, "none", searchWord, getListType(), 1,
					teacherId);
		} else {
			return FileBiz.getCloudNodeList(token, nodeId, "none", searchWord, getListType(), 1);
		}
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		if (teacherId != 0) {
			return TeachingBiz1.getCloudNodeList(nodeId, "none", searchWord, getListType(), page + 1,
					teacherId);
		} else {
			return FileBiz.getCloudNodeList(token, nodeId, "none", searchWord, getListType(), page + 1);
		}
	}

	@Override
	public int getPageCount() {
		return 1;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	/**
	 * Subclasses may override this to request another list type.
	 */
	protected String getListType() {
		return "all";
	}
}
