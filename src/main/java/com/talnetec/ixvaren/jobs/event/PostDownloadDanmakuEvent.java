package com.talnetec.ixvaren.jobs.event;

import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * 弹幕文件下载完成后发出,携带解析器和弹幕地址
 */
public class PostDownloadDanmakuEvent {
    private BaseDanmakuParser parser;
    private String url;

    public PostDownloadDanmakuEvent(BaseDanmakuParser parser, String url) {
        this.parser = parser;
        this.url = url;
    }

    public BaseDanmakuParser getParser() {
        return parser;
    }

    public String getUrl() {
        return url;
    }
}
