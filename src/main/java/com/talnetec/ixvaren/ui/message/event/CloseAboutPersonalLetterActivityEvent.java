package com.talnetec.ixvaren.ui.message.event;

/**
 * 关闭与私信相关的页面
 *
 */
public class CloseAboutPersonalLetterActivityEvent {
}
