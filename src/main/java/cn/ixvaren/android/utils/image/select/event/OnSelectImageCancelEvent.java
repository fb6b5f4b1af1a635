/*
 * Event holding only a requester id, passed to its base class, that marks a selection as
 * cancelled.
 */
package cn.ixvaren.android.utils.image.select.event;

import base.BaseEvent;

/**
 * 图片选择取消时发送的事件
 *
 */
public class OnSelectImageCancelEvent extends BaseEvent {

    public OnSelectImageCancelEvent(long requesterId) {
        super(requesterId);
    }

}
