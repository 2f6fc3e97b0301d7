/*
 * Starts an in-memory broker, takes the first producer and the first consumer with tag A from the
 * configured ORDER subject, and registers a push handler that counts down a latch. It then sends
 * three plain messages and one request whose reply it awaits. The finally block releases client
 * connections and stops the broker whether or not the run failed.
 */
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;

/**
 * Loads msgframe-config.xml and destination_rule.xml from this folder, sends three messages through
 * the routed producer, consumes them with a push subscription and makes one request/reply, against
 * an ActiveMQ broker started in-process on 127.0.0.1:61616.
 */
public class MsgframeExample {
	public static void main(String[] args) throws Exception {
		// Set before any logger is created, because the simple logger reads this property when it
		// initialises.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
		BrokerService broker = new BrokerService();
		// Nothing is written to disk and no JMX agent is registered, so each run starts with empty
		// queues.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.start();
		try {
			SubjectModel subject = ContainerModel.getInstance().findDestination("ORDER");
			// Picks the producer for tag A and index 1 on the first broker of the first cluster.
			ProducerModel producer = subject.getClusters().get(0).getBrokers().get(0).findProducer("A", 1);
			ConsumerModel consumer = subject.findConsumerModel("A").get(0);

			// A count of four covers the three plain messages plus the request, which the same
			// push handler also consumes.
			CountDownLatch received = new CountDownLatch(4);
			consumer.pushSubscribe("A", Subscribes.Subscribe.Factory.newInstance(), (IConsumerProcessor) msg -> {
				System.out.println("consumed: " + ((MsgFTextMessage) msg).getText() + " from " + msg.getRealQueueName());
				received.countDown();
			});
			for (int i = 1; i <= 3; i++) {
				producer.getNormalProducer().send(new MsgFTextMessage("hello " + i), null);
			}

			MsgFTextMessage request = new MsgFTextMessage("request");
			request.setNeedReturn(true);
			// A filter tag of "*" would match every producer, so using this producer's tag
			// confines the request to its queue.
			request.setFilterTag(producer.getTag());
			request.setHeaderAttribute("msg_index", String.valueOf(producer.getIndex()));
			producer.getNormalProducer().send(request, null);
			// Waits up to 10000 ms; the null case below is printed as success, because a
			// successful reply carries no content.
			Serializable reply = consumer.receive(request.getMsgId(), 10000);
			System.out.println("reply: " + (reply == null ? "processed without error" : reply));
			System.out.println("all consumed: " + received.await(10, TimeUnit.SECONDS));
		} finally {
			// Client connections held by the shared resources are released before the broker they
			// point at is stopped.
			ActiveMQResources.getInstance().clearConnResources();
			broker.stop();
		}
		// Ends the JVM even if client threads are still running.
		System.exit(0);
	}
}
