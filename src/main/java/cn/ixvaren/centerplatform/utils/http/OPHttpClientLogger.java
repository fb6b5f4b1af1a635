/*
 * Collects the request and response lines for one HTTP call and writes them as two debug log
 * entries tagged OP_NETWORK. Each instance takes the next number from a static counter, so the
 * matching >>>>> and <<<<< entries share an id. Empty messages are skipped, and lines are joined
 * with newlines.
 */
package cn.ixvaren.centerplatform.utils.http;

import cn.ixvaren.centerplatform.utils.OPLogUtil;
import cn.ixvaren.centerplatform.utils.OPStringUtil;

class OPHttpClientLogger {
    private static int REQUEST_ID = 0;
    private int requestId;
    private String requestMessage, responseMessage;

    public OPHttpClientLogger() {
        // The first logger gets 0, the next 1, and so on.
        requestId = REQUEST_ID++;
    }

    public void appendRequestMessage(String message) {
        if (OPStringUtil.isEmpty(message)) return;

        if (requestMessage == null) {
            requestMessage = message;
        } else {
            requestMessage = requestMessage + "\n" + message;
        }
    }

    public void appendResponseMessage(String message) {
        if (OPStringUtil.isEmpty(message)) return;

        if (responseMessage == null) {
            responseMessage = message;
        } else {
            responseMessage = responseMessage + "\n" + message;
        }
    }

    public void logRequestMessage() {
        OPLogUtil.d("OP_NETWORK ", ">>>>> " + requestId + "\n" + requestMessage);
    }

    public void logResponseMessage() {
        OPLogUtil.d("OP_NETWORK ", "<<<<< " + requestId + "\n" + responseMessage);
    }
}
