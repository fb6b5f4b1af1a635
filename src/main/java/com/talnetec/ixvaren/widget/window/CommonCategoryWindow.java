/*
 * Abstract popup that lists categories as clickable rows with thin dividers, built once at
 * construction from ActionItem entries. Subclasses supply onActionItemClick to handle a chosen row
 * index. Each row carries its list index as a tag, and a shared listener dismisses the popup
 * before reporting that index; a tap on the root view only dismisses. show() makes the window fill
 * the screen with a transparent background and drops it below the target view; on API 24 and up
 * the overridden showAsDropDown resizes it to the space below the anchor.
 */
package com.talnetec.ixvaren.widget.window;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.List;

public abstract class CommonCategoryWindow extends PopupWindow implements OnActionItemClickListener {
    /**
     * Computed once at class load from screen metrics: half the screen height plus 70dp, and 9/16
     * of the width, e.g. a 1080px-wide screen gives 1080*9/16 = 607px after integer division.
     */
    protected static final int WINDOW_MAX_HEIGHT = App.getScreenHeight() * 1 / 2 + DensityUtil.dip2px(App.getAppContext(), 70);
    protected static final int WINDOW_WIDTH = App.getScreenWidth() * 9 / 16;
    protected static final int CATEGORY_ITEM_HEIGHT = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.common_category_window_item_height);
    protected static final int ARROW_HEIGHT = DensityUtil.dip2px(App.getAppContext(), 10);

    protected Context context;
    protected View.OnClickListener onClickListener;

    protected LinearLayout.LayoutParams categoryItemLp;
    protected LinearLayout.LayoutParams dividerlP;
    protected List<ActionItem> actionItemList;
    protected LinearLayout windowView;
    protected boolean needPromptNewMsgCount;
    /**
     * Rows and dividers go into this container, not into windowView directly.
     */
    protected LinearLayout cacegoryContainer;

    public CommonCategoryWindow(Context context, List<ActionItem> actionItemList) {
        this(context, actionItemList, false);
    }

    public CommonCategoryWindow(Context context, List<ActionItem> actionItemList, boolean needPromptNewMsgCount) {
        super(context);
        this.context = context;
        this.actionItemList = actionItemList;
        this.needPromptNewMsgCount = needPromptNewMsgCount;
        init();
    }

    private void init() {
        categoryItemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CATEGORY_ITEM_HEIGHT);
        // Dividers are full width and 0.5dp tall.
        dividerlP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 0.5f));

        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the row's position in actionItemList, set in setWindowView;
                // dismiss runs first so the popup is closed before the subclass handles the click.
                int index = (Integer) v.getTag();
                dismiss();
                onActionItemClick(index);
            }
        };

        windowView = (LinearLayout) View.inflate(context, R.layout.common_category_window, null);
        cacegoryContainer = (LinearLayout) windowView.findViewById(R.id.ll_category_container);
        // Taps that reach the root view instead of a row close the popup without any callback.
        windowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are initialized.
        setWindowView();
        setContentView(windowView);
    }

    protected void setWindowView() {
        // 新消息标记的图片需要先设置边界，否则无法通过setCompoundDrawables显示
        Drawable newMsgMark = context.getResources().getDrawable(R.drawable.org_category_window_item_new_msg_mark);
        int realWidth = newMsgMark.getMinimumWidth();
        int realHeight = newMsgMark.getMinimumHeight();
        // One drawable instance, with bounds set once, is shared by every marked row.
        newMsgMark.setBounds(0, 0, realWidth, realHeight);

        for (int i = 0; i < actionItemList.size(); i++) {
            ActionItem actionItem = actionItemList.get(i);

            View categoryItem = View.inflate(context, R.layout.item_common_category_window, null);
            TextView tvCategory = (TextView) categoryItem.findViewById(R.id.tv_name);
            // A non-null name string wins over the name resource id, the reverse of
            // ActionItemAdapter's priority.
            if (actionItem.getName() == null) {
                tvCategory.setText(actionItem.getNameId());
            } else {
                tvCategory.setText(actionItem.getName());
            }
            // 左上右下
            if (needPromptNewMsgCount && actionItem.getNewMsgCount() > 0) {
                tvCategory.setCompoundDrawables(null, null, newMsgMark, null);
                // This padding is 10 raw pixels, not converted from dp.
                tvCategory.setCompoundDrawablePadding(10);
            }
            // 当前选中的项
            if (actionItem.isSelected()) {
                tvCategory.setSelected(true);
                categoryItem.setSelected(true);
            }

            // Index i is the item's position in actionItemList, read back by onClickListener.
            categoryItem.setTag(i);
            categoryItem.setOnClickListener(onClickListener);
            cacegoryContainer.addView(categoryItem, categoryItemLp);

            View divider = new View(context);
            divider.setBackgroundColor(0xffe5e5e5);
            cacegoryContainer.addView(divider, dividerlP);
        }
        // 将最后一个分割线去掉
        if (cacegoryContainer.getChildCount() > 0) {
            // Each item added a row then a divider, so the last child is always a trailing
            // divider; with an empty list there are no children and nothing is removed.
            cacegoryContainer.removeViewAt(cacegoryContainer.getChildCount() - 1);
        }
    }

    protected int measureWindowHeight() {
        // E.g. 4 rows of 120px plus a 30px arrow give 510px.
        return actionItemList.size() * CATEGORY_ITEM_HEIGHT + ARROW_HEIGHT;
    }

    public void show(View targetView) {
        // 计算窗口高度（仅用于日志，窗口实际铺满屏幕）
        int height = measureWindowHeight();
        App.Logger.e("window", "height=" + height + " maxHeight=" + WINDOW_MAX_HEIGHT);
        if (height > WINDOW_MAX_HEIGHT) {
            height = WINDOW_MAX_HEIGHT;
        }
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Filling the screen lets taps outside the rows land on windowView, whose listener
        // dismisses the popup.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_image));
        // Focusable lets the popup take key events such as back, which dismisses it.
        setFocusable(true);

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        int targetCenter = App.getScreenWidth() / 2;
        int halfWindowWidth = WINDOW_WIDTH / 2;
        int targetY = location[1];
        context.getResources().getDimensionPixelSize(R.dimen.header_height);

        // Goes through the showAsDropDown override below.
        showAsDropDown(targetView);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // On API 24 and newer the height is replaced by the distance from the anchor's visible
        // bottom to the display bottom, e.g. a 1920px display with the anchor ending at 300px
        // gives 1620px.
        if (Build.VERSION.SDK_INT >= 24) {
            Rect visibleFrame = new Rect();
            anchor.getGlobalVisibleRect(visibleFrame);
            int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            setHeight(height);
        }
        super.showAsDropDown(anchor);
    }
}
