/*
 * Shows a cached ad image full screen and keeps the user there until they skip it, mark it as not
 * interesting, or tap it and come back from the ad's web page. Each of these exits posts an
 * OnOneCheckCompletedEvent tagged AD before finishing, which tells IntoMainActivityInterceptor
 * that the ad check is done. The ad config is read from AppLocalCache as JSON and held in adc, and
 * onClick and onResume both use it. Back presses are ignored, so the user leaves through one of
 * these paths.
 */
package com.talnetec.ixvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.ADConfig;
import com.talnetec.ixvaren.ui.intercept.IntoMainActivityInterceptor;
import com.talnetec.ixvaren.ui.intercept.event.OnOneCheckCompletedEvent;
import com.talnetec.ixvaren.util.ADUtil;
import com.talnetec.ixvaren.util.ui.WebActivity;

import org.greenrobot.eventbus.EventBus;

public class ADActivity extends BaseActivity {
    private boolean adHasClicked; // ad是否被点击
    /**
     * Parsed ad config. It stays null only when reading or parsing the cached JSON failed.
     */
    private ADConfig adc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        init();
    }

    private void init() {
        ImageView iv = (ImageView) findViewById(R.id.iv);

        // If image loading throws, the screen shows the white placeholder; if no config could be
        // read, the screen completes its check and closes at once.
        try {
            adc = GsonParseUtil.parse(AppLocalCache.getADConfig(), ADConfig.class);
            // The image is loaded from a local file whose path ADUtil derives from the ad's image
            // URL, so the image must already be on disk.
            LoadImageUtil.loadImage(ADActivity.this, LoadImageUtil.PREFIX_FILE
                            + ADUtil.getADImageLocalPathByUrl(adc.getImgUrl()), R.drawable.white_image,
                    R.drawable.white_image, iv);
        } catch (Exception e) {
            if (adc == null) {
                EventBus.getDefault().post(new OnOneCheckCompletedEvent(IntoMainActivityInterceptor.CheckerTag.AD));
                finish();
                return;
            }
        }

        iv.setOnClickListener(this);
        findViewById(R.id.tv_no_interesting).setOnClickListener(this);
        findViewById(R.id.tv_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.iv:
                // Set before opening the web page so that onResume, when the user returns,
                // completes the check and closes this screen.
                adHasClicked = true;
                Intent intent = new Intent(ADActivity.this, WebActivity.class);
                intent.putExtra("url", adc.getTargetUrl());
                startActivity(intent);
                break;
            case R.id.tv_no_interesting:
                // Stores this ad's id in the local cache before completing the check and closing.
                AppLocalCache.addNoInterestingAD(adc.getId());
                EventBus.getDefault().post(new OnOneCheckCompletedEvent(IntoMainActivityInterceptor.CheckerTag.AD));
                finish();
                break;
            case R.id.tv_skip:
                EventBus.getDefault().post(new OnOneCheckCompletedEvent(IntoMainActivityInterceptor.CheckerTag.AD));
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs on first display, but the flag is false then, so this fires only
        // after returning from the web page.
        if (adHasClicked) {
            EventBus.getDefault().post(new OnOneCheckCompletedEvent(IntoMainActivityInterceptor.CheckerTag.AD));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty body so the back key does not close the ad screen.
     */
    @Override
    public void onBackPressed() {
    }
}
