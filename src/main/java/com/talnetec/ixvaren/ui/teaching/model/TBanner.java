/*
 * Read-only model whose three string fields have only getters, so their values come only from
 * deserialization.
 */
package com.talnetec.ixvaren.ui.teaching.model;

/**
 * Banner image; action "webview" opens params as a web address, "course" opens the course whose
 * id params holds.
 */
public class TBanner extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String url;
    private String action;
    private String params;

    public String getUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public String getParams() {
        return params;
    }
}
