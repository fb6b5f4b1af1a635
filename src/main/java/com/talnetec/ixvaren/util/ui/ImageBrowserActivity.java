/*
 * Shows a full-screen, swipeable gallery of pictures passed in the launching intent, either as a
 * list with a starting index or as a single picture. Each page loads its image through Glide into
 * a custom target. The target shows a loading overlay and, once the image is ready, tags the view
 * with its URL and enables a long press. A long press resolves the image to a local file,
 * downloading it into a hash-named cache file when needed, scans it for a QR code in a background
 * task and offers a menu to save the image or act on the decoded code. Tapping an image or
 * pressing back closes the screen with a fade-out.
 */
package com.talnetec.ixvaren.util.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.AlertUtil;
import cn.ixvaren.android.utils.AndroidUtil;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.HackyViewPager;
import cn.ixvaren.java.utils.StringUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.ScanningImageQrUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片查看
 */
public class ImageBrowserActivity extends BaseActivity {

    /**
     * Pages shown by the pager; replaced by a one-item list when a single picture is passed.
     */
    private List<AttachPic> attachPics;
    /**
     * Zero-based position of the page in view, kept in step with the pager so the indicator and
     * description follow swipes.
     */
    private int index;
    private AttachPic picture;
    private TextView tvDesc;
    private TextView tvNumIndicator;

    /**
     * Builds each page on demand; the page's own inflated view is the key object, so
     * isViewFromObject compares by identity and destroyItem removes that same view.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        private PhotoViewAttacher.OnViewTapListener imageTapListener = new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // A single tap anywhere on the photo closes the browser with the same fade-out as
                // the back key.
                ImageBrowserActivity.this.finish();
                ImageBrowserActivity.this.overridePendingTransition(R.anim.none_300,
                        R.anim.fade_out_300);
            }
        };

        @Override
        public int getCount() {
            return attachPics.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = View.inflate(container.getContext(),
                    R.layout.item_image_browser, null);
            PhotoView imgPhoto = (PhotoView) itemView.findViewById(R.id.photo_view);
            // Lets the user zoom in up to six times the fitted size.
            imgPhoto.setMaxScale(6);
            View loadingView = itemView.findViewById(R.id.rl_loading);

            AttachPic pic = attachPics.get(position);

            imgPhoto.setOnViewTapListener(imageTapListener);

            // The target keeps the URL because the long-press handler later reads it from the view
            // tag rather than from the adapter position; it also toggles this page's loading
            // overlay.
            MyDrawableImageViewTarget target = new MyDrawableImageViewTarget(imgPhoto);
            target.setImageUri(pic.getPicUrl());
            target.setLoadingView(loadingView);

            Log.e("LOAD_IMAGE", "IMAGE_URL=" + pic.getPicUrl());
            // The same drawable serves as placeholder and error image, and a loaded image
            // cross-fades in over 300 ms.
            Glide.with(ImageBrowserActivity.this)
                    .load(pic.getPicUrl())
                    .error(R.drawable.default_image_browser_loading)
                    .placeholder(R.drawable.default_image_browser_loading)
                    .crossFade(300)
                    .into(target);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    /**
     * 图片长按
     */
    private View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The target stores this tag only after a successful load, so a long press can only
            // reach a shown image.
            String picUrl = (String) v.getTag(R.string.convertview_clicklistener_tag);
            // Local images are scanned in place: the prefix is stripped to give the file path and
            // nothing is downloaded.
            if (picUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
                File picFile = new File(picUrl.replace(LoadImageUtil.PREFIX_FILE, ""));
                if (FileUtil.isFileExists(picFile))
                    doScanPic(false, null, picFile);
                else
                    App.Logger.t(ImageBrowserActivity.this, "获取图片信息失败");
            }
            else {
                // Remote images use a cache file named by the URL's hash code, so a hash of -123
                // gives a file named -123; the image is downloaded only when that file does not
                // yet exist.
                File localImgCacheFile = new File(StorageUtil.getChildDirOfPicCache("original"),
                        picUrl.hashCode() + "");

                doScanPic(!FileUtil.isFileExists(localImgCacheFile), picUrl, localImgCacheFile);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade-in entrance that matches the fade-out used on exit.
        overridePendingTransition(R.anim.fade_in_300, R.anim.none_300);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_image_browser);
        Intent intent = getIntent();
        // A single "pic" extra takes precedence over the "pics" list, and "index" must be a valid
        // position in whichever list results, because it is read back right below.
        picture = (AttachPic) intent.getSerializableExtra("pic");
        index = intent.getIntExtra("index", 0);
        attachPics = (List<AttachPic>) intent.getSerializableExtra("pics");

        if (picture != null) {
            attachPics = new ArrayList<>();
            attachPics.add(picture);
        }

        HackyViewPager viewPage = (HackyViewPager) findViewById(R.id.viewpager);
        tvNumIndicator = (TextView) findViewById(R.id.tv_num_indicator);
        tvDesc = (TextView) findViewById(R.id.tv_dese);

        tvQrInfo = (TextView) findViewById(R.id.tv_qr_info);
        tvQrInfo.setOnClickListener(this);

        // The count is fixed here and captured by the page listener; with one picture the
        // indicator is never set, while index 0 of 3 pictures shows 1/3.
        final int count = attachPics.size();
        if (count > 1) {
            tvNumIndicator.setText((index + 1) + "/" + count);
        }
        // An empty description leaves the text view unchanged.
        String desc = attachPics.get(index).getDesc();
        if (!StringUtil.isEmpty(desc)) {
            tvDesc.setText(desc);
        }

        viewPage.setAdapter(pagerAdapter);
        // The start page is selected before the listener is attached, so its text comes from the
        // setup above rather than from onPageSelected.
        viewPage.setCurrentItem(index);
        //监听页面 position change
        viewPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                index = position;
                // 设置文本
                tvNumIndicator.setText((index + 1) + "/" + count);
                String desc = attachPics.get(index).getDesc();
                if (!StringUtil.isEmpty(desc)) {
                    tvDesc.setText(desc);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Shows a loading view, then in the task's background step optionally downloads the image to
     * localImageFile and decodes any QR code from that file, then offers a menu. When
     * needDownloadImage is true, imageUrl is the download source.
     */
    private void doScanPic(final boolean needDownloadImage,
                           final String imageUrl, final File localImageFile) {
        new EasyLocalTask<Void, Boolean>() {
            // Decoded text, or null when no code was found; set in the background step and read
            // when the menu is built.
            private String qrCode;

            @Override
            protected void onPreExecute() {
                getSimpleLoadingView().show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (needDownloadImage) {
                        HttpUtil.downloadSync(new DownloadRequestForm(imageUrl, localImageFile),
                                null);
                    }

                    // The scan always reads the local file, whether it was just downloaded,
                    // already cached or a local picture.
                    qrCode = ScanningImageQrUtil.scanning(localImageFile.getAbsolutePath());
                } catch (Exception e) {
                    // A downloaded or cached copy is removed on any failure, so a partial download
                    // is not reused as a cache hit on the next long press.
                    if (imageUrl != null)
                        localImageFile.delete();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                getSimpleLoadingView().hide();
                // On failure only the message is shown and no menu appears.
                if (!success) {
                    App.Logger.t(ImageBrowserActivity.this, "获取图片信息失败");
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ImageBrowserActivity.this);
                // The menu resource depends on whether a code was found; item 0 saves the image
                // file and item 1 acts on the decoded code.
                builder.setItems(
                        qrCode == null ?
                                R.array.browsing_image_operation_menu1 :
                                R.array.browsing_image_operation_menu2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        saveBrowsingImage(localImageFile.getAbsolutePath());
                                        break;
                                    case 1:
                                        handleQr(null, qrCode);
                                        break;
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
                dialog.setCanceledOnTouchOutside(true);
                // The dialog is shown only while the activity is not finishing, since the task may
                // complete after the user has left.
                if (!isFinishing())
                    dialog.show();

            }
        }.execute();
    }

    /**
     * Saves the given file through AndroidUtil in the task's background step, passing the current
     * time in milliseconds as a string and an empty string, then reports success or failure with a
     * toast.
     */
    private void saveBrowsingImage(final String imgUrlPath) {
        new EasyLocalTask<Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... aVoid) {
                return AndroidUtil.saveImageWithAndroidQ(ImageBrowserActivity.this, new File(imgUrlPath), String.valueOf(System.currentTimeMillis()), "");
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                super.onPostExecute(isOk);
                if (isOk) {
                    AlertUtil.t(ImageBrowserActivity.this, R.string.save_image_succeeded);
                } else {
                    AlertUtil.t(ImageBrowserActivity.this, R.string.save_image_failed);
                }
            }
        }.execute();
    }

    private void handleQr(Bitmap bitmap, String content) {
        if (StringUtil.isUrl(content)) {
            SCWebUtil.openWeb(this, content, null);
        } else if (!StringUtil.isUrl(content) && content.contains("://")) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP // 已在栈顶时不重复启动
                );
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
                App.Logger.t(ImageBrowserActivity.this, R.string.not_install_the_app);
            }

        } else {
            tvQrInfo.setVisibility(View.VISIBLE);
            tvQrInfo.setText(content);
        }
    }

    /**
     * Inserts the file into MediaStore images, then queries the returned content URI for the DATA
     * column to get the stored file path. Returns null when the insert yields no URI, the file is
     * not found or the query returns no cursor.
     */
    private String doSaveBrowsingImage(String imagePath) {
        Cursor c = null;
        try {
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, String.valueOf(System.currentTimeMillis()), "");
            if (url == null)
                return null;
            c = getContentResolver().query(Uri.parse(url), null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                return c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return.
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Banner for decoded QR text that is not a link; tapping it hides it again.
     */
    private TextView tvQrInfo;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_qr_info) {
            tvQrInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The transition override follows finish so the exit fades out like the tap-to-close path.
        overridePendingTransition(R.anim.none_300, R.anim.fade_out_300);
    }

    /**
     * 自定义glide的target, 控制加载视图的显示, 加载成功后设置长按监听
     */
    private class MyDrawableImageViewTarget extends GlideDrawableImageViewTarget {
        /**
         * URL of this page's image, written into the view tag on success for the long-press
         * handler.
         */
        private String imageUri;
        /**
         * Overlay of this page; it must be set before loading starts because every callback
         * dereferences it.
         */
        private View loadingView;

        public MyDrawableImageViewTarget(ImageView view) {
            super(view);
        }

        public void setImageUri(String imageUri) {
            this.imageUri = imageUri;
        }

        public void setLoadingView(View loadingView) {
            this.loadingView = loadingView;
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            loadingView.setVisibility(View.GONE);
            // The error image must not offer save or scan, so the long press is removed.
            if (view != null) view.setOnLongClickListener(null);
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            // A new load clears any listener left on this view by an earlier success.
            super.onLoadStarted(placeholder);
            loadingView.setVisibility(View.VISIBLE);
            if (view != null) view.setOnLongClickListener(null);
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable>
                glideAnimation) {
            super.onResourceReady(resource, glideAnimation);
            loadingView.setVisibility(View.GONE);
            if (view != null) {
                // The tag key matches the one the long-press handler reads.
                view.setTag(R.string.convertview_clicklistener_tag, imageUri);
                view.setOnLongClickListener(imageLongClickListener);
            }
        }

    }
}
