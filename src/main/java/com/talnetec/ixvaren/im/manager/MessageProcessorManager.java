/*
 * Routes pushed IM messages to handler objects by their message type string. The constructor
 * creates one processor of each kind with the given context and asks each for the type strings it
 * handles, filling typeMap. processMessage then looks up the string and hands the JSON body and
 * the two notification flags to that processor.
 */
package com.talnetec.ixvaren.im.manager;

import android.content.Context;

import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.im.processor.message.ClassroomMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.FreshmanProcessor;
import com.talnetec.ixvaren.im.processor.message.MeetingMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.NoticeCenterMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.OneStepRelationMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.PersonalLetterProcessor;
import com.talnetec.ixvaren.im.processor.message.RemindProcessor;
import com.talnetec.ixvaren.im.processor.message.ServingMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.SystemMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.TCourseMessageProcessor;
import com.talnetec.ixvaren.im.processor.message.TwoFactorAuthenticationMessageProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProcessorManager {
    /**
     * Used only to drive registration order; all lookups go through typeMap.
     */
    private List<MessageProcessor> processorList;
    /**
     * When two processors claim the same type string, put overwrites the first, so the one added
     * later to processorList wins.
     */
    private Map<String, MessageProcessor> typeMap;

    public MessageProcessorManager(Context context) {

        typeMap = new HashMap<String, MessageProcessor>();
        processorList = new ArrayList<MessageProcessor>();

        // The order of these adds decides which processor keeps a type string claimed by more than
        // one of them.
        processorList.add(new TCourseMessageProcessor(context));
        processorList.add(new PersonalLetterProcessor(context));
        processorList.add(new ServingMessageProcessor(context));
        processorList.add(new ClassroomMessageProcessor(context));
        processorList.add(new MeetingMessageProcessor(context));
        processorList.add(new SystemMessageProcessor(context));
        processorList.add(new OneStepRelationMessageProcessor(context));
        processorList.add(new RemindProcessor(context));
        processorList.add(new FreshmanProcessor(context));
        processorList.add(new NoticeCenterMessageProcessor(context));
        processorList.add(new TwoFactorAuthenticationMessageProcessor(context));

        // 注册各种消息处理器
        for (MessageProcessor messageProcessor : processorList) {
            // 一种处理器可以处理一个或者多个类型的消息，并将处理器和这些消息的对应关系保存到typeMap中去
            for (String messageKey : messageProcessor
                    .getNeedProcessMessageTypeList()) {
                // One processor may appear under several keys, so the map can hold more entries
                // than processorList.
                typeMap.put(messageKey, messageProcessor);
            }
        }

    }

    // 交给对应类型的处理器处理消息
    public void processMessage(String messageType, JSONObject message,
                               boolean needNotification, boolean needVoiceNotification)
            throws JSONException {
        // 判断处理器是否能处理该类型的消息
        if (typeMap.containsKey(messageType)) {
            // Unknown type strings are dropped without error. A JSONException thrown by the
            // processor is passed on to the caller.
            typeMap.get(messageType).processPushedMessage(messageType, message,
                    needNotification, needVoiceNotification);
        }
    }
}
