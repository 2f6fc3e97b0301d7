/*
 * Probes a failed ActiveMQ broker and, once it accepts a connection, recreates the producers and
 * consumers waiting on it. urlMap groups waiting requests by broker URL. The first task for a URL
 * becomes the prober and registers a list, while later tasks for that URL append their request and
 * return. When the probe connection starts, the URL entry is removed and each queued request is
 * rebuilt by reflection onto its broker model. Brokers still in their parent's fail list are then
 * reported reconnected and removed from it. A JMS failure drops the URL entry so a later task can
 * probe again.
 */
package com.ai.aif.msgframe.common.thread;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.enums.ClientType;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重连线程，记录需要重连的broker的clss，destinationInfo，brokerModel，clientType
 */
public class ActivemqReconnectPoolTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ActivemqReconnectPoolTask.class);
    /**
     * Makes the check-then-act steps on urlMap atomic; ConcurrentHashMap alone cannot join a
     * containsKey and a put.
     */
    private static Object lock = new Object();
    /**
     * Maps a broker URL to its pending reconnect requests. Each request is a map with the keys
     * class, brokerModel, clientType and bo.
     */
    private static final ConcurrentHashMap<String, List<ConcurrentHashMap<String, Object>>> urlMap = new ConcurrentHashMap<>();
    private Class<?> modelClass;
    private BrokerModel brokerModel;
    private DestinationInfo bo;
    private ClientType clientType;

    public ActivemqReconnectPoolTask(BrokerModel brokerModel, DestinationInfo bo, Class<?> modelClass, ClientType clientType) {

        this.modelClass = modelClass;
        this.brokerModel = brokerModel;
        this.bo = bo;
        this.clientType = clientType;
    }

    @Override
    public void run() {
        ActiveMQConnection conn = null;
        // Packs this task's request so it can be queued under the URL and replayed by whichever
        // task does the probing.
        ConcurrentHashMap<String, Object> mapTemp = new ConcurrentHashMap<>();
        mapTemp.put("class", modelClass);
        mapTemp.put("brokerModel", brokerModel);
        mapTemp.put("clientType", clientType);
        mapTemp.put("bo", bo);
        try {
            if (!urlMap.containsKey(brokerModel.getUrl())) {
                // Created before locking, so if this task wins it keeps a reference and can still
                // iterate the list after the entry leaves urlMap.
                List<ConcurrentHashMap<String, Object>> listTemp = new CopyOnWriteArrayList<>();
                synchronized (lock) {
                    if (!urlMap.containsKey(brokerModel.getUrl())) {
                        listTemp.add(mapTemp);
                        urlMap.put(brokerModel.getUrl(), listTemp);
                    } else {
                        urlMap.get(brokerModel.getUrl()).add(mapTemp);
                        return;
                    }
                }

                // The probe connection uses ActiveMQ's default user and password constants.
                ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER, ActiveMQConnection.DEFAULT_PASSWORD, brokerModel.getUrl());
                connectionFactory.setTrustAllPackages(true);
                conn = (ActiveMQConnection) connectionFactory.createQueueConnection();
                // If the broker is still down, start throws JMSException. The catch then clears
                // the URL entry.
                conn.start();
                LOG.info("检测到有新的broker恢复正常");
                // 先移出该broker的重连记录，此后的重连任务重新检测连接
                synchronized (lock) {
                    urlMap.remove(brokerModel.getUrl());
                }
                // Because listTemp is a CopyOnWriteArrayList, the loop walks a snapshot taken when
                // it starts. Requests added after the URL entry was removed go into a new list
                // instead.
                for (ConcurrentHashMap<String, Object> item : listTemp) {
                    ClientType itemClientType = (ClientType) item.get("clientType");

                    BrokerModel itemBrokerModel = (BrokerModel) item.get("brokerModel");
                    Class<?> itemClass = (Class<?>) item.get("class");
                    DestinationInfo itemBo = (DestinationInfo) item.get("bo");

                    switch (itemClientType) {
                        case PRODUCET: {
                            // The model class needs a public (BrokerModel, DestinationInfo)
                            // constructor. If it is missing or throws, the catch logs the error
                            // and the remaining requests are skipped.
                            itemBrokerModel.getProducers().add((ProducerModel) itemClass.getConstructor(BrokerModel.class, DestinationInfo.class).newInstance(itemBrokerModel, itemBo));
                            break;
                        }
                        case CONSUMER: {
                            itemBrokerModel.getConsumers().add((ConsumerModel) itemClass.getConstructor(BrokerModel.class, DestinationInfo.class).newInstance(itemBrokerModel, itemBo));
                            break;
                        }
                        // Other client types have nothing to rebuild.
                        default: {
                            break;
                        }
                    }
                }

                for (ConcurrentHashMap<String, Object> item : listTemp) {
                    BrokerModel itemBrokerModel = (BrokerModel) item.get("brokerModel");
                    // A broker is reported only while it is still in its parent's fail list, so a
                    // broker queued by several requests is reported once.
                    if (itemBrokerModel.getParentModel().getFailBrokers().contains(itemBrokerModel)) {
                        itemBrokerModel.getParentModel().reportReconnect(itemBrokerModel);
                        itemBrokerModel.getParentModel().getFailBrokers().remove(itemBrokerModel);
                    }
                }
            } else {
                // The URL was already queued at the unlocked check. Under the lock this request is
                // appended, unless the prober removed the entry in the meantime.
                synchronized (lock) {
                    if (urlMap.containsKey(brokerModel.getUrl())) {
                        urlMap.get(brokerModel.getUrl()).add(mapTemp);
                        return;
                    }
                }
                // Runs again from the top so this task can become the prober for the URL.
                run();
            }

        } catch (Exception e) {
            // Only JMS failures clear the URL entry here; other exceptions are only logged.
            if (e instanceof JMSException) {
                synchronized (lock) {
                    urlMap.remove(brokerModel.getUrl());
                }
            }
            LOG.error("添加broker失败，broker信息：", e);
        } finally {
            // conn is set only after createQueueConnection succeeds. It is stopped and closed even
            // after a successful probe, because it serves only as a check.
            if (null != conn) {
                try {
                    conn.stop();
                    conn.close();
                } catch (JMSException e) {
                    LOG.error("重试连接关闭异常");
                }
            }

        }
    }
}
