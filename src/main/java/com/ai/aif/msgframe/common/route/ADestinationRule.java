/*
 * Base routing rule that narrows a producer list to the entries whose tag matches the message's
 * filter tag. If nothing matches, it falls back to the whole list.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据路由信息，产生目标队列
 *
 */
public abstract class ADestinationRule implements IDestinationRule<BaseModelInfo> {


    /**
     * 按生产者标签进行过滤
     */
    @Override
    public List<BaseModelInfo> doFilter(List<BaseModelInfo> producerList, MsgFMessage msg) throws MsgFrameClientException {
        String tag = msg.getFilterTag();
        List<BaseModelInfo> list = new ArrayList<BaseModelInfo>();
        for (BaseModelInfo obj : producerList) {
            // A message tag of "*" keeps every producer. For example, tag "A" over producers
            // tagged A, B, A keeps the two A entries.
            if (obj.getTag().equals(tag) || tag.equals("*")) {
                list.add(obj);
            }
        }
        // When nothing matches, the caller's own list object is returned rather than a copy, so
        // every producer stays eligible.
        if (list.isEmpty()) {
            list = producerList;
        }

        return list;
    }

}
