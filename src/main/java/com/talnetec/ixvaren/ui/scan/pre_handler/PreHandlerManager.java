/*
 * Runs a scanned code through a fixed chain of pre-handlers that is built once for each instance,
 * and stops at the first handler that claims the code. The chain holds a single
 * FreshmanPreHandler.
 */
package com.talnetec.ixvaren.ui.scan.pre_handler;

import android.app.Activity;

import com.talnetec.ixvaren.ui.scan.pre_handler.impl.FreshmanPreHandler;

import java.util.ArrayList;
import java.util.List;

public class PreHandlerManager {

    private List<IQRCodePreHandler> preHandlerList;

    {
        initPreHandlerList();
    }


    public PreHandlerManager() {

    }

    private void initPreHandlerList() {
        preHandlerList = new ArrayList<>();
        preHandlerList.add(new FreshmanPreHandler());
    }


    /**
     * If qrCode is null, the first handler's startsWith call throws NullPointerException.
     */
    public boolean preHandleQRCode(Activity activity, String qrCode) {
        for (IQRCodePreHandler handler : preHandlerList) {
            if (handler.handleQRCode(activity, qrCode)) {
                return true;
            }
        }
        return false;
    }
}
