/*
 * Shows one post in full, with its author, text, media, voice clip, attachments and any forwarded
 * post, above three tabs that list forwards, comments and likes. onCreate reads either a
 * serialized Weibo or a bare id from the intent, and loadWeiboDetail always fetches fresh details
 * before init builds the views, so no view field is set until that fetch succeeds. Each tab exists
 * twice, once inline and once in a sticky header that onScrolling shows when the inline row
 * scrolls up to the top, and switchView keeps both copies selected together. A like tap changes
 * the local copy and the database first and then calls the server, while EventBus handlers patch
 * the counts, the forward list and the comment list when other screens report changes.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.android.view.ninegrid.NineGridView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.SharedSource;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;
import com.talnetec.ixvaren.ui.home.action.TranspondWeiboAdapter1;
import com.talnetec.ixvaren.ui.home.action.TranspondWeiboListView;
import com.talnetec.ixvaren.ui.home.action.WeiboCommentAdapter1;
import com.talnetec.ixvaren.ui.home.action.WeiboCommentListView;
import com.talnetec.ixvaren.ui.home.action.WeiboDetailScrollView;
import com.talnetec.ixvaren.ui.home.action.WeiboLikedUserAdapter1;
import com.talnetec.ixvaren.ui.home.action.WeiboLikedUserListView;
import com.talnetec.ixvaren.ui.home.action.RefreshableListView;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateCommentEvent;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;
import com.talnetec.ixvaren.ui.home.event.TransferWeiboEvent;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.util.WeiboMoreOperationUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;
import com.talnetec.ixvaren.widget.WeiboAttachFilesView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeiboDetailActivity1 extends BaseSensorHeaderActivity implements WeiboDetailScrollView.OnScrollingListener, WeiboDetailScrollView.onScrolledToBottomListener {
    /**
     * Group context passed only to the more-operations dialog; it stays -1 unless the intent
     * carried a full weibo together with a group_id extra.
     */
    private int groupId = -1;
    /**
     * Null on an id-only launch until the fetch fills it; the fetch replaces it in every case, and
     * event handlers may swap it later.
     */
    private Weibo weibo;
    /**
     * Id used for the fetch only when the intent had no weibo extra; it is 0 if neither extra was
     * present.
     */
    private int WeiboId;
    private WeiboDao weiboDao = WeiboDao.getInstance();
    /**
     * One adapter instance is shared by the main media grid and the forwarded post's grid, because
     * both are filled through setVideoAndPicView.
     */
    private HomeAdapter1.NineGridImageAdapter nineGridImageAdapter = new HomeAdapter1.NineGridImageAdapter();
    private LinearLayout llTabContainer;
    private WeiboDetailScrollView scrollView;
    /**
     * Copy of the tab row pinned at the top, visible only while the inline row has scrolled up to
     * it.
     */
    private LinearLayout llSticky;

    private TextView tvTranspondTab;
    private TextView tvCommentTab;
    private TextView tvLikeTab;
    private TextView tvTranspondTabInSticky;
    private TextView tvCommentTabInSticky;
    private TextView tvLikeTabInSticky;

    /**
     * Reused buffer for the tab row's window position, so onScrolling allocates nothing per scroll
     * event.
     */
    private int[] tabLocation = new int[2];
    /**
     * Screen y of the scroll view's top edge, measured once after layout; the inline tab row
     * counts as pinned when its y reaches this value.
     */
    private int stickyTabHeaderIndex;

    private LinearLayout llTranspondContent;
    private LinearLayout llCommentContent;
    private LinearLayout llLikeContent;

    private TranspondWeiboListView lvTranspond;
    private WeiboCommentListView lvComment;
    private WeiboLikedUserListView lvLike;
    private List<BaseModel> transpondWeiboList = new ArrayList<>();
    private List<BaseModel> commentList = new ArrayList<>();
    private List<BaseModel> likeUserList = new ArrayList<>();
    private TranspondWeiboAdapter1 transpondAdapter;
    private WeiboCommentAdapter1 commentAdapter;
    private WeiboLikedUserAdapter1 likeAdapter;

    private TextView curSelectedTabView;
    private TextView curSelectedTabViewInSticky;
    /**
     * 0 means no tab has been chosen yet. Otherwise it holds whichever of the six tab ids, inline
     * or sticky, was last passed to switchView. The cur* fields below always describe the same tab
     * and are reassigned together, and curDisplayedListView stays null until the first switchView
     * call.
     */
    private int curSelectedTabViewId;
    private LinearLayout curDisplayedContentView;
    private RefreshableListView curDisplayedListView;
    private BaseAdapter curAdapter;


    private ImageView ivLike;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_detail1);
        setHeaderCenterTextRes(R.string.weibo_body);
        setHeaderRightBgRes(R.drawable.weibo_detail_more_selector);

        // There are two ways in: a full serialized weibo with an optional group id, or only its
        // id. Either way loadWeiboDetail refetches the post.
        Intent intent = getIntent();
        if (intent.hasExtra("weibo")) {
            weibo = (Weibo) intent.getSerializableExtra("weibo");
            groupId = intent.getIntExtra("group_id", -1);
        } else if (intent.hasExtra("weibo_id")) {
            WeiboId = intent.getIntExtra("weibo_id", 0);
        }
        loadWeiboDetail();
    }

    /**
     * Only ever called with one of the six tab ids. An inline id and its sticky twin map to the
     * same tab, so tapping either header selects both copies.
     */
    private void switchView(int newViewId) {
        // Tapping the tab that is already selected switches nothing. If the sticky header is
        // showing, the scroll view is asked to bring the inline tab row back into view, and then
        // the current list reloads its newest page through refreshNew.
        if (curSelectedTabViewId != 0) {
            if (curSelectedTabViewId == newViewId) {
                if (llSticky.getVisibility() == View.VISIBLE) {
                    scrollView.requestChildFocus(scrollView.getChildAt(0), llTabContainer);
                }
                curDisplayedListView.refreshNew();
                return;
            } else {
                // When switching away, both copies of the old tab lose their selection and its
                // content is hidden before the fields are pointed at the new tab.
                curSelectedTabView.setSelected(false);
                curSelectedTabViewInSticky.setSelected(false);
                curDisplayedContentView.setVisibility(View.GONE);
            }
        }

        curSelectedTabViewId = newViewId;
        switch (curSelectedTabViewId) {
            case R.id.tv_transpond_tab:
            case R.id.tv_sticky_transpond_tab:
                curSelectedTabView = tvTranspondTab;
                curSelectedTabViewInSticky = tvTranspondTabInSticky;
                curDisplayedContentView = llTranspondContent;
                curDisplayedListView = lvTranspond;
                curAdapter = transpondAdapter;
                break;
            case R.id.tv_comment_tab:
            case R.id.tv_sticky_comment_tab:
                curSelectedTabView = tvCommentTab;
                curSelectedTabViewInSticky = tvCommentTabInSticky;
                curDisplayedContentView = llCommentContent;
                curDisplayedListView = lvComment;
                curAdapter = commentAdapter;
                break;
            case R.id.tv_like_tab:
            case R.id.tv_sticky_like_tab:
                curSelectedTabView = tvLikeTab;
                curSelectedTabViewInSticky = tvLikeTabInSticky;
                curDisplayedContentView = llLikeContent;
                curDisplayedListView = lvLike;
                curAdapter = likeAdapter;
                break;
        }
        curSelectedTabView.setSelected(true);
        curSelectedTabViewInSticky.setSelected(true);
        curDisplayedContentView.setVisibility(View.VISIBLE);
        // Adapters are attached lazily, the first time a tab is shown, so the lists of tabs that
        // are never opened stay unbound.
        if (curDisplayedListView.getAdapter() == null) {
            curDisplayedListView.setAdapter(curAdapter);
        }
    }

    /**
     * Builds the whole screen from the loaded weibo. It must run only after weibo is non-null, so
     * it is called from the load task's success hook rather than from onCreate. The list views and
     * adapters receive the weibo here so that their own loading can refer to it.
     */
    private void init() {
        llTabContainer = (LinearLayout) findViewById(R.id.ll_tab_container);
        scrollView = (WeiboDetailScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnScrollingListener(this);
        scrollView.setOnScrolledToBottomListener(this);

        llSticky = (LinearLayout) findViewById(R.id.ll_sticky);

        llTranspondContent = (LinearLayout) findViewById(R.id.ll_transpond);
        llCommentContent = (LinearLayout) findViewById(R.id.ll_comment);
        llLikeContent = (LinearLayout) findViewById(R.id.ll_like);

        lvTranspond = (TranspondWeiboListView) findViewById(R.id.lv_transpond);
        lvTranspond.setWeibo(weibo);

        lvComment = (WeiboCommentListView) findViewById(R.id.lv_comment);
        lvComment.setWeibo(weibo);

        transpondAdapter = new TranspondWeiboAdapter1(transpondWeiboList, this);
        transpondAdapter.setWeibo(weibo);

        lvLike = (WeiboLikedUserListView) findViewById(R.id.lv_like);
        lvLike.setWeibo(weibo);


        commentAdapter = new WeiboCommentAdapter1(commentList, this);
        commentAdapter.setWeibo(weibo);
        likeAdapter = new WeiboLikedUserAdapter1(likeUserList, this);
        likeAdapter.setWeibo(weibo);

        // Inline tabs are looked up inside llTabContainer and sticky ones inside llSticky, because
        // each copy is a separate view with its own id.
        tvTranspondTab = (TextView) llTabContainer.findViewById(R.id.tv_transpond_tab);
        tvTranspondTabInSticky = (TextView) llSticky.findViewById(R.id.tv_sticky_transpond_tab);
        tvCommentTab = (TextView) llTabContainer.findViewById(R.id.tv_comment_tab);
        tvCommentTabInSticky = (TextView) llSticky.findViewById(R.id.tv_sticky_comment_tab);

        tvLikeTab = (TextView) llTabContainer.findViewById(R.id.tv_like_tab);
        tvLikeTabInSticky = (TextView) llSticky.findViewById(R.id.tv_sticky_like_tab);

        ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        LoadImageUtil.loadImage(WeiboDetailActivity1.this,
                weibo.getUserface(),
                R.drawable.default_avatar,
                R.drawable.default_avatar,
                ivAvatar);
        // The activity is the click listener for the avatar, the three action buttons and the six
        // tabs, and onClick dispatches them by view id.
        ivAvatar.setOnClickListener(this);

        TextView tvName = (TextView) findViewById(R.id.tv_name);
        tvName.setText(weibo.getUsername());

        TextView tvTimeAndFrom = (TextView) findViewById(R.id.tv_time_and_from);
        // Converted post time, two spaces, then the post's source string.
        tvTimeAndFrom.setText(DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " + weibo.getFromString());

        TextView tvWeiboContent = (TextView) findViewById(R.id.tv_weibo_content);
        WeiboContentUtil.setWeiboDetailContent(WeiboDetailActivity1.this, weibo, tvWeiboContent, false);

        View showAppDetail = findViewById(R.id.tv_show_app_detail);
        setShowAppDetailView(showAppDetail, weibo);

        NineGridView videoAndPicGridView = (NineGridView) findViewById(R.id.nine_grid_view);
        setVideoAndPicView(weibo, videoAndPicGridView);

        View voiceView = findViewById(R.id.voice_view);
        setVoiceView(weibo, voiceView);

        WeiboAttachFilesView attachFileListView = (WeiboAttachFilesView) findViewById(R.id.attach_file_list);
        setAttachFilesView(weibo, attachFileListView);

        // Shown only when the post forwarded another post that has since been deleted; in that
        // case setVideoAndPicView and setAttachFilesView also hide the top-level media and files.
        TextView promptView = (TextView) findViewById(R.id.tv_prompt_trans_weibo_is_del);
        if (weibo.isTransWbHasDel()) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            promptView.setVisibility(View.GONE);
        }

        View transpondView = findViewById(R.id.transpond_weibo_view);
        setTranspondWeibo(weibo, transpondView);

        findViewById(R.id.ll_wb_action_transpond).setOnClickListener(this);
        findViewById(R.id.ll_wb_action_comment).setOnClickListener(this);
        findViewById(R.id.ll_wb_action_like).setOnClickListener(this);

        ivLike = (ImageView) findViewById(R.id.iv_like);
        // The like icon starts from the loaded state, and changeLikeStatus keeps it in step on
        // each tap.
        ivLike.setSelected(weibo.hasLike());

        updateWeiboActionCountViews();

        tvTranspondTab.setOnClickListener(this);
        tvTranspondTabInSticky.setOnClickListener(this);
        tvCommentTab.setOnClickListener(this);
        tvCommentTabInSticky.setOnClickListener(this);
        tvLikeTab.setOnClickListener(this);
        tvLikeTabInSticky.setOnClickListener(this);
    }

    /**
     * Fetches the post off the main thread through BizDataAsyncTask. doExecute overwrites the
     * weibo field with the server copy, which may be null.
     */
    private void loadWeiboDetail() {
        BizDataAsyncTask<Void> weiboDetailLoadTask = new BizDataAsyncTask<Void>(
                (SimpleLoadingView) getSimpleLoadingView()
                        .setDefaultLoadingBgColor(0xffe5e5e5)) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Prefers the id of a weibo passed in the intent; only a launch with a bare
                // weibo_id falls back to WeiboId.
                int weiboId = weibo == null ? WeiboId : weibo.getWeiboId();
                weibo = WeiboBiz.getWeiboDetail(weiboId);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A null result closes the screen and reports false to the base class. Only a
                // non-null weibo is reported as true, and the success hook below, which calls
                // init, needs that weibo.
                if (weibo == null) {
                    WeiboDetailActivity1.this.finish();
                    super.onPostExecute(false);
                } else {
                    super.onPostExecute(true);
                }
            }

            @Override
            protected void onExecuteSucceeded(Void t) {
                init();
                // The reference position of the tab row and the default tab both need laid-out
                // views, so they are posted to run after the views built by init have been
                // measured.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[2];
                        scrollView.getLocationOnScreen(location);
                        // location[1] is the screen y of the scroll view's top edge, and
                        // onScrolling compares the tab row against it.
                        stickyTabHeaderIndex = location[1];
                        // The comment tab is the one selected when the screen opens.
                        switchView(R.id.tv_comment_tab);
                    }
                });
            }
        };
        weiboDetailLoadTask.execute();
    }

    /**
     * 视频和图片
     */
    private void setVideoAndPicView(Weibo weibo, NineGridView gridView) {
        // Media show here only for an original post with a non-empty list. A post that forwards
        // another, or whose forwarded post was deleted, keeps this grid hidden, and the forwarded
        // post's own media go into the grid inside the forward block instead.
        if (weibo.getTranspond() == null && !weibo.isTransWbHasDel() && weibo.getVideoAndPicList().size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(nineGridImageAdapter);
            gridView.setData(weibo.getVideoAndPicList());
        } else {
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Keys for View.setTag(int, Object), which must be resource ids. These string ids serve only
     * as unique keys, and their text plays no part.
     */
    private static final int TAG_START_PLAY_IMAGE_VIEW = R.string.address;
    private static final int TAG_PLAYING_IMAGE_VIEW = R.string.all;
    private static final int TAG_AUDIO_LOADING_IMAGE_IVEW = R.string.agree;
    private static final int TAG_AUDIO_OBJECT = R.string.about;

    /**
     * One listener shared by every voice view. It finds the audio and its three indicator views
     * through the tags set in setVoiceView, so the same code drives both the main voice view and
     * the forwarded one.
     */
    private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
            final ImageView ivStartPlay = (ImageView) v.getTag(TAG_START_PLAY_IMAGE_VIEW);
            final AudioPlayingImageView ivPlaying = (AudioPlayingImageView) v.getTag(TAG_PLAYING_IMAGE_VIEW);
            final RotatableImageView audioLoadingImageView = (RotatableImageView) v.getTag(TAG_AUDIO_LOADING_IMAGE_IVEW);
            // The player reports each status change back here. IDLE shows the play icon, PLAYING
            // shows the playing animation, LOADING shows the spinner, and any other status leaves
            // the views as they are.
            ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
                @Override
                public void onAudioStatusChange(ZYAudio audio) {
                    if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
                        ivStartPlay.setVisibility(View.VISIBLE);
                        ivPlaying.hide();
                        audioLoadingImageView.hideFinishAnim();
                    } else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
                        ivStartPlay.setVisibility(View.GONE);
                        ivPlaying.show();
                        audioLoadingImageView.hideFinishAnim();
                    } else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
                        ivStartPlay.setVisibility(View.GONE);
                        ivPlaying.hide();
                        audioLoadingImageView.showStartAnim();
                    }
                }
            });
        }
    };

    /**
     * Hidden when the post has no audio. Otherwise it fills the duration text and stores the audio
     * and its indicator views as tags for onAudioClicklistener.
     */
    private void setVoiceView(Weibo weibo, View voiceView) {
        final ZYAudio audio = weibo.getAudio();
        if (audio == null) {
            voiceView.setVisibility(View.GONE);
        } else {
            voiceView.setVisibility(View.VISIBLE);
            TextView tvDurantion = (TextView) voiceView.findViewById(R.id.tv_audio_durantion);
            ImageView ivStartPlay = (ImageView) voiceView.findViewById(R.id.iv_start_play);
            RotatableImageView audioLoadingImageView = (RotatableImageView) voiceView.findViewById(R.id.iv_loading);
            AudioPlayingImageView ivPlaying = (AudioPlayingImageView) voiceView.findViewById(R.id.iv_audio_playing);
            // A duration of 12 is shown as 12 followed by a double quote mark.
            tvDurantion.setText(audio.getDuration() + "\"");
            voiceView.setTag(TAG_START_PLAY_IMAGE_VIEW, ivStartPlay);
            voiceView.setTag(TAG_PLAYING_IMAGE_VIEW, ivPlaying);
            voiceView.setTag(TAG_AUDIO_LOADING_IMAGE_IVEW, audioLoadingImageView);
            voiceView.setTag(TAG_AUDIO_OBJECT, audio);
            voiceView.setOnClickListener(onAudioClicklistener);
        }

    }

    /**
     * 附件
     */
    private void setAttachFilesView(Weibo weibo, WeiboAttachFilesView attachFilesView) {
        // Same visibility rule as the media grid: the files of a post show only when it is an
        // original post with a non-empty file list.
        if (weibo.getTranspond() == null && !weibo.isTransWbHasDel() && weibo.getTypeDataListOfDisplayTypeFile().size() > 0) {
            attachFilesView.setVisibility(View.VISIBLE);
            attachFilesView.fillAttachFilesView(weibo.getTypeDataListOfDisplayTypeFile());
        } else {
            attachFilesView.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the embedded forwarded post, if there is one, by running the same helpers as for the
     * main post on views inside transpondView.
     */
    private void setTranspondWeibo(Weibo weibo, View transpondView) {
        final Weibo transWeibo = weibo.getTranspond();
        if (transWeibo != null) {
            transpondView.setVisibility(View.VISIBLE);

            TextView transWeiboContent = (TextView) transpondView.findViewById(R.id.tv_trans_weibo_content);
            WeiboContentUtil.setWeiboDetailContent(WeiboDetailActivity1.this, transWeibo, transWeiboContent, true);

            transWeiboContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A forwarded card post opens the card detail screen. A plain one opens
                    // another WeiboDetailActivity1 unless the tap landed on a clickable word span,
                    // which isWordClicked reports, so that the span's own action is not followed
                    // by navigation.
                    if (transWeibo.getCardWeibo() != null) {
                        Intent intent = new Intent(WeiboDetailActivity1.this, CardWeiboDetailActivity1.class);
                        intent.putExtra("weibo", transWeibo);
                        startActivity(intent);
                    } else {
                        if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
                            // Stops any playing clip before this screen is covered by the new one.
                            ZYAudioPlayer.getInstance().resetPlayer();
                            Intent intent = new Intent(WeiboDetailActivity1.this, WeiboDetailActivity1.class);
                            intent.putExtra("weibo", transWeibo);
                            startActivityForResult(intent, AppConfig.RequestCode.SHOW_WEIBO_DETAIL);
                        }
                    }
                }
            });

            NineGridView videoAndPicGridView = (NineGridView) transpondView.findViewById(R.id.trans_weibo_image);
            setVideoAndPicView(transWeibo, videoAndPicGridView);

            View voiceView = transpondView.findViewById(R.id.trans_weibo_voice_view);
            setVoiceView(transWeibo, voiceView);

            final SharedSource ss = transWeibo.getSharedSource();
            TextView showAppDetail = (TextView) transpondView.findViewById(R.id.tv_show_app_detail);
            // The app-detail link is hidden only for a common post with no shared source.
            // Otherwise its tap prefers the shared source's id and type and falls back to the
            // forwarded post's relation fields.
            if (transWeibo.isCommonWeibo() && ss == null) {
                showAppDetail.setVisibility(View.GONE);
            } else {
                showAppDetail.setVisibility(View.VISIBLE);
                showAppDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ss != null) {
                            showDetail(ss.getSourceId(), ss.getSourceType());
                        } else {
                            showDetail(transWeibo.getRevelancy(), transWeibo.getRelType());
                        }
                    }
                });
            }

            WeiboAttachFilesView attachFileListView = (WeiboAttachFilesView) transpondView.findViewById(R.id.attach_file_list);
            setAttachFilesView(transWeibo, attachFileListView);
        } else {
            transpondView.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the supply or demand detail screen for the given id, and the from extra tells that
     * screen which of the two kinds it is. Any other source type does nothing.
     */
    private void showDetail(int id, int sourceType) {
        Intent intent = new Intent();
        Bundle params = new Bundle();
        params.putInt("id", id);
        switch (sourceType) {
            case Weibo.REL_TYPE_SUPPLY:
                intent.setClass(this, SupplyDemandDetailActivity.class);
                params.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
                intent.putExtras(params);
                startActivity(intent);
                break;
            case Weibo.REL_TYPE_DEMAND:
                intent.setClass(this, SupplyDemandDetailActivity.class);
                params.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
                intent.putExtras(params);
                startActivity(intent);
                break;
        }

    }

    /**
     * Handles the app-detail link of the main post. It is hidden without a shared source. With
     * one, a non-null getSinaWeiboUrl value opens in WebActivity, and otherwise showDetail opens
     * the source by its id and type.
     */
    private void setShowAppDetailView(View view, final Weibo weibo) {
        final SharedSource ss = weibo.getSharedSource();
        if (ss == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            if (weibo.getSinaWeiboUrl() != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WeiboDetailActivity1.this, WebActivity.class);
                        intent.putExtra("url", weibo.getSinaWeiboUrl());
                        startActivity(intent);

                    }
                });
            } else {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDetail(ss.getSourceId(), ss.getSourceType());
                    }
                });
            }
        }

    }

    /**
     * Writes the label and count into both copies of each tab: for example, 5 comments gives the
     * comment label, a space and 5 on both the inline and the sticky comment tab. It touches the
     * tab views, so it needs init to have run.
     */
    private void updateWeiboActionCountViews() {
        String transpondString = getString(R.string.foward) + " "
                + weibo.getTranspondCount();
        tvTranspondTab.setText(transpondString);
        tvTranspondTabInSticky.setText(transpondString);

        String commentString = getString(R.string.comment) + " "
                + weibo.getComment();
        tvCommentTab.setText(commentString);
        tvCommentTabInSticky.setText(commentString);

        String likeString = getString(R.string.like) + " "
                + weibo.getLikes();
        tvLikeTab.setText(likeString);
        tvLikeTabInSticky.setText(likeString);
    }

    /**
     * Optimistic toggle: the local weibo, its database row and the UI change first, and then the
     * server call runs in the background.
     */
    private void changeLikeStatus() {
        // Keeps the state from before the toggle, which decides the request, so a post that was
        // liked gets an unlike. Example: liked with 10 likes becomes not liked with 9, and
        // unlikeWeibo is sent.
        boolean hasLikeBackup = weibo.hasLike();
        if (weibo.hasLike()) {
            weibo.setHasLike(false);
            weibo.setLikes(weibo.getLikes() - 1);
        } else {
            weibo.setHasLike(true);
            weibo.setLikes(weibo.getLikes() + 1);
        }
        weiboDao.updateOneWeibo(weibo);
        ivLike.setSelected(weibo.hasLike());
        updateWeiboActionCountViews();

        final boolean hasLike = hasLikeBackup;
        // Each tap starts a new task and overwrites likeTask. The success hook is empty because
        // the UI was already updated.
        likeTask = new BizDataAsyncTask<Void>() {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                if (hasLike) {
                    WeiboBiz.unlikeWeibo(weibo.getWeiboId());
                } else {
                    WeiboBiz.likeWeibo(weibo.getWeiboId());
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void t) {
            }
        };
        likeTask.execute();
    }

    private BizDataAsyncTask<Void> likeTask;

    @Override
    protected void onClickHeaderRight() {
        // The parameter weibo shadows the field, so the field is reached through
        // WeiboDetailActivity1.this. When the dialog reports a deletion, the local copy is marked
        // deleted and the screen closes.
        WeiboMoreOperationUtil.onWeiboChangedListener listener = new WeiboMoreOperationUtil.onWeiboChangedListener() {
            @Override
            public void onWeiboChanged(Weibo weibo) {
                if (weibo.isDel()) {
                    WeiboDetailActivity1.this.weibo.setDel(true);
                    finish();
                }
            }
        };
        WeiboMoreOperationUtil.showMoreOperationDialog(WeiboDetailActivity1.this, getSimpleLoadingView(), weibo, listener, groupId);
    }

    @Override
    public void onScrolling(int l, int t, int oldl, int oldt) {
        // Pins the tab row: once the inline row's top is at or above the scroll view's top, the
        // sticky copy is shown. Example: with stickyTabHeaderIndex 200, a row at y 180 shows
        // llSticky, and a row at y 260 hides it.
        llTabContainer.getLocationInWindow(tabLocation);
        if (tabLocation[1] <= stickyTabHeaderIndex) {
            llSticky.setVisibility(View.VISIBLE);
        } else {
            llSticky.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrolledToBottom() {
        // Null until switchView has run once after loading, so a scroll to the bottom before that
        // is ignored. Otherwise the visible tab's list loads its next page.
        if (curDisplayedListView != null) {
            curDisplayedListView.refreshFooter();
        }
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first, and then this class dispatches its own view ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_avatar:
                Intent intent = new Intent(this, UserInfoActivity.class);
                intent.putExtra("key_user_id", weibo.getUid());
                startActivity(intent);
                break;
            case R.id.tv_like_tab:
            case R.id.tv_sticky_like_tab:
            case R.id.tv_transpond_tab:
            case R.id.tv_sticky_transpond_tab:
            case R.id.tv_comment_tab:
            case R.id.tv_sticky_comment_tab:
                switchView(v.getId());
                break;
            // Forward and comment both open CreateWeiboActivity with this post and an action code,
            // and they come back under different request codes.
            case R.id.ll_wb_action_transpond:
                Intent intent1 = new Intent(this, CreateWeiboActivity.class);
                intent1.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.TRANSPOND_WEIBO);
                intent1.putExtra("data", weibo);
                startActivityForResult(intent1, AppConfig.RequestCode.TRANSPOND_WEIBO);
                break;
            case R.id.ll_wb_action_comment:
                Intent intent2 = new Intent(this, CreateWeiboActivity.class);
                intent2.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.COMMENT_WEIBO);
                intent2.putExtra("data", weibo);
                startActivityForResult(intent2, AppConfig.RequestCode.COMMENT_WEIBO);
                break;
            case R.id.ll_wb_action_like:
                changeLikeStatus();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransferWeiboEvent(TransferWeiboEvent event) {
        // Replaces the held weibo without redrawing, so the views keep their old data until
        // another update refreshes them.
        weibo = event.getWeibo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateWeiboEvent(InsertOrUpdateWeiboEvent event) {
        Weibo weibo1 = event.getWeibo();
        // tvTranspondTab is null until init has run, so events that arrive while the post is
        // loading are dropped.
        if (weibo1 == null || weibo == null || tvTranspondTab == null) {
            return;
        }
        // The same post, by equals, comes back here in two cases. If it was deleted elsewhere,
        // this screen closes; otherwise the new copy is adopted and the tab counts are refreshed.
        if (weibo.equals(weibo1)) {
            if (weibo1.isDel()) {
                finish();
            } else {
                weibo = weibo1;
                updateWeiboActionCountViews();
            }
        } else if (weibo1.getTranspondId() == weibo.getWeiboId()) {
            int index = transpondWeiboList.indexOf(weibo1);
            if (weibo1.isDel()) {
                if (index != -1) {
                    transpondWeiboList.remove(index);
                }
            } else {
                if (index == -1) {
                    transpondWeiboList.add(0, weibo1);
                } else {
                    transpondWeiboList.set(index, weibo1);
                }
            }
            transpondAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateCommentEvent(InsertOrUpdateCommentEvent event) {
        Comment comment = event.getComment();
        // commentAdapter is null until init has run, so earlier events are dropped, and comments
        // on other posts are ignored.
        if (comment == null || weibo == null || commentAdapter == null) {
            return;
        }
        if (comment.getWeiboId() != weibo.getWeiboId()) {
            return;
        }
        // Same insert, replace or remove rule as the forward list, matched by Comment equals.
        int index = commentList.indexOf(comment);
        if (comment.HasDel()) {
            if (index != -1) {
                commentList.remove(index);
            }
        } else {
            if (index == -1) {
                commentList.add(0, comment);
            } else {
                commentList.set(index, comment);
            }
        }
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
