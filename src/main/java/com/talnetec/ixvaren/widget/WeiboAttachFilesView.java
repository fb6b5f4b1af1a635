/*
 * Shows a list of attachments as a bordered vertical block, with a header bar holding an icon and
 * a file count, followed by a thin splitter. init builds the header as child 0 and the splitter as
 * child 1. fillAttachFilesView then sets the count and appends one row per item, with a divider
 * after each row, and removes the last divider. Each row carries its item as its tag, and one
 * shared click listener opens the item according to its concrete type.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.FileUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class WeiboAttachFilesView extends LinearLayout {

    /**
     * The list passed to the most recent fillAttachFilesView call; rows are built from it once and
     * not re-read.
     */
    protected List<TypeData> attachFileList;
    protected Context context;
    protected TextView tvAttachFileCount;

    public WeiboAttachFilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.weibo_attach_files_view_bg);

        // Must stay the first child, with the count text as its second child, because
        // fillAttachFilesView finds that text by these positions.
        LinearLayout headBar = new LinearLayout(context);
        headBar.setGravity(Gravity.CENTER_VERTICAL);
        headBar.setBackgroundColor(0xFFF3F5F5);
        final int vInterval = DensityUtil.dip2px(context, 3);
        final int hInterval = DensityUtil.dip2px(context, 12);
        headBar.setPadding(hInterval, vInterval, hInterval, vInterval);

        ImageView icon = new ImageView(context);
        int iconSideLen = DensityUtil.dip2px(context, 15);
        headBar.addView(icon, new LayoutParams(iconSideLen, iconSideLen));
        icon.setImageResource(R.drawable.weibo_attach_icon);

        tvAttachFileCount = new TextView(context);
        tvAttachFileCount.setGravity(Gravity.CENTER_VERTICAL);
        tvAttachFileCount.setTextColor(0xFF9A9A9A);
        tvAttachFileCount.setTextSize(12);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DensityUtil.dip2px(context, 7), 0, 0, 0);
        headBar.addView(tvAttachFileCount, layoutParams);

        addView(headBar);

        // A 0.5dp line separating the header from the rows.
        LinearLayout splitter = new LinearLayout(context);
        splitter.setBackgroundColor(0xFFEDEDED);
        addView(splitter, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context,
                0.5f)));
    }

    public void fillAttachFilesView(List<TypeData> attachFileList) {
        this.attachFileList = attachFileList;

        // Reached through child positions: child 0 is the header bar and its child 1 is the count
        // text after the icon.
        TextView tvAttachFileCount = (TextView) ((LinearLayout) getChildAt(0)).getChildAt(1);
        tvAttachFileCount.setText(context.getString(R.string.weibo_attach_file_count,
                attachFileList.size()));

        LayoutParams lpAttachFileItem = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams lpDivider = new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(context, 0.5F));
        // Rows are appended after any existing children, so a second call adds to the earlier rows
        // rather than replacing them.
        for (TypeData attachFile : attachFileList) {
            addView(genAttachFileItem(attachFile), lpAttachFileItem);
            addView(genDivider(), lpDivider);
        }
        // Drops the divider after the final row. With an empty list no row is added, so this
        // removes the splitter under the header instead.
        removeViewAt(getChildCount() - 1);
    }

    private View genAttachFileItem(TypeData attachFile) {
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        final int interval = DensityUtil.dip2px(context, 10);
        root.setPadding(interval, interval, interval, interval);

        ImageView attachFileTypeIcon = new ImageView(context);
        int iconSideLen = DensityUtil.dip2px(context, 24);
        LayoutParams lpIcon = new LayoutParams(iconSideLen, iconSideLen);
        lpIcon.setMargins(0, 0, interval, 0);
        root.addView(attachFileTypeIcon, lpIcon);

        TextView tvAttachFileName = new TextView(context);
        tvAttachFileName.setGravity(Gravity.CENTER_VERTICAL);
        tvAttachFileName.setMaxLines(2);
        tvAttachFileName.setEllipsize(TextUtils.TruncateAt.END);
        tvAttachFileName.setTextColor(context.getResources().getColor(R.color.text_blue));
        tvAttachFileName.setTextSize(14);
        root.addView(tvAttachFileName, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // AttachFile, AttachAudio and CloudNode each get an icon picked from the file name; any
        // other TypeData leaves the icon and name empty.
        if (attachFile instanceof AttachFile) {
            AttachFile af = (AttachFile) attachFile;
            attachFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(af.getName()));
            tvAttachFileName.setText(af.getName());
        } else if (attachFile instanceof AttachAudio) {
            AttachAudio aa = (AttachAudio) attachFile;
            attachFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(aa.getName()));
            tvAttachFileName.setText(aa.getName());
        } else if (attachFile instanceof CloudNode) {
            CloudNode cn = (CloudNode) attachFile;
            attachFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(cn.getName()));
            tvAttachFileName.setText(cn.getName());
        }

        // The tag carries the item to attachFileItemClick, so one listener instance can serve
        // every row.
        root.setTag(attachFile);
        root.setOnClickListener(attachFileItemClick);

        return root;
    }

    private View.OnClickListener attachFileItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TypeData attachFile = (TypeData) v.getTag();
            if (attachFile instanceof AttachFile) {
                CommonOperation.openAttachFile(context, (AttachFile) attachFile);
            } else if (attachFile instanceof AttachAudio) {
                CommonOperation.openAttachAudio(context, (AttachAudio) attachFile);
            } else if(attachFile instanceof CloudNode){
                // The cast requires the view's context to be a BaseActivity, which supplies the
                // loading view used while the cloud file opens.
                CommonOperation.openCloudFile(context, ((BaseActivity)context).getSimpleLoadingView(), (CloudNode) attachFile);
            }
        }
    };

    /**
     * Each divider is a new view, because a view can have only one parent.
     */
    private View genDivider() {
        View root = new View(context);
        root.setBackgroundResource(R.drawable.weibo_attach_files_view_divider);
        return root;
    }
}
