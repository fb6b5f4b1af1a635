/*
 * Turns post, comment and message text into styled TextView content by scanning it with
 * REGULAR_EXPRESSION, or with patterns the caller supplies, and rebuilding it match by match. Most
 * renderers clear the view and append the plain text between matches unchanged. They replace each
 * match with a piece chosen by its first characters (http, @, # or [), then append the remaining
 * tail plus a single space. Clickable matches become MyClickableSpan instances, which open a web
 * page, a user profile or a topic list when tapped and briefly raise a shared static flag. The
 * edit-box variant instead covers @ mentions with bitmaps drawn from an inflated layout.
 */
package com.talnetec.ixvaren.util.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.app.topic.TopicWeiboActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeiboContentUtil {
	/**
	 * Token kinds a MyClickableSpan can react to; onClick switches on the kind, and val gives each
	 * kind a fixed number from 0 to 3.
	 */
	public static enum ContentType {
		TYPE_AT(0), TYPE_TOPIC(1), TYPE_FACE(2), TYPE_URL(3);
		public int val;

		private ContentType(int val) {
			this.val = val;
		}
	}

	public static final String AT_ID_LEFT_PATTERN = "(";
	public static final String AT_ID_RIGHT_PATTERN = ")";
	public static int AT_ID_LEFT_PATTERN_LENGTH = AT_ID_LEFT_PATTERN.length();
	public static int AT_ID_RIGHT_PATTERN_LENGTH = AT_ID_RIGHT_PATTERN.length();

	// 匹配 http/https 网址
	public static final String REGULAR_URL = "((http://|https://){1}([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[\\w-./?%&#;=]*)?)";
	// 网址、#话题#、@名字(id) 以及 [ico_xxx] 图标
	public static final String REGULAR_EXPRESSION = REGULAR_URL
			+ "|(#(.+?)#)|(@{1}[^@(]+\\([0-9]+\\))|\\[(ico_praise)\\]|\\[(ico_bulletin)\\]|\\[(ico_vote)\\]";

	// 按传入的若干正则匹配内容，其中的网址替换为可点击的“网页链接”
	public static void setSpanContent(Context context, TextView v,
			String input, String... regexes) {
		// With no patterns there is nothing to match, so the raw input is shown as it is and no
		// movement method is set.
		if (regexes == null || regexes.length == 0) {
			v.setText(input);
			return;
		}
		v.setText("");

		// Joins the patterns into one alternation: for {"a", "b"} this builds "a|b|", and the
		// substring below drops the trailing bar to leave "a|b".
		String joined = "";
		for (int i = 0; i < regexes.length; i++) {
			joined = joined + regexes[i] + "|";
		}
		String regex = joined.substring(0, joined.length() - 1);
		App.Logger.e("SpanContent", regex);

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		int matcherEnd = 0;
		String group;

		// ClickableSpan taps are only delivered when this movement method is set; without it the
		// web_links text would show but ignore taps.
		v.setMovementMethod(LinkMovementMethod.getInstance());
		while (matcher.find()) {
			v.append(input.substring(matcherEnd, matcher.start()));
			group = matcher.group();

			if (group.toLowerCase(Locale.US).startsWith("http")
					|| group.toLowerCase(Locale.US).startsWith("https")) {
				MyClickableSpan span = new MyClickableSpan(group,
						ContentType.TYPE_URL, context);
				SpannableString span_name = new SpannableString(context
						.getString(R.string.web_links));
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				v.append(span_name);
			} else {
				v.append(group);
			}
			// Marks where the next stretch of plain text begins; whatever follows the last match
			// is appended after the loop.
			matcherEnd = matcher.end();
		}

		if (matcherEnd < input.length()) {
			v.append(input.substring(matcherEnd, input.length()));
		}
		// Every render ends with one extra plain space after the last piece of content.
		v.append(" ");
	}

	// 微博正文：网址显示为“网页链接”，@和话题可点击；isAddName 为 true 时在前面加上作者
	public static void setWeiboDetailContent(Context context, Weibo weibo,
			TextView v, boolean isAddName) {
		// With isAddName the author is prefixed in the same @name(id) form the pattern recognises,
		// so the prefix becomes a clickable profile link like any other mention.
		CharSequence cs;
		if (isAddName) {
			cs = "@" + weibo.getUsername() + "(" + weibo.getUid() + "): "
					+ weibo.getContent();
		} else {
			cs = weibo.getContent();
		}

		// Cleared first because everything below is added with append.
		v.setText("");

		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(cs);
		int matcherStart;
		int matcherEnd = 0;
		String group;

		v.setMovementMethod(LinkMovementMethod.getInstance());
		int length;

		while (matcher.find()) {
			// find() returns non-overlapping matches, so the start is never before the previous
			// end; when they are equal the matches are adjacent and there is no plain text in
			// between to append.
			length = matcher.start();
			matcherStart = matcher.start();

			// 处理正常的文字（非匹配字符串）
			if ((length < matcherEnd) || (length == matcherEnd)) {
			} else {
				v.append(cs.subSequence(matcherEnd, matcherStart));
			}
			// The branches below go by the first characters: a match starting with [ is an icon
			// marker and appends nothing, so it drops out of the shown text while matcherEnd still
			// moves past it.
			group = matcher.group();

			// 处理匹配字符串
			if (group.toLowerCase(Locale.US).startsWith("[")) {
			} else if (group.toLowerCase(Locale.US).startsWith("http")
					|| group.toLowerCase(Locale.US).startsWith("https")) {

				String url = group;
				MyClickableSpan span = new MyClickableSpan(url,
						ContentType.TYPE_URL, context);

				// The visible text is replaced by the localized web_links string, while the span
				// keeps the real URL for onClick.
				SpannableString span_name = new SpannableString(context
						.getString(R.string.web_links));
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				v.append(span_name);
			} else if (group.startsWith("@")) {
				// Splits the mention at its first "(": for "@abc(42)", at_index is 4, the shown
				// name is "@abc" and at_code is the substring from 5 to 7, which is "42". The
				// regex allows no "(" inside the name, so the first one always opens the id.
				int at_index = group.indexOf("(");
				String at_name = group.substring(0, at_index);
				String at_code = group.substring(at_index
						+ AT_ID_LEFT_PATTERN_LENGTH, group.length()
						- AT_ID_RIGHT_PATTERN_LENGTH);

				MyClickableSpan span = new MyClickableSpan(at_name,
						ContentType.TYPE_AT, context);
				// onClick parses this as an Integer for the profile screen; it is assigned after
				// construction because no constructor takes it.
				span.userCode = at_code;

				SpannableString span_name = new SpannableString(at_name);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				v.append(span_name);
			} else if (group.startsWith("#")) {
				// The topic keeps its # marks in value, and the weibo reference supplies the
				// organization id when the topic screen opens.
				MyClickableSpan span = new MyClickableSpan(group,
						ContentType.TYPE_TOPIC, context, weibo);

				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				v.append(span_name);
			} else {
				v.append(group);
			}
			matcherEnd = matcher.end();
		}

		if (matcherEnd < cs.length()) {
			v.append(cs.subSequence(matcherEnd, cs.length()));
		}
		v.append(" ");
	}

	// 编辑框中的 @名字(id) 显示为图片，没有 @ 时原样返回
	public static CharSequence setWeiboContentOnEdit(CharSequence sb, Context context) {
		// Only @ mentions are handled; URL, topic and icon matches leave the text as it was.
		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sb);
		boolean isAt = false;
		SpannableString spanableInfo = new SpannableString(sb);
		int size;
		int end;
		while (matcher.find()) {
			String matcherStr = matcher.group();

			// 处理@
			if (matcherStr.startsWith("@")) {
				isAt = true;
				size = matcherStr.indexOf("(");
				String name = matcherStr.substring(0, size);
				// The image covers the whole "@name(id)" range, so the id stays in the underlying
				// text but only the name is drawn.
				spanableInfo.setSpan(
						new ImageSpan(genAtBitmap(name, context)),
						matcher.start(), matcher.end(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				end = matcher.end();
			}
		}
		// When no mention was found the caller gets its own input back rather than the
		// SpannableString copy.
		if (!isAt) {
			return sb;
		}
		return spanableInfo;
	}

	private static BitmapDrawable genAtBitmap(String text, Context context) {

		// The look comes from the at_textview layout, so editing that layout changes how mentions
		// appear in the edit box.
		TextView textView = (TextView) View.inflate(context,
				R.layout.at_textview, null);
		textView.setText(text);
		// An UNSPECIFIED spec of size 0 lets the TextView measure to the natural size of its text.
		int spec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		textView.measure(spec, spec);

		final int textWidth = textView.getMeasuredWidth();
		final int textHeight = textView.getMeasuredHeight();

		// A view must be laid out before draw() renders anything, so it is placed at exactly its
		// measured size.
		textView.layout(0, 0, textWidth, textHeight);

		Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		textView.draw(canvas);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
				bitmap);
		// The bounds tell the ImageSpan how much room the image takes in the line.
		drawable.setBounds(0, 0, textWidth, textHeight);
		return drawable;
	}

	// 网址替换为可点击的链接图标，其余内容不变
	public static void setServiceContent(final Context context, String input,
			TextView view) {
		// Unlike the other renderers, this one keeps the original text and lays spans over it, and
		// the view receives the result in a single setText at the end.
		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		SpannableStringBuilder spanableInfo = new SpannableStringBuilder(input);
		view.setMovementMethod(LinkMovementMethod.getInstance());
		while (matcher.find()) {
			String matcherStr = matcher.group();
			// 表情不处理
			if (matcherStr.startsWith("[")) {
			}
			// 处理URL
			else if (matcherStr.toLowerCase(Locale.US).startsWith("http")
					|| matcherStr.toLowerCase(Locale.US).startsWith("https")) {
				// The clickable span and the drawable span share the URL's range. The drawable
				// draws the btn_web_link icon in place of the URL's characters, while a tap on it
				// still opens the URL.
				spanableInfo.setSpan(new MyClickableSpan(matcherStr,
						ContentType.TYPE_URL, context), matcher.start(),
						matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				spanableInfo.setSpan(new DynamicDrawableSpan(
						DynamicDrawableSpan.ALIGN_BASELINE) {

					@SuppressWarnings("deprecation")
					@Override
					public Drawable getDrawable() {
						// This method loads a new drawable from resources on every call; with
						// ALIGN_BASELINE its bottom sits on the text baseline.
						Drawable d = context.getResources().getDrawable(
								R.drawable.btn_web_link);
						// 设置图片大小
						d.setBounds(0, 0, d.getIntrinsicWidth(),
								d.getIntrinsicHeight());
						return d;
					}

				}, matcher.start(), matcher.end(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		view.setText(spanableInfo);
	}

	// 评论内容：网址、@和话题可点击
	public static void setCommentContet(Context context, Comment comment,
			Weibo weibo, TextView v) {
		// Same flow as setWeiboDetailContent, but there is no author prefix and a URL keeps its
		// own text instead of the web_links label.
		String content = comment.getContent();
		v.setText("");

		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		int matcherStart;
		int matcherEnd = 0;
		String group;

		v.setMovementMethod(LinkMovementMethod.getInstance());
		int length;
		while (matcher.find()) {

			length = matcher.start();
			matcherStart = matcher.start();

			// 处理正常的文字（非匹配字符串）
			if (length < matcherEnd || (length == matcherEnd)) {
			} else {
				v.append(content.subSequence(matcherEnd, matcherStart));

			}
			group = matcher.group();

			// 处理匹配字符串
			if (group.startsWith("[")) {
			} else if (group.toLowerCase(Locale.US).startsWith("http")
					|| group.toLowerCase(Locale.US).startsWith("https")) {

				String url = group;
				MyClickableSpan span = new MyClickableSpan(url,
						ContentType.TYPE_URL, context);
				// The raw URL itself is the link text here.
				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				v.append(span_name);
			} else if (group.startsWith("@")) {
				int at_index = group.indexOf("(");
				String at_name = group.substring(0, at_index);
				String at_code = group.substring(at_index
						+ AT_ID_LEFT_PATTERN_LENGTH, group.length()
						- AT_ID_RIGHT_PATTERN_LENGTH);

				MyClickableSpan span = new MyClickableSpan(at_name,
						ContentType.TYPE_AT, context);
				span.userCode = at_code;

				SpannableString span_name = new SpannableString(at_name);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				v.append(span_name);
			} else if (group.startsWith("#")) {
				// Topic spans carry the weibo passed in, which onClick reads for the organization
				// id.
				MyClickableSpan span = new MyClickableSpan(group,
						ContentType.TYPE_TOPIC, context, weibo);

				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				v.append(span_name);
			} else {
				v.append(group);
			}
			matcherEnd = matcher.end();

		}

		if (matcherEnd < content.length()) {
			v.append(content.subSequence(matcherEnd, content.length()));
		}

		v.append(" ");

	}

	// 消息内容：网址可点击，@和话题只保留文字颜色
	public static void setMessageContent(String input, TextView view) {
		// Only URLs are clickable here; mentions and topics get a ForegroundColorSpan of the
		// view's own current color, so they look like the text around them.
		view.setText("");

		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		int matcherStart;
		int matcherEnd = 0;
		String group;

		view.setMovementMethod(LinkMovementMethod.getInstance());
		int length;
		while (matcher.find()) {

			length = matcher.start();
			matcherStart = matcher.start();

			// 处理正常的文字（非匹配字符串）
			if (length < matcherEnd || (length == matcherEnd)) {
			} else {
				view.append(input.substring(matcherEnd, matcherStart));
			}
			group = matcher.group();

			// 处理匹配字符串
			if (group.toLowerCase(Locale.US).startsWith("http")
					|| group.toLowerCase(Locale.US).startsWith("https")) {
				MyClickableSpan span = new MyClickableSpan(group,
						ContentType.TYPE_URL, view.getContext());
				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else if (group.startsWith("@")) {
				// Only the name part is shown, so "@abc(42)" becomes "@abc"; the id is dropped
				// because these spans open no profile.
				int at_index = group.indexOf("(");
				String at_name = group.substring(0, at_index);

				ForegroundColorSpan span = new ForegroundColorSpan(view
						.getCurrentTextColor());
				SpannableString span_name = new SpannableString(at_name);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else if (group.startsWith("#")) {
				ForegroundColorSpan span = new ForegroundColorSpan(view
						.getCurrentTextColor());

				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else {
				// Icon markers such as [ico_vote] reach this branch and are shown as their literal
				// text, unlike in the post and comment renderers.
				view.append(group);
			}
			matcherEnd = matcher.end();

		}

		if (matcherEnd < input.length()) {
			view.append(input.substring(matcherEnd, input.length()));
		}

		view.append(" ");

	}

	// 同上，但网址显示为“网页链接”
	public static void setMessageContent(Context context, String input, TextView view) {
		// Same as the two-argument version except that the link label is the web_links string from
		// the supplied context; the span itself still takes the view's context.
		view.setText("");

		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		int matcherStart;
		int matcherEnd = 0;
		String group;

		view.setMovementMethod(LinkMovementMethod.getInstance());
		int length;
		while (matcher.find()) {

			length = matcher.start();
			matcherStart = matcher.start();

			// 处理正常的文字（非匹配字符串）
			if (length < matcherEnd || (length == matcherEnd)) {
			} else {
				view.append(input.substring(matcherEnd, matcherStart));
			}
			group = matcher.group();

			// 处理匹配字符串
			if (group.toLowerCase(Locale.US).startsWith("http")
					|| group.toLowerCase(Locale.US).startsWith("https")) {
				
				MyClickableSpan span = new MyClickableSpan(group,
						ContentType.TYPE_URL, view.getContext());
				SpannableString span_name = new SpannableString(
						context.getString(R.string.web_links));
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else if (group.startsWith("@")) {
				int at_index = group.indexOf("(");
				String at_name = group.substring(0, at_index);

				ForegroundColorSpan span = new ForegroundColorSpan(view
						.getCurrentTextColor());
				SpannableString span_name = new SpannableString(at_name);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else if (group.startsWith("#")) {
				ForegroundColorSpan span = new ForegroundColorSpan(view
						.getCurrentTextColor());

				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else {
				view.append(group);
			}
			matcherEnd = matcher.end();

		}

		if (matcherEnd < input.length()) {
			view.append(input.subSequence(matcherEnd, input.length()));
		}

		view.append(" ");

	}

	// 同上，网址链接使用指定的文字颜色
	public static void setMessageContent(String input, TextView view, int textColor) {
		// Same as the two-argument version, but URL spans are built with textColor, which also
		// decides in updateDrawState whether they are underlined.
		view.setText("");

		Pattern pattern = Pattern
				.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		int matcherStart;
		int matcherEnd = 0;
		String group;

		view.setMovementMethod(LinkMovementMethod.getInstance());
		int length;
		while (matcher.find()) {

			length = matcher.start();
			matcherStart = matcher.start();

			// 处理正常的文字（非匹配字符串）
			if (length < matcherEnd || (length == matcherEnd)) {
			} else {
				view.append(input.substring(matcherEnd, matcherStart));
			}
			group = matcher.group();

			// 处理匹配字符串
			if (group.toLowerCase(Locale.US).startsWith("http")
					|| group.toLowerCase(Locale.US).startsWith("https")) {
				
				MyClickableSpan span = new MyClickableSpan(group,
						ContentType.TYPE_URL, view.getContext(), textColor);
				SpannableString span_name = new SpannableString(
						group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else if (group.startsWith("@")) {
				int at_index = group.indexOf("(");
				String at_name = group.substring(0, at_index);

				ForegroundColorSpan span = new ForegroundColorSpan(view
						.getCurrentTextColor());
				SpannableString span_name = new SpannableString(at_name);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else if (group.startsWith("#")) {
				ForegroundColorSpan span = new ForegroundColorSpan(view
						.getCurrentTextColor());

				SpannableString span_name = new SpannableString(group);
				span_name.setSpan(span, 0, span_name.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				view.append(span_name);
			} else {
				view.append(group);
			}
			matcherEnd = matcher.end();

		}

		if (matcherEnd < input.length()) {
			view.append(input.subSequence(matcherEnd, input.length()));
		}

		view.append(" ");

	}

	public static class MyClickableSpan extends ClickableSpan {
		/**
		 * Static, so one flag is shared by every span; it stays true from a tap until the delayed
		 * reset in onClick runs about 100 ms later.
		 */
		public static boolean isWordClicked;

		String value;
		String userCode;
		Context context;
		/**
		 * Holds a resolved color value, not a resource id, read through the application context
		 * when each span is created; the textColor constructor replaces it.
		 */
		int colorRes = App.getAppContext().getResources().getColor(R.color.weibo_list_span_color);
		ContentType type;
		Weibo weibo;

		public MyClickableSpan(String value, ContentType type, Context context) {
			this.value = value;
			this.type = type;
			this.context = context;
		}

		public MyClickableSpan(String value, ContentType type,
				Context context, int textColor) {
			this.value = value;
			this.type = type;
			this.context = context;
			this.colorRes = textColor;
		}

		/**
		 * Topic spans need this constructor, because onClick reads weibo for TYPE_TOPIC.
		 */
		public MyClickableSpan(String value, ContentType type,
				Context context, Weibo weibo) {
			this.value = value;
			this.type = type;
			this.context = context;
			this.weibo = weibo;
		}

		@Override
		public void onClick(View widget) {
			isWordClicked = true;


			switch (type) {
				case TYPE_URL:
					SCWebUtil.openWeb(context,value, null);
					break;
				case TYPE_AT:
					Intent userIntent = new Intent(context, UserInfoActivity.class);
					// userCode comes from the [0-9]+ part of a mention; a digit run too large for
					// an int makes Integer.valueOf throw NumberFormatException.
					userIntent.putExtra("key_user_id", Integer.valueOf(userCode));
					context.startActivity(userIntent);
					break;
				case TYPE_TOPIC:
					Intent topicIntent = new Intent(context,
							TopicWeiboActivity.class);
					topicIntent.putExtra("topic", value);
					topicIntent.putExtra("organization_id", weibo.getCompanyId());
					context.startActivity(topicIntent);
					break;
				default:
					break;
			}

			// 短暂标记点击状态，供外层点击事件判断
			new Handler().postDelayed(new Runnable() {
				public void run() {
					isWordClicked = false;
				}
			}, 100);

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Replaces the default link styling without calling super, so spans get this color and
			// no underline unless the check below adds one.
			ds.setColor(colorRes);

			 // The comparison is on color values, so any textColor passed in that equals the
			 // pl_msg_left_url_text or white color is underlined as well.
			 if (colorRes == App.getAppContext().getResources().getColor(R.color.pl_msg_left_url_text) || colorRes ==App.getAppContext().getResources().getColor(R.color.white)) {
				 ds.setUnderlineText(true);
			 }
		}

	}

}
