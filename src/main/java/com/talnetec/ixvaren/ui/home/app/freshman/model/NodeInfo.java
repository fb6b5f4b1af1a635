/*
 * Holds one check-in node as parsed from the server, with nested types for the student and the
 * goods. All nested types are Serializable, so the whole node can be passed in a Bundle or an
 * Intent. Only status and its description can be changed after parsing, so the screen can update
 * the node after an action.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.model;

import com.talnetec.ixvaren.model.BaseModel;

import java.io.Serializable;
import java.util.List;

/**
 * A check-in node of a freshman: the student, the goods handed out at the node and the node's state.
 * status: 0 pending, 1 done, 2 goods handed out; type 0: the node has no goods to confirm.
 */
public class NodeInfo extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * See the class comment: 0 means the node has no goods to confirm.
	 */
	private int type;
	/**
	 * 0 pending, 1 done, 2 goods handed out; setStatus changes it locally.
	 */
	private int status;
	private String qrCode;
	/** seconds between two refreshes of the QR code */
	private int qrCodeRefreshFrequency;
	/**
	 * Text shown for the current status; it can be replaced through its setter.
	 */
	private String nodeStatusDescription;
	private NewStudent newStudent;
	private List<FreshmanGoods> goodsList;

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getQrCode() {
		return qrCode;
	}

	public int getQrCodeRefreshFrequency() {
		return qrCodeRefreshFrequency;
	}

	public String getNodeStatusDescription() {
		return nodeStatusDescription;
	}

	public void setNodeStatusDescription(String nodeStatusDescription) {
		this.nodeStatusDescription = nodeStatusDescription;
	}

	public NewStudent getNewStudent() {
		return newStudent;
	}

	public List<FreshmanGoods> getGoodsList() {
		return goodsList;
	}

	/**
	 * Student shown at the node: avatar, name and a list of key/value properties.
	 */
	public static class NewStudent implements Serializable {
		private static final long serialVersionUID = 1L;
		private String avatar;
		private String name;
		/**
		 * Free key/value pairs, shown as they come.
		 */
		private List<PropertyBean> property;

		public String getAvatar() {
			return avatar;
		}

		public String getName() {
			return name;
		}

		public List<PropertyBean> getProperty() {
			return property;
		}

		public static class PropertyBean implements Serializable {
			private static final long serialVersionUID = 1L;
			private String key;
			private String value;

			public String getKey() {
				return key;
			}

			public String getValue() {
				return value;
			}
		}
	}

	/**
	 * One kind of goods handed out at the node.
	 */
	public static class FreshmanGoods implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		/**
		 * Quantity and price are strings as sent, not numbers.
		 */
		private String num;
		private String price;
		private String property;
		/**
		 * Pictures of the goods; each GoodsImage carries only a url.
		 */
		private List<GoodsImage> imageList;

		public String getName() {
			return name;
		}

		public String getNum() {
			return num;
		}

		public String getPrice() {
			return price;
		}

		public String getProperty() {
			return property;
		}

		public List<GoodsImage> getImageList() {
			return imageList;
		}

		public static class GoodsImage implements Serializable {
			private static final long serialVersionUID = 1L;
			private String url;

			public String getUrl() {
				return url;
			}
		}
	}
}
