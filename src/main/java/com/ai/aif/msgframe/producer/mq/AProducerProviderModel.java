/*
 * Base for producer models: it hands the broker and destination to BaseModelInfo and leaves every
 * ProducerModel method to subclasses.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * 生产者模型基类
 */
public abstract class AProducerProviderModel extends BaseModelInfo implements ProducerModel {

	public AProducerProviderModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}
}
