/*
 * Composes one mass-send message to the recipient groups passed in the struct_list extra; the
 * message is text, a recorded voice clip or one picked image. The screen switches between keyboard
 * and voice input, and between the keyboard, emoji panel and plus panel, by changing view
 * visibilities. Every message kind ends in send, whose task fills in each group's missing user
 * list, uploads any attachment and posts the message. The result is stored through MassSendDao,
 * announced on EventBus, and the history screen opens. Picked images arrive through an EventBus
 * event matched by requesterId.
 */
package com.talnetec.ixvaren.ui.message.mass_send;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.view.voice.RecordVoiceView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ApiBiz;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.api.biz.OrgStructBiz;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.event.OnPostCreateOneMassSendEvent;
import com.talnetec.ixvaren.local.data.MassSendDao;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.MassSendHistory;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.StructUser;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 创建群发消息
 */
public class CreateMassSendActivity extends BaseHeaderActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private EditText edtContent;
    private LinearLayout llFocusIntercepter;
    private LinearLayout llAction;
    private LinearLayout llPlus;
    private LinearLayout llEmojiContainer;
    private Button btnSend;

    private ImageButton btnSendPlus;//发送+号按钮

    // 左侧切换输入模式按钮
    private LinearLayout llInputModeManager;
    private ImageView ivOperationModeSwitcher;
    private LinearLayout llKeyboardModule;
    private Button btnRecord;
    private RecordVoiceView recordVoiceView;
    private boolean cancelRecord;

    private TextView tvSendTo;

    /**
     * Recipient groups from the intent; send fills in missing user lists on these same objects,
     * and genUidJsonString later reads them.
     */
    private ArrayList<Struct> structList;

    private BizDataAsyncTask<MassSendHistory> sendTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_mass_send);
        setHeaderCenterTextRes(R.string.mass_send);

        // Must be set before init, which builds the recipient label from it.
        structList = (ArrayList<Struct>) getIntent().getSerializableExtra("struct_list");

        init();

        // btnRecord is only assigned here, so the mode-switch helpers that touch it work only
        // after onCreate has run both steps.
        initRecordModule();
    }


    private void init() {
        tvSendTo = (TextView) findViewById(R.id.tv_send_to);
        tvSendTo.setText(genSendToString());

        edtContent = (EditText) findViewById(R.id.edt_content);

        llInputModeManager = (LinearLayout) findViewById(R.id.ll_change_mode);
        llInputModeManager.setOnClickListener(this);
        ivOperationModeSwitcher = (ImageView) findViewById(R.id.iv_opreation_mode_switcher);
        llKeyboardModule = (LinearLayout) findViewById(R.id.ll_mode_keyboard);

        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);

        // 从相机选图按钮
        findViewById(R.id.ll_add_pic_from_camare).setOnClickListener(this);
        // 从相册选图按钮
        findViewById(R.id.ll_add_pic_from_filesys).setOnClickListener(this);

        // 添加表情
        findViewById(R.id.iv_add_emoji).setOnClickListener(this);

        // 加号
        btnSendPlus = (ImageButton) findViewById(R.id.btn_send_plus);
        btnSendPlus.setOnClickListener(this);
        llPlus = (LinearLayout) findViewById(R.id.ll_plus);
        llAction = (LinearLayout) findViewById(R.id.ll_action);
        llEmojiContainer = (LinearLayout) findViewById(R.id.ll_emoji_container);

        llFocusIntercepter = (LinearLayout) findViewById(R.id.ll_focus_intercepter);

        edtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the keyboard and collapses the plus and emoji panel; losing
                // focus hides the keyboard.
                if (hasFocus) {
                    SoftInputUtil.showSoftKeyboard(edtContent);
                    resetPlusView();
                } else
                    SoftInputUtil.hideSoftKeyboard(edtContent);
            }
        });
        edtContent.setOnClickListener(this);
        edtContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty box shows the send button in place of the plus button, and an empty
                // one the reverse; deleting the last character brings the plus button back.
                if (s.length() > 0) {
                    btnSendPlus.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnSendPlus.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Joins group names, each followed by a full-width comma, then cuts the last character. For
     * example, groups A and B give "A，B，" and then "A，B". Assumes structList holds at least one
     * group.
     */
    private String genSendToString() {
        String string = "";
        for (Struct struct : structList) {
            string += struct.getName() + "，";
        }
        return string.substring(0, string.length() - 1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.edt_content:
                // Tapping the text box while the plus panel is open closes that panel.
                if (llPlus.getVisibility() == View.VISIBLE) {
                    resetPlusView();
                }
                break;


            case R.id.iv_add_emoji:
                // llPlus and the emoji container both visible means the emoji panel is open, so
                // this tap returns to typing.
                if (llPlus.getVisibility() == View.VISIBLE && llEmojiContainer.getVisibility() == View.VISIBLE) {
                    // 显示的表情view 把一些都更改为默认
                    if (!edtContent.hasFocus()) {
                        // Requesting focus lets the focus listener show the keyboard and reset the
                        // panels. When the box already has focus no focus change fires, so the
                        // else branch does both itself.
                        edtContent.requestFocus();
                    } else {
                        // 获得焦点,显示软键盘
                        SoftInputUtil.showSoftKeyboard(edtContent);
                        resetPlusView();
                    }
                } else {
                    // 显示表情
                    // 隐藏软键
                    SoftInputUtil.hideSoftKeyboard(edtContent);
                    setEmojiView();
                }
                break;


            case R.id.ll_change_mode:
                // The selected state records voice mode: changeModeToMike sets it and
                // changeModeToKeyboard clears it.
                if (v.isSelected()) {
                    // 切换到键盘
                    changeModeToKeyboard();
                    // 获得焦点
                    edtContent.requestFocus();
                } else {
                    // 切换到语音
                    changeModeToMike();
                    // 加号主菜单隐藏
                    if (llPlus.getVisibility() == View.VISIBLE) resetPlusView();
                }
                break;


            case R.id.btn_send_plus:
                // From voice mode with the panel closed, the keyboard layout is restored before
                // the image picker opens.
                if (btnRecord.getVisibility() == View.VISIBLE
                        && llPlus.getVisibility() == View.GONE) {
                    changeModeToKeyboard();
                }
                // 选择的图片在 onSelectImageSingleResultEvent 中回调返回
                requesterId = SelectImageUtil.selectImageSingle(this);
                break;


            case R.id.btn_send:
                // Text is trimmed, so whitespace-only input shows the prompt and sends nothing.
                String content = edtContent.getText().toString().trim();
                if (StringUtil.isEmpty(content)) {
                    App.Logger.t(this, R.string.please_input_content);
                    return;
                }

                // Keyboard and panels are closed before the task starts; only the content argument
                // is set, which selects the text branch in send.
                SoftInputUtil.hideSoftKeyboard(edtContent);
                resetPlusView();
                // 发请求
                send(content, 0, null, null);
                break;
        }
    }

    // 重置加号view界面（默认状态）
    private void resetPlusView() {
        llPlus.setVisibility(View.GONE);
        llAction.setVisibility(View.VISIBLE);
        llEmojiContainer.setVisibility(View.GONE);
    }

    // 切换到加操作界面
    private void setPlusActionView() {
        llPlus.setVisibility(View.VISIBLE);
        llAction.setVisibility(View.VISIBLE);
        llEmojiContainer.setVisibility(View.GONE);
    }

    // 切换到表情界面
    private void setEmojiView() {
        llPlus.setVisibility(View.VISIBLE);// 加号主菜单,显示
        llAction.setVisibility(View.GONE);
        llEmojiContainer.setVisibility(View.VISIBLE);
    }

    // 切换键盘模式
    private void changeModeToKeyboard() {
        // Clears the selected state that the ll_change_mode handler uses to detect voice mode.
        llInputModeManager.setSelected(false);
        ivOperationModeSwitcher.setImageResource(R.drawable.btn_chat_mode_voice_selector);
        llKeyboardModule.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.GONE);
    }

    // 切换语音模式
    private void changeModeToMike() {
        llInputModeManager.setSelected(true);
        ivOperationModeSwitcher.setImageResource(R.drawable.btn_chat_mode_keyboard_selector);
        llKeyboardModule.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRecordModule() {
        btnRecord = (Button) findViewById(R.id.btn_record);
        recordVoiceView = (RecordVoiceView) findViewById(R.id.record_voice);
        recordVoiceView.setup(btnRecord);
        recordVoiceView.setCallback(new RecordVoiceView.RecordVoiceViewCallback() {

            @Override
            public void onRecordFinshed(int recordTime, File recordFile) {
                // A finished recording is sent at once as a voice message with its duration;
                // content and image stay null.
                CreateMassSendActivity.this.send(null, recordTime, recordFile, null);
            }

            @Override
            public void onPreRecord() {
                btnRecord.setText(R.string.up_finish_record);
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_pre);
                // Resets the shared ZYAudioPlayer instance before recording begins.
                ZYAudioPlayer.getInstance().resetPlayer();
            }

            @Override
            public void onPostRecord() {
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_nor);
                btnRecord.setText(R.string.down_start_record);
            }
        });
    }

    /**
     * Both emoji callbacks edit edtContent through EmojiconsFragment's static helpers, so text and
     * emoji share one input box.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(edtContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(edtContent, emojicon);
    }

    /**
     * Exactly one of content, recordFile and imgFile is expected to be non-null. doExecute checks
     * them in that order, and the first non-null one decides the message kind.
     */
    private void send(final String content, final int recordTime, final File recordFile, final File imgFile) {
        sendTask = new BizDataAsyncTask<MassSendHistory>(getSimpleLoadingView()) {
            @Override
            protected void onExecuteSucceeded(MassSendHistory result) {
                Intent intent = new Intent(CreateMassSendActivity.this, MassSendHistoryActivity.class);
                App.Logger.t(CreateMassSendActivity.this, R.string.mass_send_success);
                // With FLAG_ACTIVITY_CLEAR_TOP, if a MassSendHistoryActivity is already in the
                // task, the activities above it, including this one, are closed and it is brought
                // back.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            protected MassSendHistory doExecute() throws ZYException, BizFailure {
                for (Struct struct : structList) {
                    // Groups whose user list is already set are left alone, so calling send again
                    // for the same groups does not fetch them again.
                    if (struct.getUserList() == null) {
                        if (struct.isOrg()) {
                            // Org jids are parsed as ints. The two special ids map to the user's
                            // followed list and follower list, and any other id maps to its
                            // contacts.
                            int jid = Integer.valueOf(struct.getJid());
                            int myId = App.getCurrentUser().getId();
                            List<OrgStructNode> nodeList;
                            if (jid == AppConfig.OFFICIAL_ORG_ID) {
                                // 官方的，拉取关注的用户列表
                                nodeList = FriendsBiz.retrieveFollowedUsers(myId, true);
                            } else if (jid == AppConfig.MY_FOLLOWERS_ORG_ID) {
                                // 我的粉丝，拉取粉丝列表
                                nodeList = new ArrayList<>();
                                for (Employee e : FriendsBiz.retrieveFollowersOther(App.getCurrentUser().getId())) {
                                    // Followers come back as Employees, so each is wrapped as a
                                    // non-department OrgStructNode to go through the same
                                    // filtering as the other sources.
                                    nodeList.add(new OrgStructNode(false, e));
                                }
                            } else {
                                nodeList = WeiboBiz.retrieveContacts(jid);
                            }

                            List<StructUser> userList = new ArrayList<>();
                            for (OrgStructNode node : nodeList) {
                                // Department nodes are skipped. Each person becomes a StructUser
                                // holding a User built from the id alone, which is all
                                // genUidJsonString reads.
                                if (!node.isDepartment()) {
                                    StructUser user = new StructUser();
                                    user.setUser(new User(node.getEmployee().getId()));
                                    userList.add(user);
                                }
                            }
                            struct.setUserList(userList);
                        } else {
                            // Non-org groups take their user list from OrgStructBiz.find.
                            struct.setUserList(OrgStructBiz.find(struct.getJid(),
                                    struct.getType(), true).getUserList());
                        }
                    }
                }

                MassSendHistory mass_send_history = null;

                if (content != null) {
                    // The fourth massSend argument carries image attachments as a JSON array and
                    // the fifth carries a voice attachment as a JSON object. The unused one gets
                    // an empty "[]" or "{}".
                    mass_send_history = PersonalLetterBiz.massSend(genStructJsonString(),
                            genUidJsonString(), content, "[]", "{}");
                } else if (recordFile != null) {
                    // The voice label is sent as the text. The uploaded clip's duration is set
                    // from the recording time before it is serialized.
                    String contentText = getString(R.string.voice);
                    ZYAudio zyAudio = ApiBiz.uploadVoice(recordFile);
                    zyAudio.setDuration(recordTime);
                    String attachment = zyAudio.toJsonString();
                    mass_send_history = PersonalLetterBiz.massSend(genStructJsonString(),
                            genUidJsonString(), contentText, "[]", attachment);
                } else if (imgFile != null) {
                    // The uploaded picture's JSON is wrapped as a one-element array.
                    String attachment = "[" + PersonalLetterBiz.uploadPicture(imgFile).getJsonString() + "]";
                    String contentText = getString(R.string.pic);
                    mass_send_history = PersonalLetterBiz.massSend(genStructJsonString(),
                            genUidJsonString(), contentText, attachment, "{}");
                }

                // The history is saved locally and OnPostCreateOneMassSendEvent is posted before
                // the result is returned to onExecuteSucceeded.
                MassSendDao.getInstance().addHistory(mass_send_history);

                EventBus.getDefault().post(new OnPostCreateOneMassSendEvent(mass_send_history));

                return mass_send_history;
            }

        };

        sendTask.execute();
    }


    private String genStructJsonString() {
        String jsonString = "[";
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        for (Struct struct : structList) {
            jsonString += gson.toJson(struct) + ",";
        }

        return jsonString.substring(0, jsonString.length() - 1) + "]";
    }


    /**
     * Returns a plain comma-separated id list, not JSON. For ids 5, 7 and 9, where 7 is the
     * current user, it builds "5,9," and cuts it to "5,9". A user in two groups appears twice.
     * With no other users it returns the empty string before the trailing-comma cut. It reads
     * every group's user list, so it relies on send having filled them.
     */
    private String genUidJsonString() {
        String uidList = "";
        int myId = App.getCurrentUser().getId();

        for (Struct struct : structList) {
            for (StructUser user : struct.getUserList()) {
                if (user.getUser().getId() != myId) {
                    uidList += user.getUser().getId() + ",";
                }
            }
        }

        if (uidList.equals(""))
            return uidList;

        return uidList.substring(0, uidList.length() - 1);
    }


    @Override
    protected boolean needRegisterEventBus() {
        // True so this activity receives EventBus events; onSelectImageSingleResultEvent depends
        // on it.
        return true;
    }

    /**
     * Id returned when the image picker was launched, 0 until then; only events carrying this id
     * are handled.
     */
    private long requesterId;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        if (requesterId == event.getRequesterId()) {
            // Runs on the main thread; the picked image's real path becomes the file sent as a
            // picture message.
            File imgFile = new File(event.getImage().getRealPath());
            send(null, 0, null, imgFile);
        }
    }
}
