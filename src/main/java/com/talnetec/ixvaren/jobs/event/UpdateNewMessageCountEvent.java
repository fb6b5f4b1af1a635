/*
 * An empty class with no fields or methods, so an instance carries only its type.
 */
package com.talnetec.ixvaren.jobs.event;

public class UpdateNewMessageCountEvent {
}
