/*
 * Holds a notice card's fields as Gson fills them: title, message, label/value items, colored
 * extra items, time, style and target URL. It turns them into display pieces in two ways. Two
 * methods build HTML strings wrapped in font color tags and parse them with Html.fromHtml into
 * Spanned text. Three methods map the numeric style to a drawable or color resource id: they first
 * look up a resource named from a prefix plus the style, then fall back to a fixed switch. Nothing
 * is changed after deserialization; every method only reads fields.
 */
package com.talnetec.ixvaren.model;

import android.text.Html;
import android.text.Spanned;

import cn.ixvaren.android.utils.AndroidUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.R;

import java.util.List;

public class NoticeMessageLeftCard extends BaseModel {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_FORM_LABEL_COLOR = "c8c8c8";
	private static final String DEFAULT_FORM_VALUE_COLOR = "333333";

	/**
	 * The '%' placeholder is swapped for six hex digits with no '#', so "c8c8c8" gives "<font
	 * color='#c8c8c8'>".
	 */
	private static final String HTML_TAG_LEFT = "<font color='#%'>";
	private static final String HTML_TAG_RIGHT = "</font>";

	private String title;
	private String message;

	@SerializedName("items")
	private List<LabelValueItem> itemList;
	@SerializedName("extra_items")
	private List<LightAppCard.ExtraItem> extraItemList;

	private long ctime;
	/**
	 * Picks the card's resource set; values 1 to 5 have fixed fallbacks and any other value falls
	 * back to style 1.
	 */
	private int style;

	@SerializedName("target_url")
	private String targetUrl;

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getTargetUrl() {
		return targetUrl;
	}


	public long getCtime() {
		return ctime;
	}

	public int getStyle() {
		return style;
	}

	public List<LabelValueItem> getItemList() {
		return itemList;
	}

	public List<LightAppCard.ExtraItem> getExtraItemList() {
		return extraItemList;
	}

	/**
	 * Returns null for a missing or empty list. Each value must be non-null because it is trimmed.
	 * For one item ("Name", "Li") the result parses "<font color='#c8c8c8'>Name： </font><font
	 * color='#333333'>Li</font>"; an empty label still emits an empty grey font tag.
	 */
	public Spanned getFormItemString() {
		if (itemList == null || itemList.size() == 0) {
			return null;
		}

		String output = "";
		for (LabelValueItem i : itemList) {
			String label = "";
			if (!StringUtil.isEmpty(i.getLabel())) {
				label = i.getLabel().trim() + "：" + " ";
			}
			output += "<br>" + HTML_TAG_LEFT.replace("%", DEFAULT_FORM_LABEL_COLOR) + label + HTML_TAG_RIGHT
					+ HTML_TAG_LEFT.replace("%", DEFAULT_FORM_VALUE_COLOR) + i.getValue().trim() + HTML_TAG_RIGHT;
		}
		// Drops the first four characters, the leading "<br>", so the text starts with the first
		// item rather than a blank line; later items keep theirs as line breaks.
		output = output.length() != 0 ? output.substring(4) : output;
		return Html.fromHtml(output);
	}

	public Spanned getExtraItemString() {
		if (extraItemList == null || extraItemList.size() == 0) {
			return null;
		}

		String output = "";
		for (LightAppCard.ExtraItem i : extraItemList) {
			// Each item uses its own color code, which must be hex digits without '#'. Items are
			// joined by a full-width space, and one also trails the last item.
			output += HTML_TAG_LEFT.replace("%", i.getColor()) + i.getContent() + HTML_TAG_RIGHT + "　";
		}

		return Html.fromHtml(output);
	}



	// 根据样式获取用于显示的卡片backgroud图片id
	public int getCardBgRes() {
		// 首先尝试获取后台在资源目录中放置的图片资源
		int id = AndroidUtil.getResId("light_app_card_left_bg_" + style, R.drawable.class);
		// A positive id means a resource named, for example, "light_app_card_left_bg_7" exists;
		// otherwise style 7 reaches the default branch and gets style 1's drawable.
		if (id > 0)
			return id;
		else {
			switch (style) {
				case 1:
					return R.drawable.light_app_card_left_bg_1;
				case 2:
					return R.drawable.light_app_card_left_bg_2;
				case 3:
					return R.drawable.light_app_card_left_bg_3;
				case 4:
					return R.drawable.light_app_card_left_bg_4;
				case 5:
					return R.drawable.light_app_card_left_bg_5;
				default:
					return R.drawable.light_app_card_left_bg_1;
			}
		}
	}

	// 根据样式获取用于显示的卡片标题区域背景色图片id
	public int getCardTitleBgRes() {
		// 首先尝试获取后台在资源目录中放置的图片资源
		int id = AndroidUtil.getResId("light_app_card_title_bg_" + style, R.drawable.class);
		if (id > 0)
			return id;
		else {
			switch (style) {
				case 1:
					return R.drawable.light_app_card_title_bg_1;
				case 2:
					return R.drawable.light_app_card_title_bg_2;
				case 3:
					return R.drawable.light_app_card_title_bg_3;
				case 4:
					return R.drawable.light_app_card_title_bg_4;
				case 5:
					return R.drawable.light_app_card_title_bg_5;
				default:
					return R.drawable.light_app_card_title_bg_1;
			}
		}
	}

	// 根据样式获取显示卡片的底部区域颜色的资源id
	public int getShowDetailTextColorRes() {
		// Looks in R.color rather than R.drawable, so this returns a color resource id, with the
		// same fallback order as the drawable lookups.
		int id = AndroidUtil.getResId("light_app_card_title_bg_color_" + style, R.color.class);
		if (id > 0)
			return id;
		else {
			switch (style) {
				case 1:
					return R.color.light_app_card_title_bg_color_1;
				case 2:
					return R.color.light_app_card_title_bg_color_2;
				case 3:
					return R.color.light_app_card_title_bg_color_3;
				case 4:
					return R.color.light_app_card_title_bg_color_4;
				case 5:
					return R.color.light_app_card_title_bg_color_5;
				default:
					return R.color.light_app_card_title_bg_color_1;
			}
		}
	}

}
