/*
 * Shows the user agreement either as plain text or as a bundled HTML page, depending on the
 * integer resource user_agreement_type.
 */
package com.talnetec.ixvaren.ui.my.setting;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class UserAgreementActivity extends BaseHeaderActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_agreement);
        setHeaderCenterTextStr(getString(R.string.user_agreement_title));

        int userAgreementType = getResources().getInteger(R.integer.user_agreement_type);
        // A value of 0 shows the text view, with the APP_NAME and CAMPUS_NAME placeholders
        // replaced by string resources. A value of 1 shows the WebView. Any other value leaves
        // both views as the layout set them.
        if (userAgreementType == 0) {
            // use text message
            TextView tvUserAgreementMsg = (TextView) findViewById(R.id.tv_user_agreement_msg);
            tvUserAgreementMsg.setVisibility(View.VISIBLE);
            tvUserAgreementMsg.setText(getString(R.string.user_agreement_msg)
                    .replace("APP_NAME", getString(R.string.user_agreement_app_name))
                    .replace("CAMPUS_NAME", getString(R.string.user_agreement_campus_name)));
            // ScrollingMovementMethod lets the TextView itself scroll a long agreement.
            tvUserAgreementMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        } else if (userAgreementType == 1) {
            // use html page
            WebView mWebView = (WebView) findViewById(R.id.webview);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl("file:///android_asset/user_agreement.html");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
