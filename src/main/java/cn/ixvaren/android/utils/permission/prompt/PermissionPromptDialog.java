/*
 * Modal dialog that lists permissions, one row per prompter showing its icon, name and reason, and
 * offers two buttons: close, or open the app's info page. The constructor stores its inputs and
 * builds the view at once, so the title is fixed at creation, while the adapter reads the prompter
 * list each time rows are laid out. Both buttons go through onClick, which notifies the optional
 * callback and dismisses the dialog.
 */
package cn.ixvaren.android.utils.permission.prompt;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.IntentUtil;
import cn.ixvaren.android.utils.permission.prompt.model.BasePermissionPrompter;

import java.util.List;

/**
 * 权限对话框
 * <p>
 *
 */
public class PermissionPromptDialog extends Dialog implements View.OnClickListener {

    private Activity act;
    private String title;
    private List<BasePermissionPrompter> prompterList;
    private PermissionPromptDialogCallBack callBack;

    private TextView tvDialogTitle;
    private ListView lv;

    public PermissionPromptDialog(@NonNull Activity act, @NonNull String title, @NonNull List<BasePermissionPrompter> prompterList, PermissionPromptDialogCallBack callBack) {
        super(act);
        this.act = act;
        this.title = title;
        this.prompterList = prompterList;
        this.callBack = callBack;
        // Back presses and outside touches cannot close the dialog, so the user must press one of
        // the two buttons, and one callback method is always reached.
        setCancelable(false);
        // A transparent window background lets the layout draw its own shape and margins.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        // The view is built in the constructor, so it is complete before show is called.
        initDialog();
    }

    private void initDialog() {
        View root = View.inflate(act, R.layout.permission_dialog, null);
        tvDialogTitle = root.findViewById(R.id.tv_dialog_title);
        tvDialogTitle.setText(title);
        lv = root.findViewById(R.id.lv);
        root.findViewById(R.id.tv_close).setOnClickListener(this);
        root.findViewById(R.id.tv_goto_app_info).setOnClickListener(this);

        lv.setAdapter(new PrompterAdapter());

        int[] size = new int[2];
        DeviceUtil.getScreenSize(act, size);
        // The content width is three quarters of size[0]; for example, 1080 gives 810, while the
        // height wraps its content.
        int width = size[0] * 3 / 4;

        LinearLayout llContent = root.findViewById(R.id.ll_content);
        llContent.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The root fills the window width, and the narrower content block set above sits inside
        // it.
        super.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_close) {
            this.dismiss();
            // The callback may be null; the dialog closes whether or not one is set.
            if (callBack != null) {
                callBack.onCancel();
            }
            this.dismiss();
        } else if (id == R.id.tv_goto_app_info) {
            if (callBack != null) {
                // The callback runs before the app info screen is requested, so the caller hears
                // about it before the app loses focus.
                callBack.onPreGotoAppInfo();
            }
            IntentUtil.openAppInfoView(this.getContext());
            this.dismiss();
        }
    }

    private class PrompterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return prompterList.size();
        }

        @Override
        public Object getItem(int position) {
            return prompterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and get a holder that stores itself in the view's tag;
            // recycled rows fetch that holder back instead of looking up the views again.
            if (convertView == null) {
                convertView = View.inflate(act, R.layout.item_permission_prompt_dialog_prompter, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BasePermissionPrompter prompter = prompterList.get(position);
            holder.ivIcon.setImageResource(prompter.getPermissionIconId());
            holder.tvTitle.setText(prompter.getPermissionName());
            holder.tvMessage.setText(prompter.getRequestPermissionReason());
            return convertView;
        }

        private class ViewHolder {
            private ImageView ivIcon;
            private TextView tvTitle;
            private TextView tvMessage;

            ViewHolder(View itemView) {
                ivIcon = itemView.findViewById(R.id.iv_icon);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvMessage = itemView.findViewById(R.id.tv_message);
                // This tag is what the else-branch of getView reads when a row view is reused.
                itemView.setTag(this);
            }
        }
    }

    public interface PermissionPromptDialogCallBack {
        /**
         * 点击取消按钮时回调到这里
         */
        void onCancel();

        /**
         * 点击前往应用信息按钮时回调到这里
         */
        void onPreGotoAppInfo();
    }
}
