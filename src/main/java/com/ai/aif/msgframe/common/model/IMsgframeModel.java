package com.ai.aif.msgframe.common.model;

/**
 * 容器、主题、集群、broker及生产者、消费者模型的共同标识
 */
public interface IMsgframeModel {
}
