/*
 * Builds user-name text that opens that user's profile page when tapped. The whole name carries
 * one span holding the user id. A tap starts the profile activity and sets a flag shared by all
 * spans, which is cleared after a short delay.
 */
package com.talnetec.ixvaren.ui.teaching.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;

public class TProblemUtil {
    /**
     * 生成点击后跳转到用户信息页的文字
     */
    public static CharSequence setReplyContentOnEdit(String viewName, int userId, Context context) {
        MyClickableSpan clickableSpan = new MyClickableSpan(viewName, context);
        clickableSpan.userId = userId;
        SpannableString sp = new SpannableString(viewName);
        // INCLUSIVE_EXCLUSIVE: text inserted before the name joins the link, while text typed
        // after it does not.
        sp.setSpan(clickableSpan, 0, sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * 跳转到用户信息页的链接及其样式
     */
    public static class MyClickableSpan extends ClickableSpan {
        String value;
        Context context;
        /**
         * Static, so one flag is shared by every span instance, and any span's click sets it.
         */
        public static boolean isWordClicked;
        int userId;

        public MyClickableSpan(String value, Context context) {
            this.value = value;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            isWordClicked = true;
            // The span's context must be able to start activities for the profile page to open.
            Intent intent = new Intent(context, UserInfoActivity.class);
            intent.putExtra("key_user_id", userId);
            context.startActivity(intent);
            // 100ms后重置点击标记
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isWordClicked = false;
                }
            }, 100);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Skipping super drops ClickableSpan's default link styling, so the name is only
            // recoloured and not underlined.
            ds.setColor(App.getAppContext().getResources().getColor(R.color.weibo_list_span_color));
        }
    }
}
