/*
 * Fallback handler. It shows plain-text codes in an OK dialog and offers a web search for anything
 * else. HandlerManager also routes every action no other handler claims here, so every branch
 * finishes the scanner once the user responds.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.app.SearchManager;
import android.content.Intent;

import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.PromptOkCancel;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理普通文本 和 未知处理器处理的二维码
 */
public class PlanTextHandler implements IQRCodeHandler {
    /**
     * Declared for registration only; the else branch treats it the same as any unmatched action.
     */
    private static final String ACTION_UNKNOWN = IQRCodeHandler.ACTION_PREFIX + "UNKNOWN:";
    private static final String ACTION_PLAIN_TEXT = IQRCodeHandler.ACTION_PREFIX + "PLAIN_TEXT:";

    @Override
    public void handleResult(final IQRCodeHandler.Result result) {
        // Only an exact PLAIN_TEXT action shows the text itself; pressing OK closes the scanner.
        if (ACTION_PLAIN_TEXT.equals(result.getAction())) {
            new PromptOk(result.getActivity()) {
                @Override
                protected void onOk() {
                    result.getActivity().finish();
                }
            }.show("提示", result.getParameter(), "确定");
        } else{
            // Covers UNKNOWN and every action no handler registered, offering to search the web
            // for the parameter.
            new PromptOkCancel(result.getActivity()) {
                @Override
                protected void onOk() {
                    // ACTION_WEB_SEARCH reads its search terms from the SearchManager.QUERY extra.
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, result.getParameter());//query为关键字
                    result.getActivity().startActivity(intent);
                    result.getActivity().finish();
                }

                @Override
                protected void onCancel() {
                    // Declining the search still closes the scanner.
                    result.getActivity().finish();
                }
            }.show(R.string.web_search, result.getParameter());
        }
    }

    @Override
    public List<String> getNeedHandleActionList() {
        List<String> list = new ArrayList<>();
        list.add(ACTION_PLAIN_TEXT);
        list.add(ACTION_UNKNOWN);
        return list;
    }
}
