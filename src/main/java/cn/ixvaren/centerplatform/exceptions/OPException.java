/*
 * Checked exception carrying a user-facing alert message, which is stored separately and also
 * passed to Exception as its message.
 */
package cn.ixvaren.centerplatform.exceptions;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.config.OPConfig;

public class OPException extends Exception {

    private String alertMessage;

    /**
     * Reads the default error text from resources through OPConfig, so OPConfig.init must have run
     * or getInstance throws.
     */
    public OPException() {
        this(OPConfig.getInstance().getContext().getString(R.string.op_default_error_message));
    }

    public OPException(String alertMessage) {
        this(alertMessage, null);
    }

    public OPException(Throwable e) {
        this(OPConfig.getInstance().getContext().getString(R.string.op_default_error_message), e);
    }

    public OPException(String alertMessage, Throwable e) {
        super(alertMessage, e);
        this.alertMessage = alertMessage;
    }

    public String getAlertMessage() {
        return alertMessage;
    }
}
