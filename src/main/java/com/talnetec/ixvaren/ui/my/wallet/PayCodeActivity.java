/*
 * Shows the user's payment barcode and QR code and keeps them fresh. genPayCodeImages fetches the
 * code content from WalletBiz on a background task, renders a small and a large version of each
 * code, saves all four as JPEG files in a hidden cache folder and loads them into the image views.
 * The non-null genPayCodeImagesTask field blocks overlapping runs. After each success the handler
 * queues a regeneration two minutes later, and a manual refresh briefly shows an "already
 * refreshed" state. Tapping a small code opens its enlarged overlay, and screen brightness is
 * forced to maximum while the activity is resumed and restored on pause.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.SystemBarTintManager;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WalletBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.util.PayCodeImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

@SuppressLint({"SimpleDateFormat", "HandlerLeak"})
public class PayCodeActivity extends BaseActivity {
    private File codeImageDir;

    // Pixel sizes are computed once in initSize and passed to the image generators on each
    // regeneration.
    private int barWidthSmall, barHeightSmall, textHeightSmall, textSizeSmall, qrSizeSmall; // 小图尺寸
    private String barCodeSmallPath, qrCodeSmallPath; // 小图路径

    // The big barcode is drawn wide and then rotated 90 degrees, so barWidthBig follows screen
    // height and barHeightBig follows screen width.
    private int barWidthBig, barHeightBig, textHeightBig, textSizeBig, qrSizeBig;
    // These paths are written on the background thread in doExecute and read on the main thread.
    // They stay null until the first generation reaches them.
    private String barCodeBigPath, qrCodeBigPath; // 大图路径

    private LinearLayout llBarCodeBig, llQrCodeBig;

    private ImageView ivBarCodeBig, ivQrCodeBig, ivBarCode, ivQrCode, ivRefresh,
            ivAlreadyRefresh;
    private TextView tvPrompt;
    private Random random = new Random();
    private long curYearMS;

    // The message codes are 1 to regenerate the images, 2 to show the "already refreshed" state
    // and 3 to restore the normal refresh prompt.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // false marks this as a refresh, so a successful run also sends messages 2 and
                    // 3.
                    genPayCodeImages(false);
                    break;
                case 2:
                    tvPrompt.setText(R.string.already_refresh);
                    // The prompt is not clickable while the refreshed state is shown, so a second
                    // manual refresh cannot start until message 3 arrives.
                    tvPrompt.setClickable(false);
                    tvPrompt.setTextColor(getResources().getColor(R.color.paycode_bg_color));
                    ivRefresh.setVisibility(View.GONE);
                    ivAlreadyRefresh.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    tvPrompt.setClickable(true);
                    tvPrompt.setText(R.string.auto_refresh_per_minute);
                    tvPrompt.setTextColor(getResources().getColor(R.color.text_gray));
                    ivRefresh.setVisibility(View.VISIBLE);
                    ivAlreadyRefresh.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_code);
        tint(getResources().getColor(R.color.paycode_bg_color));
        init();
    }

    private void init() {
        llBarCodeBig = (LinearLayout) findViewById(R.id.ll_barcode_big);
        llQrCodeBig = (LinearLayout) findViewById(R.id.ll_qrcode_big);

        ivBarCodeBig = (ImageView) findViewById(R.id.iv_barcode_big);
        ivQrCodeBig = (ImageView) findViewById(R.id.iv_qrcode_big);

        ivBarCode = (ImageView) findViewById(R.id.iv_barcode);
        ivQrCode = (ImageView) findViewById(R.id.iv_qrcode);

        tvPrompt = (TextView) findViewById(R.id.tv_prompt);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        ivAlreadyRefresh = (ImageView) findViewById(R.id.iv_already_refresh);

        llBarCodeBig.setOnClickListener(this);
        llQrCodeBig.setOnClickListener(this);
        ivBarCode.setOnClickListener(this);
        ivQrCode.setOnClickListener(this);
        tvPrompt.setOnClickListener(this);

        findViewById(R.id.header_left).setOnClickListener(this);

        codeImageDir = StorageUtil.getChildDirOfHiddenCache("pay_code_qr");

        initSize();
        // true marks the first load, so success does not flash the "already refreshed" state.
        genPayCodeImages(true);
    }

    /**
     * 着色
     */
    private void tint(int color) {
        // Status bar tinting is applied only on API 19 and above. On older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(color);
        }
    }

    /**
     * 初始化各控件尺寸
     */
    private void initSize() {
        final int screenWidth = App.getScreenWidth();
        final int screenHeight = App.getScreenHeight();

        // 条形码和下面的文字部分宽度
        barWidthSmall = screenWidth
                - getResources().getDimensionPixelSize(R.dimen.double_common_margin) * 2
                - DensityUtil.dip2px(this, 65) * 2;
        // 条形码高度
        barHeightSmall = DensityUtil.dip2px(this, 80);
        // 条形码下面的文字高度
        textHeightSmall = DensityUtil.dip2px(this, 40);
        textSizeSmall = 15;
        // 小的二维码尺寸
        qrSizeSmall = screenWidth / 2 - DensityUtil.dip2px(this, 40);

        // 大的条形码和下面的文字部分宽度
        barWidthBig = screenHeight - DensityUtil.dip2px(this, 150) * 2;
        // 大的条形码下面的文字高度
        textHeightBig = DensityUtil.dip2px(this, 40);
        textSizeBig = 18;
        // 大的条形码高度
        barHeightBig = screenWidth - textHeightBig - DensityUtil.dip2px(this,
                100) * 2;
        // 大的二维码尺寸
        qrSizeBig = screenWidth - DensityUtil.dip2px(this, 70) * 2;

        // The small barcode view is tall enough for the bars plus the text band beneath them,
        // matching the bitmap built from barHeightSmall and textHeightSmall.
        ivBarCode.setLayoutParams(new LinearLayout.LayoutParams(barWidthSmall,
                barHeightSmall + textHeightSmall));

        LinearLayout.LayoutParams lp;

        lp = new LinearLayout.LayoutParams(qrSizeSmall, qrSizeSmall);
        lp.setMargins(0, DensityUtil.dip2px(this, 20), 0,
                DensityUtil.dip2px(this, 6));
        ivQrCode.setLayoutParams(lp);

        ivQrCodeBig.setLayoutParams(new LinearLayout.LayoutParams(qrSizeBig,
                qrSizeBig));

        // Width and height are swapped compared with the generated bitmap because the large
        // barcode image is rotated 90 degrees before saving.
        lp = new LinearLayout.LayoutParams(barHeightBig + textHeightBig,
                barWidthBig);
        lp.setMargins(DensityUtil.dip2px(this, 8), 0, 0, 0);
        ivBarCodeBig.setLayoutParams(lp);
    }

    /**
     * 生成条形码的数字部分:第1位为1至9的随机数字,其后8位为距本年开始的秒数,
     * 最后为校验部分,由前面数字、秒数除以各位数字之和的商及用户id相加得到.
     */
    private String genBarCode() {
        int current5th = random.nextInt(9) + 1; // 第1位用1至9的随机数字
        if (curYearMS == 0) {
            genCurYearMS();
        }

        long during = (System.currentTimeMillis() - curYearMS) / 1000;
        String prefix8Num = current5th
                + genTimeIntervalStrByValue(8, during);
        int secretKey = genSeedBySecretKey(prefix8Num);
        long checkDigit = Long.valueOf(prefix8Num) + Long.valueOf(during) / secretKey
                + Long.valueOf(App.getCurrentUser().getId());
        return prefix8Num + checkDigit;
    }

    private void genCurYearMS() {
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String dateStr = sdf.format(new Date(now));
        try {
            curYearMS = sdf.parse(dateStr).getTime();
        } catch (ParseException e) {
        }
    }

    /**
     * 根据数字值及要生成的字符串长度生成指定长度形如"00000023"的字符串
     */
    private String genTimeIntervalStrByValue(int byteLen, long value) {
        return String.format("%0" + byteLen + "d", value);
    }

    /**
     * 根据条形码前缀各位数字之和生成秘钥
     */
    private int genSeedBySecretKey(String secretKey) {
        int result = 0;
        for (int i = 0; i < secretKey.length(); i++) {
            result += secretKey.charAt(i) - '0';
        }
        return result;
    }

    private String genQrCode() {
        return "此功能开发中";
    }

    private BizDataAsyncTask<Void> genPayCodeImagesTask;

    /**
     * 生成条形码和二维码的图片
     */
    private void genPayCodeImages(final boolean firstInvoke) {
        // Only one generation runs at a time. Calls made while a task is pending are ignored,
        // including timer and prompt refreshes.
        if (genPayCodeImagesTask != null) {
            return;
        }
        genPayCodeImagesTask = new BizDataAsyncTask<Void>(
                true, getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Drops any queued timed refresh, so the timer restarts from this run's success
                // instead of firing in the middle of it.
                handler.removeMessages(1);
                // Removes the previous set of files before new ones are written. On the first call
                // the paths are null and deleteCodeImage skips them.
                deleteCodeImage(barCodeSmallPath);
                deleteCodeImage(barCodeBigPath);
                deleteCodeImage(qrCodeSmallPath);
                deleteCodeImage(qrCodeBigPath);
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                // On failure the user can retry with the same firstInvoke flag or close the
                // screen.
                if (!succeeded) {
                    new PromptOkCancel(PayCodeActivity.this) {
                        @Override
                        protected void onOk() {
                            genPayCodeImages(firstInvoke);
                        }

                        @Override
                        protected void onCancel() {
                            finish();
                        }
                    }.show(R.string.prompt, R.string.prompt_get_pay_code_failure);
                }
                // The guard is cleared only after the failure prompt is set up. The retry in onOk
                // runs later, when the field is already null, so it is not ignored.
                genPayCodeImagesTask = null;
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                LoadImageUtil.loadImage(PayCodeActivity.this, LoadImageUtil.
                        PREFIX_FILE + barCodeSmallPath, R.drawable.transparent_image,
                        R.drawable.transparent_image, ivBarCode, false, false);

                LoadImageUtil.loadImage(PayCodeActivity.this, LoadImageUtil.
                                PREFIX_FILE + qrCodeSmallPath, R.drawable.transparent_image,
                        R.drawable.transparent_image, ivQrCode, false, false);

                LoadImageUtil.loadImage(PayCodeActivity.this, LoadImageUtil.
                                PREFIX_FILE + barCodeBigPath, R.drawable.transparent_image,
                        R.drawable.transparent_image, ivBarCodeBig, false, false);

                LoadImageUtil.loadImage(PayCodeActivity.this, LoadImageUtil.
                        PREFIX_FILE + qrCodeBigPath, R.drawable.transparent_image,
                        R.drawable.transparent_image, ivQrCodeBig, false, false);

                // Schedules the next automatic regeneration 120000 ms (two minutes) after this
                // success.
                handler.sendEmptyMessageDelayed(1, 120000L);

                if (!firstInvoke) {
                    handler.sendEmptyMessage(2);
                    // Message 3 restores the normal prompt 2000 ms after message 2 shows the
                    // refreshed state.
                    handler.sendEmptyMessageDelayed(3, 2000);
                }
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // One timestamp prefixes all four file names, so each run's files share a prefix
                // and differ from the previous run's.
                final long time = System.currentTimeMillis();
                final String content = WalletBiz.getBarcode();
                try {
                    // 小的条形码
                    Bitmap barCodePic = PayCodeImageUtil.creatBarcode(
                            PayCodeActivity.this, content, barWidthSmall, barHeightSmall,
                            textHeightSmall, textSizeSmall, true);
                    barCodeSmallPath = codeImageDir.getAbsolutePath() + File.separator + time
                            + "barcode_small.jpg";
                    saveBitmap(barCodePic, barCodeSmallPath);
                    // The bitmap is recycled right after saving because the views load the saved
                    // file, not this bitmap.
                    barCodePic.recycle();

                    // 小的二维码
                    Bitmap qrCodePic = PayCodeImageUtil.createQRImage(
                            content, qrSizeSmall);
                    qrCodeSmallPath = codeImageDir.getAbsolutePath() + File.separator + time
                            + "qrcode_small.jpg";
                    saveBitmap(qrCodePic, qrCodeSmallPath);
                    qrCodePic.recycle();

                    // 大的条形码
                    barCodePic = PayCodeImageUtil.creatBarcode(PayCodeActivity.this, content,
                            barWidthBig, barHeightBig, textHeightBig,
                            textSizeBig, true);
                    // The large barcode is turned 90 degrees so it runs along the long side of the
                    // screen.
                    barCodePic = PayCodeImageUtil.rotate(barCodePic, 90);
                    barCodeBigPath = codeImageDir.getAbsolutePath() + File.separator + time + "barcode_big.jpg";
                    saveBitmap(barCodePic, barCodeBigPath);
                    barCodePic.recycle();

                    // 大的二维码
                    qrCodePic = PayCodeImageUtil.createQRImage(content, qrSizeBig);
                    qrCodeBigPath = codeImageDir.getAbsolutePath() + File.separator + time + "qrcode_big.jpg";
                    saveBitmap(qrCodePic, qrCodeBigPath);
                    qrCodePic.recycle();
                } catch (Exception e) {
                    // Any rendering or file error is wrapped in ZYException, the exception type
                    // this method declares.
                    throw new ZYException(e);
                }
                return null;
            }
        };
        genPayCodeImagesTask.execute();
    }

    // A null path or a missing file is ignored. The return value of delete is not checked.
    private void deleteCodeImage(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 存一张图片为JPG
     */
    private void saveBitmap(Bitmap bitmap, String imagePath) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imagePath);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(compressFormat, 100, out);
        } catch (FileNotFoundException e) {
            // Errors are logged, not thrown, so doExecute keeps going and the view may later load
            // a missing file.
            App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
                    "将图片存放到本地缓存中出现异常", e);
        } catch (IllegalStateException e) {
            App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
                    "将图片存放到本地缓存中出现异常", e);
        } finally {
            // The stream is closed in finally, whether or not compress succeeded.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
                            "将图片存放到本地缓存中出现异常", e);
                }
            }
        }
    }

    /**
     * 记录用户原来的屏幕亮度模式
     */
    private int curBrightnessMode;

    /**
     * 记录用户原来的屏幕亮度设置的值
     */
    private int curBrightness;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.header_left:
                finish();
                break;
            case R.id.iv_barcode:
                // Ignored until the first generation has set the big path, so an empty overlay
                // cannot open.
                if (barCodeBigPath == null)
                    break;
                llBarCodeBig.setVisibility(View.VISIBLE);
                // The status bar turns white while an enlarged code is shown, and the paycode
                // colour comes back when the overlay is tapped closed.
                tint(Color.WHITE);
                break;
            case R.id.iv_qrcode:
                if (qrCodeBigPath == null)
                    break;
                llQrCodeBig.setVisibility(View.VISIBLE);
                tint(Color.WHITE);
                break;
            case R.id.tv_prompt:
                // A manual refresh passes false, so a successful run shows the "already refreshed"
                // state.
                genPayCodeImages(false);
                break;
            case R.id.ll_barcode_big:
                llBarCodeBig.setVisibility(View.GONE);
                tint(getResources().getColor(R.color.paycode_bg_color));
                break;
            case R.id.ll_qrcode_big:
                llQrCodeBig.setVisibility(View.GONE);
                tint(getResources().getColor(R.color.paycode_bg_color));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The current mode and level must be read before the overwrites below, or onPause
            // would restore the forced values.
            curBrightnessMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            curBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // Manual mode keeps automatic brightness from overriding the value 255 set next.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    255);
            WindowManager.LayoutParams attributes = getWindow()
                    .getAttributes();
            // 255 times the factor is about 1.0, the top of the window brightness range of 0 to 1.
            attributes.screenBrightness = 255
                    * 0.003921569F;
            getWindow().setAttributes(attributes);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, curBrightnessMode);
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, curBrightness);
            WindowManager.LayoutParams attributes = getWindow()
                    .getAttributes();
            // The saved 0 to 255 setting is scaled by the same factor into the window's 0 to 1
            // range.
            attributes.screenBrightness = curBrightness
                    * 0.003921569F;
            getWindow().setAttributes(attributes);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending timed regeneration so it cannot run after the activity is destroyed.
        handler.removeMessages(1);
        if (genPayCodeImagesTask != null) {
            // A generation that is still running is cancelled so its callbacks do not touch this
            // finished activity.
            genPayCodeImagesTask.cancel(true);
        }
    }
}
