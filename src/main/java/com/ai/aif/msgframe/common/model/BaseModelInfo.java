/*
 * Base for a destination binding that joins a broker with one DestinationInfo. The constructor
 * copies the cluster name, URL, credentials and byte size limits, while queue, tag, index and
 * center are read live from the destination. A class-wide list of consume hooks is built once when
 * the class loads, from class names in the global config. executeHookBefore and executeHookAfter
 * run every hook around consumption. Hook errors are logged and swallowed, except duplicate-key
 * failures, which propagate.
 */
package com.ai.aif.msgframe.common.model;

import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.DuplicateKeyException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ConsumeMsgContext;
import com.ai.aif.msgframe.common.hook.IConsumeMessageHook;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModelInfo implements IModelInfo {
    private static final Logger LOG = LoggerFactory.getLogger(BaseModelInfo.class);
    private String clusterName;
    private String url;
    private String user;
    private String password;
    private DestinationInfo bo;
    private BrokerModel broker;
    private int compressMsgBodyOverHowmuch;
    private int maxMessageSize;
    /**
     * Static and shared by every subclass instance; only the static initializer fills it, so hooks
     * cannot be added later through this class.
     */
    private static final List<IConsumeMessageHook> consumeMessageHookList = new ArrayList<>();

    static {
        // When the global config is absent, no hooks load at all.
        if (null != ContainerModel.getCfg().getGlobalCfg()) {
            String[] consInjectArray = ContainerModel.getCfg().getGlobalCfg().getConsInjectionArray();
            if (null != consInjectArray && consInjectArray.length > 0) {
                for (String className : consInjectArray) {
                    try {
                        // Each class needs a public no-arg constructor and must implement
                        // IConsumeMessageHook. Otherwise the error is caught below, the class is
                        // logged and skipped, and the other hooks stay in place.
                        consumeMessageHookList.add((IConsumeMessageHook) Class.forName(className).newInstance());
                    } catch (Exception e) {
                        LOG.error("消费端注入实现类" + className + "配置不正确，请检查配置",e);
                    }
                }
            }
        }
    }
    public BaseModelInfo(BrokerModel broker, DestinationInfo bo) {
        this.broker = broker;
        this.clusterName = broker.getParentModel().getCfg().getName();
        this.url = broker.getUrl();
        this.bo = bo;
        // Config sizes are in kilobytes. For example, compressSize 4 becomes 4096 bytes here, and
        // maxMsgSize 1024 becomes 1048576.
        this.compressMsgBodyOverHowmuch = bo.getModel().getCfg().getCompressSize() * 1024;
        this.maxMessageSize = bo.getModel().getCfg().getMaxMsgSize() * 1024;
        this.user = broker.getUser();
        this.password = broker.getPassword();
    }

    public boolean hasConsumeMessageHook() {
        return !consumeMessageHookList.isEmpty();
    }


    public void executeHookBefore(ConsumeMsgContext context) throws Exception {
        // Hooks run in list order, and a failing hook does not stop the later ones. The exception
        // is an SQLException whose message contains the Oracle or MySQL primary key text: it is
        // rethrown and the remaining hooks are skipped.
        if (!consumeMessageHookList.isEmpty()) {
            for (IConsumeMessageHook hook : consumeMessageHookList) {
                try {
                    hook.consumeMessageBefore(context);
                } catch (Exception e) {
                    LOG.error("hookBefore执行异常：" + hook, e);
                    if (e instanceof SQLException) { //主键冲突时向上抛出
                        if (StringUtils.isNotBlank(e.getMessage()) && (e.getMessage().contains("ORA-00001: 违反唯一约束条件") || e.getMessage().contains("for key 'PRIMARY'"))) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    public void executeHookAfter(ConsumeMsgContext context) throws Exception {
        if (!consumeMessageHookList.isEmpty()) {
            for (IConsumeMessageHook hook : consumeMessageHookList) {
                try {
                	// The match is a substring of the simple class name, so on failure any hook
                	// whose name contains that text is skipped as well.
                	if(!context.isSuccess() && hook.getClass().getSimpleName().contains("RecordConsumeMessageHook")){//失败时跳过RecordConsumeMessageHook
                		continue;
                	}
                    hook.consumeMessageAfter(context);
                }  catch (DuplicateKeyException dke) {
                    throw dke;
                } catch (Exception e) {
                    LOG.error("hookAfter执行异常：" + hook, e);
                }

            }
        }
    }

    @Override
    public String getClusterName() {
        return clusterName;
    }

    @Override
	public String getCenter() {
		return bo.getModel().getDestination().getBelong();
	}

	public String getUrl() {
        return url;
    }

    /**
     * The real queue name is whatever DestinationInfo.toString returns, so changing that method
     * changes the queue used.
     */
    public String getRealQueue() {
        return bo.toString();
    }

    @Override
    public int getCompressMsgBodyOverHowmuch() {
        return compressMsgBodyOverHowmuch;
    }

    @Override
    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public boolean isQueueType() {
        return bo.isQueueType();
    }


    public String getTag() {
        return bo.getTag();
    }
    public int getIndex(){
        return bo.getIndex();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getSubject() {
        // The subject is the name in the broker's grandparent config, one level above the cluster.
        return broker.getParentModel().getParentModel().getCfg().getName();
    }
    public ProducerModel findProducer(String tag,int index) throws MsgFrameClientException {
        return broker.findProducer(tag,index);
    }
	
    public BrokerModel getBroker() {
        return broker;
    }

    public DestinationInfo getDestinationInfo() {
        return bo;
    }

    @Override
    public String toString() {
        return "集群：" + clusterName + " 主题：" + bo.getSubjectName() + " url：" + url +
                " 物理地址：" + bo.toString();
    }
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
