/*
 * Holds process-wide ActiveMQ resources behind a lazily created singleton. It keeps one connection
 * factory per URL, and one fixed-size pool of started connections per cluster-and-URL key.
 * getConnection builds a pool on first use and maps a broker to a single pooled connection by its
 * hash. createSession opens sessions on that connection. resetTransportFailedConn swaps out
 * connections whose transport has failed. The stop and clear methods close pools and remove them
 * from the shared map.
 */
package com.ai.aif.msgframe.common.resources;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQResources {
    private static final Logger log = LoggerFactory.getLogger(ActiveMQResources.class);

    /**
     * Factories are created once per URL and then reused by both pool creation and reset.
     */
    private static volatile Map<String, ConnectionFactory> CONNECTION_FACTORY_MAP = new ConcurrentHashMap<>();

    private static Object connLock = new Object();

    // activemq连接映射维护本地连接
    private static volatile ConcurrentHashMap<String, List<ActiveMQConnection>> CONN_MAP = new ConcurrentHashMap<>();

    private ActiveMQResources() {
    }

    /**
     * Double-checked creation under the map's lock means two threads asking for a new URL never
     * build two factories.
     */
    private ActiveMQConnectionFactory getConnectionFactory(String url) {
        if (!CONNECTION_FACTORY_MAP.containsKey(url)) {
            synchronized (CONNECTION_FACTORY_MAP) {
                if (!CONNECTION_FACTORY_MAP.containsKey(url)) {
                    // The URL gets fixed options that cap startup reconnect attempts at 3 and set
                    // a 3000 ms timeout, then is paired with ActiveMQ's default user and password.
                    ActiveMQConnectionFactory connectionFactory =
                            new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                                    ActiveMQConnection.DEFAULT_PASSWORD,
                                    url + "?startupMaxReconnectAttempts=3&timeout=3000");
                    // Keeps ActiveMQ from deserializing object messages of arbitrary packages.
                    connectionFactory.setTrustAllPackages(false);
                    CONNECTION_FACTORY_MAP.put(url, connectionFactory);
                    log.info("创建连接工厂成功，连接工厂信息：" + url);
                }
            }
        }

        return (ActiveMQConnectionFactory) CONNECTION_FACTORY_MAP.get(url);
    }

    public ActiveMQConnection getConnection(String subject,
                                            String clusterName, String url, BrokerModel brokerModel) throws JMSException {
        // Pools are keyed by cluster name plus URL, while the factory below is looked up by the
        // broker's own URL.
        String connKey = clusterName + "_" + url;

        // Pool size comes from the broker's parent cluster configuration.
        int poolSize = brokerModel.getParentModel().getCfg().getPoolSize();
        // The pool is built only once per key; the second check inside the lock stops a racing
        // thread from building it again.
        if (!CONN_MAP.containsKey(connKey)) {
            synchronized (CONN_MAP) {
                if (!CONN_MAP.containsKey(connKey)) {
                    List<ActiveMQConnection> connList = new CopyOnWriteArrayList<ActiveMQConnection>();
                    for (int i = 0; i < poolSize; i++) {
                        ActiveMQConnection conn = (ActiveMQConnection) getConnectionFactory(brokerModel.getUrl()).createConnection();
                        conn.setSendTimeout(3000); // 发送数据超时配置
                        // If any connection fails to start, it and every connection already
                        // started for this pool are closed before rethrowing, so no partial pool
                        // is stored.
                        try {
                            conn.start();
                        } catch (Throwable e) {
                            conn.close();
                            for (ActiveMQConnection started : connList) {
                                started.close();
                            }
                            throw e;
                        }
                        log.error("创建连接成功，连接信息："+brokerModel.getUrl());
                        connList.add(conn);
                    }

                    // A configured pool size of zero leaves the list empty, and the exception
                    // keeps an empty list out of the map, since the modulo below would divide by
                    // zero.
                    if (connList.size() == 0) {
                        throw new JMSException("无法初始化连接池，请检broker地址是否可用");
                    }

                    CONN_MAP.put(connKey, connList);
                }
            }
        }

        // 通过broker的hashcode取模映射到连接池中的一条连接上面
        int index = Math.abs(brokerModel.hashCode()) % CONN_MAP.get(connKey).size();

        // 连接已关闭时，加锁后重新取模获取连接
        if (CONN_MAP.get(connKey).get(index).isClosed()) {
            // For a closed connection the index is recomputed while holding the map's lock, so the
            // lookup waits for a reset in progress that may have reordered the list.
            synchronized (CONN_MAP) {
                index = Math.abs(brokerModel.hashCode()) % CONN_MAP.get(connKey).size();
                return CONN_MAP.get(connKey).get(index);
            }
        }

        // The index is |hashCode| mod pool size. For example, a hash of -7 with 3 connections
        // gives index 1, so a broker keeps the same connection while the list is unchanged.
        return CONN_MAP.get(connKey).get(index);
    }

    /**
     * Runs entirely under the map's lock so it does not interleave with pool creation or the
     * closed-connection lookup in getConnection.
     */
    public void resetTransportFailedConn(String subject,
                                         String clusterName, String url, BrokerModel brokerModel) throws JMSException {
        synchronized (CONN_MAP) {
            String connKey = clusterName + "_" + url;

            List<ActiveMQConnection> connList = CONN_MAP.get(connKey);

            if (null != connList && connList.size() > 0) {
                // A CopyOnWriteArrayList iterates a snapshot, so the add and remove below do not
                // disturb this loop.
                for (ActiveMQConnection conn : connList) {
                    if (conn.isTransportFailed()) {
                        ActiveMQConnection connNew = (ActiveMQConnection) getConnectionFactory(brokerModel.getUrl()).createConnection();
                        connNew.setSendTimeout(3000); // 发送数据超时配置
                        try {
                            // If the replacement cannot start, it is closed and the exception
                            // stops the reset; the failed connection stays in the list.
                            connNew.start();
                        } catch (Throwable e) {
                            connNew.close();
                            throw e;
                        }

                        try {
                            conn.close();
                        } catch (Throwable e) {
                            log.error("关闭TransportFailed的连接时出现异常" + conn);
                        }

                        // The replacement goes to the end of the list and the old one is removed,
                        // which shifts indices and can move brokers to different connections.
                        connList.add(connNew);
                        connList.remove(conn);
                    }
                }
            }
        }
    }

    /**
     * Both branches use AUTO_ACKNOWLEDGE; isTrans only picks whether the session is transacted.
     */
    public Session createSession(String subject, String clusterName,
                                 String url, BrokerModel brokerModel, boolean isTrans) throws JMSException {
        Session session = null;
        if (isTrans) {
            session = getConnection(subject, clusterName, url, brokerModel).createSession(true, Session.AUTO_ACKNOWLEDGE);
        } else {
            session = getConnection(subject, clusterName, url, brokerModel).createSession(false, Session.AUTO_ACKNOWLEDGE);
        }

        return session;
    }

    private static class LazyHolder {
        private static final ActiveMQResources INSTANCE = new ActiveMQResources();
    }

    public static final ActiveMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean stopConnection(String subject, String clusterName,
                                  String url, BrokerModel brokerModel) {
        return stopConnection(clusterName + "_" + url);
    }

    /**
     * Returns true even when the key is absent; a connection that fails to stop is logged, and the
     * pool is still removed.
     */
    public boolean stopConnection(String connKey) {
        if (CONN_MAP.containsKey(connKey)) {
            for (ActiveMQConnection conn : CONN_MAP.get(connKey)) {
                try {
                    conn.stop();
                    conn.close();
                } catch (JMSException e) {
                    log.error("ActiveMQ连接信息停止失败", e);
                }
            }

            CONN_MAP.remove(connKey);
        }
        return true;
    }

    /**
     * Every failure is logged and skipped, so all pools are attempted before the map is cleared.
     */
    public boolean clearConnResources() throws MsgFrameClientException {
        for (List<ActiveMQConnection> connList : CONN_MAP.values()) {
            for (ActiveMQConnection conn : connList) {
                try {
                    conn.stop();
                    conn.close();
                } catch (Exception e) {
                    log.error("ActiveMQ消费者停止失败", e);
                }
            }
        }

        CONN_MAP.clear();
        return true;
    }

    /**
     * Returns the live map, so changes made through it affect all pools.
     */
    public static ConcurrentHashMap<String, List<ActiveMQConnection>> getCONN_MAP() {
        return CONN_MAP;
    }
}
