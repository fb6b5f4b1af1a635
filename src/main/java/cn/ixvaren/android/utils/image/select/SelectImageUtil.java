/*
 * Launches ImageSelectActivity in single or multiple mode by packing the options into Intent
 * extras, and returns a requester id taken from the current time. Each overload chain fills in
 * defaults (no crop, not camera only, no maximum count) and ends in one method per host type,
 * Activity or Fragment. The activity is started with plain startActivity, so the returned id is
 * what links a request to its answer; the event classes take a requester id in their constructors
 * for that purpose. It also resolves a picked image's URI to a file path and asks the media
 * scanner to index a single file.
 */
package cn.ixvaren.android.utils.image.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择工具
 * 
 *
 */
public abstract class SelectImageUtil {

    /**
     *单个图片选择
     * */
    public static long selectImageSingle(Activity act) {
        return selectImageSingle(act, false);
    }

    public static long selectImageSingle(Activity act, boolean needCrop) {
        return selectImageSingle(act, needCrop, false);
    }

    public static long selectImageSingle(Activity act, boolean needCrop,
            boolean fromCameraOnly) {
        // The id is the launch time in milliseconds, so two calls made within the same millisecond
        // receive the same id.
        long requesterId = System.currentTimeMillis();
        Intent i = new Intent(act, ImageSelectActivity.class);
        i.putExtra("requester_id", requesterId);
        // Mode 1 marks single selection; the multiple-selection methods send 2 under the same key.
        i.putExtra("select_image_mode", 1);
        i.putExtra("select_image_need_crop", needCrop);
        i.putExtra("select_image_from_camera_only", fromCameraOnly);

        // No request code is used, so nothing comes back through onActivityResult; the caller
        // keeps the returned id to recognise its result.
        act.startActivity(i);

        return requesterId;
    }
    
    /**
     *单个图片选择
     * */
    public static long selectImageSingle(Fragment fragment) {
        return selectImageSingle(fragment, false);
    }

    public static long selectImageSingle(Fragment fragment, boolean needCrop) {
        return selectImageSingle(fragment, needCrop, false);
    }

    public static long selectImageSingle(Fragment fragment, boolean needCrop,
            boolean fromCameraOnly) {
        long requesterId = System.currentTimeMillis();
        // The Intent is built from the fragment's host activity, so the fragment must be attached
        // when this is called.
        Intent i = new Intent(fragment.getActivity(), ImageSelectActivity.class);
        i.putExtra("requester_id", requesterId);
        i.putExtra("select_image_mode", 1);
        i.putExtra("select_image_need_crop", needCrop);
        i.putExtra("select_image_from_camera_only", fromCameraOnly);

        fragment.startActivity(i);

        return requesterId;
    }

    /***
     * 多个图片选择
     *
     */
    public static long selectImageMultiple(Activity act,
            ArrayList<IImage> alreadyAddedImages) {
        // A maxCount of -1 fails the maxCount > 0 test in the full overload, so no limit extra is
        // sent.
        return selectImageMultiple(act, alreadyAddedImages, -1);
    }
    
    /***
     * 多个图片选择
     *
     */
    public static long selectImageMultiple(Fragment fragment,
            ArrayList<IImage> alreadyAddedImages) {
        return selectImageMultiple(fragment, alreadyAddedImages, -1);
    }
    
    /***
     * 多个图片选择
     *
     */
    public static long selectImageMultiple(Activity act,
            ArrayList<IImage> alreadyAddedImages, int maxCount) {
        long requesterId = System.currentTimeMillis();
        Intent i = new Intent(act, ImageSelectActivity.class);
        i.putExtra("requester_id", requesterId);
        i.putExtra("select_image_mode", 2);
        // The images already chosen go along as an extra under their own key.
        i.putExtra("select_image_added_image_list", alreadyAddedImages);
        // Only a positive count is written; 0 or a negative value leaves the key absent from the
        // Intent.
        if (maxCount > 0) {
            i.putExtra("select_image_max_count", maxCount);
        }

        act.startActivity(i);

        return requesterId;
    }
    
    /***
     * 多个图片选择
     *
     */
    public static long selectImageMultiple(Fragment fragment,
            ArrayList<IImage> alreadyAddedImages, int maxCount) {
        long requesterId = System.currentTimeMillis();
        Intent i = new Intent(fragment.getActivity(), ImageSelectActivity.class);
        i.putExtra("requester_id", requesterId);
        i.putExtra("select_image_mode", 2);
        i.putExtra("select_image_added_image_list", alreadyAddedImages);
        if (maxCount > 0) {
            i.putExtra("select_image_max_count", maxCount);
        }

        fragment.startActivity(i);

        return requesterId;
    }

    
    /***
     * 根据Uri获得图片实际完整路径
     * */
    public static String getPicRealPathFromURI(Activity mActivity, Intent data) {
        // The URI is read from the result Intent, so a null Intent or a null data URI throws
        // before any branch is reached.
        Uri uri = data.getData();
        String uriStr = uri.toString();
        String filePath = uriStr;
        if (uriStr.startsWith("file:")) {
            filePath = uriStr.substring(7, uriStr.length());
        } else if (uriStr.startsWith("content:")) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // For content URIs, the MediaStore DATA column is queried to obtain the stored file
            // path.
            Cursor cursor = mActivity.managedQuery(uri,
                    filePathColumn, null, null, null);
            // A null cursor raises an exception with a message instead of returning the raw URI
            // string.
            if (cursor == null)
                throw new NullPointerException("reader file field");
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(filePathColumn[0]);
                // An empty cursor leaves the path as the URI string.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                }
                try {
                    // Below API 14 the cursor is closed here; from 14 on it is left open, because
                    // managedQuery ties it to the activity's lifecycle. Any exception from close
                    // is swallowed.
                    if (Build.VERSION.SDK_INT < 14) {
                        cursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // A URI that starts with neither "file:" nor "content:" comes back unchanged as its string
        // form.
        return filePath;
    }
    
    public static void notifySystemScanOneFile(Context context, File file) {
        Uri localUri = Uri.fromFile(file);
        // The MEDIA_SCANNER_SCAN_FILE broadcast asks the media provider to index just this file,
        // for example a photo that was just saved, so that it appears in MediaStore queries.
        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
        context.sendBroadcast(localIntent);
    }
}
