/*
 * Models one client application entry and decides what happens when the user opens it. Instances
 * come from server JSON, where Gson fills the exposed fields by their serialized names, or from an
 * OPApp through the converting constructor. onClickApp branches on type. Native apps go by alias
 * to a fixed activity, serving apps load their Serving in the background and log the access, and
 * any other type goes to OpenH5AppUtil. Every branch except the unsupported-alias and open-course
 * ones ends by recording id in BaseBiz.CURRENT_APP_ID. The unexposed flags only hold list and UI
 * state and are left out of toJsonString, and the nested AppCategory holds the category data that
 * apps are grouped and sorted by.
 */
package com.talnetec.ixvaren.model;

import android.content.Context;
import android.content.Intent;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.centerplatform.model.OPApp;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.BaseBiz;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.StatisticBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.home.app.WeeCourseListActivity;
import com.talnetec.ixvaren.ui.home.app.asset_manage.AssetSearchActivity;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseTermActivity;
import com.talnetec.ixvaren.ui.home.app.education.util.EducationUtil;
import com.talnetec.ixvaren.ui.home.app.group.GroupListActivity;
import com.talnetec.ixvaren.ui.home.app.live.temp.TempLiveListActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandActivity;
import com.talnetec.ixvaren.ui.home.app.timetable.TimeTableActivity;
import com.talnetec.ixvaren.ui.home.app.topic.TopicActivity;
import com.talnetec.ixvaren.ui.home.app.topic.TopicWeiboActivity;
import com.talnetec.ixvaren.ui.init.PasswordResetActivity;
import com.talnetec.ixvaren.ui.message.classroom.ClassroomListActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.ui.message.meeting.MeetingListActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingDetailActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingListActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingMessageActivity1;
import com.talnetec.ixvaren.ui.my.wallet.LockSetupActivity;
import com.talnetec.ixvaren.ui.my.wallet.UnlockActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CourseActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.SignActivity1;
import com.talnetec.ixvaren.util.OpenH5AppUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * 客户端应用
 */
public class ZyApp extends BaseModel {
    private static final long serialVersionUID = 1L;

    /**
     * Sent as the "app_id" extra by most native launches and compared by equals whenever at least
     * one side is not a native app.
     */
    @Expose
    @SerializedName("client_id")
    private String id;

    @Expose
    @SerializedName("client_name")
    private String appName;

    /**
     * Entry URL of the app; the OPApp constructor fills it from the platform entry URL.
     */
    @Expose
    @SerializedName("site_uri")
    private String appEntry;

    /**
     * Has no SerializedName, so Gson reads and writes it under the key "categoryList".
     */
    @Expose
    private List<AppCategory> categoryList;

    //h5应用的关联，原生应用中设置为serving id，h5应用中作为保留字段
    @Expose
    private String relevancy;

    /**
     * May hold a bare path rather than a full URL; read it through getLargeIconUrl, which adds the
     * storage base when needed.
     */
    @Expose
    @SerializedName("logo")
    private String largeIconUrl;

    /**
     * One of the TYPE_ constants; it selects the branch taken in onClickApp and the comparison
     * rule in equals.
     */
    @Expose
    @SerializedName("app_type")
    private int type;

    @Expose
    @SerializedName("from_campus")
    private String schoolName;

    @Expose
    @SerializedName("deleted")
    private int deleted;

    /**
     * Gson writes this field directly by reflection, so only values passed through setMtime go
     * through the time conversion.
     */
    @Expose
    @SerializedName("mtime")
    private long mtime;

    @Expose
    @SerializedName("app_alias")
    private String appAlias;

    /**
     * Used by getCompareVal only when both apps are locked.
     */
    @Expose
    @SerializedName("display_order")
    private int order;

    /**
     * May stay null after parsing; getCategory then puts a fallback category in its place.
     */
    @Expose
    private AppCategory category;

    //是否为页面跳转
    @Expose
    @SerializedName("is_navigate_self")
    private int isNavigateSelf;

    //第一次启动时是否显示到首页
    @Expose
    @SerializedName("is_first_show")
    private int isFirstShow;

    //保存是否已经添加至主页
    private boolean isAddedToHome;

    //用于我的应用界面中标明是否已经被选中
    private boolean isSelected;

    //我的应用列表中的每一项是否可编辑，用于UI识别
    private boolean isEditable;

    /** 子应用是否需要解锁才可使用 */
    @Expose
    @SerializedName("is_lock")
    private int lockStatus;

    /**  是否需要显示锁定图标  */
    private boolean needShowLockedIcon;

    //app type for my apps
    public static final int TYPE_NATIVE = 1;
    /**
     * H5 apps and any type other than native or serving are handed to OpenH5AppUtil in onClickApp.
     */
    public static final int TYPE_H5 = 2;
    public static final int TYPE_3H5 = 3;
    /**
     * Aliases this build can open natively, filled by the static block; a native app whose alias
     * is missing here only gets an update prompt.
     */
    public static final List<String> NATIVE_APP_ALIAS = new ArrayList<>();
    /**
     * Serving apps keep their serving id in relevancy and open through openServingApp.
     */
    public static final int TYPE_SERVING = 4;


    //top app alias
    public static final String ALIAS_WEIBO = "weibo"; //微社区
    public static final String ALIAS_SERVICE = "service";
    public static final String ALIAS_WEE_COURSE = "weibo_course"; //微课堂
    public static final String ALIAS_GROUP = "weibo_group"; //圈子
    public static final String ALIAS_TOPIC = "weibo_topic"; //话题
    public static final String ALIAS_LOST_FOUND = "weibo_lost_found";
    public static final String ALIAS_TRADE = "weibo_trade";
    public static final String ALIAS_MAIL = "mail";
    public static final String ALIAS_MEETING = "meeting";
    //远程答辩
    public static final String ALIAS_CTR = "course_call";

    public static final String ALIAS_NET_COURSE = "net_course"; //网络课堂
    public static final String ALIAS_WALLET = "wallet"; //电子钱包
    public static final String ALIAS_COMPETITION = "jingsai"; //临床技能大赛
    public static final String ALIAS_ELECTIVE_COURSE = "elective_course";  //选课
    public static final String X5ENGINE1="x5engine1";
    public static final String X5ENGINE2="x5engine2";
    public static final String X5ENGINE3="x5engine3";
    public static final String X5ENGINE4="x5engine4";
    public static final String X5ENGINE5="x5engine5";
    public static final String X5ENGINE6="x5engine6";
    public static final String THREEDIMENSION="threedimension";

    /**
     * Launching this alias returns early, so CURRENT_APP_ID is not updated for it.
     */
    public static final String ALIAS_OPEN_COURSE = "open_course"; //直播答疑
    public static final String ALIAS_ASSETS_MANAGE = "assets"; //资产管理
    public static final String ALIAS_TIME_TABLE = "time_table"; //课程表
    public static final String ALIAS_MODIFY_PASSWORD = "modify_password"; //修改当前子用户的密码

    /**
     * Locked apps come before unlocked ones, whatever their order. Two locked apps sort ascending
     * by order, so orders 3 and 5 give 3 - 5 = -2 and the first one leads. Two unlocked apps, or a
     * non-ZyApp argument, give 0, which leaves their relative order to the sort.
     */
    @Override
    protected int getCompareVal(BaseModel another) {
        if (another instanceof ZyApp) {
            int anotherOrder = ((ZyApp) another).order, order = this.order;

            //单独处理需要锁定的应用，将锁定的应用授权放置在非锁定应用前面
            if (isLocked() && !((ZyApp) another).isLocked()) {
                return -1;
            } else if (!isLocked() && ((ZyApp) another).isLocked()) {
                return 1;
            } else if (isLocked() && ((ZyApp) another).isLocked()) {
                //若两个都是锁定应用，比较序号
                return order - anotherOrder;
            }

            //两个都是普通应用，不比较了
            return 0;
        }
        return 0;
    }

    //add app alias to support list
    static {
        // Only contains() is called on this list, so the order of these adds has no effect.
        NATIVE_APP_ALIAS.add(ALIAS_LOST_FOUND);
        NATIVE_APP_ALIAS.add(ALIAS_TRADE);
        NATIVE_APP_ALIAS.add(ALIAS_WEIBO);
        NATIVE_APP_ALIAS.add(ALIAS_SERVICE);
        NATIVE_APP_ALIAS.add(ALIAS_NET_COURSE);
        NATIVE_APP_ALIAS.add(ALIAS_GROUP);
        NATIVE_APP_ALIAS.add(ALIAS_WEE_COURSE);
        NATIVE_APP_ALIAS.add(ALIAS_TOPIC);
        NATIVE_APP_ALIAS.add(ALIAS_MAIL);
        NATIVE_APP_ALIAS.add(ALIAS_MEETING);
        NATIVE_APP_ALIAS.add(ALIAS_CTR);
        NATIVE_APP_ALIAS.add(ALIAS_COMPETITION);
        NATIVE_APP_ALIAS.add(ALIAS_WALLET);
        NATIVE_APP_ALIAS.add(ALIAS_OPEN_COURSE);
        NATIVE_APP_ALIAS.add(ALIAS_ASSETS_MANAGE);
        NATIVE_APP_ALIAS.add(ALIAS_TIME_TABLE);
        NATIVE_APP_ALIAS.add(ALIAS_ELECTIVE_COURSE);
        NATIVE_APP_ALIAS.add(ALIAS_MODIFY_PASSWORD);
    }

    public ZyApp() {
    }

    public ZyApp(String id) {
        this.id = id;
    }

    /**
     * Converts an open-platform app into an H5 entry; fields the OPApp does not supply keep their
     * defaults, such as alias null and order 0.
     */
    public ZyApp(OPApp app) {
        this.id = app.getAppId();
        this.appName = app.getAppName();
        this.appEntry = app.getEntryUrl();
        this.isFirstShow = 0; // 都不默认打开
        // The platform recommend flag becomes the lock status. A recommended app therefore sorts
        // ahead in getCompareVal and is added to the home page on first load.
        this.lockStatus = app.getRecommend(); // 使用锁定标识作为推荐应用标识
        this.type = TYPE_H5;
        this.largeIconUrl = app.getLogo();

        List<AppCategory> list = new ArrayList<>();
        // Each platform category id gets an "op_" prefix, so id 7 becomes "op_7"; its name and
        // order carry over as name and seq.
        for (OPApp.OPAppCategory c : app.getCategoryList()) {
            list.add(new AppCategory("op_" + c.getId(), c.getName(), c.getOrder()));
        }
        this.categoryList = list;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppEntry() {
        return appEntry;
    }

    public void setAppEntry(String appEntry) {
        this.appEntry = appEntry;
    }

    public String getRelevancy() {
        return relevancy;
    }

    public void setRelevancy(String relevancy) {
        this.relevancy = relevancy;
    }

    public String getLargeIconUrl() {
        // A full URL is returned unchanged; anything else is treated as a path under
        // AppConfig.SERVER_STORAGE_APP_URL, so "a.png" becomes that base followed by "a.png".
        if (StringUtil.isUrl(largeIconUrl)) {
            return largeIconUrl;
        }
        return AppConfig.SERVER_STORAGE_APP_URL + largeIconUrl;
    }

    public void setLargeIconUrl(String largeIconUrl) {
        this.largeIconUrl = largeIconUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }


    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        // The value is passed through DatetimeUtil.processTimeToPhpTime before it is stored, so
        // getMtime returns the converted value rather than the argument.
        this.mtime = DatetimeUtil.processTimeToPhpTime(mtime);
    }

    public String getAppAlias() {
        return appAlias;
    }

    public void setAppAlias(String appAlias) {
        this.appAlias = appAlias;
    }


    public boolean isAddedToHome() {
        return isAddedToHome;
    }

    public void setAddedToHome(boolean addedToHome) {
        isAddedToHome = addedToHome;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isLocked() {
        // Only the value 1 counts as locked; 0, 2 or any other value reads as unlocked.
        return lockStatus == 1 ? true : false;
    }

    public void setLocked(boolean locked) {
        this.lockStatus = locked ? 1 : 0;
    }

    public boolean isNeedShowLockedIcon() {
        return needShowLockedIcon;
    }

    public boolean isNavigateSelf() {
        // As with the lock flag, only 1 means true.
        return this.isNavigateSelf == 1 ? true : false;
    }

    public void setNeedShowLockedIcon(boolean needShowLockedIcon) {
        this.needShowLockedIcon = needShowLockedIcon;
    }

    /**
     * Builds a native Weibo entry with no id; equals still matches it against other native apps,
     * because those are compared by alias.
     */
    public static ZyApp getWeiboNativeAppInstance() {
        ZyApp weiboApp = new ZyApp();
        weiboApp.setAppAlias(ALIAS_WEIBO);
        weiboApp.setType(ZyApp.TYPE_NATIVE);
        return weiboApp;
    }

    public AppCategory getCategory() {
        // The fallback with id "-1" is stored in the field, so later calls return that same object
        // instead of making a new one.
        if (category == null) {
            category = new AppCategory();
            category.setId("-1");
            category.setName("其它");
        }
        return category;
    }

    public void setCategory(AppCategory category) {
        this.category = category;
    }

    public List<AppCategory> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<AppCategory> categoryList) {
        this.categoryList = categoryList;
    }

    /**
     * 首次启动是否会自动添加到首页
     */
    public boolean isNeedAddToHomeOnFirstLoaded() {

        // Locked apps are always added; others only when isFirstShow is positive, which the OPApp
        // constructor never sets, since it stores 0.
        if (this.isLocked()) {
            return true;
        } else {
            return isFirstShow > 0 ? true : false;
        }
    }

    public String toJsonString() {
        // serializeNulls keeps null fields in the output as explicit nulls, and the Expose filter
        // drops the UI-only flags that carry no annotation.
        Gson gson = new GsonBuilder().serializeNulls()
                .excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }


    /**
     * Builds a new list on each call, holding these five aliases in this order, so callers may
     * change it freely.
     */
    public static List<String> genMyItemList() {
        List<String> mAppList = new ArrayList<>();
        mAppList.add(ALIAS_SERVICE);
        mAppList.add(ALIAS_WEE_COURSE);
        mAppList.add(ALIAS_GROUP);
        mAppList.add(ALIAS_NET_COURSE);
        mAppList.add(ALIAS_WALLET);

        return mAppList;
    }

    @Override
    public boolean equals(Object o) {
        // Two native apps are the same app when their aliases match. If either side is of another
        // type, the ids decide, so a native and an H5 app with the same id are equal.
        if (o instanceof ZyApp) {
            ZyApp another = ((ZyApp) o);
            if (another.type == TYPE_NATIVE && type == TYPE_NATIVE) {
                return another.appAlias.equals(appAlias);
            } else {
                return another.id.equals(id);
            }
        } else {
            return false;
        }
    }

    public void onClickApp(Context context) {
        if (getType() == TYPE_NATIVE) {
            String alias = getAppAlias();
            // Stops before CURRENT_APP_ID is set, so the previous value is kept.
            if (!NATIVE_APP_ALIAS.contains(alias)) {
                App.Logger.t(context, R.string.please_update_app);
                return;
            }

            if (alias.equals(ALIAS_TRADE)) {
                final Intent intent = new Intent(context, SupplyDemandActivity.class);
                // Trade and lost-and-found open the same activity and are told apart only by
                // "from": 2 here, 3 below.
                intent.putExtra("from", 2);
                intent.putExtra("app_id", id);
                context.startActivity(intent);

            } else if (alias.equals(ALIAS_TIME_TABLE)) {
                context.startActivity(new Intent(context, TimeTableActivity.class));
            } else if (alias.equals(ALIAS_LOST_FOUND)) {
                final Intent intent = new Intent(context, SupplyDemandActivity.class);
                intent.putExtra("from", 3);
                intent.putExtra("app_id", id);
                context.startActivity(intent);

            } else if (alias.equals(ALIAS_MAIL)) {
                App.Logger.t(context, "功能建设中");
            } else if (alias.equals(ALIAS_MEETING)) {
                final Intent intent = new Intent(context, MeetingListActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_CTR)) {
                // Students get the sign-in screen without an app id; all other users get the
                // course screen with it.
                if (App.getCurrentUser().isStudent()) {
                    context.startActivity(new Intent(context, SignActivity1.class));
                } else {
                    Intent intent = new Intent(context, CourseActivity.class);
                    intent.putExtra("app_id", id);
                    context.startActivity(intent);
                }

            } else if (alias.equals(ZyApp.ALIAS_WEIBO)) {
                // The cached user is switched to the official organisation before the home screen
                // opens.
                App.updateCacheUser(AppConfig.OFFICIAL_ORG_ID);
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ZyApp.ALIAS_ELECTIVE_COURSE)) {
                Intent elective = new Intent(context, ChooseCourseTermActivity.class);
                // The intent is handed to EducationUtil.enterEducation rather than started here,
                // and it carries no app_id.
                EducationUtil.enterEducation(context, elective);
            } else if (alias.equals(ALIAS_SERVICE)) {
                final Intent intent = new Intent(context, ServingListActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_GROUP)) {
                final Intent intent = new Intent(context, GroupListActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_WEE_COURSE)) {
                final Intent intent = new Intent(context, WeeCourseListActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_NET_COURSE)) {
                final Intent intent = new Intent(context, ClassroomListActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_TOPIC)) {
                final Intent intent = new Intent(context, TopicActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_COMPETITION)) {
                //临床技能大赛，直接按话题打开页面
                final Intent intent = new Intent(context, TopicWeiboActivity.class);
                intent.putExtra("topic", "#华北医学高校临床技能大赛#");
                intent.putExtra("app_id", id);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_OPEN_COURSE)) {
                final Intent intent = new Intent(context, TempLiveListActivity.class);
                intent.putExtra("app_id", id);
                context.startActivity(intent);
                // This early return skips the CURRENT_APP_ID update at the end of the method.
                return;
            } else if (alias.equals(ALIAS_WALLET)) {
                final Intent intent;
                // A user with no gesture password is sent to set one up; otherwise the unlock
                // screen comes first.
                if (StringUtil.isEmpty(App.getCurrentUser().getGesturePwd())) {
                    intent = new Intent(context, LockSetupActivity.class);
                } else {
                    intent = new Intent(context, UnlockActivity.class);
                }
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_ASSETS_MANAGE)) {
                final Intent intent = new Intent(context, AssetSearchActivity.class);
                context.startActivity(intent);
            } else if (alias.equals(ALIAS_MODIFY_PASSWORD)) {
                context.startActivity(new Intent(context, PasswordResetActivity.class));
            }
        } else if (getType() == TYPE_SERVING) {
            // Both calls start background tasks, so the access is logged whether or not the
            // serving later loads.
            openServingApp(context);
            logAccess();
        } else {
            // Reached for TYPE_H5, TYPE_3H5 and any unrecognised type value.
            OpenH5AppUtil.open(context, this);
        }
        // Set after the launch calls start; the serving task may still be running at this point.
        BaseBiz.CURRENT_APP_ID = id;
    }

    private void logAccess() {
        // Fire-and-forget: the success callback is empty, and the id is captured from this
        // instance.
        new BizDataAsyncTask<Void>(true) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                StatisticBiz.logAccess(id);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {

            }
        }.execute();
    }

    /**
     * A loading view is shown only when the context is a BaseActivity; any other context passes
     * null to the task.
     */
    private void openServingApp(Context context) {

        SimpleLoadingView loadingView = null;
        if (context instanceof BaseActivity) {
            loadingView = ((BaseActivity) context).getSimpleLoadingView();
        }
        new BizDataAsyncTask<Serving>(loadingView) {

            @Override
            protected Serving doExecute() throws ZYException, BizFailure {
                // A null or non-numeric relevancy makes parseInt throw NumberFormatException,
                // which is swallowed, so the lookup then uses serving id 0.
                int servingId = 0;
                try {
                    servingId = Integer.parseInt(relevancy);
                } catch (NumberFormatException nfe) {
                }
                // The local database is checked first; the server is asked only when no local copy
                // exists.
                Serving s = ServingDao.getInstance().getServingById(servingId);
                if (s == null) {
                    s = ServingBiz.retrieveServingById(servingId);
                }

                if (s == null) {
                    // When neither source has the serving, the task ends with ZYException instead
                    // of returning a Serving.
                    throw new ZYException();
                }

                // With a stored last message the serving takes its details from it; with none, the
                // modify time is set to now.
                ServingMessage sm = ServingMessageDao.getInstance().getLastServingMessage(servingId);
                if (sm != null) {
                    s.setLastMessage(sm);
                } else {
                    s.setModifyTime(System.currentTimeMillis());
                }

                // For a subscribed serving, opening it clears its unread count. The serving is
                // saved and the change is posted on EventBus with no message, so other screens can
                // refresh.
                if (s.isSubscribed()) {
                    s.resetNewMessageCount();
                    ServingDao.getInstance().insertOrUpdateServing(s);
                    EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(s, null));
                }

                return s;
            }

            @Override
            protected void onExecuteSucceeded(Serving serving) {
                // Subscribers go straight to the message screen; others see the detail page, where
                // they can look at the serving before subscribing.
                if (serving.isSubscribed()) {
                    Intent intent = new Intent(context, ServingMessageActivity1.class);
                    intent.putExtra("serving", serving);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ServingDetailActivity.class);
                    intent.putExtra("serving", serving);
                    context.startActivity(intent);
                }
            }
        }.execute();

    }

    /** 分类信息实体 */
    public static class AppCategory implements Serializable, Comparable<AppCategory> {

        private static final long serialVersionUID = 1L;

        /**
         * An id of "-1" marks the fallback category built in getCategory, and an "op_" prefix
         * marks one converted from the open platform.
         */
        @Expose
        private String id;

        @Expose
        private String name;

        /**
         * Sort key used by compareTo; for converted categories it is the platform order.
         */
        @Expose
        private int seq;

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public AppCategory() {
        }

        public AppCategory(String id, String name, int seq) {
            this.id = id;
            this.name = name;
            this.seq = seq;
        }

        /** 获取按分类名缓存的图片的本地路径，无则返回空串 */
        public String getWatermaskPathForLoader() {
            // Asks Glide for its photo cache directory under the category name and returns it as a
            // file-prefixed path for the image loader; it returns an empty string only when Glide
            // gives no directory.
            File f = Glide.getPhotoCacheDir(App.getAppContext(), this.name);
            if (f != null) {
                return LoadImageUtil.PREFIX_FILE + f.getAbsolutePath();
            }
            return "";
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both use name alone, so two categories with the same name but
            // different ids or seq count as one, for example in sets or contains().
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AppCategory that = (AppCategory) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }

        @Override
        public int compareTo(AppCategory another) {
            // Sorts ascending by seq: seq 2 against seq 5 gives -3, so the first category comes
            // first.
            return this.getSeq() - another.getSeq();
        }
    }
}
