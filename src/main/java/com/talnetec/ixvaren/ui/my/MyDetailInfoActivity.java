/*
 * Shows the current user's profile as a vertical list of label and value rows built from
 * App.getCurrentUser(), and lets the user change the avatar and open editors for the signature,
 * the mobile number and config-driven profile items. Rows with fixed ids are handled in onClick.
 * Rows built from the terminal config carry their BaseConfigItem as a view tag and call its
 * gotoBind. To change the avatar, setAvatar starts a single-image pick and keeps a requester id.
 * The picked image arrives as an EventBus event, is matched against that id and uploaded. On
 * success the cached user is updated and an OnCurrentUserModifiedEvent is posted, which this
 * activity also receives to rebuild its rows.
 */
package com.talnetec.ixvaren.ui.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.FileTransferProgressTask;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.init.BindMobileActivity;
import com.talnetec.ixvaren.ui.message.event.OnCurrentUserModifiedEvent;
import com.talnetec.ixvaren.util.TerminalConfigUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({"SimpleDateFormat", "CutPasteId"})
public class MyDetailInfoActivity extends BaseHeaderActivity {

    private ImageView ivAvatar;
    private LinearLayout llInfoItemContainer;
    // Shared by every config-driven row. It depends on initOrUpdateView having set the row's tag
    // to its BaseConfigItem; a row without that tag would give a null item and gotoBind would
    // throw.
    private View.OnClickListener clickProfileItemLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseConfigItem item = (BaseConfigItem) v.getTag();
            item.gotoBind(MyDetailInfoActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_detail_info);
        setHeaderCenterTextRes(R.string.detail_info);
        // init must run first, because initOrUpdateView uses llInfoItemContainer, which init
        // assigns.
        init();
        initOrUpdateView();
    }

    @SuppressLint("CutPasteId")
    private void init() {
        findViewById(R.id.my_photo_ll).setOnClickListener(this);
        ivAvatar = (ImageView) findViewById(R.id.iv_my_photo);

        // The avatar is loaded only here, not in initOrUpdateView. Rebuilding the rows after a
        // user change leaves the image alone; after an upload, onExecuteSucceeded sets the image
        // directly.
        LoadImageUtil.loadImage(this, App.getCurrentUser().getFace(),
                R.drawable.default_avatar_in_profile,
                R.drawable.default_avatar_in_profile,
                ivAvatar);

        llInfoItemContainer = (LinearLayout) findViewById(R.id.ll_info_item_container);
    }

    private void initOrUpdateView() {
        // Clears the old rows so that each rebuild triggered by onCurrentUserModifiedEvent does
        // not append duplicates.
        llInfoItemContainer.removeAllViews();
        User user = App.getCurrentUser();
        View infoItemView = genInfoItemView(R.string.my_name, user.getUserName());
        llInfoItemContainer.addView(infoItemView);
        // Every row is followed by a divider, and the last divider is removed at the end of this
        // method.
        llInfoItemContainer.addView(genInfoItemLineView());

        // A signature of only whitespace counts as empty and shows the hint; otherwise the
        // untrimmed mood is displayed.
        infoItemView = genClickableInfoItemVeiw(R.string.my_signature,
                StringUtil.isEmpty(user.getMood().trim()) ?
                        getString(R.string.user_info_null_hint) : user.getMood());
        // onClick matches this id to open MySignSettingActivity.
        infoItemView.setId(R.id.id2);
        infoItemView.setOnClickListener(this);
        llInfoItemContainer.addView(infoItemView);
        llInfoItemContainer.addView(genInfoItemLineView());

        String mobile = user.getPhoneNumber();
        infoItemView = genClickableInfoItemVeiw(R.string.my_mobile,
                StringUtil.isEmpty(mobile) ? getString(R.string.not_bind_mobile) : mobile);
        // onClick matches this id to open BindMobileActivity, whether or not a number is bound
        // yet.
        infoItemView.setId(R.id.id3);
        infoItemView.setOnClickListener(this);
        llInfoItemContainer.addView(infoItemView);
        llInfoItemContainer.addView(genInfoItemLineView());

        // Joined as identity followed by the code in parentheses, for example "Student(2019001)".
        String identity = user.getIdentity() + "(" +user.getCode() + ")";
        if (!StringUtil.isEmpty(identity)) {
            infoItemView = genInfoItemView(R.string.identity, identity);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());
        }

        // Each optional field below adds a row and its divider only when its value is non-empty,
        // so missing fields leave no gap.
        String college = user.getCollege();
        if (!StringUtil.isEmpty(college)) {
            infoItemView = genInfoItemView(R.string.college, college);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());

        }
        String specialty = user.getSpecialty();
        if (!StringUtil.isEmpty(specialty)) {
            infoItemView = genInfoItemView(R.string.specialty, specialty);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());

        }
        String grade = user.getGrade();
        if (!StringUtil.isEmpty(grade)) {
            infoItemView = genInfoItemView(R.string.grade, grade);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());

        }
        String clazz = user.getClazz();
        if (!StringUtil.isEmpty(clazz)) {
            infoItemView = genInfoItemView(R.string.clazz, clazz);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());

        }
        String location = user.getLocation();
        if (!StringUtil.isEmpty(location)) {
            infoItemView = genInfoItemView(R.string.my_location, location);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());

        }
        String enrollmentTime = user.getEnrollmentTime();
        if (!StringUtil.isEmpty(enrollmentTime)) {
            infoItemView = genInfoItemView(R.string.enrollment_time, enrollmentTime);
            llInfoItemContainer.addView(infoItemView);
            llInfoItemContainer.addView(genInfoItemLineView());

        }
        // 终端配置中的资料项，手机号已在上面单独显示
        try {
            // Any exception from reading the config is swallowed. Rows added before the failure
            // stay and the rest are skipped.
            for (BaseConfigItem item : TerminalConfigUtil.getTerminalConfig()
                    .getProfileInfoConfigItems()) {
                // Items tagged "mobile" are skipped because the mobile row was already added
                // above. A null tag throws inside the try and ends the loop.
                if (item.getTag().equals("mobile")) {
                    continue;
                }
                infoItemView = genClickableInfoItemVeiw(item.getTitle(),
                        item.getValue());
                infoItemView.setTag(item);
                infoItemView.setOnClickListener(clickProfileItemLis);
                llInfoItemContainer.addView(infoItemView);
                llInfoItemContainer.addView(genInfoItemLineView());
            }
        } catch (Exception e) {
        }

        // Drops the trailing divider. The name row and its divider are always added, so the
        // container holds at least two children here.
        llInfoItemContainer.removeViewAt(llInfoItemContainer.getChildCount() - 1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id1:
                Intent intent1 = new Intent(this, MyNameSettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.id2:
                Intent intent2 = new Intent(this, MySignSettingActivity.class);
                startActivity(intent2);
                break;
            case R.id.id3:
                startActivity(new Intent(this, BindMobileActivity.class));
                break;
            case R.id.my_photo_ll:
                setAvatar();
                break;
            default:
                break;
        }
    }

    private void setAvatar() {
        // The returned id is kept so that onSelectImageMultipleResultEvent only acts on the pick
        // started here.
        requesterId = SelectImageUtil.selectImageSingle(this, true);
    }

    private long requesterId;

    // doExecute runs UserBiz.updateFace in the task and returns the new face value.
    // onExecuteSucceeded then applies it on the UI side.
    private void uploadAvatar(final File file) {
        new FileTransferProgressTask<String>(this, R.string.uploading,
                R.string.upload) {
            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return UserBiz.updateFace(file);
            }

            @Override
            protected void onExecuteSucceeded(String newFace) {
                User user = App.getCurrentUser();
                user.setFace(newFace);
                // The cache is updated before the event is posted, so subscribers that read
                // App.getCurrentUser() see the new face.
                App.updateCacheUser(user);

                // The preview is decoded from the local file rather than loaded from the returned
                // value. The file is deleted only after it has been decoded.
                Bitmap bitmap = Compress.compressPictureToBitmap(App.getAppContext(), file);
                ivAvatar.setImageBitmap(ImageZoomUtil.clipImage(bitmap));
                file.delete();

                // This activity rebuilds its rows from this event, and MyFragment refreshes its
                // header from it.
                EventBus.getDefault().post(new OnCurrentUserModifiedEvent());
            }
        }.execute();
    }

    private View genInfoItemView(int labelRes, String value) {
        return genInfoItemView(getString(labelRes), value);
    }

    // Both overloads take label text. They differ from the clickable variants only in the layout
    // they inflate.
    private View genInfoItemView(String labelRes, String value) {
        LinearLayout view = (LinearLayout) View.inflate(this,
                R.layout.user_detail_info_item, null);
        TextView label = (TextView) view.findViewById(R.id.tv_label);
        TextView text = (TextView) view.findViewById(R.id.tv_value);
        label.setText(labelRes);
        text.setText(value);
        return view;
    }

    private View genClickableInfoItemVeiw(int labelRes, String value) {
        return genClickableInfoItemVeiw(getString(labelRes), value);
    }

    private View genClickableInfoItemVeiw(String labelRes, String value) {
        LinearLayout view = (LinearLayout) View.inflate(this,
                R.layout.user_detail_info_clickable_item, null);
        TextView label = (TextView) view.findViewById(R.id.tv_label);
        TextView text = (TextView) view.findViewById(R.id.tv_value);
        label.setText(labelRes);
        text.setText(value);
        return view;
    }

    // Builds a full-width divider 0.5dp high, converted to pixels for the screen density, in an
    // opaque ARGB color.
    private View genInfoItemLineView() {
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(this, 0.5f)));
        view.setBackgroundColor(0xffe6e6e6);

        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /* 选择头像图片后上传 **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(
            OnSelectImageSingleEvent event) {
        // Picks made for other requesters are ignored.
        if (requesterId == event.getRequesterId()) {
            uploadAvatar(new File(event.getImage().getRealPath()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurrentUserModifiedEvent(OnCurrentUserModifiedEvent event) {
        // Rebuilds every row from the cached user. The avatar image is not reloaded here.
        initOrUpdateView();
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Returning true is what lets the two @Subscribe methods receive events.
        return true;
    }
}
