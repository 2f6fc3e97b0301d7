/*
 * Checks the model built from the local config: subject, cluster, broker, and one producer and one
 * consumer per routed queue. It then checks the rule's destination list and how producers and
 * consumers are filtered by tag, index and queue name. expectFailure is shared with the other
 * config tests.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFTextMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ADestinationRule;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.support.ActiveMQCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LocalConfigTest extends ActiveMQCase {

	/**
	 * Collects real queue names into a sorted TreeSet, so comparisons ignore order and duplicates.
	 */
	private static Set<String> realQueues(List<? extends Object> models) {
		Set<String> names = new TreeSet<>();
		for (Object model : models) {
			names.add(((BaseModelInfo) model).getRealQueue());
		}
		return names;
	}

	@Test
	public void buildsEachSubjectWithItsClusterBrokerAndOneModelPerRoutedDestination() throws Exception {
		SubjectModel order = ContainerModel.getInstance().findDestination("ORDER");
		ClusterModel cluster = order.getClusters().get(0);
		assertEquals(1, order.getClusters().size());
		assertEquals("amq", cluster.getCfg().getName());
		BrokerModel broker = cluster.getBrokers().get(0);
		assertEquals("failover:(tcp://127.0.0.1:" + port + ")", broker.getUrl());
		// ORDER routes to 9 physical queues, each with one producer model and one consumer model.
		assertEquals(9, broker.getProducers().size());
		assertEquals(9, broker.getConsumers().size());
		assertEquals(new TreeSet<>(Arrays.asList("ORDER_A_1", "ORDER_A_2", "ORDER_B_1", "ORDER_C_1", "ORDER_D_1",
				"ORDER_E_1", "ORDER_F_1", "ORDER_G_1", "ORDER_H_1")), realQueues(broker.getConsumers()));
		// Producers and consumers cover exactly the same queues.
		assertEquals(realQueues(broker.getConsumers()), realQueues(broker.getProducers()));
		assertTrue(((BaseModelInfo) broker.getProducers().get(0)).isQueueType());

		BrokerModel noticeBroker = ContainerModel.getInstance().findDestination("NOTICE").getClusters().get(0)
				.getBrokers().get(0);
		assertEquals(1, noticeBroker.getProducers().size());
		assertEquals("NOTICE_A_1", noticeBroker.getConsumers().get(0).getRealQueue());
		// NOTICE has a single destination, and its consumer reports that it is not of queue type.
		assertFalse(((BaseModelInfo) noticeBroker.getConsumers().get(0)).isQueueType());

		// An unknown subject throws instead of returning null.
		expectFailure(() -> ContainerModel.getInstance().findDestination("UNKNOWN"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void routesByRuleTagIndexAndPhysicalQueue() throws Exception {
		SubjectModel order = ContainerModel.getInstance().findDestination("ORDER");
		List<DestinationInfo> made = order.getDestinationRule().makeDestinations(order);
		assertEquals("[ORDER_A_1, ORDER_A_2, ORDER_B_1, ORDER_C_1, ORDER_D_1, ORDER_E_1, ORDER_F_1, ORDER_G_1, ORDER_H_1]",
				made.toString());
		// Index 1 in this list is tag A at index 2, showing that one tag can map to several
		// numbered queues.
		assertEquals("A", made.get(1).getTag());
		assertEquals(2, made.get(1).getIndex());

		BrokerModel broker = order.getClusters().get(0).getBrokers().get(0);
		List<BaseModelInfo> producers = new ArrayList<>();
		for (ProducerModel producer : broker.getProducers()) {
			producers.add((BaseModelInfo) producer);
		}
		ADestinationRule rule = (ADestinationRule) order.getDestinationRule();
		MsgFTextMessage msg = new MsgFTextMessage("routing");
		msg.setFilterTag("A");
		// Filter tag A keeps both A queues, and * keeps all 9.
		assertEquals(new TreeSet<>(Arrays.asList("ORDER_A_1", "ORDER_A_2")), realQueues(rule.doFilter(producers, msg)));
		msg.setFilterTag("*");
		assertEquals(9, rule.doFilter(producers, msg).size());
		msg.setFilterTag("Z");
		// An unknown tag Z yields a list equal to all producers instead of failing.
		assertEquals(producers, rule.doFilter(producers, msg));

		// findProducer selects by tag and index. Index 3 for A, or the unknown tag Z, throws.
		assertEquals("ORDER_A_2", ((BaseModelInfo) broker.findProducer("A", 2)).getRealQueue());
		expectFailure(() -> broker.findProducer("A", 3));
		expectFailure(() -> broker.findProducer("Z", 1));

		assertEquals(9, order.findConsumerModel("*").size());
		// Tags are trimmed, so " A " matches A. A single unknown tag fails the whole lookup.
		List<ConsumerModel> byTag = order.findConsumerModel(" A ", "B");
		assertEquals(new TreeSet<>(Arrays.asList("ORDER_A_1", "ORDER_A_2", "ORDER_B_1")), realQueues(byTag));
		expectFailure(() -> order.findConsumerModel("A", "Z"));
		assertEquals(new TreeSet<>(Arrays.asList("ORDER_C_1", "ORDER_H_1")),
				realQueues(order.findConsumerModel(Arrays.asList("ORDER_C_1", "ORDER_H_1", "OTHER_X_1"))));
		expectFailure(() -> order.findConsumerModel(Arrays.asList("OTHER_X_1")));
	}

	/**
	 * Passes only when the call throws MsgFrameClientException. A normal return fails the test,
	 * and any other exception propagates.
	 */
	static void expectFailure(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("expected MsgFrameClientException");
		} catch (MsgFrameClientException expected) {
			// expected
		}
	}
}
