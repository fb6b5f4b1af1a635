/*
 * Shows a read-only profile of a user passed in as a serialized User under KEY_USER_INSTANCE. The
 * header area shows the name, the avatar when a face URL exists, and a sex icon. init then fills a
 * container with label/value rows built by genInfoItemView, adding a divider from
 * genInfoItemLineView after each row. The signature row is always added and falls back to a
 * placeholder text. Identity, college, specialty, grade, class, location and enrollment time are
 * added only when non-empty. The last child is removed at the end so that no divider trails the
 * final row.
 */
package com.talnetec.ixvaren.ui.my;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

@SuppressLint("SimpleDateFormat")
public class UserDetailInfoActivity extends BaseHeaderActivity {
	public static final String KEY_USER_INSTANCE = "key_user_instance";

	private User rawUser;

	private ImageView ivAvatar;
	private ImageView ivOtherSex;
	private TextView tvOtherName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail_info);

		// init dereferences rawUser without a check, so callers must put a User under this key.
		rawUser = (User) getIntent().getSerializableExtra(KEY_USER_INSTANCE);
		init();
		setHeaderCenterTextRes(R.string.detail_info);
	}

	private void init() {
		ivAvatar = (ImageView) findViewById(R.id.iv_colleague_photo);
		ivOtherSex = (ImageView) findViewById(R.id.iv_colleague_sex);
		tvOtherName = (TextView) findViewById(R.id.tv_colleague_name);
		tvOtherName.setText(rawUser.getUserName());
		// The sex icon is picked (1 gives male, any other value female) but kept INVISIBLE, so it
		// holds its space without showing.
		ivOtherSex.setVisibility(View.INVISIBLE);
		ivOtherSex.setImageResource(rawUser.getSex() == 1 ? R.drawable.male
				: R.drawable.female);

		// With an empty face URL the avatar view keeps whatever image its layout gives it.
		if (!StringUtil.isEmpty(rawUser.getFace())) {
			LoadImageUtil.loadImage(this, rawUser.getFace(),
					R.drawable.default_avatar, R.drawable.default_avatar,
					ivAvatar);
		}

		LinearLayout llInfoItemContainer = (LinearLayout) findViewById(R.id.ll_info_item_container);
		// A mood that is null, empty or only whitespace, such as "   ", shows user_info_null_hint;
		// otherwise the untrimmed mood is shown.
		llInfoItemContainer.addView(genInfoItemView(R.string.my_signature,
				StringUtil.isEmpty(rawUser.getMood())
						|| StringUtil.isEmpty(rawUser.getMood().trim()) ? getString(R.string.user_info_null_hint)
						: rawUser.getMood()));
		// This row and its divider are always added, so the final child is always a divider and
		// the removeViewAt call at the end never removes a row.
		llInfoItemContainer.addView(genInfoItemLineView());

		String identity = rawUser.getIdentity();
		if (!StringUtil.isEmpty(identity)) {
			llInfoItemContainer
					.addView(genInfoItemView(R.string.identity, identity));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		String college = rawUser.getCollege();
		if (!StringUtil.isEmpty(college)) {
			llInfoItemContainer.addView(genInfoItemView(R.string.college,
					college));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		String specialty = rawUser.getSpecialty();
		if (!StringUtil.isEmpty(specialty)) {
			llInfoItemContainer.addView(genInfoItemView(R.string.specialty,
					specialty));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		String grade = rawUser.getGrade();
		if (!StringUtil.isEmpty(grade)) {
			llInfoItemContainer.addView(genInfoItemView(R.string.grade, grade));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		String clazz = rawUser.getClazz();
		if (!StringUtil.isEmpty(clazz)) {
			llInfoItemContainer.addView(genInfoItemView(R.string.clazz, clazz));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		String location = rawUser.getLocation();
		if (!StringUtil.isEmpty(location)) {
			llInfoItemContainer.addView(genInfoItemView(R.string.my_location,
					location));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		String enrollmentTime = rawUser.getEnrollmentTime();
		if (!StringUtil.isEmpty(enrollmentTime)) {
			llInfoItemContainer.addView(genInfoItemView(
					R.string.enrollment_time, enrollmentTime));
			llInfoItemContainer.addView(genInfoItemLineView());
		}

		// Example: if only college is set, the children are signature, line, college, line;
		// removing index 3 leaves signature, line, college.
		llInfoItemContainer
				.removeViewAt(llInfoItemContainer.getChildCount() - 1);
	}

	private View genInfoItemView(int labelResId, String value) {
		// With a null parent, the item root's layout_ attributes are not applied, and the
		// container gives default params when the view is added.
		View view = View.inflate(this, R.layout.user_detail_info_item, null);
		TextView tvLabel = (TextView) view.findViewById(R.id.tv_label);
		TextView tvValue = (TextView) view.findViewById(R.id.tv_value);

		tvLabel.setText(labelResId);
		tvValue.setText(value);
		return view;
	}

	private View genInfoItemLineView() {
		View lineView = new View(this);
		lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(this, 0.5f)));
		// The divider is opaque light grey (alpha ff), fills the full width and is 0.5dp tall.
		lineView.setBackgroundColor(0xffe6e6e6);
		return lineView;
	}

}
