/*
 * Callback that OPWebChromClient calls with each page title the web view reports.
 */
package cn.ixvaren.centerplatform.web.element;

public interface OnReceiveWebTitleListener {
    void onReceiveWebTitle(String webTitle);
}
