/*
 * Gives tests two views. Static methods look up the routed producer and consumer models through
 * ContainerModel. An instance is a plain JMS client: one connection with a non-transacted,
 * auto-acknowledge session that reads queues and topics on the broker directly, bypassing the
 * framework.
 */
package com.ai.aif.msgframe.support;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.asiainfo.msgframe.Subscribes;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The routed models of a subject, and a plain JMS client that looks at the broker directly.
 */
public final class Jms implements AutoCloseable {
	private final Connection connection;
	private final Session session;

	/**
	 * A plain tcp URL with no failover. The connection is started so that consumers created later
	 * actually receive.
	 */
	public Jms(int port) throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port);
		connection = factory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * Each call creates a new consumer on the shared session, and the caller must close it.
	 */
	public MessageConsumer queue(String name) throws Exception {
		return session.createConsumer(session.createQueue(name));
	}

	public MessageConsumer topic(String name) throws Exception {
		return session.createConsumer(session.createTopic(name));
	}

	/**
	 * The consumer is closed after one receive, so it takes no further messages; returns null if
	 * nothing arrives in time.
	 */
	public Message receive(String queue, long millis) throws Exception {
		try (MessageConsumer consumer = queue(queue)) {
			return consumer.receive(millis);
		}
	}

	@Override
	public void close() throws Exception {
		// Closing the connection also closes its session and every consumer created from it.
		connection.close();
	}

	public static SubjectModel subject(String name) throws Exception {
		return ContainerModel.getInstance().findDestination(name);
	}

	public static ProducerModel producer(String subject, String tag, int index) throws Exception {
		// Uses only the first cluster's first broker, then picks the producer by tag and index.
		return subject(subject).getClusters().get(0).getBrokers().get(0).findProducer(tag, index);
	}

	public static ConsumerModel consumer(String subject, String realQueue) throws Exception {
		// Wraps the single real queue name in a list and returns the first matching model.
		return subject(subject).findConsumerModel(Arrays.asList(realQueue)).get(0);
	}

	public static Subscribes.Subscribe subscribe(boolean transaction) {
		// Only the transaction flag is set; everything else keeps the factory's defaults.
		Subscribes.Subscribe subscribe = Subscribes.Subscribe.Factory.newInstance();
		subscribe.setTransaction(transaction);
		return subscribe;
	}
}
