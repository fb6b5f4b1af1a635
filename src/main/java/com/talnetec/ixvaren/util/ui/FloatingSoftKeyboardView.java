/*
 * A chat-style input bar that switches between typed text, a hold-to-talk button, an emoji panel
 * and a grid of extra actions, and reports send, action taps and "input is opening" events through
 * FloatingSoftKeyboardCallback. The constructors inflate the layout into this view and wire every
 * listener; the host must still call setActivity, setContentView, setCallback and
 * fillActionItemView before the panels work. No separate mode flag is kept; each click handler
 * reads the current visibility of the views to decide what to show next. Panels take the last
 * cached keyboard height, and lockContentHeight with unlockContentHeightDelayed freezes the host
 * content while the keyboard and a panel trade places, so the screen does not jump.
 */
package com.talnetec.ixvaren.util.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;

import com.rockerhieu.emojicon.EmojiconsFragment;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.util.ui.model.KeyboarkActionItem;

import java.util.List;

public class FloatingSoftKeyboardView extends LinearLayout{
	private ImageView ivAudio;
	private Button btnAudio;
	private EditText etContent;
	private ImageView ivEmo;
	private ImageView ivMore;
	private Button btnSend;
	private FrameLayout flEmotionView;
	private View llMore;
	private RelativeLayout rlOpreationModeSwitcher;
	private LinearLayout llMenu;
	private InputMethodManager mInputManager;
	private Activity activity;
	private LinearLayout llActionItemContainer;
	private List<KeyboarkActionItem> actionItemList;
	private LinearLayout llEmotionContainer;
	private View contentView;
	/**
	 * Optional; every use checks for null, so with no callback the bar still switches modes but
	 * nothing is reported.
	 */
	FloatingSoftKeyboardCallback callback;
	
	public interface FloatingSoftKeyboardCallback{
		void onSoftKeyboardShowen();
		void send();
		void onActionItemClick(KeyboarkActionItem item);
	}
	
	/**
	 * Keeps the activity for isSoftInputShown and getSoftButtonsBarHeight, then commits a fragment
	 * into ll_emoji_container. That id is looked up in the activity's view hierarchy when the
	 * transaction runs, so this view should already be in that layout. Each call adds another
	 * fragment.
	 */
	public void setActivity(FragmentActivity activity){
		this.activity = activity;
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.ll_emoji_container, new EmojiconsFragment());
		transaction.commit();
	}
	
	public void setCallback(FloatingSoftKeyboardCallback callback){
		this.callback = callback;
	}
	
	/**
	 * The view lockContentHeight freezes; its layout params are cast to LinearLayout.LayoutParams,
	 * so its parent must be a LinearLayout. It must be set before any emoji, more or touch path
	 * reaches the lock.
	 */
	public void setContentView(View view){
		this.contentView = view;
	}
	
	public FloatingSoftKeyboardView(Context context) {
		super(context);
		init();
	}

	public FloatingSoftKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Only the input method service is ready after construction; activity and contentView stay
	 * null until their setters run.
	 */
	private void init(){
		mInputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initListeners();
	}
	
	private void initViews(){
		// Inflating with this as root attaches the layout's children to this view and returns this
		// view, so llRoot is this.
		LinearLayout llRoot = (LinearLayout) View.inflate(getContext(), R.layout.view_floating_soft_keyboard, this);
		rlOpreationModeSwitcher = (RelativeLayout) llRoot.findViewById(R.id.rl_opreation_mode_switcher);
		ivAudio = (ImageView) llRoot.findViewById(R.id.iv_audio);
		btnAudio = (Button) llRoot.findViewById(R.id.btn_audio);
		etContent = (EditText) llRoot.findViewById(R.id.et_content);
		ivEmo = (ImageView) llRoot.findViewById(R.id.iv_emo);
		ivMore = (ImageView) llRoot.findViewById(R.id.iv_more);
		btnSend = (Button) llRoot.findViewById(R.id.btn_send);
		flEmotionView = (FrameLayout) llRoot.findViewById(R.id.fl_emotion_view);
		llEmotionContainer = (LinearLayout) llRoot.findViewById(R.id.ll_emoji_container);
		llMore = llRoot.findViewById(R.id.more);
		llActionItemContainer = (LinearLayout) llRoot.findViewById(R.id.ll_action_container);
	}

	/**
	 * Adds rows of up to four items and appends to any rows already there, so a second call
	 * duplicates the grid; an empty list adds nothing.
	 */
	public void fillActionItemView(List<KeyboarkActionItem> actionItemList) {
		this.actionItemList = actionItemList;
		// 每一个子项的参数
		LinearLayout.LayoutParams params_first = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		// In the first row every item takes weight 1 at width 0, so the row is shared evenly.
		// Later rows use a fixed quarter of the screen width. With 6 items, items 0 to 3 fill row
		// one, and items 4 and 5 each get screenWidth/4, leaving the right half of row two empty.
		params_first.weight = 1;
		int total_width = App.getScreenWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(total_width / 4, LayoutParams.WRAP_CONTENT);
		// 每一行的参数
		LinearLayout.LayoutParams row_param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		for (int index = 0; index < actionItemList.size(); index += 4) {
			LinearLayout row_layout = new LinearLayout(getContext());
			for (int inner_index = 0; inner_index < 4; inner_index++) {
				// Stops the last row early when the list size is not a multiple of four.
				if (index + inner_index >= actionItemList.size()) {// 已经超过了总数
					break;
				}

				KeyboarkActionItem item = actionItemList.get(index + inner_index);
				View item_view = View.inflate(getContext(), R.layout.item_keyboard_action, null);
				ImageView ivItemIcon = (ImageView) item_view.findViewById(R.id.iv_icon);
				TextView tvItemName = (TextView) item_view.findViewById(R.id.tv_name);

				ivItemIcon.setImageResource(item.getIconRes());
				tvItemName.setText(item.getNameRes());
				// The tag carries the item to onClickActionItem, which reads it back on click.
				item_view.setTag(item);
				item_view.setOnClickListener(onClickActionItem);
				if (index == 0) {
					row_layout.addView(item_view, params_first);
				} else {
					row_layout.addView(item_view, params);
				}
			}
			llActionItemContainer.addView(row_layout, row_param);
		}
	}

	private OnClickListener onClickActionItem = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			KeyboarkActionItem actionItem = (KeyboarkActionItem) v.getTag();
			if (callback != null) {
				callback.onActionItemClick(actionItem);
			}
		}
	};
	
	/**
	 * Each handler settles the send/more buttons, the audio toggle and the panels from what is
	 * visible at click time.
	 */
	private void initListeners(){
		rlOpreationModeSwitcher.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides this whole bar and hands the screen back to llMenu, if one was set.
				setVisibility(View.GONE);
				rlOpreationModeSwitcher.setVisibility(View.GONE);
				closeBottomAndKeyboard();
				if (null != llMenu)
					llMenu.setVisibility(View.VISIBLE);
			}
		});
		
		ivAudio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(callback != null){
					callback.onSoftKeyboardShowen();
				}
				// A visible talk button means voice mode: go back to text, restoring the send
				// button only when the trimmed text is not empty. Otherwise enter voice mode and
				// close every panel.
				if (btnAudio.isShown()) {
					if (etContent.getText().toString().trim().length() > 0) {
						btnSend.setVisibility(View.VISIBLE);
						ivMore.setVisibility(View.GONE);
					}
					hideAudioButton();
					etContent.requestFocus();
					// 弹出键盘
					showSoftInput();
				} else {
					btnSend.setVisibility(View.GONE);
					ivMore.setVisibility(View.VISIBLE);
					etContent.clearFocus();
					hideEmotionLayout();
					hideMoreLayout();
					showAudioButton();
				}
			}
		});
		
		etContent.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus on the text box also counts as the input opening, so showSoftInput reports
				// through here as well.
				if(hasFocus && callback != null){
					callback.onSoftKeyboardShowen();
				}
			}
		});

		etContent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the text box while the bottom frame is open hides the frame and raises
				// the keyboard in its place. Unlock is posted after 200 ms and waits another 200
				// ms itself, so the content stays frozen for about 400 ms.
				if (event.getAction() == MotionEvent.ACTION_UP && flEmotionView.isShown()) {
					ivEmo.setImageResource(R.drawable.ic_cheat_emo);
					lockContentHeight();
					hideEmotionLayout(true);
					etContent.postDelayed(new Runnable() {

						@Override
						public void run() {
							unlockContentHeightDelayed();
						}
					}, 200L);
				}
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		
		etContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text made only of spaces trims to length 0, so it shows the more button rather
				// than send.
				if (etContent.getText().toString().trim().length() > 0) {
					btnSend.setVisibility(View.VISIBLE);
					ivMore.setVisibility(View.GONE);
				} else {
					btnSend.setVisibility(View.GONE);
					ivMore.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the panels and keyboard before the callback runs and resets the buttons;
				// the text is left in the box for the host to read.
				closeBottomAndKeyboard();
				ivMore.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.GONE);
				
				if(callback != null){
					callback.send();
				}
			}
		});

		ivEmo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(callback != null){
					callback.onSoftKeyboardShowen();
				}
				etContent.clearFocus();
				if (etContent.getText().toString().trim().length() > 0) {
					btnSend.setVisibility(View.VISIBLE);
					ivMore.setVisibility(View.GONE);
				}
				// First case: the more panel is open and the emoji panel is not, so swap them
				// without touching the keyboard.
				if(!isLlEmotionLayoutShown()){
					if(isLlMoreShown()){
						hideMoreLayout(); // 隐藏更多
						hideAudioButton();
						showEmotionLayout(); // 再显示表情布局
						return;
					}
				} else if(isLlEmotionLayoutShown()&& !isLlMoreShown()){
					ivEmo.setImageResource(R.drawable.ic_cheat_emo);
					if (flEmotionView.isShown()) {
						lockContentHeight();// 十分重要
						hideEmotionLayout(true);
						unlockContentHeightDelayed();// 十分重要
					} else {
						if (isSoftInputShown()) {
							lockContentHeight();// 十分重要
							showFlEmotionLayout();
							unlockContentHeightDelayed();// 十分重要
						} else {
							showFlEmotionLayout(); // 两者都没显示，直接显示表情布局
						}
					}
					return;
				}
				
				// Any other state falls through here: show the emoji panel, then toggle the bottom
				// frame the same way.
				hideMoreLayout(); // 隐藏更多
				showEmotionLayout(); // 再显示表情布局
				hideAudioButton();
				if (flEmotionView.isShown()) {
					lockContentHeight();// 十分重要
					hideEmotionLayout(true);
					unlockContentHeightDelayed();// 十分重要
				} else {
					if (isSoftInputShown()) {
						lockContentHeight();// 十分重要
						showFlEmotionLayout();
						unlockContentHeightDelayed();// 十分重要
					} else {
						showFlEmotionLayout(); // 两者都没显示，直接显示表情布局
					}
				}
			}
		});

		ivMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(callback != null){
					callback.onSoftKeyboardShowen();
				}
				etContent.clearFocus();
				// Opening more hides send even when text is present, because the more button must
				// stay reachable. If emoji was up, the two panels simply swap.
				if(!isLlMoreShown()){
					btnSend.setVisibility(View.GONE);
					ivMore.setVisibility(View.VISIBLE);
					if(isLlEmotionLayoutShown()){
						hideEmotionLayout();// 隐藏表情布局
						showMoreLayout();// 显示更多
						hideAudioButton();
						return;
					} 
				} else {
					// The more panel is already open: send comes back if there is text, then the
					// frame toggle below runs.
					if (etContent.getText().toString().trim().length() > 0) {
						btnSend.setVisibility(View.VISIBLE);
						ivMore.setVisibility(View.GONE);
					}
				}
				
				// 隐藏表情布局
				hideEmotionLayout();
				// 显示更多
				showMoreLayout();
				hideAudioButton();
				if (flEmotionView.isShown()) {
					lockContentHeight();// 十分重要
					hideEmotionLayout(true);
					unlockContentHeightDelayed();// 十分重要
				} else {
					if (isSoftInputShown()) {
						lockContentHeight();// 十分重要
						showFlEmotionLayout();
						unlockContentHeightDelayed();// 十分重要
					} else {
						showFlEmotionLayout(); // 两者都没显示，直接显示表情布局
					}
				}
			}
		});
	}
	
	/**
	 * Pins the content to its current pixel height and drops its weight, so a window resize from
	 * the keyboard cannot shrink or stretch it.
	 */
	private void lockContentHeight() {// 非常关键。
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
		App.Logger.e("Wisdozzh", "lockContentHeight height : " + contentView.getHeight() );
		params.height = contentView.getHeight();
		params.weight = 0.0f;
	}

	/**
	 * Waits 200 ms so the keyboard or panel change has settled before weight 1 lets the content
	 * take spare space again.
	 */
	public void unlockContentHeightDelayed() {// 非常关键。
		etContent.postDelayed(new Runnable() {
			@Override
			public void run() {
				((LinearLayout.LayoutParams) contentView.getLayoutParams()).weight = 1.0f;
				App.Logger.e("Wisdozzh", "unlockContentHeightDelayed height : " + contentView.getHeight() );
			}
		}, 200L);
	}
	
	// 隐藏表情布局
	private void hideEmotionLayout(boolean showSoftInput) {
		// Does nothing when the frame is already hidden, so showSoftInput is not called for it
		// then.
		if (flEmotionView.isShown()) {
			flEmotionView.setVisibility(View.GONE);
			if (showSoftInput) {
				showSoftInput();
			}
		}
	}

	// 弹出输入法
	private void showSoftInput() {
		// Focus is requested first; the show call is posted so it runs after the focus change is
		// handled.
		etContent.requestFocus();
		etContent.post(new Runnable() {
			@Override
			public void run() {
				mInputManager.showSoftInput(etContent, 0);
			}
		});
	}
	
	/**
	 * 按下back键时拦截返回事件,如果此时表情布局未隐藏,那么隐藏
	 */
	public boolean interceptBackPress() {
		// Returns true only when it really hid the frame, so the host can consume the back press;
		// the keyboard is not raised.
		if (flEmotionView.isShown()) {
			hideEmotionLayout(false);
			return true;
		}
		return false;
	}
	
	// 隐藏输入法
	private void hideSoftInput() {
		mInputManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
	}
	
	// 是否弹出输入法
	public boolean isSoftInputShown() {
		// Needs setActivity first; a measured keyboard height other than 0 counts as shown.
		return SoftInputUtil.measureSoftKeyboard(activity) != 0;
	}
	
	/**
	 * getRealMetrics needs API 17. The result is real minus usable height, e.g. 1920 - 1794 = 126;
	 * if real is not larger, 0.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getSoftButtonsBarHeight() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    //这个方法获取可能不是真实屏幕的高度
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int usableHeight = metrics.heightPixels;
	    //获取当前屏幕的真实高度
	    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	    int realHeight = metrics.heightPixels;
	    if (realHeight > usableHeight)
	        return realHeight - usableHeight;
	    else
	        return 0;
	}
	
	/**
	 * Closes both panels, the bottom frame and the keyboard, and resets the emoji icon; safe to
	 * call when all are already closed.
	 */
	public void closeBottomAndKeyboard(){
		llEmotionContainer.setVisibility(View.GONE);
		llMore.setVisibility(View.GONE);
		interceptBackPress();
		hideSoftInput();
		ivEmo.setImageResource(R.drawable.ic_cheat_emo);
	}
	
	private void showAudioButton(){
		btnAudio.setVisibility(View.VISIBLE);
		etContent.setVisibility(View.GONE);
		// The keyboard icon marks that the next tap on this button returns to typing.
		ivAudio.setImageResource(R.drawable.ic_cheat_keyboard);
		// An open frame is closed without raising the keyboard; otherwise the keyboard itself is
		// hidden.
		if(flEmotionView.isShown()){
			interceptBackPress();
		} else {
			hideSoftInput();
		}
	}
	
	private void hideAudioButton(){
		btnAudio.setVisibility(View.GONE);
		etContent.setVisibility(View.VISIBLE);
		ivAudio.setImageResource(R.drawable.ic_cheat_voice);
	}
	
	private void hideEmotionLayout(){
		llEmotionContainer.setVisibility(View.GONE);
		ivEmo.setImageResource(R.drawable.ic_cheat_emo);
	}
	
	private void showEmotionLayout(){
		// Using the last keyboard height makes the panel fill the space the keyboard had, so
		// switching between them keeps the layout height the same.
		int keyboardHeight = AppLocalCache.getLastKeyboardHeight(); // 取上次的虚拟键盘高度
		App.Logger.e("*******showMoreLayout*************", "showMoreLayout = " + keyboardHeight);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llEmotionContainer.getLayoutParams();// 取控件当前的布局参数
		params.height = keyboardHeight;// 控件的高设成键盘高度
		params.width = LayoutParams.MATCH_PARENT;// 控件的宽设成充满父布局
		llEmotionContainer.setLayoutParams(params);// 使设置好的布局参数应用到控件
		llEmotionContainer.setVisibility(View.VISIBLE);
		ivEmo.setImageResource(R.drawable.ic_cheat_keyboard);
	}
	
	// 弹出表情布局
	private void showFlEmotionLayout() {
		int keyboardHeight = AppLocalCache.getLastKeyboardHeight(); // 取上次的虚拟键盘高度
		// The keyboard is hidden before the frame is shown so the frame takes the space it leaves.
		hideSoftInput();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flEmotionView.getLayoutParams();
		params.height = keyboardHeight;
		params.width = LayoutParams.MATCH_PARENT;
		flEmotionView.setLayoutParams(params);
		flEmotionView.setVisibility(View.VISIBLE);
	}
	
	private void showMoreLayout(){
		int keyboardHeight = AppLocalCache.getLastKeyboardHeight(); // 取上次的虚拟键盘高度
		App.Logger.e("*******showMoreLayout*************", "showMoreLayout = " + keyboardHeight);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llMore.getLayoutParams();// 取控件当前的布局参数
		params.height = keyboardHeight;// 控件的高设成键盘高度
		params.width = LayoutParams.MATCH_PARENT;// 控件的宽设成充满父布局
		llMore.setLayoutParams(params);// 使设置好的布局参数应用到控件
		llMore.setVisibility(View.VISIBLE);
	}
	
	private void hideMoreLayout(){
		llMore.setVisibility(View.GONE);
	}
	
	public boolean isLlEmotionLayoutShown(){
		// isShown also needs every ancestor to be visible and the view attached, so a hidden
		// parent makes this false even if the container's own flag is VISIBLE.
		return llEmotionContainer.isShown();
	}
	
	public boolean isLlMoreShown(){
		return llMore.isShown();
	}

	public ImageView getIvAudio() {
		return ivAudio;
	}

	public Button getBtnAudio() {
		return btnAudio;
	}

	public EditText getEtContent() {
		return etContent;
	}

	public ImageView getIvEmo() {
		return ivEmo;
	}

	public ImageView getIvMore() {
		return ivMore;
	}

	public Button getBtnSend() {
		return btnSend;
	}

	public FrameLayout getFlEmotionView() {
		return flEmotionView;
	}

	public LinearLayout getElEmotionLayout() {
		return llEmotionContainer;
	}

	public RelativeLayout getRlOpreationModeSwitcher() {
		return rlOpreationModeSwitcher;
	}
	
	public boolean isShowRlOpreationModeSwitcher(){
		// Checks only the switcher's own visibility flag, unlike the isShown-based checks above.
		return rlOpreationModeSwitcher.getVisibility() == View.VISIBLE;
	}

	public void setLlMenu(LinearLayout llMenu) {
		this.llMenu = llMenu;
	}
	
	public void hideAudio(){
		// Removes the entry icons only; the panels and modes they open stay in place.
		ivAudio.setVisibility(View.GONE);
	}
	
	public void hideEmotion(){
		ivEmo.setVisibility(View.GONE);
	}
}
