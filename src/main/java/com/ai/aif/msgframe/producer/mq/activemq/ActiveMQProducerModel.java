/*
 * ActiveMQ producer model for one broker and destination. It lazily obtains a shared connection
 * from ActiveMQResources and attaches a transport listener to it once. It then hands out a cached
 * normal producer and a cached transactional producer built on itself. clearProducerInfo resets
 * the failed connection in ActiveMQResources, drops the connection, both producers and the
 * listener map. The next getNormalProducer or getTxProducer call then reconnects through init and
 * rebuilds the producer.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQProducerModel extends AProducerProviderModel implements ProducerModel {
	private static final Logger LOG = LoggerFactory.getLogger(ActiveMQProducerModel.class);
	private IMsgForNormalProducer producer;
	private ActiveMQConnection connection;

	/**
	 * Keyed by connection, so init adds at most one MsgTransportListenerImpl per connection object
	 * even if it runs repeatedly.
	 */
	private Map<ActiveMQConnection, TransportListener> transportListeners = new HashMap<ActiveMQConnection, TransportListener>();
	private IMsgForTxProducerInner txProducer;

	public ActiveMQProducerModel(BrokerModel broker, DestinationInfo bo) throws Exception {
		super(broker, bo);
		// The constructor connects eagerly, unlike the getters. A failure in init propagates out
		// of the constructor instead of being logged.
		if (null == this.producer) {
			if (null == this.connection) {
				init();
			}
			this.producer = new ActiveMQMsgForNormalProducer(this);
		}
	}

	@Override
	public IMsgForNormalProducer getNormalProducer() {
		if (null == this.producer) {
			// The check is repeated under the lock so that concurrent callers create only one
			// producer. A failed init is only logged here, and the producer is still built and
			// returned.
			synchronized (this) {
				if (null == this.connection) {
					try {
						this.init();
					} catch (Exception e) {
						LOG.error("添加activemq生产者与broker的连接监听失败", e);
					}
				}
				if (null == this.producer) {
					this.producer = new ActiveMQMsgForNormalProducer(this);
				}
			}
		}
		return this.producer;
	}

	@Override
	public IMsgForTxProducerInner getTxProducer() {
		if (null == this.txProducer) {
			synchronized (this) {
				if (this.txProducer == null || null == this.connection) {
					try {
						this.init();
					} catch (Exception e) {
						LOG.error("添加activemq生产者与broker的连接监听失败", e);
					}
				}
				if (null == this.txProducer) {
					this.txProducer = new ActiveMQMsgForTxProducer(this);
				}
			}
		}
		return this.txProducer;
	}

	/**
	 * Asks ActiveMQResources for the connection matching this subject, cluster, URL and broker.
	 * The listener is then registered only if this connection has none recorded in the map.
	 */
	private void init() throws Exception {
		this.connection = ActiveMQResources.getInstance().getConnection(this.getSubject(),
				this.getClusterName(), this.getUrl(), this.getBroker());
		if (!this.transportListeners.containsKey(this.connection)) {
			TransportListener transportListener = new MsgTransportListenerImpl(this);
			connection.addTransportListener(transportListener);
			this.transportListeners.put(connection, transportListener);
		}
	}

	/**
	 * The connection must be reset in ActiveMQResources before the local fields are nulled.
	 * Otherwise init could receive the same failed connection again. Clearing the map lets init
	 * register a listener on the replacement connection.
	 */
	protected void clearProducerInfo() {
		try {
			ActiveMQResources.getInstance().resetTransportFailedConn(this.getSubject(), this.getClusterName(),
					this.getUrl(), this.getBroker());
		} catch (JMSException e) {
			LOG.error("清除异常的连接时出现异常", e);
		}
		this.connection = null;
		this.producer = null;
		this.txProducer = null;
		// 删除transport监听
		this.transportListeners.clear();
	}

}
