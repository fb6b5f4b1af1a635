/*
 * Shows one supply or demand post with its attachments and comments, and lets the user copy, share
 * or delete it and add, reply to or delete comments. onCreate reads either a whole post or an id
 * plus a "from" type from the intent extras, picks appType (2 for supply, 3 for demand) and starts
 * one background fetch. Its success handler stores the post, renders the first comments and then
 * calls init to fill the views. Comments are paged by passing the id of the last loaded comment.
 * commentList is kept in the same order as the comment rows in llCommentContainer, so a row can be
 * removed by its list index.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.SquareBiz;
import com.talnetec.ixvaren.api.biz.SupplyDemandBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.event.OnPostDeleteOneSupplyOrDemandEvent;
import com.talnetec.ixvaren.model.AppComment;
import com.talnetec.ixvaren.model.AppCommentInfo;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.SupplyDemandInfo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SupplyDemandDetailActivity extends BaseHeaderActivity {

	private ImageView ivAvatar;
	private TextView tvCreaterName;
	private TextView tvTimeAndFrome;
	private TextView tvCategory;
	private TextView tvContent;
	private HorizontalScrollView hsAttachPicModule;
	private LinearLayout llAttachFileModule;
	private LinearLayout llCommentContainer;
	private LinearLayout llLoadMoreCommentContorler;
	private ProgressBar pbLoadMore;
	private TextView tvLoadMorePrompt;
	private TextView tvCommentCount;
	
	private LinearLayout llShare;
	private LinearLayout llComment;
	
	/**
	 * Replaced by the server copy once the fetch succeeds; later actions read from it, and
	 * onPreFinish sends it back to the caller.
	 */
	private SupplyDemand supplyDemand;
	
	/**
	 * Kept in fields so onDestroy can cancel any of them that were started.
	 */
	private BizDataAsyncTask<SupplyDemandInfo> sdTask;
	private BizDataAsyncTask<AppCommentInfo> commentTask;
	private BizDataAsyncTask<Void> deleteTask;
	
	/**
	 * Comments loaded so far, with new ones inserted at index 0; its order matches the comment
	 * rows in llCommentContainer, which deleteComment relies on when it removes a row by index.
	 */
	private List<BaseModel> commentList = new ArrayList<BaseModel>();
	
	/**
	 * Stays -1 when the extras carry neither a post object nor an "id".
	 */
	private int supplyDemandId = -1;
	
	/**
	 * Sent to the server and to the comment screen as the post kind: 2 for supply, 3 for demand,
	 * as chosen in onCreate.
	 */
	private int appType = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_demand_detail);
		
		// 设置顶部栏右侧文本
		setHeaderRightTextRes(R.string.more);
		
		// 初始化视图
		findViewById();
		setOnClickListener();
		
		// 获取数据
		Bundle extras = getIntent().getExtras();
		// A whole post takes precedence and its own type decides appType; otherwise "from" is
		// compared with the supply type value, and any other value is treated as demand.
		if (extras.containsKey(SupplyDemandActivity.KEY_SUPPLY_DEMAND_INSTANCE)) {
			supplyDemand = (SupplyDemand)extras.getSerializable(SupplyDemandActivity.KEY_SUPPLY_DEMAND_INSTANCE);
			if(supplyDemand.getType() == SupplyDemand.SupplyDemandType.SUPPLY){
				appType = 2;
				tvHeaderCenter.setText(R.string.supply_detail);
			}else{
				appType = 3;
				tvHeaderCenter.setText(R.string.demand_detail);
			}
			supplyDemandId = supplyDemand.getId();
		} else if(extras.containsKey("id")){
			if(extras.getInt("from")==SupplyDemand.SupplyDemandType.SUPPLY.getVal()){
				appType = 2;
				tvHeaderCenter.setText(R.string.supply_detail);
			}else{
				appType = 3;
				tvHeaderCenter.setText(R.string.demand_detail);
			}
			supplyDemandId =extras.getInt("id");
		}
		// The post is fetched again even when a whole object was passed in, so its content,
		// comments and count come from the server.
		retrieveSupplyDemandById();
	}
	
	private void retrieveSupplyDemandById(){
		sdTask = new BizDataAsyncTask<SupplyDemandInfo>(getSimpleLoadingView()) {

			@Override
			protected SupplyDemandInfo doExecute() throws ZYException, BizFailure {
				return SupplyDemandBiz.retrieveSupplyDemandInfo(supplyDemandId, appType);
			}

			@Override
			protected void onExecuteSucceeded(SupplyDemandInfo result) {
				// A null result means the post no longer exists, so the user is told and the
				// screen closes without rendering anything.
				if(result==null){
					App.Logger.t(SupplyDemandDetailActivity.this, R.string.data_has_been_deleted);
					finish();
				}else{
					supplyDemand = result.getSupplyDemand();
					// Comments are added before init runs, so when init calls retrieveComments the
					// list is not empty; if these comments end with id 41, the next request asks
					// for comments after 41.
					setCommentView(result.getAppComment());
					init();
				}
			}
		};
		sdTask.execute();
	}

	public void findViewById() {
		ivAvatar = (ImageView)findViewById(R.id.iv_supply_demand_detail_avatar);
		tvCreaterName = (TextView)findViewById(R.id.tv_supply_demand_detail_creater_name);
		tvTimeAndFrome = (TextView)findViewById(R.id.tv_supply_demand_detail_time_and_from);
		tvCategory = (TextView)findViewById(R.id.tv_supply_demand_detail_category);
		tvContent = (TextView)findViewById(R.id.tv_supply_demand_detail_content);
		hsAttachPicModule = (HorizontalScrollView)findViewById(R.id.hs_supply_demand_detail_attach_pic_module);
		llAttachFileModule = (LinearLayout)findViewById(R.id.ll_supply_demand_detail_attach_file_module);
		llCommentContainer = (LinearLayout)findViewById(R.id.ll_supply_demand_detail_comment_container);
		llLoadMoreCommentContorler = (LinearLayout)findViewById(R.id.ll_supply_demand_detail_load_more_comment_contorler);
		pbLoadMore = (ProgressBar)findViewById(R.id.pb_supply_demand_detail_loading_more);
		tvLoadMorePrompt = (TextView)findViewById(R.id.tv_supply_demand_detail_load_more_prompt); 
		tvCommentCount = (TextView)findViewById(R.id.tv_supply_demand_detail_comment_count); 
		
		llShare = (LinearLayout) findViewById(R.id.ll_action_share);
		llComment = (LinearLayout) findViewById(R.id.ll_action_comment);
	}
	
	public void setOnClickListener() {
		llLoadMoreCommentContorler.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llComment.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
	}
	
	@Override
	protected void onClickHeaderRight() {
		showMoreOperationDialog();
	}
	
	/**
	 * 显示操作对话框(拷贝，删除)
	 */
	public void showMoreOperationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.more_actions);
		
		DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions follow the list built below: 0 is always copy, and 1 exists only when
				// the delete entry was added, so case 1 is reachable only for the creator or an
				// admin.
				switch (which) {
				case 0:		// 拷贝
					doCopy(supplyDemand.getContent());
					break;
				case 1:		// 删除
					new PromptOkCancel(SupplyDemandDetailActivity.this) {
						
						@Override
						protected void onOk() {
							// delete() shows its own confirmation before doDelete runs, so the
							// user confirms twice.
							delete();
						}
						
					}.show(R.string.prompt, R.string.confirm_delete_this_weibo);
					break;
				default:
					break;
				}				
			}
		};
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.copy));
		// 发布者本人或管理员才可以删除
		if (supplyDemand.getCreator() == App.getCurrentUser().getId()
				|| App.getCurrentUser().isAdmin()) {
			list.add(getString(R.string.delete));
		}
		// Converts the list into the array that setItems needs: two entries for the creator or an
		// admin, one for everyone else.
		String[] strs = new String[list.size()];
		for(int i=0; i<list.size(); i++) {
			strs[i] = list.get(i);
		}
		builder.setItems(strs, itemListener);
		builder.create().show();
	}
	
	/**
	 * 拷贝内容到剪贴板
	 */
	private void doCopy(String string) {
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// 将文本内容放到系统剪贴板里。
		cm.setText(string);
		App.Logger.t(this, R.string.copy_success);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.ll_action_share:
			CommonOperation.AppProcessor.showShareDialog(this, supplyDemand);
			break;
		case R.id.iv_supply_demand_detail_avatar:
			CommonOperation.showUserInfo(supplyDemand.getCreator(), this);
			break;
		case R.id.ll_action_comment:
			comment();
			break;
		case R.id.ll_supply_demand_detail_load_more_comment_contorler:
			// While the progress bar is visible a page request is running; ignoring the tap keeps
			// two requests from fetching the same page after the same last id.
			if(pbLoadMore.getVisibility() == View.VISIBLE){
				return;
			}
			retrieveComments();
			break;
		}
	}
	
	/**
	 * 未通过 id 打开时，将供求对象回传给上一页面
	 */
	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// Sends the post back to the caller only when it was opened with a whole post object, so
		// the list page can update its copy, for example the comment count.
		if(getIntent().hasExtra(SupplyDemandActivity.KEY_SUPPLY_DEMAND_INSTANCE)){
			Intent i = new Intent();
			i.putExtra(SupplyDemandActivity.KEY_SUPPLY_DEMAND_INSTANCE, supplyDemand);
			setResult(RESULT_OK,i);
		}
	}
	
	/**
	 * Fills the header views from supplyDemand and decides which optional sections to show, so it
	 * must run after supplyDemand holds the fetched post.
	 */
	public void init(){
		// With no avatar URL, the image view keeps whatever the layout gives it.
		if (!StringUtil.isEmpty(supplyDemand.getCreatorFace())) {
			LoadImageUtil.loadImage(this, supplyDemand.getCreatorFace(), R.drawable.default_org_logo, R.drawable.default_org_logo, ivAvatar);
		}
		tvCreaterName.setText(supplyDemand.getCreatorName());
		tvTimeAndFrome.setText(DatetimeUtil.convertDateTime(supplyDemand.getPublishTime()));
		
		// Categories not listed here, such as DEFAULT, leave the label text unchanged.
		switch (supplyDemand.getCategory()) {
			case PRODUCT:
				tvCategory.setText(getResources().getString(R.string.product));
				break;
			case SERVICE:
				tvCategory.setText(getResources().getString(R.string.service));
				break;
			case BOOK:
				tvCategory.setText(getResources().getString(R.string.er_shou_type_1));
				break;
			case CLOTHES:
				tvCategory.setText(getResources().getString(R.string.er_shou_type_2));
				break;
			case DIGITAL:
				tvCategory.setText(getResources().getString(R.string.er_shou_type_3));
				break;
			case OTHER:
				tvCategory.setText(getResources().getString(R.string.other));
				break;
		}
		
		tvContent.setText(supplyDemand.getContent());
		
		if(supplyDemand.getAttachPics().size()>0){
			hsAttachPicModule.setVisibility(View.VISIBLE);
			setAttachPicView(hsAttachPicModule, supplyDemand.getAttachPics());
		}else{
			hsAttachPicModule.setVisibility(View.GONE);
		}
		
		if(supplyDemand.getAttachFiles().size()>0){
			llAttachFileModule.setVisibility(View.VISIBLE);
			setAttachFileView(llAttachFileModule, supplyDemand.getAttachFiles());
		}else{
			llAttachFileModule.setVisibility(View.GONE);
		}
		
		// With no comments, the container is hidden and no request is made; onActivityResult shows
		// it again when the first comment arrives.
		if(supplyDemand.getCommentCount()==0){
			tvCommentCount.setText(R.string.no_comment_current);
			llCommentContainer.setVisibility(View.GONE);
		}else{
			llCommentContainer.setVisibility(View.VISIBLE);
			tvCommentCount.setText(getString(R.string.comment)+" "+supplyDemand.getCommentCount());
			retrieveComments();
		}
	}
	
	/**
	 * Rebuilds the thumbnail row from scratch: each picture gets a square ImageView of
	 * ATTACH_PIC_MAX_SIZE, the first with no margin and the rest with a 10-pixel left margin, so
	 * three pictures get gaps only between them.
	 */
	private void setAttachPicView(final View view, final ArrayList<AttachPic> pics) {
		LinearLayout llAttachPicCotainer = (LinearLayout) view
				.findViewById(R.id.ll_attach_pic_cotainer);
		llAttachPicCotainer.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		params.setMargins(10, 0, 0, 0);
		LinearLayout.LayoutParams paramsFirst = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		paramsFirst.setMargins(0, 0, 0, 0);
		for (int i = 0; i < pics.size(); i++) {
			ImageView ivSmallPic = new ImageView(this);
			ivSmallPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ivSmallPic.setFocusable(false);
			// The position is stored as a tag so the shared click code knows which picture was
			// tapped; tapping the second thumbnail opens the browser at index 1 with the whole
			// list.
			ivSmallPic.setTag(R.integer.global_image_tag_one, i);
			ivSmallPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag(R.integer.global_image_tag_one);
					Intent intent = new Intent(SupplyDemandDetailActivity.this,
							ImageBrowserActivity.class);
					intent.putExtra("index", index);
					intent.putExtra("pics", pics);

					startActivity(intent);
				}
			});
			// The placeholder shows at once, and the loaded thumbnail replaces it.
			ivSmallPic.setImageResource(R.drawable.default_attach_image);
			if (i == 0) {
				llAttachPicCotainer.addView(ivSmallPic, paramsFirst);
			} else {
				llAttachPicCotainer.addView(ivSmallPic, params);
			}

			LoadImageUtil.loadImage(this, pics.get(i).getThumbUrl(),
					com.talnetec.ixvaren.R.drawable.default_attach_image,
					com.talnetec.ixvaren.R.drawable.default_attach_image,
					ivSmallPic);
		}
	}
	
	/**
	 * Adds one row per file showing its name; tapping a row hands that file to
	 * CommonOperation.openAttachFile.
	 */
	private void setAttachFileView(LinearLayout container, List<AttachFile> attachFiles) {
		for(final AttachFile attachFile : attachFiles) {
			TextView tv = (TextView) View.inflate(this,
					R.layout.item_attach_file, null);
			tv.setText(attachFile.getName());
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonOperation.openAttachFile(SupplyDemandDetailActivity.this, attachFile);
				}
			});
			container.addView(tv);
		}
	}
	
	/**
	 * Each row is inserted just before the container's last child, so that child stays at the
	 * bottom while rows and commentList grow in the same order.
	 */
	private void setCommentView(AppCommentInfo result){
		for (BaseModel baseModel : result.getComments()) {
			AppComment appComment = (AppComment) baseModel;
			llCommentContainer.addView(genOneCommentView(appComment),llCommentContainer.getChildCount()-1);
		}
		commentList.addAll(result.getComments());
	}

	/**
	 * Builds one comment row: the reply icon always replies, the avatar opens the commenter's
	 * profile, and a tap on the row itself goes to clickCommentItem.
	 */
	private View genOneCommentView(final AppComment appComment) {
		View view = View.inflate(this, R.layout.item_comment_list, null);
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
		LoadImageUtil.loadImage(this, appComment.getUface(),
				R.drawable.default_avatar,
				R.drawable.default_avatar, ivAvatar);
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		tvName.setText(appComment.getUname());
		TextView tvCommentContent = (TextView) view
				.findViewById(R.id.tv_comment_content);
		tvCommentContent.setText(appComment.getComment());
		TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvTime.setText(DatetimeUtil.convertDateTime(appComment.getCtime()));

		ImageView ivReplyComment = (ImageView) view
				.findViewById(R.id.iv_reply_comment);
		ivReplyComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replyComment(appComment);
			}
		});
		
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonOperation.showUserInfo(appComment.getUId(), SupplyDemandDetailActivity.this);
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickCommentItem(appComment);
			}

		});

		return view;
	}
	
	/**
	 * 获取评论
	 */
	private void retrieveComments(){
		commentTask = new BizDataAsyncTask<AppCommentInfo>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setLoadMoreViewToLoading();
			}
			
			@Override
			protected AppCommentInfo doExecute() throws ZYException, BizFailure {
				// The first page uses 0; after that, the id of the last loaded comment is the
				// cursor, so with comments 50, 47 and 41 loaded the request passes 41.
				if(commentList.size()==0){
					return SquareBiz.retrieveComment(supplyDemand.getId(), appType, 0);
				}else{
					return SquareBiz.retrieveComment(supplyDemand.getId(),appType, ((AppComment) commentList.get(commentList.size()-1)).getId());
				}
			}
			
			// Restores the "load more" prompt once the task ends, which lets the guard in onClick
			// accept another request.
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				setLoadMoreViewToIdle();
			}
			
			@Override
			protected void onExecuteSucceeded(AppCommentInfo result) {
				// An empty or null page is only reported to the user; nothing is added and the
				// list stays as it was.
				if(result==null||result.getComments().size()==0){
					App.Logger.t(SupplyDemandDetailActivity.this, R.string.no_more_comments);
				}else{
					setCommentView(result);
				}
			}
		};
		commentTask.execute();
	}
	
	private void setLoadMoreViewToLoading(){
		pbLoadMore.setVisibility(View.VISIBLE);
		tvLoadMorePrompt.setVisibility(View.GONE);
	}
	
	private void setLoadMoreViewToIdle(){
		pbLoadMore.setVisibility(View.GONE);
		tvLoadMorePrompt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The comment's author or an admin gets a reply/delete menu; anyone else goes straight to the
	 * reply screen.
	 */
	private void clickCommentItem(AppComment comment){
		if (comment.getUId() == App.getCurrentUser().getId()
				|| App.getCurrentUser().isAdmin()){
			showCommentOperationDialog(comment);
		}else{
			replyComment(comment);
		}
	}
	
	/**
	 * "toid" and "app_uid" target the chosen comment and its author, while comment() sends the
	 * post creator and no "toid"; both use the same request code, so onActivityResult handles
	 * either one.
	 */
	private void replyComment(AppComment comment) {
		Intent intent = new Intent(this, SupplyDemandCommentActivity.class);
		intent.putExtra("from", appType);
		intent.putExtra("where", 4);
		intent.putExtra("app_id", supplyDemand.getId());
		intent.putExtra("app_uid", comment.getUId());
		intent.putExtra("user_name", comment.getUname());
		intent.putExtra("toid", comment.getId());
		startActivityForResult(intent, AppConfig.RequestCode.COMMENT_SUPPLY_DEMAND_DETAIL);
	}
	
	private void comment() {
		Intent intent = new Intent(this, SupplyDemandCommentActivity.class);
		intent.putExtra("from", appType);
		intent.putExtra("where", 4);
		intent.putExtra("app_id", supplyDemand.getId());
		intent.putExtra("app_uid", supplyDemand.getCreator());
		startActivityForResult(intent, AppConfig.RequestCode.COMMENT_SUPPLY_DEMAND_DETAIL);
	}
	
	private void deleteComment(final AppComment comment) {
		deleteTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				SquareBiz.deleteComment(comment.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The row index is read from commentList before the comment is removed, which
				// works because rows and list share one order.
				llCommentContainer.removeViewAt(commentList.indexOf(comment));
				commentList.remove(comment);
				updateCommentCount();
			}
		};
		deleteTask.execute();
	}
	
	/**
	 * Asks for confirmation and runs doDelete only when the user confirms.
	 */
	private void delete(){
		new PromptOkCancel(this){
			@Override
			protected void onOk() {
				doDelete();
			}
		}.show(R.string.prompt, R.string.confirm_delete_this_weibo);

	}
	
	private void doDelete(){
		new BizDataAsyncTask<Void>(getSimpleLoadingView()){

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				SupplyDemandBiz.delete(supplyDemand.getId());
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The event tells other screens that this post was deleted before this screen
				// closes.
				EventBus.getDefault().post(new OnPostDeleteOneSupplyOrDemandEvent(supplyDemand));
				finish();
			}
			
		}.execute();
	}
	
	/**
	 * 显示评论操作的弹出框
	 */
	private void showCommentOperationDialog(final AppComment comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions follow R.array.comment_operation: 0 replies, and 1 asks for
				// confirmation and then deletes.
				switch (which) {
				case 0:
					replyComment(comment);
					break;
				case 1:
					new PromptOkCancel(SupplyDemandDetailActivity.this) {

							@Override
							protected void onOk() {
								deleteComment(comment);
							}
						}.show(R.string.prompt, R.string.confirm_delete_this_weibo);
					break;
				default:
					break;
				}
			}
		};
		
		builder.setItems(R.array.comment_operation, itemListener);
		builder.setCancelable(true);
		builder.create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from a comment screen started here adds a row.
		if(requestCode==AppConfig.RequestCode.COMMENT_SUPPLY_DEMAND_DETAIL&&resultCode==AppConfig.ResultCode.COMMENT_SUPPLY_DEMAND_DETAIL_OK){
			AppComment comment = (AppComment)data.getSerializableExtra("comment_info");
			// New comments go to the top, and commentList.add(0, ...) below keeps the list in the
			// same order as the rows.
			llCommentContainer.addView(genOneCommentView(comment),0);
			if(commentList.size()==0){
				llCommentContainer.setVisibility(View.VISIBLE);
			}
			commentList.add(0, comment);
			updateCommentCount();
		}
	}
	
	/**
	 * Sets both the model's count and the label to the size of commentList, so the count sent back
	 * in onPreFinish reflects adds and deletes made here.
	 */
	private void updateCommentCount(){
		int commentSize =  commentList.size();
		supplyDemand.setCommentCount(commentSize);
		tvCommentCount.setText(getString(R.string.comment)+" "+commentSize);
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels each stored task that was created; a null field means that task never started.
		if(sdTask!=null){
			sdTask.cancel(true);
		}
		if(commentTask!=null){
			commentTask.cancel(true);
		}
		if(deleteTask!=null){
			deleteTask.cancel(true);
		}
	}
}
