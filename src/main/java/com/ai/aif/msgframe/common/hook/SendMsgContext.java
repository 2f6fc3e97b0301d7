/*
 * Mutable carrier for one send, so hooks can read a single object. It holds the message, target
 * queue, broker and cluster, the normal or transactional producer used, the elapsed cost, the
 * success flag and any exception. Nothing is checked or computed here. Callers set every field
 * except esId and sendMode, which start with defaults.
 */
package com.ai.aif.msgframe.common.hook;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;

import java.util.Map;
import java.util.UUID;

public class SendMsgContext {
    private MsgFMessage msg;
    private String queue;
    private String brokerAddr;
    private String producerId;
    private String clusterName;
    private String serverName;
    /**
     * Each context instance gets a fresh random UUID, so every send has its own id unless setEsId
     * replaces it.
     */
    private String esId = UUID.randomUUID().toString();
    private String ip;
    private long costTime;
    /**
     * Stays false until a caller marks the send as succeeded.
     */
    private boolean sendSucess;
    private Map<String, String> props;
    /**
     * Normal and transactional producers are held in separate fields, and nothing here ties them
     * together, so either or both may be null.
     */
    private IMsgForNormalProducer producer;
    private IMsgForTxProducerInner txProducer;
    private Exception exception;
    /**
     * Defaults to synchronous sending when a caller never sets a mode.
     */
    private SendMode sendMode = SendMode.SYNC;
    private String destinationType;

    public MsgFMessage getMsg() {
        return msg;
    }

    public void setMsg(MsgFMessage msg) {
        this.msg = msg;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) {
        this.brokerAddr = brokerAddr;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }


    public IMsgForNormalProducer getProducer() {
        return producer;
    }

    public void setProducer(IMsgForNormalProducer producer) {
        this.producer = producer;
    }

    public SendMode getSendMode() {
        return sendMode;
    }

    public void setSendMode(SendMode sendMode) {
        this.sendMode = sendMode;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isSendSucess() {
        return sendSucess;
    }

    public void setSendSucess(boolean sendSucess) {
        this.sendSucess = sendSucess;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public IMsgForTxProducerInner getTxProducer() {
        return txProducer;
    }

    public void setTxProducer(IMsgForTxProducerInner txProducer) {
        this.txProducer = txProducer;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(String destinationType) {
        this.destinationType = destinationType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getEsId() {
        return esId;
    }

    public void setEsId(String esId) {
        this.esId = esId;
    }

    @Override
    public String toString() {
        return "SendMsgContext [msg=" + msg + ", queue=" + queue
                + ", brokerAddr=" + brokerAddr + ", producerId=" + producerId + ", clusterName=" + clusterName + ", ip="
                + ip + ", costTime=" + costTime + ", sendSucess=" + sendSucess
                + ", props=" + props + ", producer=" + producer
                + ", txProducer=" + txProducer + ", exception=" + exception
                + ", sendMode=" + sendMode + ", serverName=" + serverName + "]";
    }
}
