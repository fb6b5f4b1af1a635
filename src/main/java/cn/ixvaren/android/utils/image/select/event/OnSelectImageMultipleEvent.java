/*
 * Event that pairs a requester id with the list of images chosen in multiple mode. The list is
 * held by reference, and the setter replaces it whole, so readers see whatever was set last.
 */
package cn.ixvaren.android.utils.image.select.event;

import base.BaseEvent;

import cn.ixvaren.android.utils.image.select.IImage;

import java.util.ArrayList;

/**
 * 多张图片选择完毕时发送的事件
 *
 */
public class OnSelectImageMultipleEvent extends BaseEvent {
    private ArrayList<IImage> imageList;

    public OnSelectImageMultipleEvent(long requesterId, ArrayList<IImage> imageList) {
        super(requesterId);
        // The caller's list is stored as given, so later changes to it show through getImageList.
        this.imageList = imageList;
    }

    public ArrayList<IImage> getImageList() {
        return imageList;
    }

    public void setImageList(ArrayList<IImage> imageList) {
        this.imageList = imageList;
    }

}
