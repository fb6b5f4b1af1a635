/*
 * Models a transfer-success notice. Its detail list of label/value pairs is turned into an HTML
 * string and passed to Html.fromHtml to give an Android Spanned for display.
 */
package com.talnetec.ixvaren.model;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 转账成功通知
 */
public class ServingMessageTransactionCard extends
		RegularTypeData.RegularTypeDataValue {

	private static final long serialVersionUID = 1L;

	/**
	 * Font tag placed before each value; the LEFT tag is placed before each label.
	 */
	private static final String HTML_TAG_RIGHT = "<font color='#333333'>";
	private static final String HTML_TAG_LEFT = "<font color='#868686'>";

	@SerializedName("detail")
	private List<LabelValueItem> transactionItemList; // 交易的具体信息列表

	private String title;

	private String money;

	private long ctime;

	private String relevancy;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getRelevancy() {
		return relevancy;
	}

	public void setRelevancy(String relevancy) {
		this.relevancy = relevancy;
	}

	/**
	 * Each item adds "<br>", the label in the gray tag, "： ", then the value in the dark tag, with
	 * label and value trimmed. For example, one item ("金额", "10") gives <font color='#868686'>金额：
	 * <font color='#333333'>10 once the leading break is dropped. A null or empty list yields an
	 * empty Spanned, and every label and value must be non-null.
	 */
	public Spanned getTransactinDetailDisplayString() {
		String transactionDetail = "";
		if (transactionItemList != null && transactionItemList.size() > 0) {
			// 获得最长的标签长度
			int maxKeyLength = 0;
			for (LabelValueItem item : transactionItemList) {
				int currKeyLenth = item.getLabel().length();
				if (maxKeyLength < currKeyLenth) {
					maxKeyLength = currKeyLenth;
				}
			}

			for (LabelValueItem item : transactionItemList) {
				transactionDetail += "<br>" + HTML_TAG_LEFT
						+ item.getLabel().trim() + "：" + " " + HTML_TAG_RIGHT
						+ item.getValue().trim();
			}
		}

		// 去掉开头的"<br>"
		if (transactionDetail.length() != 0) {
			// Removes the four characters of the first "<br>" so the text does not start with a
			// blank line.
			transactionDetail = transactionDetail.substring(4);
		}
		return Html.fromHtml(transactionDetail);
	}
}
