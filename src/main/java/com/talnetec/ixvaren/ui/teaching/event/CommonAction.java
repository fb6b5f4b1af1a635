/*
 * The three changes an action event can report; TabFragmentNote handles each of them.
 */
package com.talnetec.ixvaren.ui.teaching.event;

public enum CommonAction {
    ADD, DELETE, UPDATE
}
