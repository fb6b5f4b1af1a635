/*
 * Builds danmaku parsers and feeds danmaku views using the master.flame danmaku library.
 * addDanmaku pushes one live right-to-left scrolling item. The createParser overloads return an
 * empty parser or parse a stream or URI. The URL overload serves a cached file named by the URL's
 * MD5, or downloads it synchronously and posts the parser through EventBus as a
 * PostDownloadDanmakuEvent.
 */
package com.talnetec.ixvaren.util;

import android.graphics.Color;
import android.net.Uri;

import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.java.utils.MD5Util;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.jobs.event.PostDownloadDanmakuEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import org.greenrobot.eventbus.EventBus;

public class DanmakuUtil {
    /**
     * 向弹幕View中添加一条弹幕
     * @param context
     * @param danmakuView
     * @param content 弹幕的具体内容
     */
    public static void addDanmaku(DanmakuContext context, IDanmakuView danmakuView, String content) {
        // The item is created before the null check, so a null context throws, while a null view
        // or a factory returning null just returns.
        BaseDanmaku danmaku = context.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null || danmakuView == null) {
            return;
        }
        danmaku.text = content;
        danmaku.padding = 5;
        danmaku.priority = 1;  // 可能会被各种过滤器过滤并隐藏显示
        danmaku.isLive = true;
        // Timed 600 past the view's current time, so the item is placed after the current playback
        // position.
        danmaku.time = danmakuView.getCurrentTime() + 600;
        danmaku.textSize = 25f;
        danmaku.textColor = Color.WHITE;
        danmakuView.addDanmaku(danmaku);
    }

    /**
     * 创建一个空的弹幕内容
     * @return
     */
    public static BaseDanmakuParser createParser() {
        // The empty parser yields an empty Danmakus and is used whenever there is no source or a
        // download failed.
        return new BaseDanmakuParser() {

            @Override
            protected Danmakus parse() {
                return new Danmakus();
            }

        };
    }

    /**
     * 根据下载的xml输入流创建弹幕内容
     * @return
     */
    public static BaseDanmakuParser createParser(InputStream stream) {
        if (stream == null) {
            return createParser();
        }

        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_ACFUN);

        try {
            // Malformed data is only printed; parsing continues with whatever data source the
            // loader holds.
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        IDataSource<?> dataSource = loader.getDataSource();
        parser.load(dataSource);
        return parser;
    }


    public static BaseDanmakuParser createParser(Uri uri) {
        if (uri == null) {
            return createParser();
        }

        // Used for both cached and freshly downloaded danmaku files, each passed in as a file URI.
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);

        try {
            loader.load(uri);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        IDataSource<?> dataSource = loader.getDataSource();
        parser.load(dataSource);
        return parser;
    }

    /**
     * 根据弹幕的URL地址获取弹幕内容，若缓存中没有则从服务器下载，下载完后会通过EventBus发送事件
     * @param url 弹幕的URL地址
     * @return
     */
    public static BaseDanmakuParser createParser(String url) {
        // Cache files are named by the URL's MD5 with no extension, so the same URL always reuses
        // one file.
        File file = new File(StorageUtil.getChildDirOfAppRootCache("danmaku"), MD5Util.MD5(url));

        if (file.exists() && file.isFile()) {
            return createParser(Uri.fromFile(file));
        } else {
            // On a cache miss the download runs synchronously inside this call, so the caller's
            // thread is blocked until it ends.
            downloadDanmakuFile(url, file);
        }

        // Null is returned on every cache miss, even after the event has been posted, so callers
        // take the parser from PostDownloadDanmakuEvent.
        return null;
    }

    /**
     * 从服务器下载弹幕，下载完成后通过EventBus传递事件
     * @param url
     * @param file
     */
    private static void downloadDanmakuFile(String url, File file) {
        try {
            // A null callback is passed; completion is known because the call returns.
            HttpUtil.downloadSync(new DownloadRequestForm(url, file), null);

            BaseDanmakuParser parser = createParser(Uri.fromFile(file));

            EventBus.getDefault().post(new PostDownloadDanmakuEvent(parser, url));
        } catch (IOException e) {
            App.Logger.e("downloadDanmakuFile", "", e);

            // Every failure still posts an event with an empty parser, so subscribers get one
            // event per download attempt for this url.
            EventBus.getDefault().post(new PostDownloadDanmakuEvent(createParser(), url));
        } catch (Exception e) {
            App.Logger.e("downloadDanmakuFile", "", e);

            EventBus.getDefault().post(new PostDownloadDanmakuEvent(createParser(), url));
        }
    }
}
