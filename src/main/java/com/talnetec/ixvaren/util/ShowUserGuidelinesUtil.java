/*
 * Shows a full-screen, transparent popup holding a HighLightView built around the given parent,
 * placed at the top-left of the parent's window. The view's destination-click callback dismisses
 * the popup, so the guide stays up until that callback fires.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.widget.HighLightView;

public class ShowUserGuidelinesUtil {

  public static void show(Context context, View parent) {
    final PopupWindow window = new PopupWindow(context);
    HighLightView highLightView = new HighLightView(context, parent);
    highLightView.setCallBack(new HighLightView.OnClickDestViewListener() {
      @Override
      public void onClick() {
        window.dismiss();
      }
    });
    window.setContentView(highLightView);
    window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_image));
    window.setWidth(LayoutParams.MATCH_PARENT);
    window.setHeight(LayoutParams.MATCH_PARENT);
    window.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
  }
}
