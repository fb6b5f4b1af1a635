/*
 * Empty class with no state; instances carry meaning only through their type.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.event;

public class UpdateFreshmanWebPageEvent {
}
