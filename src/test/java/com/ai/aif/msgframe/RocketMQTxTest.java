/*
 * Starts an in-process RocketMQ name server and broker once for the class. It writes a RocketMQ
 * msgframe configuration that adds subject RTX with one queue for each of areas A and B, then
 * sends transactional messages through the framework. One test covers commit, rollback, and an
 * unknown state that the broker's transaction check settles through Recorder.CheckListener; it
 * then covers unsubscribing. The other covers pull subscription and the refused synchronous
 * receive. Both tests share the broker and use the static model lookups in Jms.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.support.Jms.consumer;
import static com.ai.aif.msgframe.support.Jms.producer;
import static com.ai.aif.msgframe.support.Jms.subscribe;
import static com.ai.aif.msgframe.support.Recorder.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;
import com.ai.aif.msgframe.support.Recorder;
import com.ai.aif.msgframe.support.TestEnv;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RocketMQTxTest {
	/**
	 * Shared by both tests; set in start and shut down in stop.
	 */
	private static NamesrvController namesrv;
	private static BrokerController broker;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("rocketmq.client.logUseSlf4j", "true");
		// The name server's and broker's files all go under TestEnv.DIR/rocketmq.
		File store = new File(TestEnv.DIR, "rocketmq");
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(new File(store, "kvConfig.json").getPath());
		namesrvConfig.setConfigStorePath(new File(store, "namesrv.properties").getPath());
		NettyServerConfig namesrvServer = new NettyServerConfig();
		// A free port for each listener keeps runs from clashing with servers already running.
		namesrvServer.setListenPort(TestEnv.freePort());
		namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		namesrv.initialize();
		namesrv.start();
		String namesrvAddr = "127.0.0.1:" + namesrvServer.getListenPort();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerName("broker-a");
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr(namesrvAddr);
		// Auto-creation lets topic RTX come into being on its first send, with no separate admin
		// step.
		brokerConfig.setAutoCreateTopicEnable(true);
		// A short check interval and timeout make the broker ask about an UNKNOW transaction soon
		// enough for the 60-second wait in the transaction test.
		brokerConfig.setTransactionCheckInterval(1000);
		brokerConfig.setTransactionTimeOut(1000);
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(TestEnv.freePort());
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(store.getPath());
		storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
		// Small mapped file sizes keep the on-disk store small: a 4 MB commit log.
		storeConfig.setMappedFileSizeCommitLog(4 * 1024 * 1024);
		storeConfig.setMappedFileSizeConsumeQueue(6000);
		storeConfig.setHaListenPort(TestEnv.freePort());
		broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
		assertTrue(broker.initialize());
		broker.start();
		// Registers the broker with the name server now, rather than waiting for a later
		// registration.
		broker.registerBrokerAll(true, false, true);
		// The probe polls until TBW102, RocketMQ's auto-create template topic, has publish routes;
		// until then, sends to a new topic could find no route.
		DefaultMQProducer probe = new DefaultMQProducer("probe");
		probe.setNamesrvAddr(namesrvAddr);
		probe.start();
		TestEnv.await("the broker's routes", 30000, () -> {
			try {
				return !probe.fetchPublishMessageQueues("TBW102").isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		probe.shutdown();

		// "@PORT@" in rocketmq.xml becomes the name server's port, so the framework's URL points
		// at the name server.
		TestEnv.writeConfig("rocketmq.xml", "msgframe-config.xml", "@PORT@", namesrvServer.getListenPort());
		// Subject RTX is inserted just before NOTICE, with one queue for area A and one for area
		// B.
		TestEnv.writeConfig("destination_rule.xml", "destination_rule.xml", "<subject name=\"NOTICE\">",
				"<subject name=\"RTX\"><area name=\"A\" number=\"1\"/><area name=\"B\" number=\"1\"/></subject>"
						+ "<subject name=\"NOTICE\">");
		TestEnv.serveConfigDir();
	}

	@AfterClass
	public static void stop() {
		// The broker is shut down before the name server it is registered with.
		broker.shutdown();
		namesrv.shutdown();
	}

	/**
	 * The local transaction callback ignores the message and argument and returns the fixed state,
	 * so the caller decides the outcome of each send.
	 */
	private static void send(IMsgForTxProducerInner tx, String text, LocalTransactionState state) throws Exception {
		tx.sendMessageInTransaction(new MsgFTextMessage(text), (msg, arg) -> state);
	}

	/**
	 * Returns the first message whose text matches, skipping any others, or null once a poll times
	 * out. The overall deadline is millis from the call: with 3000 ms, a non-matching message at
	 * 2500 ms leaves a 500 ms poll. Math.max keeps later timeouts at 1 ms or more once the
	 * deadline has passed.
	 */
	private static MsgFMessage awaitText(BlockingQueue<MsgFMessage> queue, String text, long millis)
			throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Every message is read through text(), so a non-text message would throw
		// ClassCastException here.
		for (MsgFMessage msg = queue.poll(millis, TimeUnit.MILLISECONDS); msg != null;
				msg = queue.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
			if (text.equals(text(msg))) {
				return msg;
			}
		}
		return null;
	}

	@Test
	public void transactionalSendsCommitRollBackAndAreSettledByTheBrokersCheck() throws Exception {
		// These checks show the configuration resolved RTX to RocketMQ models, not ActiveMQ ones.
		assertTrue(producer("RTX", "A", 1) instanceof RocketMQProducerModel);
		ConsumerModel consumer = consumer("RTX", "RTX_A_1");
		assertTrue(consumer instanceof RocketMQConsumerModel);

		IMsgForTxProducerInner tx = producer("RTX", "A", 1).getTxProducer();
		DefaultMQProducer probe = new DefaultMQProducer("probe");
		// The producer model's URL is the name server address. The probe waits until RTX reports 3
		// publish queues before anything is sent.
		probe.setNamesrvAddr(((RocketMQProducerModel) producer("RTX", "A", 1)).getUrl());
		probe.start();
		TestEnv.await("topic RTX with 3 queues", 30000, () -> probe.fetchPublishMessageQueues("RTX").size() == 3);
		probe.shutdown();
		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		// The push subscription is not transacted; every delivery goes into processed.
		consumer.pushSubscribe("A", subscribe(false), (IConsumerProcessor) processed::add);

		// rollback-now is sent before commit-now, so it has had time to arrive by the time
		// rollback-now is polled for later on.
		send(tx, "rollback-now", LocalTransactionState.ROLLBACK_MESSAGE);
		send(tx, "commit-now", LocalTransactionState.COMMIT_MESSAGE);
		MsgFMessage got = awaitText(processed, "commit-now", 30000);
		// The delivered message carries its center, cluster, real queue, destination and tag from
		// the configuration.
		assertEquals("center1", got.getCenter());
		assertEquals("rmq", got.getCluster());
		assertEquals("RTX_A_1", got.getRealQueueName());
		assertEquals("RTX", got.getDestination());
		assertEquals("A", got.getTag());

		// UNKNOW leaves the transaction open. The broker's check then reaches
		// Recorder.CheckListener, which commits it because the text starts with "commit"; hence
		// the longer wait.
		send(tx, "commit-checked", LocalTransactionState.UNKNOW);
		assertEquals("commit-checked", text(awaitText(processed, "commit-checked", 60000)));
		// CHECKED.get(0).get(0) shows this message was the first record of the first check call.
		assertEquals("commit-checked", text(Recorder.CHECKED.get(0).get(0).getMessage()));
		// The rolled-back message must not have arrived during the earlier waits, nor within one
		// more second.
		assertNull(awaitText(processed, "rollback-now", 1000));

		consumer.unsubscribe("RTX", "A");
		// The second unsubscribe of the same tag is expected not to throw.
		consumer.unsubscribe("RTX", "A");
		send(tx, "after-unsubscribe", LocalTransactionState.COMMIT_MESSAGE);
		// After unsubscribing, even a committed message must not reach the processor within 3
		// seconds.
		assertNull(awaitText(processed, "after-unsubscribe", 3000));
	}

	@Test
	public void pullSubscribeConsumesAndReceiveIsRefused() throws Exception {
		ConsumerModel consumer = consumer("RTX", "RTX_B_1");
		BlockingQueue<MsgFMessage> processed = new LinkedBlockingQueue<>();
		// Pull subscription on area B, so it is served by the RTX_B_1 consumer model.
		consumer.pullSubscribe("B", subscribe(false), (IConsumerProcessor) processed::add);
		send(producer("RTX", "B", 1).getTxProducer(), "pulled", LocalTransactionState.COMMIT_MESSAGE);
		assertEquals("RTX_B_1", awaitText(processed, "pulled", 30000).getRealQueueName());
		try {
			// A synchronous receive on this RocketMQ consumer is expected to throw
			// MsgFrameClientException with the Chinese message checked below; returning normally
			// fails the test.
			consumer.receive("any", 100);
			throw new AssertionError("receive was not refused");
		} catch (MsgFrameClientException expected) {
			assertTrue(expected.getMessage().contains("主题不支持同步消息"));
		}
	}
}
