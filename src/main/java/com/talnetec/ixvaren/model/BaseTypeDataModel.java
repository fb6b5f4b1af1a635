/*
 * Gives models that carry a mixed "type_data" list typed access to its pictures, files, tiny link
 * and transaction card. Each getter scans typeDataList once and caches the result in its own
 * field, so later changes to typeDataList are not seen until that field is replaced through its
 * setter.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 所有包含{@link TypeData} 字段的类的父类
 * 
 * 
 */
public class BaseTypeDataModel extends BaseModel {
	private static final long serialVersionUID = 1L;

	@SerializedName("type_data")
	protected List<TypeData> typeDataList;

	// cache
	protected ArrayList<AttachPic> attachPics;
	// cache
	protected ArrayList<AttachFile> attachFiles;
	// cache
	protected AttachTinyLink attachTinyLink;
	// cache
	protected ServingMessageTransactionCard servingMessageTransactionCard;

	/**
	 * 重要：如果AttachPic属性的值非空，通过调用 {@link #setAttachPics(ArrayList)}
	 * 可以替换之
	 */
	public ArrayList<AttachPic> getAttachPics() {
		// cache
		if (attachPics == null) {
			// Built on the first call; with a null typeDataList the cached result is an empty
			// list, not null.
			attachPics = new ArrayList<>();
			if (typeDataList != null) {
				for (TypeData tp : typeDataList) {
					if (tp instanceof AttachPic) {
						attachPics.add(((AttachPic) tp));
					}
				}
			}
		}

		return attachPics;
	}

	/**
	 * 重要: 通过调用 set 方法可以替换 AttachPics
	 */
	public void setAttachPics(ArrayList<AttachPic> attachPics) {
		// Passing null makes the next getAttachPics call rebuild the list from typeDataList.
		this.attachPics = attachPics;
	}

	public ArrayList<AttachFile> getAttachFiles() {
		// cache
		if (attachFiles == null) {
			attachFiles = new ArrayList<>();
			if (typeDataList != null) {
				for (TypeData td : typeDataList) {
					if (td instanceof AttachFile) {
						attachFiles.add(((AttachFile) td));
					}
				}
			}
		}

		return attachFiles;
	}

	public void setAttachFiles(ArrayList<AttachFile> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public AttachTinyLink getAttachTinyLink() {
		// cache
		if (attachTinyLink == null && typeDataList != null) {
			// Keeps the first AttachTinyLink found; when there is none the field stays null and
			// the list is scanned again on every call.
			for (TypeData typeD : typeDataList) {
				if (typeD instanceof AttachTinyLink) {
					attachTinyLink = ((AttachTinyLink) typeD);
					break;
				}
			}
		}

		return attachTinyLink;
	}

	public void setAttachTinyLink(AttachTinyLink attachTinyLink) {
		this.attachTinyLink = attachTinyLink;
	}

	public ServingMessageTransactionCard getServingMessageTransactionCard() {
		// cache
		if (servingMessageTransactionCard == null && typeDataList != null) {
			for (TypeData typeD : typeDataList) {
				// The card sits inside a RegularTypeData wrapper, so each such entry's value is
				// checked and the first matching value is cached.
				if (typeD instanceof RegularTypeData) {
					RegularTypeData rtd = (RegularTypeData) typeD;
					RegularTypeData.RegularTypeDataValue value = rtd.getValue();
					if (value instanceof ServingMessageTransactionCard) {
						servingMessageTransactionCard = (ServingMessageTransactionCard) value;
						break;
					}
				}
			}
		}

		return servingMessageTransactionCard;
	}

	public void setServingMessageTransactionCard(
			ServingMessageTransactionCard servingMessageTransactionCard) {
		this.servingMessageTransactionCard = servingMessageTransactionCard;
	}

}
