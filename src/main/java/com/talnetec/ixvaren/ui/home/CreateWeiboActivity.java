/*
 * Composes a new weibo, a forward, a comment or a reply to a comment, with text, images, one
 * video, one voice clip, cloud-disk files and a sync-to organization list. All of this state is
 * held in a shared PublishWeiboHelper, and the header's right button asks that helper to publish.
 * init fills the form from a serialized draft or from intent extras, then shows or hides controls
 * to match the action code. Picks come back through onActivityResult or through EventBus events
 * matched by a request id. A bottom panel sized to the last keyboard height takes the keyboard's
 * place for emoji and cloud files.
 */
package com.talnetec.ixvaren.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.view.voice.RecordVoiceView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.WeiboDraftDao;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboDraft;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.ChooseCloudFileActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnSelectedCloudFileOkEvent;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.event.OnUpdateOneWeiboDraftEvent;
import com.talnetec.ixvaren.ui.home.publish.PublishWeiboHelper;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.CloudDiskUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.video.VideoInFolder;
import com.talnetec.ixvaren.util.ui.video.VideoRecordActivity;
import com.talnetec.ixvaren.util.ui.video.VideoSelectActivity;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen controller that keeps a text field, an attachment strip, a voice module and a bottom
 * panel (emoji grid or selected cloud files) in step with the PublishWeiboHelper. It also receives
 * emoji-fragment clicks and backspaces and forwards them into the text field.
 */
@SuppressLint("UseSparseArrays")
public class CreateWeiboActivity extends BaseHeaderActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /**
     * Character limit. The text watcher checks it against the trimmed text and the send button
     * checks it against the raw text; the remaining-count label appears once 10 or fewer
     * characters are left.
     */
    private static final int TEXT_MAX_COUNT = 10000;
    /**
     * These resource ids are only distinct keys for View.setTag(int, Object), which needs
     * application resource ids as keys; the string values behind them play no part.
     */
    private static final int TAG_AUDIO_OBJECT = R.string.about;
    private static final int TAG_START_PLAY_IMAGE_VIEW = R.string.address;
    private static final int TAG_PLAYING_IMAGE_VIEW = R.string.all;
    private static final int TAG_AUDIO_LOADING_IMAGE_IVEW = R.string.agree;
    private TextView tvMarkPromptInfo;
    private TextView tvTextLeftCount;
    private EditText edtContent;
    /**
     * Millisecond timestamp set each time the cloud chooser is opened and passed to it;
     * onSelectCloudFileEvent ignores any event whose id differs from the latest one.
     */
    private long cloudFileRequestId;
    private LinearLayout llAddedImageContainer;
    private LinearLayout llMarkModule;
    private LinearLayout.LayoutParams addedImageLp;
    private RecordVoiceView recordVoiceView;
    private LinearLayout llAaudio;
    private ImageView ivDeleteAudio;
    private RelativeLayout rlAudio;
    private RelativeLayout rlAddCloudFile;
    private TextView tvCloudFileCount;
    private Button btnRecord;
    private LinearLayout llRecordBtnContainer;
    private LinearLayout llEmojiContainer;
    private LinearLayout llCloudFileContainer;
    private FrameLayout flBottomContainer;
    private LinearLayout llContent;
    private ListView lvCloudFile;
    private LinearLayout llEmojiController;
    private LinearLayout llActionContainer;
    /**
     * The adapter is built over cloudNodes itself, so the list is only changed in place (clear,
     * addAll, remove) and then notifyDataSetChanged is called; the helper is handed the same list
     * object.
     */
    private WeiboSelectedCloudFileAdapter cloudFileAdapter;
    private ArrayList<CloudNode> cloudNodes = new ArrayList<CloudNode>();
    private InputMethodManager mInputManager;
    /**
     * Set when a cloud-file selection event arrives and cleared in onResume, which uses it to
     * reopen the cloud-file panel instead of the keyboard.
     */
    private boolean isBackForChooseCloudFile;
    private PublishWeiboHelper publishHelper;
    private LinearLayout llHeaderView;


    /**
     * The order matters: the layout must be set before measureSoftInputHeight looks up root_view,
     * and the helper and input manager must exist before initRecordModule and init attach
     * listeners that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_weibo);
        setHeaderRightTextRes(R.string.send);
        // Also assigns parentLayout, which init reads right after, so this call must stay before
        // init.
        measureSoftInputHeight();
        // A single 86dp square layout is reused for every image and video thumbnail added to the
        // attachment strip.
        addedImageLp = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(this, 86),
                DensityUtil.dip2px(this, 86));
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        publishHelper = new PublishWeiboHelper(this);
        initRecordModule();
        init();
    }

    /**
     * Looks up the views, wires the listeners, loads the initial state from a draft or from
     * extras, and then adapts the UI to the action code; the draft branch is taken whenever a
     * "weibo_draft" extra exists, whatever else the intent holds.
     */
    private void init() {
        parentLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.cc7));
        llRecordBtnContainer = (LinearLayout) this.findViewById(R.id.ll_record_btn_container);
        findViewById(R.id.iv_opreation_mode_switcher).setOnClickListener(this);
        llActionContainer = (LinearLayout) this.findViewById(R.id.ll_action_container);
        edtContent = (EditText) findViewById(R.id.edt_weibo_content);
        publishHelper.setEdtContent(edtContent);
        llAddedImageContainer = (LinearLayout) findViewById(R.id.ll_added_pic_container);
        llMarkModule = (LinearLayout) findViewById(R.id.ll_mark_module);
        ImageView ivMark = (ImageView) findViewById(R.id.iv_mark);
        publishHelper.setIvMark(ivMark);
        tvMarkPromptInfo = (TextView) findViewById(R.id.tv_mark_prompt_info);
        tvTextLeftCount = (TextView) findViewById(R.id.tv_text_left_count);
        llEmojiContainer = (LinearLayout) findViewById(R.id.ll_emoji_container);
        llCloudFileContainer = (LinearLayout) findViewById(R.id.ll_cloud_file_container);
        flBottomContainer = (FrameLayout) findViewById(R.id.fl_bottom_container);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        lvCloudFile = (ListView) findViewById(R.id.lv_cloud_file);
        // The inflated header row sits at the top of the selected-files list and opens the chooser
        // with the current selection, so the user can add more.
        View vHeader = View.inflate(this, R.layout.cloud_file_header_view, null);
        llHeaderView = (LinearLayout) vHeader.findViewById(R.id.ll_chosen_more_more_cloud_files);
        llHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomContainer();
                hideSoftInput();
                // A fresh timestamp per launch lets only the chooser's matching reply be applied;
                // the current selection is sent so the chooser can start from it.
                cloudFileRequestId = System.currentTimeMillis();
                Intent intent = new Intent(CreateWeiboActivity.this, ChooseCloudFileActivity.class);
                intent.putExtra("current_selected_cloud_files", cloudNodes);
                intent.putExtra("key_string", cloudFileRequestId);
                startActivity(intent);
            }
        });
        // The header is added before setAdapter; older ListView versions require that order for
        // headers.
        lvCloudFile.addHeaderView(vHeader);
        cloudFileAdapter = new WeiboSelectedCloudFileAdapter(this, cloudNodes);
        cloudFileAdapter.setOnCloudFileItemClickListener(new WeiboSelectedCloudFileAdapter.OnCloudFileItemClickListener() {
            @Override
            public void onCloudFileClick(CloudNode cloudNode) {
                cloudNodes.remove(cloudNode);
                publishHelper.setAddedTempCloudFilelist(cloudNodes);
                cloudFileAdapter.notifyDataSetChanged();
                if (cloudNodes.size() == 0) {
                    tvCloudFileCount.setVisibility(View.INVISIBLE);
                } else {
                    tvCloudFileCount.setVisibility(View.VISIBLE);
                    tvCloudFileCount.setText(cloudNodes.size() + "");
                }
                if (cloudNodes.size() == 9) {
                    llHeaderView.setVisibility(View.GONE);
                } else {
                    llHeaderView.setVisibility(View.VISIBLE);
                }
            }
        });
        lvCloudFile.setAdapter(cloudFileAdapter);

        llAaudio = (LinearLayout) findViewById(R.id.ll_audio_module);
        ivDeleteAudio = (ImageView) findViewById(R.id.iv_delete_audio);
        rlAudio = (RelativeLayout) findViewById(R.id.rl_audio_module);

        ivDeleteAudio.setOnClickListener(this);
        ivMark.setOnClickListener(this);
        tvMarkPromptInfo.setOnClickListener(this);
        LinearLayout llMic = (LinearLayout) findViewById(R.id.ll_mic);
        llMic.setOnClickListener(this);
        LinearLayout llAddPic = (LinearLayout) findViewById(R.id.ll_add_pic);
        llAddPic.setOnClickListener(this);
        LinearLayout llSyncTo = (LinearLayout) findViewById(R.id.ll_sync_to);
        llSyncTo.setOnClickListener(this);

        findViewById(R.id.ll_add_mention).setOnClickListener(this);
        findViewById(R.id.ll_add_topic).setOnClickListener(this);
        llEmojiController = (LinearLayout) findViewById(R.id.ll_add_emoji);
        llEmojiController.setOnClickListener(this);
        tvCloudFileCount = (TextView) findViewById(R.id.tv_cloud_file_count);
        rlAddCloudFile = (RelativeLayout) findViewById(R.id.rl_add_cloud_file);
        // The cloud-file entry first depends on the disk permission check; the forward and comment
        // modes below hide it again whatever the permission.
        if (CloudDiskUtil.checkCloudDiskPermision()) {
            rlAddCloudFile.setVisibility(View.VISIBLE);
        } else {
            rlAddCloudFile.setVisibility(View.GONE);
        }
        rlAddCloudFile.setOnClickListener(this);

        edtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The remaining count uses trimmed length. For example, 10005 characters shows "-5" in
            // red and flags out-of-range, 9995 shows "5" in gray, and 9980 hides the label; the
            // flag is reset on every in-range change.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int textLength = s.toString().trim().length();
                if (textLength > TEXT_MAX_COUNT) {
                    tvTextLeftCount.setVisibility(View.VISIBLE);
                    tvTextLeftCount.setTextColor(Color.RED);
                    tvTextLeftCount.setText((TEXT_MAX_COUNT - textLength) + "");
                    publishHelper.setTextOutRange(true);
                } else {
                    int textLeftCount = TEXT_MAX_COUNT - textLength;
                    if (textLeftCount <= 10) {
                        tvTextLeftCount.setVisibility(View.VISIBLE);
                        tvTextLeftCount.setTextColor(Color.GRAY);
                        tvTextLeftCount.setText(textLeftCount + "");
                        publishHelper.setTextOutRange(false);
                    } else {
                        tvTextLeftCount.setVisibility(View.INVISIBLE);
                        publishHelper.setTextOutRange(false);
                    }
                }
            }
        });

        // Every piece of inserted text, whether typed or pasted, is replaced by the result of
        // WeiboContentUtil.setWeiboContentOnEdit, so the field only receives the text that the
        // helper returns.
        InputFilter[] filters = {new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return WeiboContentUtil.setWeiboContentOnEdit(source, CreateWeiboActivity.this);
            }
        }};
        edtContent.setFilters(filters);

        // Tapping the field brings back the keyboard and the action row. If the bottom panel is
        // open, the content height is locked while the panel closes and released 200ms later, so
        // the text area does not jump while the keyboard slides in.
        edtContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftInput();
                llRecordBtnContainer.setVisibility(View.GONE);
                llActionContainer.setVisibility(View.VISIBLE);
                if (flBottomContainer.isShown()) {
                    lockContentHeight();
                    hideBottomContainer();
                    edtContent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unlockContentHeightDelayed();
                        }
                    }, 200L);
                }
            }
        });

        // Draft mode restores every attachment from the saved WeiboDraft. Otherwise the action,
        // target organization and target weibo come from plain extras.
        Intent intent = getIntent();
        Weibo weibo = null;
        if (intent.hasExtra("weibo_draft")) {
            WeiboDraft draft = (WeiboDraft) intent.getSerializableExtra("weibo_draft");
            publishHelper.setDraft(draft);
            publishHelper.setTargetOrgId(draft.getTargetOrgId());
            String content = draft.getContent();
            edtContent.setText(content);
            ivMark.setSelected(draft.isMarkSelected());
            // The cursor goes to the end of the restored text; this calls length() on the draft
            // content, so a draft is expected to carry non-null content.
            edtContent.setSelection(content.length());
            publishHelper.setAction(draft.getAction());
            weibo = draft.getWeibo();
            publishHelper.setWeibo(weibo);
            publishHelper.setVideoFile(draft.getVideo());
            // Draft images are appended to the helper's existing list before the strip is rebuilt
            // together with any draft video.
            if (draft.getAddedImageList() != null)
                publishHelper.getAddedTempImagelist().addAll(draft.getAddedImageList());
            setSelectedImageLisAndVideo();
            if (draft.getSyncToOrgList() != null) {
                publishHelper.setSyncToOrgList((ArrayList) draft.getSyncToOrgList());
                updateSyncToOrgCountPromptView();
            }
            // A saved voice clip makes the audio module visible and binds its play controls, just
            // like a freshly recorded clip.
            ZYAudio audio = draft.getAudio();
            if (audio != null) {
                publishHelper.setAudioFile(audio);
                llAaudio.setVisibility(View.VISIBLE);
                setVoiceView(audio, rlAudio);
            }
            // Draft cloud files are copied into the adapter's list and the badge is set; at
            // exactly 9 files the add-more header is hidden, matching the live selection rules.
            if (draft.getAddedCloudFile() != null && draft.getAddedCloudFile().size() != 0) {
                publishHelper.setAddedTempCloudFilelist(draft.getAddedCloudFile());
                cloudNodes.addAll(draft.getAddedCloudFile());
                cloudFileAdapter.notifyDataSetChanged();
                tvCloudFileCount.setVisibility(View.VISIBLE);
                tvCloudFileCount.setText(cloudNodes.size() + "");
                if (cloudNodes.size() == 9) {
                    llHeaderView.setVisibility(View.GONE);
                } else {
                    llHeaderView.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // When extras are missing, the action defaults to CREATE_NEW_WEIBO and the
            // organization to OFFICIAL_ORG_ID; "data" carries the weibo being forwarded or
            // commented on.
            int actionCode = intent.getIntExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CREATE_NEW_WEIBO);
            publishHelper.setAction(actionCode);
            int targetOrgId = intent.getIntExtra("organization_id", AppConfig.OFFICIAL_ORG_ID);
            publishHelper.setTargetOrgId(targetOrgId);
            weibo = (Weibo) intent.getSerializableExtra("data");
            publishHelper.setWeibo(weibo);
        }

        // Each action hides the attachments it does not allow. A new post hides the mark option,
        // while forward and comment show it with their own prompt text.
        switch (publishHelper.getAction()) {
            case AppConfig.ActionCode.CREATE_NEW_WEIBO: // 原创
                llMarkModule.setVisibility(View.GONE);
                setHeaderCenterTextRes(R.string.publish_weibo);
                String content = null;
                if (intent.hasExtra("topic"))
                    content = intent.getStringExtra("topic");
                // When both "topic" and "@" extras are present, the mention text wins because it
                // is assigned last.
                if (intent.hasExtra("@"))
                    content = intent.getStringExtra("@");
                if (content != null) {
                    edtContent.setText(content);
                    edtContent.setSelection(content.length());
                }
                break;
            // A forward hides images, sync-to, voice and cloud files. When the target weibo is
            // itself a forward, its text is pre-filled as "//@name(uid):content" with the cursor
            // at position 0, so the new words go in front of the quote.
            case AppConfig.ActionCode.TRANSPOND_WEIBO: // 转发
                rlAddCloudFile.setVisibility(View.GONE);//转发不能添加云盘
                edtContent.setHint(R.string.share_weibo_hint);
                llMarkModule.setVisibility(View.VISIBLE);
                llAddPic.setVisibility(View.GONE);
                llSyncTo.setVisibility(View.GONE);
                llMic.setVisibility(View.GONE);
                if (weibo.getTranspond() != null) {
                    edtContent.setText("//@" + weibo.getUsername() + "(" + weibo.getUid() + "):" + weibo.getContent());
                    edtContent.setSelection(0);
                    // For a forward of a forward, the mark prompt names the author of the original
                    // post (getTranspond), not the author of the weibo being forwarded.
                    tvMarkPromptInfo.setText(getString(R.string.comment_to_someone_meanwhile) + " " + weibo.getTranspond().getUsername());
                } else {
                    tvMarkPromptInfo.setText(getString(R.string.comment_to_someone_meanwhile) + " " + weibo.getUsername());
                }
                setHeaderCenterTextRes(R.string.forward_weibo);
                break;
            // A comment keeps the microphone but hides images, sync-to and cloud files. The mark
            // prompt here offers reposting to the user's own feed at the same time.
            case AppConfig.ActionCode.COMMENT_WEIBO: // 评论
                rlAddCloudFile.setVisibility(View.GONE);//评论不能添加云盘
                edtContent.setHint(R.string.comment_weibo_hint);
                llMarkModule.setVisibility(View.VISIBLE);
                llAddPic.setVisibility(View.GONE);
                llSyncTo.setVisibility(View.GONE);
                tvMarkPromptInfo.setText(R.string.transpond_to_my_weibo_meanwhile);
                // A "commentId" extra turns this into a reply: the id is stored on the helper, the
                // field is pre-filled with a reply marker plus the username, and the cursor is
                // placed at the end.
                if (intent.hasExtra("commentId")) {
                    publishHelper.setReplyCommentId(intent.getIntExtra("commentId", 0));
                    edtContent.setText("回复@" + getIntent().getStringExtra("username"));
                    Editable text = edtContent.getText();
                    Selection.setSelection(text, text.length());
                    setHeaderCenterTextRes(R.string.reply_comment);
                } else
                    setHeaderCenterTextRes(R.string.comment_weibo);
                break;
        }
    }

    @Override
    protected void onClickHeaderLeft() {
        onBackPressed();
    }

    /**
     * Sending is blocked when the raw text, including any surrounding whitespace, exceeds the
     * limit. Everything else, including the out-of-range flag set by the watcher, is left to
     * publishHelper.publish.
     */
    @Override
    protected void onClickHeaderRight() {
        if (edtContent.getText().toString().length() > TEXT_MAX_COUNT) {
            App.Logger.t(this, R.string.input_content_beyond);
            return;
        }
        publishHelper.publish();
    }

    /**
     * Handles all click listeners registered as this. The mark toggle and the keyboard switcher
     * are handled first; every other id hides the keyboard before its own action runs.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_mark || v.getId() == R.id.tv_mark_prompt_info) {
            // The selected state of the mark icon is the mark flag itself; the draft restore in
            // init sets it the same way.
            publishHelper.getIvMark().setSelected(!publishHelper.getIvMark().isSelected());
        } else if (v.getId() == R.id.iv_opreation_mode_switcher) {
            llRecordBtnContainer.setVisibility(View.GONE);
            llActionContainer.setVisibility(View.VISIBLE);
            showSoftInput();
        } else {
            hideSoftInput();
            switch (v.getId()) {

                // Deleting the voice clip stops any playback and clears it from the helper. In
                // comment mode the mark option comes back, since it is hidden while a clip is
                // attached.
                case R.id.iv_delete_audio:
                    ZYAudioPlayer.getInstance().resetPlayer();
                    llAaudio.setVisibility(View.GONE);
                    publishHelper.setAudioFile(null);
                    if (publishHelper.getAction() == AppConfig.ActionCode.COMMENT_WEIBO)
                        llMarkModule.setVisibility(View.VISIBLE);
                    break;
                case R.id.ll_add_emoji:
                    // The content height is locked only if the keyboard or the panel currently
                    // takes up space; otherwise there is no resize to guard against.
                    boolean isSoftInputShown = (isSoftInputShown() || flBottomContainer.isShown());
                    if (isSoftInputShown) lockContentHeight();//显示软件盘时，锁定内容高度，防止跳闪。
                    showBottomContainer();
                    hideCloudFileContainer();
                    rlAddCloudFile.setSelected(false);
                    // A second tap on the emoji control closes the panel and returns to the
                    // keyboard; the first tap opens the emoji grid in the panel and closes the
                    // cloud-file view.
                    if (llEmojiController.isSelected()) {
                        llEmojiController.setSelected(false);
                        hideBottomContainer();
                        showSoftInput();
                    } else {
                        llEmojiController.setSelected(true);
                        showEmojiContainer();
                    }
                    // The lock is released 200ms later, after the keyboard-and-panel swap has laid
                    // out.
                    unlockContentHeightDelayed();
                    break;
                case R.id.ll_add_mention:
                    hideBottomContainer();
                    // The member picker runs in @-mention mode; its result is handled under ADD_AT
                    // in onActivityResult.
                    Intent intent = new Intent(this, CreateMessageActivity.class);
                    intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_AT);
                    ActivityUtil.startActivityForResult(this, intent, AppConfig.RequestCode.ADD_AT, false);
                    overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
                    break;
                // Voice mode swaps the action row for the record button row; tapping the text
                // field or the mode switcher swaps them back.
                case R.id.ll_mic:
                    hideBottomContainer();
                    llRecordBtnContainer.setVisibility(View.VISIBLE);
                    llActionContainer.setVisibility(View.GONE);
                    break;
                case R.id.ll_add_pic:
                    hideBottomContainer();
                    showAddPicDialog();
                    break;
                case R.id.ll_add_topic:
                    hideBottomContainer();
                    startActivityForResult(new Intent(this, com.talnetec.ixvaren.ui.home.app.topic.ChooseTopicActivity.class), AppConfig.RequestCode.ADD_TOPIC);
                    overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
                    break;
                case R.id.ll_sync_to:
                    // The current sync list is sent so the picker can pre-select it, and the
                    // picker is told to leave out the current organization.
                    intent = new Intent(this, SyncListActivity.class);
                    intent.putExtra("need_filter_cur_org", true);
                    intent.putExtra("org_list", publishHelper.getSyncToOrgList());
                    startActivityForResult(intent, AppConfig.RequestCode.SYNC_TO);
                    overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
                    break;
                // With no files selected yet, the chooser opens directly. Otherwise the control
                // toggles the panel between the selected-files list and the keyboard, in the same
                // way as the emoji control.
                case R.id.rl_add_cloud_file:
                    //云盘没附件时，直接进入选择云盘界面，否则才弹出底部附件浮层。
                    if (cloudNodes.size() == 0) {
                        cloudFileRequestId = System.currentTimeMillis();
                        intent = new Intent(this, ChooseCloudFileActivity.class);
                        intent.putExtra("current_selected_cloud_files", cloudNodes);
                        intent.putExtra("key_string", cloudFileRequestId);
                        startActivity(intent);
                    } else {
                        isSoftInputShown = (isSoftInputShown() || flBottomContainer.isShown());
                        if (isSoftInputShown) lockContentHeight();//显示软件盘时，锁定内容高度，防止跳闪。
                        showBottomContainer();
                        hideEmojiContainer();
                        llEmojiController.setSelected(false);
                        if (rlAddCloudFile.isSelected()) {
                            rlAddCloudFile.setSelected(false);
                            hideBottomContainer();
                            showSoftInput();
                        } else {
                            rlAddCloudFile.setSelected(true);
                            showCloudFileContainer();
                            unlockContentHeightDelayed();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Images and video share a cap of 9 attachments. With a video attached, 8 images already block
     * adding more; without one, 9 do.
     */
    private boolean canAddedMoreImages() {
        if (publishHelper.getVideoFile() != null) {
            if (publishHelper.getAddedTempImagelist().size() >= 8) {
                App.Logger.t(this, R.string.attach_count_out_range);
                return false;
            }
        } else {
            if (publishHelper.getAddedTempImagelist().size() >= 9) {
                App.Logger.t(this, R.string.pic_count_out_range);
                return false;
            }
        }
        return true;
    }

    /**
     * Only images are counted here, because a new video replaces the existing one rather than
     * adding to the total.
     */
    private boolean canAddedVideo() {
        if (publishHelper.getAddedTempImagelist().size() >= 9) {
            App.Logger.t(this, R.string.attach_count_out_range);
            return false;
        }
        return true;
    }

    /**
     * The dialog items are indexed 0 for picking images, 1 for recording a video and 2 for
     * choosing an existing video.
     */
    private void showAddPicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.select_picture_and_video, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // 图片
                        if (canAddedMoreImages()) {
                            // The id returned by the selector is kept so that
                            // onSelectImageMultipleResultEvent applies only this request's result.
                            // The current list is passed in, and the maximum is 9, or 8 when a
                            // video is present.
                            requesterId = SelectImageUtil.selectImageMultiple(CreateWeiboActivity.this,
                                    publishHelper.getAddedTempImagelist(),
                                    publishHelper.getVideoFile() == null ? 9 : (9 - 1));
                        }
                        break;
                    case 1: // 视频拍摄
                        if (canAddedVideo()) {
                            if (publishHelper.getVideoFile() != null) {
                                // An already attached video is replaced only after the user
                                // confirms; the result then arrives through onActivityResult.
                                new PromptOkCancel(CreateWeiboActivity.this) {
                                    @Override
                                    protected void onOk() {
                                        Intent intent = new Intent(CreateWeiboActivity.this, VideoRecordActivity.class);
                                        CreateWeiboActivity.this.startActivityForResult(intent, AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA);
                                    }
                                }.show(R.string.prompt, R.string.confirm_replace_video);
                            } else {
                                Intent intent = new Intent(CreateWeiboActivity.this, VideoRecordActivity.class);
                                startActivityForResult(intent, AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA);
                            }
                        }
                        break;
                    case 2: // 视频选择
                        if (canAddedVideo()) {
                            if (publishHelper.getVideoFile() != null) {
                                new PromptOkCancel(CreateWeiboActivity.this) {
                                    @Override
                                    protected void onOk() {
                                        Intent intent = new Intent(CreateWeiboActivity.this, VideoSelectActivity.class);
                                        CreateWeiboActivity.this.startActivityForResult(intent, AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM);
                                    }
                                }.show(R.string.prompt, R.string.confirm_replace_video);
                            } else {
                                Intent intent = new Intent(CreateWeiboActivity.this, VideoSelectActivity.class);
                                startActivityForResult(intent, AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM);
                            }
                        }
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Rebuilds the whole attachment strip from the helper's state. Each image gets a tile with its
     * own delete handler. The video tile, if there is one, is inserted at index 0 so it comes
     * before the images.
     */
    private void setSelectedImageLisAndVideo() {
        llAddedImageContainer.removeAllViews();
        if (publishHelper.getAddedTempImagelist().size() == 0
                && publishHelper.getVideoFile() == null)
            return;
        // 图片
        for (final IImage image : publishHelper.getAddedTempImagelist()) {
            final View view = View.inflate(this, R.layout.item_added_image, null);
            ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
            ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
            LoadImageUtil.loadImage(this, image.getDisplayPath(), R.drawable.default_attach_image, R.drawable.default_attach_image, ivImage);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete handler captures its own tile view and image, so it removes
                    // exactly that pair. The strip hides once neither images nor a video are left.
                    llAddedImageContainer.removeView(view);
                    publishHelper.getAddedTempImagelist().remove(image);
                    if (publishHelper.getAddedTempImagelist().size() == 0
                            && publishHelper.getVideoFile() == null)
                        llAddedImageContainer.setVisibility(View.GONE);
                }
            });
            llAddedImageContainer.addView(view, addedImageLp);
        }
        // 视频
        if (publishHelper.getVideoFile() != null) {
            final View view = View.inflate(this, R.layout.item_added_image, null);
            ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
            ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
            LoadImageUtil.loadImage(this,
                    publishHelper.getVideoFile().getImageUrl(),
                    R.drawable.default_attach_image,
                    R.drawable.default_attach_image,
                    ivImage);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llAddedImageContainer.removeView(view);
                    // Removing the video only clears the helper's reference; the uploaded file is
                    // not touched here.
                    publishHelper.setVideoFile(null);
                    if (publishHelper.getAddedTempImagelist().size() == 0
                            && publishHelper.getVideoFile() == null)
                        llAddedImageContainer.setVisibility(View.GONE);

                }
            });

            ImageView ivPlayVideo = (ImageView) view.findViewById(R.id.iv_play_video);
            ivPlayVideo.setVisibility(View.VISIBLE);
            // Playback uses the local temporary path kept after upload, so a video restored from a
            // draft plays from the path saved with it.
            ivPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftInput();
                    hideBottomContainer();
                    Intent intent = new Intent(CreateWeiboActivity.this, PlayVideoActivity.class);
                    AttachVideo videoFile = publishHelper.getVideoFile();
                    intent.putExtra("title", videoFile.getName());
                    intent.putExtra("url",
                            videoFile.getTempLocalPath());
                    CreateWeiboActivity.this.startActivity(intent);
                }
            });

            llAddedImageContainer.addView(view, 0, addedImageLp);
        }
        if (publishHelper.getAddedTempImagelist().size() <= 0
                && publishHelper.getVideoFile() == null) {
            llAddedImageContainer.setVisibility(View.GONE);
        } else {
            llAddedImageContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateSyncToOrgCountPromptView() {
        publishHelper.getSyncToOrgList().size();
    }

    private long requesterId;

    /**
     * Results insert text at the cursor of the helper's field or update helper state. Each branch
     * acts only on its own success result code, except SYNC_TO, which refreshes the prompt
     * whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EditText edtContent = publishHelper.getEdtContent();
        switch (requestCode) {
            case AppConfig.RequestCode.ADD_TOPIC:
                if (resultCode == AppConfig.ResultCode.CHOOSE_TOPIC_OK) {
                    int cursor = edtContent.getSelectionStart();
                    String topic = data.getStringExtra("topic");
                    edtContent.getText().insert(cursor, topic);
                }
                break;
            case AppConfig.RequestCode.SYNC_TO:
                if (resultCode == AppConfig.ResultCode.CHOOSE_SYNC_LIST_OK) {
                    ArrayList orgList = (ArrayList) data.getSerializableExtra("org_list");
                    publishHelper.setSyncToOrgList(orgList);
                }
                updateSyncToOrgCountPromptView();
                break;
            case AppConfig.RequestCode.ADD_AT:
                if (resultCode == AppConfig.ResultCode.CHOOSE_AT_OK) {
                    // Each member becomes "@name(id) " with a trailing space. For example, two
                    // members give "@A(1) @B(2) ", which is inserted as one block at the cursor.
                    ArrayList<MemberItem> members = (ArrayList<MemberItem>) data.getSerializableExtra("members");
                    String content = "";
                    for (MemberItem member : members) {
                        content += "@" + member.getEmployee().getName() + "(" + member.getEmployee().getId() + ") ";
                    }
                    edtContent.getText().insert(edtContent.getSelectionStart(), content);
                }
                break;
            // Recorded and chosen videos follow the same path: the file is uploaded, and its
            // thumbnail path is used for display.
            case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA: // 视频录制
                if (resultCode == RESULT_OK) {
                    VideoInFolder videoInfo = (VideoInFolder) data.getSerializableExtra("video_in_folder");
                    uploadVideo(videoInfo.getThumbImagePathForDisplay(), new File(videoInfo.getPath()));
                }
                break;
            case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM: // 视频选择
                if (resultCode == RESULT_OK) {
                    VideoInFolder videoInfo = (VideoInFolder) data.getSerializableExtra("video_in_folder");
                    uploadVideo(videoInfo.getThumbImagePathForDisplay(), new File(videoInfo.getPath()));
                }
                break;
        }
    }

    /**
     * Uploads the video in the background with a loading view. The keyboard stays forced hidden
     * until the upload finishes, and then it is allowed again. On success, the returned
     * AttachVideo gets the thumbnail path and the local file path, replaces any earlier video, and
     * the strip is rebuilt.
     */
    private void uploadVideo(final String thumbPath, final File video) {
        uploadVideoTask = new BizDataAsyncTask<AttachVideo>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                SoftInputUtil.setSoftInputAlwaysHidden(CreateWeiboActivity.this);
                super.onPreExecute();
            }

            @Override
            protected AttachVideo doExecute() throws ZYException, BizFailure {
                return WeiboBiz.uploadVideo(video);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                SoftInputUtil.setSoftInputAlwaysVisiable(CreateWeiboActivity.this);
                // Clearing the field marks that no upload is running; onBackPressed and onResume
                // both check it.
                uploadVideoTask = null;
            }

            @Override
            protected void onExecuteSucceeded(AttachVideo attachVideo) {
                attachVideo.setImageUrl(thumbPath);
                attachVideo.setTempLocalPath(video.getAbsolutePath());
                publishHelper.setVideoFile(attachVideo);
                setSelectedImageLisAndVideo();
            }
        };
        uploadVideoTask.execute();
    }

    /**
     * Non-null while an upload is in progress; it is set in uploadVideo and cleared in the task's
     * onPostExecute.
     */
    private BizDataAsyncTask<AttachVideo> uploadVideoTask;

    /**
     * Leaving is refused while a video upload is running. With nothing entered, the screen closes
     * at once. Otherwise the user chooses between saving a draft, which is built by initDraft,
     * stored by WeiboDraftDao and announced on EventBus, and discarding the content.
     */
    @Override
    public void onBackPressed() {
        hideSoftInput();
        hideBottomContainer();
        if (uploadVideoTask != null && !uploadVideoTask.isCancelled()) {
            App.Logger.t(this, R.string.uploading_video_please_waiting);
            return;
        }
        // "Empty" means no text, no sync organizations, no images, no voice clip, no video and no
        // cloud files; the mark toggle does not count as content.
        if (StringUtil.isEmpty(publishHelper.getEdtContent().getText().toString())
                && (publishHelper.getSyncToOrgList() == null || publishHelper.getSyncToOrgList().size() <= 0)
                && publishHelper.getAddedTempImagelist().size() <= 0 && publishHelper.getAudioFile() == null
                && publishHelper.getVideoFile() == null && publishHelper.getAddedTempCloudFilelist().size() <= 0) {
            finish();
        } else {
            new PromptOkCancel(this) {
                @Override
                protected void onOk() {
                    publishHelper.initDraft();
                    WeiboDraftDao.getInstance().insertOrUpdateOneDraft(publishHelper.getDraft());
                    EventBus.getDefault().post(new OnUpdateOneWeiboDraftEvent(publishHelper.getDraft()));
                    CreateWeiboActivity.this.finish();
                }

                @Override
                protected void onCancel() {
                    CreateWeiboActivity.this.finish();
                }
            }.show(R.string.prompt, R.string.save_to_draft_or_not, R.string.save, R.string.not_save);
        }
    }

    /**
     * Hands the record button to RecordVoiceView and reacts to its callbacks. A finished recording
     * becomes a ZYAudio whose URL is the file prefix plus the absolute path. An existing clip is
     * replaced only after confirmation, and in comment mode the mark option is hidden while a clip
     * is attached.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initRecordModule() {
        btnRecord = (Button) findViewById(R.id.btn_record);
        recordVoiceView = (RecordVoiceView) findViewById(R.id.record_voice);
        recordVoiceView.setup(btnRecord);
        recordVoiceView.setCallback(new RecordVoiceView.RecordVoiceViewCallback() {
            @Override
            public void onRecordFinshed(final int recordTime, final File audio) {
                if (publishHelper.getAudioFile() != null) {
                    new PromptOkCancel(CreateWeiboActivity.this) {
                        @Override
                        protected void onOk() {
                            ZYAudio audioFile = new ZYAudio();
                            audioFile.setFileName(audio.getName());
                            audioFile.setDuration(recordTime);
                            audioFile.setAudioUrl(LoadImageUtil.PREFIX_FILE + audio.getAbsolutePath());
                            llAaudio.setVisibility(View.VISIBLE);
                            if (publishHelper.getAction() == AppConfig.ActionCode.COMMENT_WEIBO)
                                llMarkModule.setVisibility(View.GONE);
                            publishHelper.setAudioFile(audioFile);
                            setVoiceView(audioFile, rlAudio);
                        }
                    }.show(R.string.prompt, R.string.audio_replace_prompt);
                } else {
                    ZYAudio audioFile = new ZYAudio();
                    audioFile.setFileName(audio.getName());
                    audioFile.setDuration(recordTime);
                    audioFile.setAudioUrl(LoadImageUtil.PREFIX_FILE + audio.getAbsolutePath());
                    llAaudio.setVisibility(View.VISIBLE);
                    if (publishHelper.getAction() == AppConfig.ActionCode.COMMENT_WEIBO)
                        llMarkModule.setVisibility(View.GONE);
                    publishHelper.setAudioFile(audioFile);
                    setVoiceView(audioFile, rlAudio);
                }
            }

            @Override
            public void onPreRecord() {
                // Any playing clip is stopped before recording starts, so playback and recording
                // do not overlap.
                btnRecord.setText(R.string.up_finish_record);
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_pre);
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
     * Shows the duration in seconds, for example 12 becomes 12". The clip and its three state
     * icons are stored as tags on the container, so the shared click listener can find them
     * without extra fields.
     */
    private void setVoiceView(ZYAudio audio, RelativeLayout rlAudio) {
        ImageView ivStartPlay = (ImageView) rlAudio.findViewById(R.id.iv_audio_start_play);
        RotatableImageView ivLoading = (RotatableImageView) rlAudio.findViewById(R.id.iv_audio_loading);
        AudioPlayingImageView ivPlaying = (AudioPlayingImageView) rlAudio.findViewById(R.id.iv_audio_playing);
        TextView tvDuration = (TextView) rlAudio.findViewById(R.id.tv_audio_durantion);

        rlAudio.setVisibility(View.VISIBLE);
        tvDuration.setText(audio.getDuration() + "\"");

        rlAudio.setTag(TAG_START_PLAY_IMAGE_VIEW, ivStartPlay);
        rlAudio.setTag(TAG_PLAYING_IMAGE_VIEW, ivPlaying);
        rlAudio.setTag(TAG_AUDIO_LOADING_IMAGE_IVEW, ivLoading);
        rlAudio.setTag(TAG_AUDIO_OBJECT, audio);
        rlAudio.setOnClickListener(onAudioClicklistener);
    }

    /**
     * Passes the tagged clip to the shared player singleton. On each status change, the IDLE,
     * PLAYING and LOADING states are each shown by exactly one of the play icon, the playing
     * animation or the loading spinner.
     */
    private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final ZYAudio audio = (ZYAudio) view.getTag(TAG_AUDIO_OBJECT);
            final ImageView ivStartPlay = (ImageView) view.getTag(TAG_START_PLAY_IMAGE_VIEW);
            final AudioPlayingImageView ivPlaying = (AudioPlayingImageView) view.getTag(TAG_PLAYING_IMAGE_VIEW);
            final RotatableImageView ivLoading = (RotatableImageView) view.getTag(TAG_AUDIO_LOADING_IMAGE_IVEW);
            ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
                @Override
                public void onAudioStatusChange(ZYAudio newerAudio) {
                    if (newerAudio.getStatus() == ZYAudio.AudioStatus.IDLE) {
                        ivStartPlay.setVisibility(View.VISIBLE);
                        ivPlaying.hide();
                        ivLoading.hideFinishAnim();
                    } else if (newerAudio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
                        ivStartPlay.setVisibility(View.GONE);
                        ivPlaying.show();
                        ivLoading.hideFinishAnim();
                    } else if (newerAudio.getStatus() == ZYAudio.AudioStatus.LOADING) {
                        ivStartPlay.setVisibility(View.GONE);
                        ivPlaying.hide();
                        ivLoading.showStartAnim();
                    }
                }
            });
        }
    };

    /**
     * Panels left open when another screen was shown are closed. The keyboard is allowed again
     * unless an upload is running or the user is coming back from the cloud chooser; in that case
     * the cloud-file panel is reopened and the keyboard kept hidden, once, before the flag is
     * cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (llEmojiController.isSelected()) {
            hideEmojiContainer();
            llEmojiController.setSelected(false);
        }
        if (rlAddCloudFile.isSelected()) {
            hideCloudFileContainer();
            rlAddCloudFile.setSelected(false);
        }
        if (uploadVideoTask == null && !isBackForChooseCloudFile) {
            SoftInputUtil.setSoftInputAlwaysVisiable(this);
        }
        if (isBackForChooseCloudFile) {
            showBottomContainer();
            showCloudFileContainer();
            rlAddCloudFile.setSelected(true);
            SoftInputUtil.setSoftInputAlwaysHidden(this);
            isBackForChooseCloudFile = false;
        }

    }

    /**
     * Stops shared audio playback so it does not continue after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZYAudioPlayer.getInstance().resetPlayer();
    }


    /**
     * The emoji fragment edits the helper's field directly, at the current cursor position.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(publishHelper.getEdtContent());
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(publishHelper.getEdtContent(), emojicon);
    }

    /**
     * The emoji grid gets the cached keyboard height, so it takes exactly the space the keyboard
     * used.
     */
    private void showEmojiContainer() {
        int height = AppLocalCache.getLastKeyboardHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llEmojiContainer.getLayoutParams();
        params.height = height;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        llEmojiContainer.setLayoutParams(params);
        llEmojiContainer.setVisibility(View.VISIBLE);
    }

    private void hideEmojiContainer() {
        llEmojiContainer.setVisibility(View.GONE);
    }

    private void showCloudFileContainer() {
        int height = AppLocalCache.getLastKeyboardHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llCloudFileContainer.getLayoutParams();
        params.height = height;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        llCloudFileContainer.setLayoutParams(params);
        llCloudFileContainer.setVisibility(View.VISIBLE);
    }

    private void hideCloudFileContainer() {
        llCloudFileContainer.setVisibility(View.GONE);
    }

    /**
     * The height is read before the keyboard is hidden, so the panel opens at the last measured
     * keyboard height and the layout does not change size.
     */
    private void showBottomContainer() {
        int height = AppLocalCache.getLastKeyboardHeight();
        hideSoftInput();
        LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) flBottomContainer.getLayoutParams();
        params.height = height;
        params.width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
        flBottomContainer.setLayoutParams(params);
        flBottomContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both panel views and the panel, and also clears both toggle states, so the next tap on
     * either control opens its panel again.
     */
    private void hideBottomContainer() {
        llEmojiContainer.setVisibility(View.GONE);
        llCloudFileContainer.setVisibility(View.GONE);
        flBottomContainer.setVisibility(View.GONE);
        rlAddCloudFile.setSelected(false);
        llEmojiController.setSelected(false);
    }

    private void hideSoftInput() {
        mInputManager.hideSoftInputFromWindow(publishHelper.getEdtContent().getWindowToken(), 0);
    }

    /**
     * Posted to the field's queue so the request runs after pending layout and focus changes have
     * been handled.
     */
    private void showSoftInput() {
        publishHelper.getEdtContent().post(new Runnable() {
            @Override
            public void run() {
                mInputManager.showSoftInput(publishHelper.getEdtContent(), 0);
            }
        });
    }

    public boolean isSoftInputShown() {
        return getSupportSoftInputHeight() != 0;
    }

    /**
     * Keyboard height is the root view's height minus the bottom of the visible frame. For
     * example, a root height of 1920 with a frame bottom of 1100 gives 820, which is cached. A
     * value of 0 means the keyboard is hidden; negative values are only logged.
     */
    private int getSupportSoftInputHeight() {
        Rect r = new Rect();
		/*
		 * decorView是window中的最顶层view，可以从window中通过getDecorView获取到decorView。
		 * 通过decorView获取到程序显示的区域，包括标题栏，但不包括状态栏。
		 */
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // 获取屏幕的高度
        int screenHeight = getWindow().getDecorView().getRootView().getHeight();
        int softInputHeight = screenHeight - r.bottom;

        if (softInputHeight < 0) {
            Log.w("LQR", "EmotionKeyboard--Warning: value of softInputHeight is below zero!");
        }

        // 存一份到本地
        if (softInputHeight > 0) {
            AppLocalCache.saveLastKeyboardHeight(softInputHeight);
        }
        return softInputHeight;
    }

    /**
     * Fixes the content area at its current pixel height and removes its weight, so it keeps its
     * size while the keyboard and the bottom panel swap. The params are changed in place and take
     * effect at the next layout pass.
     */
    private void lockContentHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llContent.getLayoutParams();
        params.height = llContent.getHeight();
        params.weight = 0.0f;
    }

    /**
     * Restores weight 1 after 200ms, so the content area fills the remaining space again once the
     * swap has settled.
     */
    public void unlockContentHeightDelayed() {
        publishHelper.getEdtContent().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout.LayoutParams) llContent.getLayoutParams()).weight = 1.0f;
            }
        }, 200L);
    }

    private View parentLayout; // 软件盘布局

    /**
     * After every global layout, the keyboard is measured, and any non-zero height is cached for
     * sizing the bottom panels.
     */
    private void measureSoftInputHeight() {
        parentLayout = findViewById(R.id.root_view);
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int measureSoftKeyboard = SoftInputUtil.measureSoftKeyboard(CreateWeiboActivity.this);
                if (measureSoftKeyboard != 0)
                    AppLocalCache.saveLastKeyboardHeight(measureSoftKeyboard);
            }
        });
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        // Only the result of this screen's own selector request is applied; the picked list
        // replaces the helper's image list as a whole.
        if (requesterId == event.getRequesterId()) {
            publishHelper.setAddedTempImagelist(event.getImageList());
            setSelectedImageLisAndVideo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectCloudFileEvent(OnSelectedCloudFileOkEvent events) {
        // The flag is set before the id check, so any selection event makes the next onResume
        // reopen the cloud-file panel.
        isBackForChooseCloudFile = true;
        if (cloudFileRequestId != events.getRequestId()) {
            return;
        }

        // The chooser's selection replaces the current list completely. The badge and the add-more
        // header follow the same rules as a removal, with the header hidden at exactly 9 files.
        cloudNodes.clear();
        cloudNodes.addAll(events.getSelectedCloudFileList());
        cloudFileAdapter.notifyDataSetChanged();
        if (cloudNodes.size() == 0) {
            tvCloudFileCount.setVisibility(View.INVISIBLE);
        } else {
            tvCloudFileCount.setVisibility(View.VISIBLE);
            tvCloudFileCount.setText(cloudNodes.size() + "");
        }
        if (cloudNodes.size() == 9) {
            llHeaderView.setVisibility(View.GONE);
        } else {
            llHeaderView.setVisibility(View.VISIBLE);
        }
        publishHelper.setAddedTempCloudFilelist(cloudNodes);
    }
}
