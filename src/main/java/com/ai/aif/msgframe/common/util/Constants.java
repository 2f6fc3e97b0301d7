/*
 * Shared string constants: message-type codes, configuration-source names, a resource path, a
 * remote success code, category keys and hook class names.
 */
package com.ai.aif.msgframe.common.util;

public final class Constants {
	/**
	 * Message types are coded as the strings "1" to "4", not as numbers, so comparisons must use
	 * equals.
	 */
	public static final String MQ_MESSAGETYPE_TEXT = "1";
	public static final String MQ_MESSAGETYPE_OBJECT = "2";
	public static final String MQ_MESSAGETYPE_BYTE = "3";
	public static final String MQ_MESSAGETYPE_MAP = "4";
	/**
	 * A classpath-relative resource path, not a file-system path.
	 */
	public static final String ROCKETMQ_CONFIG_FILE = "com/ai/aif/msgframe/common/util/rocketmqConfig.xml";

	public static final String CONFIG_LOCAL = "local";
	public static final String CONFIG_AMBER = "amber";
	public static final String CONFIG_REMOTE = "remote";

	/**
	 * The HTTP success status is held as a string and must be compared with a string value.
	 */
	public static final String REMOTE_HTTP_ADDR_REQUEST_SUCCESS = "200";

	public static final String OBJECT_MESSAGE = "object";

	public static final String ES_PHONE = "phone";
	public static final String ES_OPERATOR = "operator";
	public static final String ES_USERINFO = "userinfo";
	public static final String ES_COMMON = "common";
	public static final String ES_OTHERS = "others";
	
	/**
	 * These are simple class names with no package prefix.
	 */
	public static final String PRODUCER_EXAMINE_CLASS = "RecordSendMessageHook";
	public static final String CONSUMER_EXAMINE_CLASS = "RecordConsumeMessageHook";

}
