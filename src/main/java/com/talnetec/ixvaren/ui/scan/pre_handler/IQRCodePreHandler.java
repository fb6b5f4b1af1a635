/*
 * Each implementation is given the current Activity and the scanned text.
 */
package com.talnetec.ixvaren.ui.scan.pre_handler;

import android.app.Activity;

/**
 * 里面的方法决定到底要不要自己处理这个二维码，如果不用自己处理就返回false，让后面的Handler处理
 *
 */
public interface IQRCodePreHandler {

    boolean handleQRCode(Activity activity, String qrCode);
}
