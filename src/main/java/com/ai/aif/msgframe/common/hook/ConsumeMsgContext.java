/*
 * Mutable holder with no logic: every field has a plain getter and setter, and nothing is
 * validated or defaulted. Unset strings therefore stay null, costTime stays 0 and success stays
 * false until a caller fills them in. Hooks read whatever the caller stored, so a hook that runs
 * before the outcome is known sees these defaults.
 */
package com.ai.aif.msgframe.common.hook;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Per-consume record of a message, its queue, consumer and outcome, handed to consume hooks.
 */
public class ConsumeMsgContext {
    /**
     * The setter stores the caller's message reference, so changes a hook makes to the message are
     * visible to everyone holding it.
     */
    private MsgFMessage message;
    private String queue;
    private String clusterName;
    private String serverName;
    private String consumerGroup;
    private String consumerId;
    /**
     * Stays 0 until set; the unit is whatever the caller passes to setCostTime.
     */
    private long costTime;
    /**
     * Starts false, so a context read before the outcome is recorded reports a failure.
     */
    private boolean success;
    private String destinationType;

    public MsgFMessage getMessage() {
        return message;
    }

    public void setMessage(MsgFMessage message) {
        this.message = message;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(String destinationType) {
        this.destinationType = destinationType;
    }
}
