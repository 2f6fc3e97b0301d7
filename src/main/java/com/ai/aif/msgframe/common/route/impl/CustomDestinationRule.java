/*
 * Loads routing rules that map each subject to its areas from an XML configuration when the class
 * loads. It then turns a subject into a cached list of numbered destinations, one per area slot.
 * The static block fills MAP from one of three sources. reloadRule replaces MAP's contents and
 * empties DI_MAP under the DI_MAP lock, so later makeDestinations calls rebuild from the new
 * rules. makeDestinations checks, locks and checks again, so each subject's list is built once per
 * rule set and then shared by all callers.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ADestinationRule;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.asiainfo.msgframe.destinationrule.Area;
import com.asiainfo.msgframe.destinationrule.DestinationRuleCfg;
import com.asiainfo.msgframe.destinationrule.DestinationRuleCfgDocument;
import com.asiainfo.msgframe.destinationrule.Subject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义生产消费路由规则，实现IDestinationRule接口
 */
public class CustomDestinationRule extends ADestinationRule {
    private static final Logger LOG = LoggerFactory.getLogger(CustomDestinationRule.class);
    /**
     * Maps each subject name to its parsed XML rule. If a name appears twice, the last entry wins.
     */
    private static final ConcurrentHashMap<String, Subject> MAP = new ConcurrentHashMap<String, Subject>();
    /**
     * Caches the built destination lists per subject name. Its monitor is also the lock shared by
     * reloadRule and makeDestinations, and it is never reassigned here, so that lock stays the
     * same object.
     */
    private static volatile ConcurrentHashMap<String, List<DestinationInfo>> DI_MAP = new ConcurrentHashMap<>();
    /**
     * 初始化启动加载路由配置文件
     */
    static {
        try {
            InputStream is = null;
            String configType = System.getProperty("msgframe.config.type");
            LOG.info(configType + "方式开始初始化配置文件destination_rule.xml。。。");

            // Sources are tried in this order. The amber config path is used when the property
            // says amber. Otherwise the remote text under "destination-rule" in
            // ContainerModel.configMap is used, and only when that is blank the classpath file.
            if ("amber".equals(configType)) {
                is = GetFilesPathValue.getInstance().getInputStreamConfig(System.getProperty("msgframe.destinationRule.path"), "UTF-8");
            } else {
                //远程方式重写destination-rule文件
                String ruleStr = ContainerModel.configMap.get("destination-rule");

                if (StringUtils.isNotBlank(ruleStr)) {
                    LOG.info("remote方式加载destination-rule配置");
                    is = new ByteArrayInputStream(ruleStr.getBytes(StandardCharsets.UTF_8));
                }

                if (null == is) {
                    //local方式
                    LOG.info("local方式加载destination-rule配置");
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream("destination_rule.xml");
                }
            }


            if (is != null) {
                // try-with-resources closes whichever stream was opened, including when parsing
                // fails.
                try (InputStream rule = is) {
                    DestinationRuleCfg cfg = DestinationRuleCfgDocument.Factory.parse(rule).getDestinationRuleCfg();
                    for (Subject subject : cfg.getSubjectArray()) {
                        MAP.put(subject.getName(), subject);
                    }
                }
            } else {
                LOG.error("加载destination_rule.xml失败,无法读取destination_rule.xml配置文件，请检查当前文件是否存在。");
            }


        } catch (Exception e) {
            LOG.error("加载destination_rule.xml失败");
            LOG.error("msgframe进程启动失败，失败原因", e);
        }
    }

    /**
     * 重新加载路由配置信息，实时生效
     *
     * @throws Exception
     */
    public static boolean reloadRule(InputStream inputstream) throws Exception {
        // Parses into a temporary map first, so a bad document leaves the current rules in place
        // and the method returns false instead of throwing. The caller's stream is not closed
        // here.
        try {
            DestinationRuleCfg cfg = DestinationRuleCfgDocument.Factory.parse(inputstream).getDestinationRuleCfg();
            ConcurrentHashMap<String, Subject> mapTemp = new ConcurrentHashMap<String, Subject>();
            for (Subject subject : cfg.getSubjectArray()) {
                mapTemp.put(subject.getName(), subject);
            }
            // MAP and DI_MAP are cleared together under the same lock that makeDestinations builds
            // under. This keeps a list built from the old rules from being cached after the swap.
            synchronized (DI_MAP) {
                MAP.clear();
                MAP.putAll(mapTemp);
                DI_MAP.clear();
            }
            return true;
        } catch (Exception e) {
            LOG.error("destination_rule.xml动态更新失败", e);
        }
        return false;
    }

    @Override
    public List<DestinationInfo> makeDestinations(SubjectModel model) throws MsgFrameClientException {
        // This first check is the fast path and takes no lock. The second check inside the lock
        // stops two threads from both building the same subject.
        if (!DI_MAP.containsKey(model.getSubject())) {
            synchronized (DI_MAP) {
                if (!DI_MAP.containsKey(model.getSubject())) {
                    // An unknown subject raises an exception rather than returning an empty list.
                    // This includes every subject when the initial load failed.
                    if (!MAP.containsKey(model.getSubject())) {
                        LOG.error("加载destination_rule.xml失败,请检查文件信息," + model.toString());
                        throw new MsgFrameClientException("加载destination_rule.xml失败,请检查文件信息," + model.toString());
                    }
                    Subject subject = MAP.get(model.getSubject());
                    List<DestinationInfo> returnList = new ArrayList<DestinationInfo>();
                    for (Area area : subject.getAreaArray()) {
                        // Slots are numbered from 1 up to the area's number. For example, area
                        // east with 2 and west with 1 yield (east,1), (east,2), (west,1). A number
                        // of 0 or less adds nothing for that area.
                        for (int i = 1; i <= area.getNumber(); i++) {
                            DestinationInfo di = new DestinationInfo(model, area.getName(), i);
                            returnList.add(di);
                            LOG.info("创建队列,队列信息" + di);
                        }
                    }
                    DI_MAP.put(model.getSubject(), returnList);

                }
            }
        }
        // Returns the shared cached list, so every caller gets the same list object until the next
        // reload.
        return DI_MAP.get(model.getSubject());
    }


    /**
     * Returns the live map itself, not a copy, so contents swapped in by reloadRule show through
     * it.
     */
    public static ConcurrentHashMap<String, Subject> getDestRuleMap() {
        return MAP;
    }
}
