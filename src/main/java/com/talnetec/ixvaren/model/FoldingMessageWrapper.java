/*
 * Folds several message groups of one category, meetings or classrooms, into a single MessageGroup
 * entry. The unread count is the sum over the children. Modify time and latest content come from
 * the first child only, and the title and icon are chosen by category. Equality looks only at the
 * category, so a list can locate the wrapper for a category with equals. Resetting one child by id
 * casts every child to Meeting or Classroom according to the category, so the list must hold only
 * that type.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

public class FoldingMessageWrapper extends MessageGroup {

    private static final long serialVersionUID = 1L;

    public static final int CATEGORY_FMW_MEETING = 0;

    public static final int CATEGORY_FMW_CLASSROOM = 1;

    /**
     * Starts as an empty list, but both the constructor and the setter can replace it. Of the
     * methods below, only getModifyTime and getLatestMessageContent treat null as empty.
     */
    private List<MessageGroup> messageGroupList = new ArrayList<MessageGroup>();

    private int category;

    public FoldingMessageWrapper() {

    }

    public FoldingMessageWrapper(int category) {
        this.category = category;
    }

    public FoldingMessageWrapper(int category, List<MessageGroup> messageGroupList) {
        this.category = category;
        // The list passed in is stored by reference, so later changes the caller makes to it show
        // up here.
        this.messageGroupList = messageGroupList;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public List<MessageGroup> getMessageGroupList() {
        return messageGroupList;
    }

    public void setMessageGroupList(List<MessageGroup> messageGroupList) {
        this.messageGroupList = messageGroupList;
    }

    @Override
    public int getNewMessageCount() {
        int newMessageCount = 0;
        for (MessageGroup mg : messageGroupList) {
            newMessageCount += mg.getNewMessageCount();
        }
        return newMessageCount;
    }

    /**
     * Resets the unread count of every child whose id matches, so duplicates are all reset. Each
     * child is cast before its id is compared, so a child of the wrong type throws
     * ClassCastException even if it would not have matched. An unknown category does nothing.
     */
    public void resetOneMessageGroupUnreadCountById(int id) {
        switch (category) {
            case CATEGORY_FMW_MEETING:
                FoldingMessageWrapper fmw = this;
                List<MessageGroup> mgList = fmw.getMessageGroupList();
                for (MessageGroup mg : mgList) {
                    Meeting meeting = (Meeting) mg;
                    if (meeting.getId() == id) {
                        meeting.resetNewMessageCount();
                    }
                }
                break;
            case CATEGORY_FMW_CLASSROOM:
                FoldingMessageWrapper fmw2 = this;
                List<MessageGroup> mgList2 = fmw2.getMessageGroupList();
                for (MessageGroup mg : mgList2) {
                    Classroom classroom = (Classroom) mg;
                    if (classroom.getId() == id) {
                        classroom.resetNewMessageCount();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Children are ignored; two wrappers with the same category are equal even with different
        // lists.
        if (o == null) return false;
        if (o instanceof FoldingMessageWrapper) {
            return ((FoldingMessageWrapper) o).category == category;
        } else {
            return false;
        }
    }

    public void resetNewMsgCount() {
        for (MessageGroup mg : messageGroupList)
            mg.resetNewMessageCount();
    }

    @Override
    public void resetNewMessageCache() {
        // Iterates over a copy, so the loop is not disturbed if a child's reset changes
        // messageGroupList during the call.
        for (MessageGroup mg : new ArrayList<>(messageGroupList))
            mg.resetNewMessageCache();
    }

    @Override
    public long getModifyTime() {
        // An empty list gives 0. Otherwise only the first child's time counts, so the list order
        // decides which child that is. A time of 0 is replaced by the current time in seconds, for
        // example 12345 ms becomes 12.
        if (messageGroupList == null || messageGroupList.size() == 0) return 0;
        long time = messageGroupList.get(0).getModifyTime();
        return time == 0 ? System.currentTimeMillis() / 1000 : time;
    }

    @Override
    public String getGroupTitle() {
        // A category other than the two constants falls through to "".
        switch (category) {
            case CATEGORY_FMW_MEETING:
                return App.getAppContext().getString(R.string.app_meeting);
            case CATEGORY_FMW_CLASSROOM:
                return App.getAppContext().getString(R.string.class_room);
        }

        return "";
    }

    @Override
    public String getLatestMessageContent() {
        if (messageGroupList == null || messageGroupList.size() == 0) return "";
        return messageGroupList.get(0).getLatestMessageContent();
    }

    @Override
    public int getLatestMessageSendStatus() {
        // The folded entry always reports success regardless of its children's send states.
        return IMessageGroup.SEND_OK;
    }

    @Override
    public boolean notificationIsOpened() {
        return true;
    }

    @Override
    public String getGroupIcon() {
        int resId;
        // Both categories share one icon. The result is the drawable prefix followed by the
        // numeric resource id, a form Employee.getUserface returns unchanged.
        switch (category) {
            case CATEGORY_FMW_MEETING:
            case CATEGORY_FMW_CLASSROOM:
                resId = R.drawable.icon_msg_meeting;
                break;
            default:
                resId = R.drawable.default_attach_image;
        }
        return LoadImageUtil.PREFIX_DRAWABLE + resId;
    }
}
