/*
 * Event that pairs a requester id with the single chosen image. The id goes to the base class, and
 * the image is held as given and can be replaced through the setter.
 */
package cn.ixvaren.android.utils.image.select.event;

import base.BaseEvent;

import cn.ixvaren.android.utils.image.select.IImage;

/**
 * 单张图片选择完毕时发送的事件
 *
 */
public class OnSelectImageSingleEvent extends BaseEvent {
    private IImage image;

    public OnSelectImageSingleEvent(long requesterId, IImage image) {
        super(requesterId);
        this.requesterId = requesterId;
        this.image = image;
    }

    public IImage getImage() {
        return image;
    }

    public void setImage(IImage image) {
        this.image = image;
    }

}
