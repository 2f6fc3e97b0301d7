/*
 * Represents one broker URL inside a cluster and owns the producer and consumer models built for
 * it. The constructor runs init, which asks the configured rule class for destinations and builds
 * one producer and one consumer for each. Implementation classes are chosen by MQ type name
 * through reflection. ActiveMQ connection failures are not fatal: creation moves to reconnect
 * tasks on a static thread pool shared by all brokers. Disconnect and reconnect callbacks keep
 * both lists current and notify the parent cluster. Lookups select models by tag and index, by
 * tags, or by physical queue.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.enums.ClientType;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.IDestinationRule;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.thread.ActivemqReconnectPoolTask;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;

import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;

import org.apache.activemq.transport.TransportDisposedIOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerModel extends StateHandler {
	private static final Logger logger = LoggerFactory.getLogger(BrokerModel.class);
    private String url;
    private String user;
    private String password;
    private ClusterModel parentModel;
    private List<ProducerModel> producers = new ArrayList<ProducerModel>();
    private List<ConsumerModel> consumers = new ArrayList<ConsumerModel>();
    
    /**
     * Shared by all BrokerModel instances and may be null. It is created lazily on the first
     * ActiveMQ connect failure and cleared by shutDownPools.
     */
    private static ExecutorService ACTIVEMQ_RECONNECTPOOL = null;
    

    public BrokerModel(ClusterModel parentModel, Clusters.Cluster.Url url) throws MsgFrameClientException {
        this.url = url.getStringValue();
        this.user = url.getUser();
        this.password = url.getPassword();
        this.parentModel = parentModel;
        // init runs last because it reads the url, user, password and parentModel set above.
        init();
    }


	private void init() throws MsgFrameClientException {
        Destination destination = parentModel.getParentModel().getCfg();
        // Set after the first ActiveMQ connect failure. From then on every remaining destination
        // skips direct construction and only queues reconnect tasks, which relies on that failure
        // having created the pool.
        boolean isBrokerFail=false;
        String mqType = parentModel.getCfg().getType().toString();
        // The type text picks the implementation package and class. For example, activemq yields
        // com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel and the matching
        // ConsumerModel class.
        if(mqType.equals("activemq")){
        	mqType = "ActiveMQ";
        }
        String producerClassName="com.ai.aif.msgframe.producer.mq." + mqType.toLowerCase() + "."+mqType+"ProducerModel";
        String consumerClassName="com.ai.aif.msgframe.consumer.mq." + mqType.toLowerCase() + "."+mqType+"ConsumerModel";
        try {
        	Class<?> producerClass = Class.forName(producerClassName);
        	Class<?> consumerClass = Class.forName(consumerClassName);
        	
        	// The rule class comes from destination config and needs a public no-arg constructor.
        	// Each DestinationInfo it returns gets one producer and one consumer, both built
        	// through a constructor taking BrokerModel and DestinationInfo.
        	IDestinationRule rule = (IDestinationRule) Class.forName(destination.getRuleClass()).newInstance();
            List<DestinationInfo> bos = rule.makeDestinations(parentModel.getParentModel());
            for (DestinationInfo bo : bos) {
            	try{
            		if(isBrokerFail){
            			ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this,bo,producerClass,ClientType.PRODUCET));
            		}else{
            			producers.add((ProducerModel)producerClass.getConstructor(BrokerModel.class,DestinationInfo.class).newInstance(this,bo));
            		}
        		 } catch(InvocationTargetException e){
        			if(parentModel.getCfg().getType().toString().toLowerCase().equals("activemq")){
        				if(e.getTargetException() instanceof JMSException){
    						if(e.getTargetException().getCause() instanceof ConnectException || e.getTargetException().getCause() instanceof TransportDisposedIOException ){
    							if(ACTIVEMQ_RECONNECTPOOL == null){
    								ACTIVEMQ_RECONNECTPOOL=Executors.newCachedThreadPool();
    							}
    							ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this,bo,producerClass,ClientType.PRODUCET));
    							ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this,bo,consumerClass,ClientType.CONSUMER));
    							isBrokerFail=true;
    							continue;
    						}
    					}
        			}
        			logger.error("msgframe配置不符合约定", e);
        			throw new MsgFrameClientException("msgframe配置不符合约定", e);
        		}
            	
            	// Consumer failures follow the same retry rule as the producer step and also queue
            	// both a producer and a consumer task for the destination.
            	try{
	            	if(isBrokerFail){
	            		ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this,bo,consumerClass,ClientType.CONSUMER));
            		}else{
		            	consumers.add((ConsumerModel)consumerClass.getConstructor(BrokerModel.class,DestinationInfo.class).newInstance(this,bo));
            		}
            	}catch(InvocationTargetException e){
        			if(e.getTargetException() instanceof JMSException){
        				if(parentModel.getCfg().getType().toString().toLowerCase().equals("activemq")){
        					if(e.getTargetException().getCause() instanceof ConnectException || e.getTargetException().getCause() instanceof TransportDisposedIOException ){
        						if(ACTIVEMQ_RECONNECTPOOL == null){
        							ACTIVEMQ_RECONNECTPOOL=Executors.newCachedThreadPool();
        						}
        						ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this,bo,producerClass,ClientType.PRODUCET));
        						ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(this,bo,consumerClass,ClientType.CONSUMER));
        						isBrokerFail=true;
        						continue;
        					}
        				}
        			}
        			logger.error("msgframe配置不符合约定", e);
		     	   	throw new MsgFrameClientException("msgframe配置不符合约定", e);
            	}
            }
        } catch (Exception e) {
            logger.error("msgframe配置不符合约定", e);
     	   	throw new MsgFrameClientException("msgframe配置不符合约定", e);
        }

    }

    public List<ProducerModel> getProducers() {
        return producers;
    }

    public List<ConsumerModel> getConsumers() {
        return consumers;
    }
    
    /**
     * Because the pool is static, shutting it down stops reconnect tasks for every broker. Setting
     * it to null lets a later failure create a new pool.
     */
    protected void shutDownPools(){
		if(ACTIVEMQ_RECONNECTPOOL != null && !ACTIVEMQ_RECONNECTPOOL.isShutdown()){
			try{
				ACTIVEMQ_RECONNECTPOOL.shutdownNow();
				ACTIVEMQ_RECONNECTPOOL = null;
			}catch(Exception e){
				logger.error("ActiveMQ重试线程池关闭异常", e);
			}
		}
    }

    @Override
    protected void handleDisconnection(IMsgframeModel model) {
        if (model instanceof ProducerModel && producers.contains(model)) {
            producers.remove(model);
            if (producers.size() == 0) {
                parentModel.handleDisconnection(this);
            }
        } else {
            consumers.remove(model);
        }
    }

    @Override
    protected void handleReconnect(IMsgframeModel model) {
        if (model instanceof ProducerModel) {
            if (producers.contains(model)) return;
            producers.add((ProducerModel) model);
            parentModel.handleReconnect(this);
        } else {
            consumers.add((ConsumerModel) model);
        }
    }


    public String getUrl() {
        return url;
    }

    public ClusterModel getParentModel() {
        return parentModel;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The loop does not stop at a match, so when several producers share tag and index the last
     * one wins. tag must not be null, and no match throws MsgFrameClientException.
     */
    public ProducerModel findProducer(String tag,int index) throws MsgFrameClientException {
    	 ProducerModel model = null;
        for (ProducerModel producer : producers) {
        	if(tag.equals(producer.getTag()) && producer.getIndex()==index)
        		model = producer;
        }
        if(model==null){
        	logger.error("找不到Broker："+toString()+"下的"+toString()+" tag:" + tag +" index:"+index+"生产者信息");
            throw new MsgFrameClientException("找不到Broker："+toString()+"下的"+toString()+" tag:" + tag +" index:"+index+"生产者信息");
        }
        return model;
    }
    
    @Override
    public String toString() {
        return getParentModel().toString() + " [broker url]" + this.url;
    }

	/**
	 * Appends to the caller's list rather than returning one. Each tag is trimmed; * takes every
	 * consumer, and any other tag needs an exact match. Every tag must add at least one model or
	 * it throws, even * when no consumers exist. Overlapping tags add duplicates: tags a and *
	 * with consumers tagged a and b give three entries.
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,
			String... tags) throws MsgFrameClientException {
		for (String tag : tags) {
			int size = consumerModelList.size();
			for (ConsumerModel consumer : consumers) {
				if("*".equals(tag.trim())){
					consumerModelList.add(consumer);
				}else if(consumer.getTag().equals(tag.trim())){
					consumerModelList.add(consumer);
				}
			}
			if (size == consumerModelList.size()) {
				String mes = getParentModel().getParentModel().getSubject()+"主题找不到单个过滤条件"+tag;
				logger.error(mes);
				throw new MsgFrameClientException(mes);
			}
		}
	}
	
	/**
	 * Matches consumers whose real queue is in the given list. It throws only when no consumer
	 * matches at all, not for each unmatched queue name.
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,List<String> physicalQueue) throws MsgFrameClientException {
		int size = consumerModelList.size();
		for (ConsumerModel consumer : consumers) {
			if (physicalQueue.contains(consumer.getRealQueue())) {
				consumerModelList.add(consumer);
			}
		}
		if (size == consumerModelList.size()) {
			String mes = getParentModel().getParentModel().getSubject()+"主题找不到单个过滤条件,physicalQueue="+physicalQueue;
			logger.error(mes);
			throw new MsgFrameClientException(mes);
		}
	}
}
