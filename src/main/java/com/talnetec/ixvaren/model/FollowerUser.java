/*
 * Inherits every field and getter of FollowedUser and adds nothing, so both classes parse the same
 * JSON.
 */
package com.talnetec.ixvaren.model;

/**
 * 关注我的用户(Friendships/followers),以id分页;字段同我关注的用户
 */
public class FollowerUser extends FollowedUser {

	private static final long serialVersionUID = 1L;
}
