/*
 * Starts CropImageActivity from an Activity or a support Fragment and returns a requester id,
 * which is the current time in milliseconds. The activity echoes this id back in
 * OnCropImageOkEvent, so the caller can match the result to its request. The two-argument
 * overloads pass a null save path, and a null save path is left out of the Intent.
 */
package cn.ixvaren.android.utils.image.crop;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class CropImageUtil {

    public static long cropImage(Fragment fragment, String sourcePath) {
        return cropImage(fragment, sourcePath, null);
    }

    public static long cropImage(Fragment fragment, String sourcePath, String savePath) {
        // Two calls in the same millisecond receive the same id.
        long requesterId = System.currentTimeMillis();

        Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
        intent.putExtra("requester_id", requesterId);
        intent.putExtra("crop_image_source_path", sourcePath);
        if (savePath != null) {
            intent.putExtra("crop_image_save_path", savePath);
        }
        // Not started for a result; the outcome arrives only as the EventBus event.
        fragment.startActivity(intent);
        return requesterId;
    }

    public static long cropImage(Activity activity, String sourcePath) {
        return cropImage(activity, sourcePath,null);
    }

    public static long cropImage(Activity activity, String sourcePath, String savePath) {
        long requesterId = System.currentTimeMillis();

        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("requester_id", requesterId);
        intent.putExtra("crop_image_source_path", sourcePath);
        if(savePath != null){
            intent.putExtra("crop_image_save_path", savePath);
        }
        activity.startActivity(intent);
        return requesterId;
    }
}
