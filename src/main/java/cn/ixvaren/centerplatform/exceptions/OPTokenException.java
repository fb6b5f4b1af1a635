/*
 * Exception whose message is the token error string from resources; OPConfig must be initialized
 * first.
 */
package cn.ixvaren.centerplatform.exceptions;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.config.OPConfig;

public class OPTokenException extends OPException {
    public OPTokenException() {
        super(OPConfig.getInstance().getContext().getString(R.string.op_token_exception));
    }
}
