/*
 * Builds the app's quick-action popups: a dropdown list or a full-screen grid of shortcuts, and a
 * wallet-options list. Each show method inflates a layout and fills it with QuickItem entries from
 * a string array. It hands both the items and its PopupWindow to a QuickActionAdapter. The adapter
 * renders rows and, on click, matches the row's label against localized strings to pick the
 * activity to launch, then dismisses the window it was given. QuickItem resolves icons the same
 * way by label, and the main menu drops the pay and mass-send entries when the wallet is off or
 * the current user may not mass-send.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.message.mass_send.MassSendHistoryActivity;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.my.wallet.LockSetupActivity;
import com.talnetec.ixvaren.ui.my.wallet.PayCodeActivity;
import com.talnetec.ixvaren.ui.my.wallet.UnlockActivity;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowQuickActionWindowUtil {

  /**
   * Shows the main quick-action menu as a dropdown list below the anchor; the window reference
   * goes into the adapter so a row click can close it.
   */
  public static void showQuickActionWindow(final BaseActivity activity, View anchor) {
    final PopupWindow window = new PopupWindow(activity);
    View contentView = View.inflate(activity, R.layout.quick_window, null);
    ListView lvQuick = (ListView) contentView.findViewById(R.id.lv_quick);
    QuickActionAdapter adapter = new QuickActionAdapter(QuickItem.genItemList(), activity, QuickActionAdapter.STYLE_LIST, window);
    lvQuick.setAdapter(adapter);
    window.setContentView(contentView);
    window.setHeight(LayoutParams.WRAP_CONTENT);
    // The width is fixed by passing 150 to DensityUtil.dip2px, while the height wraps the rows, so
    // the list width does not depend on the labels.
    window.setWidth(DensityUtil.dip2px(activity, 150));
    // The transparent background leaves only the inflated layout visible, and focusable lets the
    // popup take key input while it is shown.
    window.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent_image));
    window.setFocusable(true);
    window.showAsDropDown(anchor);
  }

  /**
   * Grid variant: the window fills the area below the anchor and uses the alpha animation style
   * when it appears and disappears.
   */
  public static void showQuickActionWindowGridStyle(final BaseActivity activity, View anchor) {
    final PopupWindow quickWindow = new PopupWindow(activity);
    View contentView = View.inflate(activity, R.layout.quick_window_grid_style, null);
    // Because the popup fills its parent, a tap on its own background is what closes it; grid
    // cells get their own click listener in getView.
    contentView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        quickWindow.dismiss();
      }
    });
    GridView gvQuick = (GridView) contentView.findViewById(R.id.gv_quick);
    QuickActionAdapter adapter = new QuickActionAdapter(QuickItem.genItemList(), activity, QuickActionAdapter.STYLE_GRID, quickWindow);
    gvQuick.setAdapter(adapter);
    quickWindow.setContentView(contentView);
    quickWindow.setHeight(LayoutParams.FILL_PARENT);
    quickWindow.setWidth(LayoutParams.FILL_PARENT);
    quickWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent_image));
    quickWindow.setAnimationStyle(R.style.quick_window_style_alpha);
    quickWindow.setFocusable(true);
    quickWindow.showAsDropDown(anchor);
  }

  /**
   * Shared by all three popups; the style code only chooses the row layout, while click handling
   * and dismissal are the same for list and grid.
   */
  private static class QuickActionAdapter extends BaseAdapter {

    private static final int STYLE_LIST = 1;
    private static final int STYLE_GRID = 2;
    private List<QuickItem> itemList;
    private int itemResId;
    private Context context;
    private PopupWindow quickWindow;

    public QuickActionAdapter(List<QuickItem> itemList, Context context,
                              int style, PopupWindow quickWindow) {
      this.itemList = itemList;
      this.context = context;
      this.quickWindow = quickWindow;
      switch (style) {
        case STYLE_LIST://类表样式
          itemResId = R.layout.item_quick;
          break;
        case STYLE_GRID://网格样式
          itemResId = R.layout.item_quick_grid_style;
          break;
        default:
          break;
      }

    }

    @Override
    public int getCount() {
      return itemList.size();
    }

    @Override
    public Object getItem(int position) {
      return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      // View recycling: a new row is inflated once and its child views are cached in a ViewHolder
      // stored under a resource-id tag key; recycled rows reuse that holder.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = View.inflate(context, itemResId, null);
        holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
        holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        convertView.setTag(R.string.convertview_viewholder_tag, holder);
      } else {
        holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
      }

      QuickItem item = itemList.get(position);
      int iconId = item.getIconId();
      // An icon id of 0 means QuickItem has no drawable for this label, so the ImageView is
      // removed from the layout instead of leaving an empty slot.
      if (iconId != 0) {
        holder.ivIcon.setVisibility(View.VISIBLE);
        holder.ivIcon.setImageResource(iconId);
      } else {
        holder.ivIcon.setVisibility(View.GONE);
      }

      holder.tvName.setText(item.getName());

      // The item tag is rewritten on every bind, so a recycled row always reports the item it
      // currently shows; one listener instance serves all rows.
      convertView.setTag(R.string.convertview_clicklistener_tag, item);
      convertView.setOnClickListener(onQuickItemClickLis);
      return convertView;
    }

    private class ViewHolder {
      TextView tvName;
      ImageView ivIcon;
    }

    /**
     * Dispatch is by label text, not by position, so the order of the string arrays does not
     * matter; a label that matches none of these strings only dismisses the window.
     */
    private OnClickListener onQuickItemClickLis = new OnClickListener() {

      @Override
      public void onClick(View v) {
        String name = ((QuickItem) v.getTag(R.string.convertview_clicklistener_tag)).getName();
        if (name.equals(context.getString(R.string.quick_action_scanner))) {//扫一扫
          ZXingScanActivity.start(context);
        } else if (name.equals(context.getString(R.string.quick_action_share))) {//转播
          Intent i = new Intent(context, CreateWeiboActivity.class);
          // Passes the current user's default organization id under organization_id.
          i.putExtra("organization_id", App.getCurrentUser().getDefaultOrgId());
          context.startActivity(i);
        } else if (name.equals(context.getString(R.string.quick_action_send_msg))) {//发私信
          Intent i = new Intent(context, CreateMessageActivity.class);
          i.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_CREATE);
          context.startActivity(i);
        } else if (name.equals(context.getString(R.string.quick_action_mass_send))) {

          Intent i = new Intent(context, MassSendHistoryActivity.class);
          context.startActivity(i);

        } else if (name.equals(context.getString(R.string.quick_action_pay))) {
          Intent i;
          // With gesture lock enabled but no gesture password stored, the user goes to
          // LockSetupActivity. With a stored password, a last check that was never made (timestamp
          // 0) or is older than 5 minutes (300000 ms) leads to UnlockActivity; otherwise
          // PayCodeActivity opens directly. next_action 2 is passed on the setup and unlock
          // routes. Example: last check at 1000000 and now 1250000 gives a gap of 250000, so
          // PayCodeActivity opens.
          if (AppLocalCache.isGestureInput()) {//已开启手势密码
            //检查是否已设置手势密码
            if (StringUtil.isEmpty(
                App.getCurrentUser().getGesturePwd())) {
              i = new Intent(context, LockSetupActivity.class);
              i.putExtra("next_action", 2);
            } else {//已设置手势密码
              long lastInputGesturePwdTS = AppLocalCache.getGesturePasswordTimeOut();
              long curTS = System.currentTimeMillis();
              if (lastInputGesturePwdTS == 0
                  || (curTS - lastInputGesturePwdTS) > 5 * 60 * 1000) {//已超过 5 分钟，需要重新验证手势密码
                i = new Intent(context, UnlockActivity.class);
                i.putExtra("next_action", 2);

              } else {//没有超过 5 分钟，不需要重新验证手势密码
                i = new Intent(context, PayCodeActivity.class);
              }
            }
          } else {//未开启手势密码
            i = new Intent(context, PayCodeActivity.class);
          }
          context.startActivity(i);
        } else if (name.equals(context.getString(R.string.quick_action_question))) {//常见问题
          SCWebUtil.openWeb(context, AppConfig.FAQ_URL, context.getString(R.string.quick_action_question));
        } else if (name.equals(context.getString(R.string.modify_gesture_pwd))) {//修改手势密码
          Intent i = new Intent(context, UnlockActivity.class);
          i.putExtra("action", UnlockActivity.ACTION_FOR_SET);
          context.startActivity(i);
        }
        // Runs after every branch, including no match, so any tap on a row closes the popup.
        quickWindow.dismiss();
      }
    };
  }

  /**
   * 显示钱包账户弹出窗口
   */
  public static void showWalletOptionWindow(final BaseActivity activity, View anchor) {
    final PopupWindow window = new PopupWindow(activity);
    View contentView = View.inflate(activity, R.layout.quick_window, null);
    ListView lvQuick = (ListView) contentView.findViewById(R.id.lv_quick);
    QuickActionAdapter adapter = new QuickActionAdapter(QuickItem.genWalletItemList(), activity, QuickActionAdapter.STYLE_LIST, window);
    lvQuick.setAdapter(adapter);
    window.setContentView(contentView);
    window.setHeight(LayoutParams.WRAP_CONTENT);
    window.setWidth(DensityUtil.dip2px(activity, 150));
    window.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent_image));
    window.setFocusable(true);
    window.showAsDropDown(anchor);
  }

  /**
   * A menu entry identified only by its display label; the label drives both its icon and its
   * click action.
   */
  public static class QuickItem {
    private String name;
    private int iconId;

    public QuickItem(String name) {
      this.name = name;
    }

    /**
     * Labels are compared with strings from the app context, so the icon mapping follows the
     * active language. Any other label, such as the gesture-password entry, falls back to the
     * iconId field. That field stays 0 unless setIconId was called, and 0 makes getView hide the
     * icon.
     */
    public int getIconId() {
      Context context = App.getAppContext();
      if (name.equals(context.getString(R.string.quick_action_scanner))) {//扫一扫
        return R.drawable.icon_quick_scaner;
      } else if (name.equals(context.getString(R.string.quick_action_share))) {//转播
        return R.drawable.icon_quick_share;
      } else if (name.equals(context.getString(R.string.quick_action_send_msg))) {//发私信
        return R.drawable.icon_quick_send_msg;
      } else if (name.equals(context.getString(R.string.quick_action_mass_send))) {//群发消息
        return R.drawable.icon_quick_mass_send;
      } else if (name.equals(context.getString(R.string.quick_action_pay))) {//付款
        return R.drawable.icon_quick_pay;
      } else if (name.equals(context.getString(R.string.quick_action_question))) {//常见问题
        return R.drawable.icon_quick_question;
      }
      return iconId;
    }

    public void setIconId(int iconId) {
      this.iconId = iconId;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    /**
     * Keeps the array order. The pay entry is kept only when AppConfig.IS_SUPPORT_WALLET is set,
     * and the mass-send entry only when currentUserCnaMassSend() is true; every other label passes
     * both checks.
     */
    public static List<QuickItem> genItemList() {
      String[] nameArr = App.getAppContext().getResources().getStringArray(R.array.quick_action_array);
      List<QuickItem> items = new ArrayList<>();
      for (String name : nameArr) {
        if (!name.equals(App.getAppContext().getString(R.string.quick_action_pay)) || AppConfig.IS_SUPPORT_WALLET) {
          if (!name.equals(App.getAppContext().getString(R.string.quick_action_mass_send)) || currentUserCnaMassSend()) {
            items.add(new QuickItem(name));
          }
        }
      }
      return items;
    }

    /**
     * Wallet menu entries, unfiltered, in array order.
     */
    public static List<QuickItem> genWalletItemList() {
      String[] nameArr = App.getAppContext().getResources().getStringArray(R.array.wallet_quick_action_array);
      List<QuickItem> items = new ArrayList<>();
      for (String name : nameArr) {
        items.add(new QuickItem(name));
      }
      return items;
    }
  }

  /**
   * Reads the cached mass-send permission string, where empty means nobody may mass-send. Checks
   * run in order and the first hit decides: the user's code followed by a comma, then "all", then
   * "teacher" (the answer becomes whether the user is a teacher), then "student". Example: cache
   * "U17,U22," with user code "U22" contains "U22," and returns true.
   */
  private static boolean currentUserCnaMassSend() {
    String massSendUserCodes = AppLocalCache.getMassSendUserCodes();
    if (StringUtil.isEmpty(massSendUserCodes)) {
      return false;
    }
    if (massSendUserCodes.contains(App.getCurrentUser().getCode() + ",")) {
      return true;
    } else if (massSendUserCodes.contains("all")) {
      return true;
    } else if (massSendUserCodes.contains("teacher")) {
      return App.getCurrentUser().isTeacher();
    } else if (massSendUserCodes.contains("student")) {
      return App.getCurrentUser().isStudent();
    }
    return false;
  }
}
