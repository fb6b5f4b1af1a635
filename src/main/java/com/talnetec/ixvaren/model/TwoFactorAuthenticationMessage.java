/*
 * Holds a two-factor authentication prompt: a message, an expiry kept as the raw string from
 * expire_time, and a list of Action choices. Each Action has a name, a description, a color and a
 * frame_enable flag. The class only stores and returns these values; it does not parse the expiry
 * or check the color.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TwoFactorAuthenticationMessage extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String message;

	@SerializedName("expire_time")
	private String expireTime;

	private List<Action> actions;

	public String getMessage() {
		return message;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public static class Action extends BaseModel {
		private static final long serialVersionUID = 1L;

		private String name; // 事件名
		private String action; // 事件说明
		private String color; // 事件颜色
		@SerializedName("frame_enable")
		private boolean frameEnable; // 是否弹窗,如果ture则弹出异步请求返回窗

		public String getName() {
			return name;
		}

		public String getAction() {
			return action;
		}

		public String getColor() {
			return color;
		}

		public boolean isFrameEnable() {
			return frameEnable;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public void setFrameEnable(boolean frameEnable) {
			this.frameEnable = frameEnable;
		}
	}
}
