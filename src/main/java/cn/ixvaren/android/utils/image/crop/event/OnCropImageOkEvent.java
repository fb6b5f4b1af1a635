/*
 * EventBus payload posted when a crop is saved. It carries the file returned by saveToLocal and,
 * through BaseEvent, the requester id that CropImageUtil gave the caller.
 */
package cn.ixvaren.android.utils.image.crop.event;

import base.BaseEvent;

import java.io.File;

// cropedImage 最新的裁剪好的图片地址
public class OnCropImageOkEvent extends BaseEvent {
    private File cropedImage;

    public OnCropImageOkEvent(long requesterId, File cropedImage) {
        super(requesterId);
        this.cropedImage = cropedImage;
    }

    public File getCropedImage() {
        return cropedImage;
    }

    public void setCropedImage(File cropedImage) {
        this.cropedImage = cropedImage;
    }
}
