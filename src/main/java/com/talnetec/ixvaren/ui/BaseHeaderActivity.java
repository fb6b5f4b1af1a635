/*
 * Puts a header bar with left, center and right text views above each subclass's content. Taps on
 * the left and right views go through onClick to the overridable hooks onClickHeaderLeft and
 * onClickHeaderRight. The left hook finishes the screen by default, and the right hook does
 * nothing. The setters change the header's text, backgrounds and margins after setContentView has
 * built it.
 */
package com.talnetec.ixvaren.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnetec.ixvaren.R;

public class BaseHeaderActivity extends BaseActivity {
    protected TextView tvHeaderLeft, tvHeaderRight, tvHeaderCenter;
    protected RelativeLayout rlHeader;

    @Override
    public void setContentView(int layoutResID) {
        // The base builds the container with the subclass content first. Inserting the header at
        // index 0 then puts it above that content, with its height taken from the header_height
        // dimension.
        super.setContentView(layoutResID);
        LinearLayout baseContainer = (LinearLayout) findViewById(R.id.base_content_container);
        rlHeader = (RelativeLayout) View.inflate(this, getHeaderViewRes(), null);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources()
                .getDimensionPixelSize(R.dimen.header_height));
        baseContainer.addView(rlHeader, 0, llp);

        // These lookups work only after the header has been added, because its views did not exist
        // before.
        tvHeaderLeft = (TextView) findViewById(R.id.header_left);
        tvHeaderRight = (TextView) findViewById(R.id.header_right);
        tvHeaderCenter = (TextView) findViewById(R.id.header_center);

        tvHeaderLeft.setOnClickListener(this);
        tvHeaderRight.setOnClickListener(this);

    }

    /**
     * An override must point to a layout whose root is a RelativeLayout and which contains the
     * header_left, header_right and header_center ids.
     */
    protected int getHeaderViewRes() {
        return R.layout.base_header;
    }

    protected void setHeaderLeftBgRes(int resId) {
        tvHeaderLeft.setBackgroundResource(resId);
    }

    /**
     * Swaps the left side from an icon to text: it clears the background and adds the common left
     * margin so the text is inset.
     */
    protected void setHeaderLeftTextRes(int resId) {
        tvHeaderLeft.setBackgroundResource(R.drawable.transparent_image);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tvHeaderLeft
                .getLayoutParams();
        rlp.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_margin);
        tvHeaderLeft.setLayoutParams(rlp);
        tvHeaderLeft.setText(resId);
    }

    protected void setHeaderRightTextRes(int resId) {
        tvHeaderRight.setText(resId);
    }

    /**
     * Removes the right margin so the background image sits flush with the edge.
     */
    protected void setHeaderRightBgRes(int resId) {
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tvHeaderRight
                .getLayoutParams();
        rlp.rightMargin = 0;
        tvHeaderRight.setLayoutParams(rlp);
        tvHeaderRight.setBackgroundResource(resId);
    }

    protected void setHeaderCenterTextRes(int resId) {
        tvHeaderCenter.setText(resId);
    }

    protected void setHeaderCenterTextStr(String content) {
        tvHeaderCenter.setText(content);
    }

    protected void onClickHeaderLeft() {
        BaseHeaderActivity.this.finish();
    }

    protected void onClickHeaderRight() {

    }

    /**
     * Subclasses that override onClick must call super.onClick for header taps to still reach the
     * hooks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left:
                onClickHeaderLeft();
                break;
            case R.id.header_right:
                onClickHeaderRight();
                break;
            default:
                break;
        }
    }

}
