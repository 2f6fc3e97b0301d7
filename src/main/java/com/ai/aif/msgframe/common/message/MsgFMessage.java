/*
 * Serialisable base that travels whole: the converters JDK-serialise the entire object, including
 * the header map and all routing fields, as the broker message body. A new instance starts with a
 * random UUID id, the filter tag "*" and an empty header map. The other fields stay null until
 * set, except needReturn, which starts false. The consumer side sees the fields exactly as they
 * stood when the message was serialised, including realQueueName, which the RocketMQ converter
 * fills in just before serialising.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 消息基类：消息标识、路由标签、消息头、发送参数以及消费时填入的路由信息
 */
public class MsgFMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each instance gets its own random UUID. The ActiveMQ converter copies it into the
	 * msg_message_id property, and RocketMQ uses it as the message key.
	 */
	private String msgId = UUID.randomUUID().toString();
	/**
	 * 路由标签，"*"匹配所有生产者
	 */
	private String filterTag = "*";
	/**
	 * The example sets this to true on a request whose reply it then awaits with
	 * ConsumerModel.receive.
	 */
	private boolean needReturn;
	/**
	 * A HashMap, so each name holds one value: setting a name again overwrites it, and
	 * getHeaderAttribute returns null for an absent name.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String sendMode;
	/**
	 * 消息存活时间，单位为秒
	 */
	private String liveTimes;
	private String priority;
	private String globalCenter;
	private String center;
	private String cluster;
	/**
	 * The RocketMQ converter sets this to subject_tag_index, for example ORDER_A_1, before
	 * serialising, so consumers can read the physical queue.
	 */
	private String realQueueName;
	private String destination;
	private String tag;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFilterTag() {
		return filterTag;
	}

	public void setFilterTag(String filterTag) {
		this.filterTag = filterTag;
	}

	public boolean isNeedReturn() {
		return needReturn;
	}

	public void setNeedReturn(boolean needReturn) {
		this.needReturn = needReturn;
	}

	public String getHeaderAttribute(String name) {
		return headers.get(name);
	}

	public void setHeaderAttribute(String name, String value) {
		headers.put(name, value);
	}

	public String getSendMode() {
		return sendMode;
	}

	public void setSendMode(String sendMode) {
		this.sendMode = sendMode;
	}

	public String getLiveTimes() {
		return liveTimes;
	}

	public void setLiveTimes(String liveTimes) {
		this.liveTimes = liveTimes;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getGlobalCenter() {
		return globalCenter;
	}

	public void setGlobalCenter(String globalCenter) {
		this.globalCenter = globalCenter;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getRealQueueName() {
		return realQueueName;
	}

	public void setRealQueueName(String realQueueName) {
		this.realQueueName = realQueueName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		// Only the id, filter tag, headers, destination and queue name are printed; payloads such
		// as text are left out.
		return getClass().getSimpleName() + " [msgId=" + msgId + ", filterTag=" + filterTag + ", headers=" + headers
				+ ", destination=" + destination + ", realQueueName=" + realQueueName + "]";
	}
}
