/*
 * Sends transactional messages through a RocketMQ transactional producer that is built and started
 * in the constructor, so any instance that exists already has a running client. The producer group
 * and instance name come from the first configured center and the model's cluster, and the name
 * server address comes from the base producer's URL. During startup every configured topic and
 * queue is created as a RocketMQ topic with the queue count from its registered destination. Each
 * later send converts the framework message using the destination info captured at construction.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Destinations;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQMsgForTxProducer extends BaseProducer<BaseModelInfo> implements IMsgForTxProducerInner {
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQMsgForTxProducer.class);
	
	/**
	 * Set only by init, which runs once from the constructor; sendMessageInTransaction relies on
	 * it being started.
	 */
	private TransactionMQProducer producer;
	private DestinationInfo destinationInfo;
	/**
	 * Given to the RocketMQ producer so the broker can ask this client for the outcome of a half
	 * message whose local transaction result never arrived.
	 */
	private TransactionCheckListener checkListener = new TransactionCheckListenerImpl();

	public RocketMQMsgForTxProducer(BaseModelInfo modelInfo) throws MsgFrameClientException {
		super(modelInfo);
		// Captured before init so that every send reuses the same destination info when converting
		// messages.
		this.destinationInfo = modelInfo.getDestinationInfo();
		init();
	}
	
	@Override
	public void send(MsgFMessageTX txMessage) throws MsgFrameClientException, RemoteException {
		
	}

	@Override
	public boolean commit() throws MsgFrameClientException {
		return false;
	}

	@Override
	public boolean rollback() throws MsgFrameClientException {
		return false;
	}

	public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
		
	}
	
	/**
	 * Description:初始化连接、事务生产者
	 */
	private void init() throws MsgFrameClientException{
		try {
			// Guards against building and starting a second client if init runs again.
			if (null == producer) {
				String clusterName = this.getModelInfo().getClusterName();
				String centerName = ContainerModel.getCfg().getCenters().getCenterArray(0).getName();
				if(null == centerName){
					centerName = "defaultcenter";
				}
				// The group is center and cluster joined by an underscore, for example center "c1"
				// and cluster "a" give group "c1_a".
				producer = new TransactionMQProducer(centerName+"_" +clusterName);				
				producer.setNamesrvAddr(getUrl());
				// The millisecond suffix makes each started instance name distinct within one
				// center.
				producer.setInstanceName(centerName+"_" +System.currentTimeMillis());
				producer.setTransactionCheckListener(checkListener);				
				producer.start();
				LOG.error("事务消息生产者启动成功！producerGroup:"+centerName+"_" +clusterName);
				
				Destinations destinations = ContainerModel.getCfg().getDestinations();
				
				Destination[] topicList = destinations.getTopicArray();
				Destination[] queueList = destinations.getQueueArray();
				
				if(topicList!=null){
					for(Destination topic : topicList){
						// Topics and queues are both created as RocketMQ topics, derived from the
						// auto-create key topic, with the queue count looked up from the
						// registered destination of the same name.
						producer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, topic.getName(), ContainerModel.getInstance().findDestination(topic.getName()).getDestination().getNumber());
					}
				}
				
				if(queueList!=null){
					for(Destination queue : queueList){
						producer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, queue.getName(), ContainerModel.getInstance().findDestination(queue.getName()).getDestination().getNumber());
					}
				}
				
			}
		} catch (Exception e) {
			// Shuts down a client that was already built before the failure, then wraps the cause
			// so the constructor fails.
			if (null != producer) {
				producer.shutdown();
			}
			LOG.error("事务消息客户端启动失败",e);
			throw new MsgFrameClientException("事务消息客户端启动失败",e);
		}
	}

	@Override
	public SendResult sendMessageInTransaction(MsgFMessage msg,LocalTransactionExecuter executor) throws Exception {
		final Message rmsg = MessageCovertUtil.transRocketMQMessage(destinationInfo, msg);
		// RocketMQ sends a half message, runs the executor's local transaction with a null
		// argument, then commits or rolls back according to the state it returns.
		return producer.sendMessageInTransaction(rmsg, executor, null);
	}

	@Override
	public boolean isUsed() {
		return false;
	}

	@Override
	public void setUsed(boolean flag) {
		
	}

	@Override
	public List<MsgFMessageTX> getMessage(String txId) throws Exception {
		return null;
	}
	
}
