/*
 * Builds the runtime model of one configured destination (topic) by turning its configuration into
 * a routing rule and a list of cluster models. The constructor runs init(), which loads the rule
 * class by reflection and picks the owning center from the container configuration. It then
 * creates one ClusterModel per cluster that center lists. When a child cluster loses all its
 * brokers, handleDisconnection drops it, and once no clusters remain it removes this subject from
 * the container's destination map. The consumer lookups and the failed-broker query go through the
 * current cluster list in order.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.health.StateHandler;
import com.ai.aif.msgframe.common.model.IMsgframeModel;
import com.ai.aif.msgframe.common.route.IDestinationRule;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.asiainfo.msgframe.Centers;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * topic到集群模型
 */
public class SubjectModel extends StateHandler implements IMsgframeModel {
    private static final Logger LOG = LoggerFactory.getLogger(SubjectModel.class);

    private ContainerModel parentModel;

    /**
     * Created in init() from the class name in the destination configuration; that class must
     * implement IDestinationRule.
     */
    private IDestinationRule destinationRule;

    /**
     * Holds clusters in the same order as the owning center's containClusters string;
     * handleDisconnection shrinks it.
     */
    private List<ClusterModel> clusters = new ArrayList<>();

    private Destination destination;

    /**
     * Reflection failures from init() are wrapped in MsgFrameClientException, so callers see a
     * single checked exception type.
     */
    public SubjectModel(ContainerModel parentModel, Destination destination) throws MsgFrameClientException {
        this.destination = destination;
        this.parentModel = parentModel;

        try {
            init();
        } catch (InstantiationException e) {
            throw new MsgFrameClientException("初始化错误", e);
        } catch (IllegalAccessException e) {
            throw new MsgFrameClientException("初始化错误", e);
        } catch (ClassNotFoundException e) {
            throw new MsgFrameClientException("初始化错误", e);
        }
    }

    /**
     * Class.newInstance needs an accessible no-arg constructor on the rule class; any lookup
     * failure aborts construction before any cluster is built.
     */
    private void init() throws InstantiationException, IllegalAccessException, ClassNotFoundException, MsgFrameClientException {
        // 初始化规则
        destinationRule = (IDestinationRule) Class.forName(destination.getRuleClass()).newInstance();

        // 选择中心
        String belongCenter = destination.getBelong();
        // A destination with no belong value falls back to the container configuration's own name,
        // so it maps to the center that shares the container's name.
        if (StringUtils.isEmpty(belongCenter)) {
            belongCenter = ContainerModel.getCfg().getName();
        }

        Centers.Center selectCenter = null;
        // The first center whose name matches is used; later duplicates are ignored.
        for (Centers.Center center : ContainerModel.getCfg().getCenters().getCenterArray()) {
            if (belongCenter.equals(center.getName())) {
                selectCenter = center;
                break;
            }
        }

        if (null == selectCenter) {
            throw new MsgFrameClientException("找不到主题为:" + destination.getName()
                    + "归属中心为:" + belongCenter + "的信息");
        }

        // 选择集群
        for (String clusterName : selectCenter.getContainClusters().split(",")) {
            // Each comma-separated name is looked up separately. For example, "c1,c2" yields two
            // ClusterModels in that order, and one unknown name fails the whole init.
            Clusters.Cluster selectCluster = null;

            for (Clusters.Cluster cluster : ContainerModel.getCfg().getClusters().getClusterArray()) {
                if (clusterName.equals(cluster.getName())) {
                    selectCluster = cluster;
                    break;
                }
            }

            if (null == selectCluster) {
                throw new MsgFrameClientException("找不到中心归属的集群信息，集群名称："
                        + clusterName + " 中心信息：" + selectCenter);
            }

            clusters.add(new ClusterModel(this, selectCluster));
        }

    }

    /**
     * Throws rather than returning an empty list, which is the state after handleDisconnection has
     * removed every cluster.
     */
    public List<ClusterModel> getClusters() throws MsgFrameClientException {
        if (clusters.isEmpty()) {
            throw new MsgFrameClientException(toString() + "找不到集群信息");
        }

        return clusters;
    }

    public IDestinationRule getDestinationRule() {
        return destinationRule;
    }

    @Override
    protected void handleDisconnection(IMsgframeModel model) {
        // Only reacts when the reporting model is one of this subject's clusters; other models are
        // ignored.
        if (clusters.contains(model)) {
            // 集群移除brokerModel后如果集群内下面连接的broker为空，这直接删除集群
            try {
                ClusterModel clusterModel = (ClusterModel) model;
                if (clusterModel.getBrokers().isEmpty()) {
                    // A cluster is dropped only when its broker list is empty; a partly connected
                    // cluster stays.
                    clusters.remove(model);
                }
            } catch (MsgFrameClientException e) {
                LOG.error("资源池隔离broker节点资源出现异常", e);
            }

            // 如果subject(destination)下面没有连接的集群，则在当前容器中删除
            if (clusters.size() == 0) {
                // Removes every map key whose value is this subject, so the destination can no
                // longer be looked up in the container.
                for (Map.Entry<String, SubjectModel> entry : ContainerModel.getInstance().destinations.entrySet()) {
                    if (entry.getValue().equals(this)) {
                        ContainerModel.getInstance().destinations.remove(entry.getKey());
                    }
                }
            }
        }
    }

    @Override
    protected void handleReconnect(IMsgframeModel model) {
    }

    public Destination getCfg() {
        return destination;
    }

    public ContainerModel getParentModel() {
        return parentModel;
    }

    /**
     * Every cluster appends its matches into one shared list, so results come grouped by cluster
     * order.
     */
    public List<ConsumerModel> findConsumerModel(String... tags) throws MsgFrameClientException {
        List<ConsumerModel> list = new ArrayList<>();

        for (ClusterModel cluster : clusters) {
            cluster.findConsumerModel(list, tags);
        }

        return list;
    }

    public List<ConsumerModel> findConsumerModel(List<String> physicalQueue) throws MsgFrameClientException {
        List<ConsumerModel> list = new ArrayList<>();

        for (ClusterModel cluster : clusters) {
            cluster.findConsumerModel(list, physicalQueue);
        }

        return list;
    }

    /**
     * 关闭SubjectModel下面的所有连接
     */
    protected void shutDownBrokerPools() {
        for (ClusterModel cModel : clusters) {
            cModel.shutDownBrokerPools();
        }
    }

    /**
     * 查找各集群下面无法连通的broker节点列表
     */
    public List<BrokerModel> getFailBrokers(List<BrokerModel> brokers) {
        // Appends into the caller's list and returns that same list rather than a new one.
        for (ClusterModel cModel : clusters) {
            List<BrokerModel> brokerTmp = cModel.getFailBrokers();
            if (brokerTmp.size() > 0) {
                brokers.addAll(brokerTmp);
            }
        }
        return brokers;
    }

    /**
     * 获取Subject信息
     */
    public String getSubject() {
        return destination.getName();
    }

    @Override
    public String toString() {
        return "[主题]" + destination.getName();
    }

    @Override
    public int hashCode() {
        // The hash depends only on the destination name.
        return toString().hashCode();
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }
}
