/*
 * Lists the states a pull-to-refresh header moves through, from rest to ready to refreshing.
 */
package cn.ixvaren.android.view.listview.pulltorefresh.enums;

/**
 * States of a pull-to-refresh header: at rest, pulled far enough to refresh on release, and
 * refreshing.
 */
public enum State {
    NORMAL, READY, REFRESHING
}
