/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package com.talnetec.ixvaren.ui.teaching.event;

public class OnUpdatedOneTeachingMessageGroupNotifyState {
}
