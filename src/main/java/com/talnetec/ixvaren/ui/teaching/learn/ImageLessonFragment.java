/*
 * Image lesson page. Once the parent's fetch succeeds, the image is loaded from the lesson's
 * browse URL into a zoomable PhotoView through a Glide target. The target shows or hides a loading
 * overlay, and it arms a long-press listener only after the image has loaded. A long press works
 * out a local file, either from a file-prefixed path or from a cache file named by the URL's
 * hashCode. Any missing file is downloaded in the background, and then a menu is shown. Its first
 * item inserts the file into MediaStore and broadcasts the resulting path.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.ixvaren.android.utils.AlertUtil;
import cn.ixvaren.android.utils.FileMountBroadcaster;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;

import java.io.File;
import java.io.FileNotFoundException;

import uk.co.senab.photoview.PhotoView;

/**
 * 描述:图片课节
 */
public class ImageLessonFragment extends BaseLearnLessonFragment {

    private PhotoView photoView;
    private View rlRoading;

    @Override
    protected LoadingView getPromptView() {
        return (LoadingView) findViewById(R.id.nf_prompt_view);
    }

    @Override
    protected void initViewAndData() {
        photoView = (PhotoView) findViewById(R.id.photo_view);
        // The image can be zoomed up to 6 times its fitted size.
        photoView.setMaxScale(6);
        rlRoading = findViewById(R.id.rl_loading);
    }

    @Override
    protected void onPostPrepareLessonData() {
        MyDrawableImageViewTarget target = new MyDrawableImageViewTarget(
                photoView);
        // The URL must be set before into(), since onResourceReady stores it as the view tag that
        // the long-press listener reads.
        target.setImageUri(lesson.getBrowseUrl());
        target.setLoadingView(rlRoading);
        Log.e("LOAD_IMAGE", "IMAGE_URL=" + lesson.getBrowseUrl());
        // The same drawable serves as placeholder and error image; the loaded image fades in over
        // 300 ms.
        Glide.with(getContext())
                .load(lesson.getBrowseUrl())
                .error(R.drawable.default_image_browser_loading)
                .placeholder(R.drawable.default_image_browser_loading)
                .crossFade(300).into(target);
    }

    /**
     * Glide target that keeps the loading overlay and the long-press action in step with the load
     * state; setLoadingView must be called before loading starts, because each callback uses the
     * overlay.
     */
    private class MyDrawableImageViewTarget extends
            GlideDrawableImageViewTarget {
        private View loadingView;
        private String imageUri;

        public void setImageUri(String imageUri) {
            this.imageUri = imageUri;
        }

        public void setLoadingView(View loadingView) {
            this.loadingView = loadingView;
        }

        public MyDrawableImageViewTarget(ImageView view) {
            super(view);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            // A failed load hides the overlay and removes the long press, so a missing image
            // offers no save menu.
            loadingView.setVisibility(View.GONE);
            if (this.view != null) {
                this.view.setOnLongClickListener(null);
            }
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(placeholder);
            loadingView.setVisibility(View.VISIBLE);
            if (this.view != null) {
                // The listener is cleared while a load runs, so one armed by an earlier image
                // cannot act on this one.
                this.view.setOnLongClickListener(null);
            }
        }

        @Override
        public void onResourceReady(GlideDrawable resource,
                                    GlideAnimation<? super GlideDrawable> animation) {
            super.onResourceReady(resource, animation);
            loadingView.setVisibility(View.GONE);
            if (this.view != null) {
                // The tag under convertview_clicklistener_tag is set just before the listener, so
                // the listener always finds a URL on the view.
                this.view.setTag(
                        R.string.convertview_clicklistener_tag, imageUri);
                this.view
                        .setOnLongClickListener(imageLongClickListener);
            }
        }
    }

    private View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String imageUrl = (String) v.getTag(R.string.convertview_clicklistener_tag);
            // A file-prefixed URL is reduced to a plain path. If that file exists it goes straight
            // to the menu with no download; the null URL passed then is never read, because
            // needDownloadImage is false.
            if (imageUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
                File localImageFile = new File(imageUrl.replace(
                        LoadImageUtil.PREFIX_FILE, ""));
                if (FileUtil.isFileExists(localImageFile)) {
                    doScanPic(false, null, localImageFile);
                } else {
                    App.Logger.t(getContext(), "获取图片信息失败");
                    return false;
                }
            } else {
                // Remote images are cached under the "original" picture-cache subdirectory, named
                // by the URL's String.hashCode; for the URL "ab" that is 97*31+98, so the file is
                // "3105".
                File localImageFile = new File(
                        StorageUtil.getChildDirOfPicCache("original"),
                        String.valueOf(imageUrl.hashCode()));
                if (!FileUtil.isFileExists(localImageFile)) {
                    // 本地没有缓存,先下载
                    doScanPic(true, imageUrl, localImageFile);
                } else {
                    doScanPic(false, imageUrl, localImageFile);
                }
            }
            // Every path returns false, so the long press is not reported as consumed.
            return false;
        }
    };

    /**
     * Runs the optional download off the main thread, then offers the menu on the main thread; a
     * true result means the local file is ready.
     */
    private void doScanPic(final boolean needDownloadImage, final String imageUrl,
                           final File localImageFile) {
        new EasyLocalTask<Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (needDownloadImage) {
                        // Downloads synchronously into localImageFile; on any exception the
                        // partial file is deleted and the task returns false.
                        HttpUtil
                                .downloadSync(new DownloadRequestForm(imageUrl,
                                        localImageFile), null);
                    }
                } catch (Exception e) {
                    // 下载过程中有异常则把文件删除
                    localImageFile.delete();
                    return false;
                }
                return true;
            }

            ;

            protected void onPostExecute(Boolean result) {
                if (!result) {
                    // The failure text is passed to App.Logger.t and no menu appears.
                    App.Logger.t(getContext(), "获取图片信息失败");
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                            getContext());
                    // Only item 0 of browsing_image_operation_menu1 does anything, starting a save
                    // of the local file; any other item just closes the dialog.
                    builder.setItems(R.array.browsing_image_operation_menu1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (which == 0) {
                                        saveBrowsingImage(localImageFile
                                                .getAbsolutePath());
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    // A touch outside the list closes the menu.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }

            ;
        }.execute();


    }

    /**
     * Saves in the background; a non-null result is the gallery file path, which is announced
     * through FileMountBroadcaster.
     */
    private void saveBrowsingImage(final String imagePath) {
        new EasyLocalTask<Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return doSaveBrowsingImage(imagePath);
            }

            @Override
            protected void onPostExecute(String filePath) {
                super.onPostExecute(filePath);
                if (filePath != null) {
                    AlertUtil.t(getContext(),
                            R.string.save_image_succeeded);
                    FileMountBroadcaster.broadcastFileMount(getContext(),
                            filePath);
                } else {
                    AlertUtil.t(getContext(),
                            R.string.save_image_failed);
                }
            }
        }.execute();
    }

    /**
     * Copies the image into MediaStore, titled with the current time in milliseconds and with an
     * empty description. It then queries the returned content URI for its DATA column to get the
     * file path. It returns null when the insert gives no URI, when the query gives no cursor, or
     * when FileNotFoundException is thrown.
     */
    private String doSaveBrowsingImage(String imagePath) {
        String imgUrl = null;
        Cursor cursor = null;
        try {
            imgUrl = MediaStore.Images.Media.insertImage(getContext()
                            .getContentResolver(), imagePath, String.valueOf(System
                            .currentTimeMillis()),
                    "");
            if (imgUrl == null) {
                return null;
            }
            cursor = getContext().getContentResolver().query(
                    Uri.parse(imgUrl), null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index); // 根据Uri获取对应的本地图片路径
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of the path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    protected int getContentViewID() {
        // This layout must hold nf_prompt_view, photo_view and rl_loading.
        return R.layout.fragment_image_browser;
    }
}
