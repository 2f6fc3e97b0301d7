/*
 * Converts framework messages into broker messages by JDK-serialising the whole object as the
 * body, and turns such bodies back into messages. ActiveMQ messages become bytes messages tagged
 * with the message id as a property. RocketMQ messages take the subject as topic, the destination
 * tag as tag and the message id as key.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQBytesMessage;

/**
 * 框架消息与ActiveMQ、RocketMQ消息之间的转换，消息体为JDK序列化后的框架消息
 */
public final class MessageCovertUtil {
	/**
	 * 同步消息的应答按此属性选择
	 */
	public static final String MSG_MESSAGE_ID = "msg_message_id";

	/**
	 * Shared by every conversion; JdkSerialize keeps no state, so concurrent use needs no locking.
	 */
	private static final MsgSerialize SERIALIZE = new JdkSerialize();

	private MessageCovertUtil() {
	}

	public static Message transActiveMQMessage(MsgFMessage msg) throws JMSException {
		byte[] bytes;
		try {
			bytes = SERIALIZE.serialize(msg);
		} catch (Exception e) {
			// Serialisation failures surface as JMSException carrying the original text, for
			// example when a payload is not Serializable.
			throw new JMSException("消息序列化失败：" + e.getMessage());
		}
		ActiveMQBytesMessage message = new ActiveMQBytesMessage();
		message.writeBytes(bytes);
		// Lets a reply consumer select by message id.
		message.setStringProperty(MSG_MESSAGE_ID, msg.getMsgId());
		return message;
	}

	public static MsgFMessage transActiveMQMessage(Message message) throws JMSException {
		// Anything other than a BytesMessage fails here with a ClassCastException.
		BytesMessage bytesMessage = (BytesMessage) message;
		// The array is sized from the body length, so one readBytes call takes the whole payload.
		byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
		bytesMessage.readBytes(bytes);
		try {
			return (MsgFMessage) SERIALIZE.deserialize(bytes);
		} catch (Exception e) {
			throw new JMSException("消息反序列化失败：" + e.getMessage());
		}
	}

	/**
	 * The RocketMQ topic is the destination's subject and its tag the destination's tag.
	 */
	public static org.apache.rocketmq.common.message.Message transRocketMQMessage(DestinationInfo destinationInfo,
			MsgFMessage msg) throws Exception {
		// The caller's message is changed before serialising, so the consumer receives a name such
		// as ORDER_A_1.
		msg.setRealQueueName(destinationInfo.toString());
		return new org.apache.rocketmq.common.message.Message(destinationInfo.getSubjectName(),
				destinationInfo.getTag(), msg.getMsgId(), SERIALIZE.serialize(msg));
	}

	public static MsgFMessage transRocketMQMessage(byte[] body) throws Exception {
		return (MsgFMessage) SERIALIZE.deserialize(body);
	}
}
