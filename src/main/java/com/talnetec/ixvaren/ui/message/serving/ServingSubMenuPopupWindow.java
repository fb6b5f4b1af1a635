/*
 * Shows a pop-up list of sub-menu entries under or above a parent menu item and passes the tapped
 * entry to a subclass through onSubMenuClick. show() builds the list from the stored sub-menus,
 * sizes the window from the widest first-level menu, and then places it. Below API level 24 it
 * drops down beneath the anchor. From 24 on it is placed at a position computed from the anchor's
 * place in the window, and it falls back to the drop-down if that step throws. show() reads both
 * fields, so it needs an instance built with the two-argument constructor.
 */
package com.talnetec.ixvaren.ui.message.serving;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.DeviceUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ServingMenu;

import java.util.List;

public abstract class ServingSubMenuPopupWindow {

    /**
     * Anchor view: it supplies the Context, the width used for centring and the window position.
     */
    private View parentMenuItemView;
    /**
     * Backs the adapter and is also indexed by click position, so its order must match the rows
     * shown.
     */
    private List<ServingMenu> subMenus;

    public ServingSubMenuPopupWindow(View parentMenuItemView,
                                     List<ServingMenu> subMenus) {
        super();
        this.parentMenuItemView = parentMenuItemView;
        this.subMenus = subMenus;
    }

    public ServingSubMenuPopupWindow() {
        super();
    }


    /**
     * 点击某个子菜单回调
     */
    protected abstract void onSubMenuClick(ServingMenu subMenu);


    /**
     * menuMaxWidth is in pixels. The window is 20dp wider than it, and its height wraps the list.
     */
    public void show(int menuMaxWidth/*一级菜单最大的宽度*/) {
        final Context context = parentMenuItemView.getContext();
        final PopupWindow window = new PopupWindow(context);
        View content = View.inflate(context,
                R.layout.serving_message_sub_menus_pop, null);
        ListView lvSubMenus = (ListView) content.findViewById(R.id.lv_serving_sub_menus);
        ArrayAdapter<ServingMenu> subMenuAdapter = new ArrayAdapter<ServingMenu>(context,
                R.layout.item_serving_message_sub_menu, subMenus);
        lvSubMenus.setAdapter(subMenuAdapter);

        lvSubMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Dismisses first so the pop-up is already closed when the subclass reacts to the
                // choice.
                window.dismiss();
                ServingMenu subMenu = subMenus.get(position);
                onSubMenuClick(subMenu);
            }
        });

        window.setContentView(content);
        // A background drawable plus focusable lets a touch outside the window or the Back key
        // dismiss it.
        window.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.transparent_image));
        window.setFocusable(true);

        window.setWidth(menuMaxWidth + DensityUtil.dip2px(context, 20));
        window.setHeight(LayoutParams.WRAP_CONTENT);

        // Half the width difference, so a negative x offset centres the pop-up on the anchor; for
        // example a 200px window over a 120px item gives 40, shown at x = -40.
        int xOffset = window.getWidth() / 2 - parentMenuItemView.getWidth() / 2;
        if (Build.VERSION.SDK_INT < 24) {
            window.showAsDropDown(parentMenuItemView, -xOffset, DensityUtil.dip2px(context, 5));
        } else {
            try {
                // 根据父View在Window中的位置计算弹出位置：向上偏移父View高度和子菜单总高度，再加上状态栏高度
                int[] location = new int[2];
                parentMenuItemView.getLocationInWindow(location);
                // Assumes each row is 36dp high; three entries at density 2.0 give 3 × 72 = 216px.
                int subMenusHeight = DensityUtil.dip2px(context, 36) * subMenus.size();
                // The cast throws if the anchor's Context is not an Activity, and the catch below
                // then shows the drop-down instead.
                int statusBarHeight = DeviceUtil.getStatusBarHeight((Activity) context);
                window.showAtLocation(parentMenuItemView, Gravity.NO_GRAVITY,
                        location[0] - DensityUtil.dip2px(context, 5),
                        location[1] - parentMenuItemView.getHeight()
                                - subMenusHeight + statusBarHeight);
            } catch (Exception e) {
                window.showAsDropDown(parentMenuItemView, -xOffset, DensityUtil.dip2px(context, 5));
            }
        }
    }
}
