/*
 * Abstract base for message groups, holding an unread message count and an mtime. Groups order
 * newest first by that time.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.model.BaseModel;

public abstract class TMessageGroup extends BaseTModel {
    protected int unReadMessageCount;
    protected long mtime; //发送时间，用于排序

    @Override
    protected int getCompareVal(BaseModel targetModel) {
        if (targetModel instanceof TMessageGroup) {
            final TMessageGroup target = (TMessageGroup) targetModel;
            if (mtime > target.mtime) {
                return -1;
            } else if (mtime < target.mtime) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getUnReadMessageCount() {
        return unReadMessageCount;
    }

    public void setUnReadMessageCount(int unReadMessageCount) {
        this.unReadMessageCount = unReadMessageCount;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }
}
