package com.talnetec.ixvaren.ui.my.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.path.android.jobqueue.Params;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.PayCodeImageUtil;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AboutActivity extends BaseHeaderActivity {

    private ImageView ivQrImage;
    private File qrImageFile;
    private int qrImageSize;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setHeaderCenterTextRes(R.string.about);

        init();
    }

    ;

    private void init() {
        // 版本号
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.current_version,
                DeviceUtil.getVesionName(this)));

        // 图标
        ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon_about);

        // 所有者信息
        TextView tvOwner = (TextView) findViewById(R.id.tv_owner);

        // 版权
        TextView tvCopyright = (TextView) findViewById(R.id.tv_copyright);

        ivQrImage = (ImageView) findViewById(R.id.iv_qr_image);

        ivIcon.setImageResource(R.drawable.icon);
        tvOwner.setText(R.string.owner);
        tvCopyright.setText(R.string.copyright);

        // Three fifths of the screen width in pixels, using integer division: a screen 1080 pixels
        // wide gives 1080 * 3 / 5 = 648.
        qrImageSize = App.getScreenWidth() * 3 / 5;
        // The file name is the decimal hash code of the QR string, so the same string always maps
        // to the same file, and each visit overwrites it.
        qrImageFile = new File(StorageUtil.getHiddenCacheDir(), AppConfig.APP_QR_IMAGE_STRING.hashCode() + "");
        genQrImage();

        ivQrImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AttachPic attachPic = new AttachPic();
                // The image browser gets a file URL for the cached QR image, wrapped in an
                // AttachPic under the extra key "pic".
                attachPic.setPicUrl(LoadImageUtil.PREFIX_FILE + qrImageFile.getAbsolutePath());
                Intent intent = new Intent(AboutActivity.this, ImageBrowserActivity.class);
                intent.putExtra("pic", attachPic);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, UserAgreementActivity.class));
            }
        });
    }

    private void genQrImage() {
        new EasyLocalTask<Params, Boolean>() {

            protected void onPreExecute() {
                getSimpleLoadingView().show();
            }

            ;

            @Override
            protected Boolean doInBackground(Params... params) {
                try {
                    // Exceptions from building the bitmap end in false below. Save failures are
                    // logged inside saveBitmap and do not reach this catch.
                    Bitmap bitmap = PayCodeImageUtil.createQRImage(AppConfig.APP_QR_IMAGE_STRING, qrImageSize);
                    saveBitmap(bitmap, qrImageFile.getAbsolutePath());
                    // Recycling frees the pixels once the JPEG is written. The bitmap is not used
                    // again, since the view later reloads the image from the file.
                    bitmap.recycle();
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    return Boolean.valueOf(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                getSimpleLoadingView().hide();
                // The QR view is made visible only after a successful build. On false it keeps
                // whatever visibility the layout gave it.
                if (result == true) {
                    ivQrImage.setVisibility(View.VISIBLE);
                    LoadImageUtil.loadImage(AboutActivity.this, LoadImageUtil.PREFIX_FILE + qrImageFile.getAbsolutePath(), R.drawable.transparent, R.drawable.transparent, ivQrImage);
                }
            }
        }.execute();
    }

    /**
     * 保存bitmap到指定的文件路径中
     *
     * @param bitmap
     * @param path
     */
    private void saveBitmap(Bitmap bitmap, String path) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            // Quality 100 keeps the JPEG as close to the drawn code as the format allows. A
            // missing path or an illegal bitmap state is only logged.
            bitmap.compress(format, 100, new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
                    "将图片存放到本地缓存中出现异常", e);
        } catch (IllegalStateException e) {
            App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
                    "将图片存放到本地缓存中出现异常", e);
        }
    }
}
