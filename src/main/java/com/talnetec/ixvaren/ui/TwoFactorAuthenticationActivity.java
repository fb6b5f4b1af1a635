/*
 * Shows a two-factor authentication message passed in the launching intent and renders one
 * tappable text button for each action the message carries. init reads the message and looks up
 * the views. onViewDidLoad sizes the buttons and rebuilds them. onNewIntent repeats both steps, so
 * a newer message replaces the one on screen. Tapping a button sends that action's string,
 * together with the current user's code, through a background task and closes the screen on
 * success. onResume posts an event asking to clear notifications of the TFAM type.
 */
package com.talnetec.ixvaren.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.model.TwoFactorAuthenticationMessage;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;

import org.greenrobot.eventbus.EventBus;

public class TwoFactorAuthenticationActivity extends BaseActivity {
	private TwoFactorAuthenticationMessage tfaMsg;
	private TextView tvMsg;
	private LinearLayout llContainer;

	/**
	 * Text size in sp; the same number also goes through dip2px as a rough per-character width
	 * when the frame size is computed.
	 */
	private int actionTextSize;

	private int paddingLeftAndRight;
	private int paddingTopAndBottom;
	private int marginTop;
	/**
	 * Length in characters of the longest action name. It is only ever raised, never reset, so
	 * after onNewIntent it holds the largest length seen since the activity was created.
	 */
	private int actionNameStringMaxCount;

	/**
	 * One LayoutParams object is shared by every action view; it gives each one a top margin and
	 * wrap-content size.
	 */
	private LinearLayout.LayoutParams actionItemLp;

	private int frameWidth;
	private int frameHeight;
	/**
	 * Corner radius of the frame; it is set to 0, so frames are drawn with square corners.
	 */
	private int frameRadios;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_factor_authentication);
		App.Logger.e("SilverOtter", "onCreate");
		init();
		onViewDidLoad();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.Logger.e("SilverOtter", "onResume");
		// The 0 is passed along with the TFAM type in the clear event; each time the screen comes
		// to the front, the matching notifications are asked to be cleared.
		EventBus.getDefault().post(
				new ClearNotificationEvent(
						MessageNotificationManager.NotificationType.TFAM, 0));
	}

	/**
	 * A new message can arrive while the activity is open; the new intent is stored and the view
	 * is rebuilt from it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent is needed because init reads the message through
		// getIntent(); without it the old message would be shown again.
		setIntent(intent);
		App.Logger.e("SilverOtter", "onNewIntent");
		init();
		onViewDidLoad();
	}

	private void init() {
		tfaMsg = (TwoFactorAuthenticationMessage) getIntent()
				.getSerializableExtra("tow_factor_authentication_msg");
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		llContainer = (LinearLayout) findViewById(R.id.ll_container);

		findViewById(R.id.tv_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void onViewDidLoad() {
		paddingLeftAndRight = DensityUtil.dip2px(this, 30);
		paddingTopAndBottom = DensityUtil.dip2px(this, 4);
		marginTop = DensityUtil.dip2px(this, 20);
		actionItemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		actionItemLp.setMargins(0, marginTop, 0, 0);
		actionTextSize = 17;

		// The first pass over the actions only finds the longest name, because the frame size has
		// to be known before any view is built.
		for (TwoFactorAuthenticationMessage.Action action : tfaMsg.getActions()) {
			int length = action.getName().length();

			if (actionNameStringMaxCount < length)
				actionNameStringMaxCount = length;
		}

		frameRadios = 0;
		// Width is the horizontal padding on both sides, plus one text-size width per character of
		// the longest name, plus 10 dip of slack. With a 4-character name it is 2·dip2px(30) +
		// 4·dip2px(17) + dip2px(10). Height is the vertical padding twice, plus one text-size
		// height, plus 4 dip.
		frameWidth = 2 * paddingLeftAndRight
				+ actionNameStringMaxCount * DensityUtil.dip2px(this,
						actionTextSize) + DensityUtil.dip2px(this, 10);
		frameHeight = 2 * paddingTopAndBottom
				+ DensityUtil.dip2px(this, actionTextSize)
				+ DensityUtil.dip2px(this, 4);
		tvMsg.setText(tfaMsg.getMessage());
		// Clearing the container first stops a rebuild after onNewIntent from stacking the new
		// buttons under the old ones.
		llContainer.removeAllViews();

		for (TwoFactorAuthenticationMessage.Action action : tfaMsg.getActions()) {
			llContainer.addView(genOneActionView(action), actionItemLp);
		}
	}

	private View genOneActionView(TwoFactorAuthenticationMessage.Action action) {
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(actionTextSize);
		tv.setPadding(paddingLeftAndRight, paddingTopAndBottom,
				paddingLeftAndRight, paddingTopAndBottom);

		// The message carries colors without the leading hash, so one is added; for example
		// "FF0000" becomes "#FF0000". Color.parseColor throws IllegalArgumentException for text it
		// cannot parse.
		String color = "#" + action.getColor();
		int parseColor = Color.parseColor(color);
		tv.setTextColor(parseColor);
		tv.setText(action.getName());

		// Only actions with the frame flag get a background. Every frame uses the same frameWidth
		// and frameHeight, so all framed buttons share one size, based on the longest name.
		if (action.isFrameEnable()) {
			tv.setBackgroundDrawable(new BitmapDrawable(getResources(),
					getRoundStrokBitmap(Color.WHITE, parseColor, frameWidth,
							frameHeight, frameRadios, DensityUtil.dip2px(this,
									1))));
		}

		// The tag carries the action object, so the single shared listener can tell which button
		// was tapped.
		tv.setTag(action);
		tv.setOnClickListener(actionClick);

		return tv;
	}

	private View.OnClickListener actionClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final TwoFactorAuthenticationMessage.Action action = (TwoFactorAuthenticationMessage.Action) v
					.getTag();
			// The action's own string, not its display name, is what gets sent.
			doAction(action.getAction());
		}
	};

	private void doAction(final String action) {
		// The confirm call runs in doExecute with the loading view shown; the screen closes only
		// when that call succeeds.
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				UserBiz.twoFactorAuthenticationLoginConfirm(
						App.getCurrentUser().getCode(), action);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void data) {
				finish();
			}
		}.execute();
	}

	/**
	 * Draws only a stroked rounded rectangle in strokeColor on a new ARGB_8888 bitmap, whose
	 * pixels start transparent. The stroke is centred on the bitmap's edge, so half of its width
	 * falls outside the drawn area.
	 */
	private Bitmap getRoundStrokBitmap(int backgroundColor, int strokeColor,
			int width, int height, int radios, int strokeWidth) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		RectF rect = new RectF(0, 0, width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		c.drawRoundRect(rect, radios, radios, paint);
		return b;
	}
}
