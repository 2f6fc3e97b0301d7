/*
 * Mutable holder for one subscription's settings: the subject, the subscribe config entry, the
 * tag, the subclass names with their processors, the resolved queues and the brokers that failed.
 * The two array setters copy their input, so later changes to the caller's array do not reach this
 * object. The getters hand out the stored arrays directly.
 */
package com.ai.aif.msgframe.common.scribe;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.util.List;

public class ScribeParam {

    private String subject;
    private Subscribes.Subscribe scribe;
    private String tag;
    private String[] subclass;
    private IConsumerProcessor[] subclassProcessor;
    /**
     * Raw list, so its element type is not fixed here.
     */
    private List realQueues;
    private List<BrokerModel> failBrokers;

    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    public void setScribe(Subscribes.Subscribe scribe) {
        this.scribe = scribe;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List getRealQueues() {
        return realQueues;
    }

    public void setRealQueues(List realQueues) {
        this.realQueues = realQueues;
    }

    public List<BrokerModel> getFailBrokers() {
        return failBrokers;
    }

    public void setFailBrokers(List<BrokerModel> failBrokers) {
        this.failBrokers = failBrokers;
    }

    public String[] getSubclass() {
        return subclass;
    }

    public void setSubclass(String... subclass) {
        // Copies the varargs array into a new one. An explicit null argument fails when .length is
        // read.
        String [] subclassTemp=new String[subclass.length];
        System.arraycopy(subclass,0,subclassTemp,0,subclass.length);
        this.subclass = subclassTemp;
    }

    public IConsumerProcessor[] getSubclassProcessor() {
        return subclassProcessor;
    }

    public void setSubclassProcessor(IConsumerProcessor... subclassProcessor) {
        // Makes the same copy as setSubclass. Only the array is copied; the processor objects
        // themselves are shared.
        IConsumerProcessor [] subclassTemp=new IConsumerProcessor [subclassProcessor.length];
        System.arraycopy(subclassProcessor,0,subclassTemp,0,subclassProcessor.length);

        this.subclassProcessor = subclassTemp;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

}
