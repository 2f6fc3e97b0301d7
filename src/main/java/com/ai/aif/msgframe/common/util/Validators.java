/*
 * Static checks run before sending. They validate topic names against an allowed character set and
 * length, and validate message bodies for null, emptiness and serialized size.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFByteMessage;
import com.ai.aif.msgframe.common.message.MsgFMapMessage;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {
	/**
	 * Inside the character class, '|' and '%' are literal, so "order_topic-1" passes while
	 * "order.topic" fails.
	 */
	public static final String VALID_PATTERN_STR = "^[%|a-zA-Z0-9_-]+$";
	public static final Pattern PATTERN = Pattern.compile(VALID_PATTERN_STR);
	public static final int CHARACTER_MAX_LENGTH = 255;
	//每个消息的最大值为4M
	private static int maxMessageSize= 4*1024*1024;
	/**
	 * The pattern is compiled on every call. The first match anywhere in origin is returned, or
	 * null when nothing matches.
	 */
	public static String getGroupWithRegularExpression(String origin, String patternStr) {
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(origin);
		if (matcher.find()) {
			return matcher.group(0);
		}
		return null;
	}

	/**
	 * A null pattern means no restriction. matches() requires the whole string to fit, unlike the
	 * find() used above.
	 */
	public static boolean regularExpressionMatcher(String origin, Pattern pattern) {
		if (pattern == null) {
			return true;
		}
		Matcher matcher = pattern.matcher(origin);
		return matcher.matches();
	}

	/**
	 * maxSize is in kilobytes. For example, 4 allows 4096 bytes. The limit applies to the whole
	 * JDK-serialized message object, so serialization overhead counts, not just the body.
	 */
	public static void checkMessage(MsgFMessage msg,int maxSize) throws Exception {
		if (null == msg){
			throw new Exception("the message is null");
		}
		// Object messages get only the null check. The emptiness checks below skip them, because
		// an arbitrary object has no generic length.
		if(msg instanceof MsgFTextMessage){
			if (((MsgFTextMessage)msg).getText()==null){
				throw new Exception("the message body is null");
			}
		}else if(msg instanceof MsgFMapMessage){
			if (((MsgFMapMessage)msg).getMapmessage()==null){
				throw new Exception("the message body is null");
			}
		}else if(msg instanceof MsgFObjectMessage) {
			if (((MsgFObjectMessage)msg).getMsg() ==null){
				throw new Exception("the message body is null");
			}
		}else if (msg instanceof MsgFByteMessage){
			if (((MsgFByteMessage)msg).getBytearray()==null){
				throw new Exception("the message body is null");
			}
		}
		// These casts cannot fail on null, because the block above already rejected a null body of
		// each checked type.
		if(msg instanceof MsgFTextMessage){
			if (((MsgFTextMessage)msg).getText().length()==0){
				throw new Exception("the message body length is zero");
			}
		}else if(msg instanceof MsgFMapMessage){
			if (((MsgFMapMessage)msg).getMapmessage().size()==0){
				throw new Exception("the message body length is zero");
			}
		}else if (msg instanceof MsgFByteMessage){
			if (((MsgFByteMessage)msg).getBytearray().length==0){
				throw new Exception("the message body length is zero");
			}
		}
		
		// The size is measured after JDK serialization of the whole message, so with maxSize 1024
		// anything over 1,048,576 serialized bytes is rejected.
		MsgSerialize serialize = new JdkSerialize();
		byte[] bytes = serialize.serialize(msg);
		if(bytes.length>maxSize*1024){
			throw new Exception("the message body size over max value, MAX: "+maxSize+ "K");
		}	
	}

	/**
	 * The character check runs first, so a 300-character topic with an illegal character reports
	 * the character error rather than the length error.
	 */
	public static void checkTopic(String topic) throws Exception {
		if (!regularExpressionMatcher(topic, PATTERN)) {
			throw new Exception(String.format("The specified topic[%s] contains illegal characters, allowing only %s", topic, VALID_PATTERN_STR), null);
		}
		if (topic.length() > CHARACTER_MAX_LENGTH) {
			throw new Exception("The specified topic is longer than topic max length 255.", null);
		}
	}
}
