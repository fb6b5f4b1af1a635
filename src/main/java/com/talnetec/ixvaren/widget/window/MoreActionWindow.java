/*
 * Abstract popup that lists ActionItem entries in a ListView through ActionItemAdapter. When an
 * item is tapped it dismisses itself, then passes the tapped position to the subclass's
 * onActionItemClick. Its size and behavior are fixed at construction: content height, one third of
 * screen width, transparent background, focusable.
 */
package com.talnetec.ixvaren.widget.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.List;

public abstract class MoreActionWindow extends PopupWindow implements OnActionItemClickListener {
    private Context context;
    private List<ActionItem> actionItemList;

    public MoreActionWindow(Context context, List<ActionItem> actionItemList) {
        super(context);
        this.context = context;
        this.actionItemList = actionItemList;
        init();
    }

    private void init() {
        View view = View.inflate(context, R.layout.more_action_window, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setDivider(context.getResources().getDrawable(R.drawable.more_action_window_list_divider));
        listView.setAdapter(new ActionItemAdapter(context, actionItemList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first means the popup is already closed when the subclass handles the
                // tap.
                MoreActionWindow.this.dismiss();
                onActionItemClick(position);
            }
        });

        setContentView(view);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_image));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // E.g. a 1080px-wide screen gives a 360px-wide popup.
        setWidth(App.getScreenWidth() / 3);
        setFocusable(true);
    }
}
