/*
 * Answers RocketMQ broker check-backs for pending transactional messages by delegating to the
 * check listener class named in the exception persistence configuration. The raw message body is
 * converted back to a framework message and wrapped as a single transactional record. The
 * listener's verdict is then mapped to a RocketMQ state. Any other outcome returns UNKNOW, which
 * leaves the message undecided; this covers missing configuration, another verdict and a thrown
 * error.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.asiainfo.msgframe.Persistence;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * broker回查未决事务消息时，交给persistence中配置的ITransactionCheckListener决定提交或回滚
 */
public class TransactionCheckListenerImpl implements TransactionCheckListener {
	private static final Logger LOG = LoggerFactory.getLogger(TransactionCheckListenerImpl.class);

	@Override
	public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
		Persistence persistence = ContainerModel.getCfg().getPersistence();
		// A missing link anywhere in the persistence chain means no listener can decide. The
		// message keys are logged as the id.
		if (persistence == null || persistence.getExceptionPersistence() == null
				|| persistence.getExceptionPersistence().getTransactionCheckListener() == null) {
			LOG.error("未配置事务回查实现类,消息状态未知,msgId=" + msg.getKeys());
			return LocalTransactionState.UNKNOW;
		}
		String className = persistence.getExceptionPersistence().getTransactionCheckListener();
		try {
			// The listener is obtained by class name through the helper. A wrong type or a loading
			// failure ends in the catch below.
			ITransactionCheckListener listener = (ITransactionCheckListener) ObjectInstanceLoaderHelper
					.getCacheObjectByClassName(className);
			MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg.getBody());
			List<MsgFMessageTX> records = new ArrayList<MsgFMessageTX>();
			// The record takes the RocketMQ topic as its destination and the real queue name
			// carried inside the converted message.
			records.add(new MsgFMessageTX(message, msg.getTopic(), message.getRealQueueName(), false));
			TransactionCheckState state = listener.checkTransactionState(records);
			// Only COMMIT_MESSAGE and ROLLBACK_MESSAGE are mapped. Any other state, null included,
			// falls through to UNKNOW.
			if (state == TransactionCheckState.COMMIT_MESSAGE) {
				return LocalTransactionState.COMMIT_MESSAGE;
			} else if (state == TransactionCheckState.ROLLBACK_MESSAGE) {
				return LocalTransactionState.ROLLBACK_MESSAGE;
			}
		} catch (Throwable e) {
			LOG.error("业务回查事务消息时出现异常,回查实现类：" + className, e);
		}
		return LocalTransactionState.UNKNOW;
	}
}
