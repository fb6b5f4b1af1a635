/*
 * Starts a web screen by putting url and title extras on an Intent. The three-argument form
 * targets NewWebActivity, and the four-argument form lets the caller supply a prepared Intent.
 */
package com.talnetec.ixvaren.ui.web;

import android.content.Context;
import android.content.Intent;

/**
 * 打开网页工具类
 */
public class SCWebUtil {

    /**
     * 打开网页
     *
     * @param context
     * @param url
     * @param title   网页活动标题，即activity标题，非网页html标题
     */
    public static void openWeb(Context context, String url, String title) {
        openWeb(context, url, title,null);
    }

    /**
     * 打开网页
     *
     * @param context
     * @param url
     * @param title   网页活动标题，即activity标题，非网页html标题
     */
    public static void openWeb(Context context, String url, String title,Intent intent) {
        // A null intent means a fresh one aimed at NewWebActivity; a supplied intent keeps its own
        // target.
        if(intent==null){
            intent = new Intent(context, NewWebActivity.class);
        }
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
}
