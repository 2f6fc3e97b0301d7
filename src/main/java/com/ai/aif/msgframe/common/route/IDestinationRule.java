/*
 * Generic over the producer type being filtered. makeDestinations builds the physical queues of a
 * subject, and doFilter narrows a candidate list down to those that fit one message.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.util.List;

/**
 * 路由规则：生成主题的物理队列，并按消息过滤生产者
 */
public interface IDestinationRule<T> {

	List<DestinationInfo> makeDestinations(SubjectModel model) throws MsgFrameClientException;

	List<T> doFilter(List<T> list, MsgFMessage msg) throws MsgFrameClientException;
}
