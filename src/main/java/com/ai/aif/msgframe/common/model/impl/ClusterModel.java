/*
 * Builds the broker models for one cluster from the cluster config's URL list and sorts each into
 * a working list or a failed list, depending on whether it ended up with any producer or consumer.
 * The working list answers consumer lookups and changes as disconnect and reconnect notices
 * arrive; when it empties, the cluster reports itself to its parent subject model. Equality
 * compares only the cluster config names, while the hash comes from the full toString text, which
 * also includes the parent's string.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.asiainfo.msgframe.Clusters.Cluster;

import java.util.ArrayList;
import java.util.List;

public class ClusterModel extends StateHandler {
	private Cluster cfg;
	private SubjectModel parentModel;
	private List<BrokerModel> brokers = new ArrayList<BrokerModel>();
	private List<BrokerModel> failBrokers = new ArrayList<BrokerModel>();
	
	
	public ClusterModel(SubjectModel parentModel,Cluster cluster)throws MsgFrameClientException{
		this.cfg = cluster;
		this.parentModel=parentModel;
		init();
	}
	
	/**
	 * Each URL becomes a BrokerModel with this cluster as its parent; a broker with zero producers
	 * and zero consumers goes to failBrokers and is never used for lookups.
	 */
	private void init() throws MsgFrameClientException{
		for (Cluster.Url url:cfg.getUrlArray()){
			BrokerModel brokerModel = new BrokerModel(this,url);
			if(brokerModel.getProducers().size()>0 || brokerModel.getConsumers().size()>0){
				brokers.add(brokerModel);
			}else{
				failBrokers.add(brokerModel);
			}
		}
		
	}
	
	/**
	 * Throws rather than returning an empty list, so callers always get at least one working
	 * broker or an exception.
	 */
	public List<BrokerModel> getBrokers()throws MsgFrameClientException{
		if(brokers.isEmpty()){
			throw new MsgFrameClientException(this+"找不到broker信息");
		}
		return brokers;
	}
	
	public List<BrokerModel> getFailBrokers(){
		return failBrokers;
	}
	
	
	/**
	 * A broker is dropped only when its consumers or its producers list is empty, e.g. 2 producers
	 * and 0 consumers means it is removed. Once the last working broker is gone, the cluster
	 * itself is reported as disconnected to the parent subject model.
	 */
	protected void handleDisconnection(IMsgframeModel model) {
		if(brokers.contains(model)){
			BrokerModel brokerModel = (BrokerModel)model;
			if(brokerModel.getConsumers().isEmpty() || brokerModel.getProducers().isEmpty()){
				brokers.remove(model);
			}
			if(brokers.size()==0){
            	parentModel.handleDisconnection(this);
			}
		}
	}

	/**
	 * The contains check keeps the list free of duplicates when the same broker reconnects more
	 * than once.
	 */
	protected void handleReconnect(IMsgframeModel model) {
		if(!brokers.contains(model)){
			brokers.add((BrokerModel)model);
		}
	}
	
	/**
	 * Only brokers that failed at init have their pools shut down; working brokers are left
	 * running.
	 */
	protected void shutDownBrokerPools(){
		for(BrokerModel bModel:failBrokers){
			bModel.shutDownPools();
		}
	}

	public SubjectModel getParentModel() {
		return parentModel;
	}

	public Cluster getCfg() {
		return cfg;
	}

	/**
	 * Appends into the caller's list, broker by broker in list order; nothing is cleared first.
	 */
	public void findConsumerModel(List<ConsumerModel> consumerModelList,String ... tags)throws MsgFrameClientException {
		for(BrokerModel broker:brokers){
			broker.findConsumerModel(consumerModelList,tags);
		}
	}
	
	public void findConsumerModel(List<ConsumerModel> consumerModelList,List<String> physicalQueue)throws MsgFrameClientException {
		for(BrokerModel broker:brokers){
			broker.findConsumerModel(consumerModelList,physicalQueue);
		}		
	}
	
	public String toString(){
		return getParentModel().toString()+" [集群]"+cfg.getName();
	}

	/**
	 * Hash is built from the parent's string plus the cluster name, not from the name alone as
	 * equals is.
	 */
	public int hashCode(){
		return toString().hashCode();
	}	
	
	/**
	 * Two clusters are equal when their config names match, whatever their parent or URLs.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ClusterModel)) {
			return false;
		}
		return ((ClusterModel)other).getCfg().getName().equals(this.getCfg().getName());
	}	

}
