/*
 * Shows the messages of one course in a refreshable list. A refresh asks the local
 * TCourseMessageDao for messages relative to the timestamp of the top item and puts the new ones
 * in front of the existing rows. setCourseId has to be called before the first refresh, because
 * the course id is passed straight to the DAO. Loading more from the footer is switched off.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.local.data.TCourseMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;

import java.util.List;

public class CourseMessageListView extends BaseListView {
    private TCourseMessageDao tCourseMessageDao;
    private long courseId;

    public CourseMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tCourseMessageDao = TCourseMessageDao.getInstance();
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> result, int refreshWith) {
        // A null or empty result leaves the list as it is; super is not called here, so the base
        // class's success handling never runs for this view.
        if (result == null || result.size() == 0) {
            return;
        }

        if (refreshWith == 1) {
            // 以新刷新出来的数据的最后一条作为基准
            BaseModel firstVisibleItemModel = result.get(
                    result.size() - 1);
            // 将新刷新的数据插入到数据列表的最前方
            listData.addAll(0, result);
            // For example, 5 new messages put in front of 20 old ones leave the last new item at
            // index 4, so the selection becomes 5, the first older message, and the reader's place
            // is kept; indexOf matches with equals.
            int firstVisibleIndex = listData.indexOf(firstVisibleItemModel);

            // 如果基准条目不是最后一个条目，那么定位到它后面的原有条目
            int selectionIndex = firstVisibleIndex < listData.size() - 1 ? firstVisibleIndex + 1 : firstVisibleIndex;
            adapter.notifyDataSetChanged();
            setSelection(selectionIndex);
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        // With an empty list, -1 is passed as the start time. Otherwise the start time is the
        // timestamp of the item at index 0, which has to be a TCourseMessage or the cast throws
        // ClassCastException.
        long startTime = -1;

        if (listData.size() != 0) {
            TCourseMessage msg = (TCourseMessage) listData.get(0);
            startTime = msg.getTimestamp();
        }

        return tCourseMessageDao.getCourseMessageList(courseId, startTime);
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Delegates unchanged; with load-more disabled below, this path is not used for extra
        // pages.
        return super.doRefreshFooter();
    }

    @Override
    protected boolean isSupplyLoadMoreEnable() {
        return false;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }
}
