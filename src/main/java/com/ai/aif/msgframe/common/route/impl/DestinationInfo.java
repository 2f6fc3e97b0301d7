/*
 * Describes one physical queue of a subject by its tag and index. At construction it checks the
 * container configuration to see whether the subject is declared as a queue.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.asiainfo.msgframe.Destination;

/**
 * 主题按区域标签和序号生成的一个物理队列
 */
public class DestinationInfo {
	private SubjectModel model;
	private String tag;
	private int index;
	private boolean queueType;

	public DestinationInfo(SubjectModel model, String tag, int index) {
		this.model = model;
		this.tag = tag;
		this.index = index;
		// Every configured queue is scanned, and a name match sets queueType to true. Otherwise
		// the flag stays false, meaning the subject is not among the configured queues.
		for (Destination queue : ContainerModel.getCfg().getDestinations().getQueueArray()) {
			if (queue.getName().equals(model.getSubject())) {
				this.queueType = true;
			}
		}
	}

	public SubjectModel getModel() {
		return model;
	}

	public String getSubjectName() {
		return model.getSubject();
	}

	public String getTag() {
		return tag;
	}

	public int getIndex() {
		return index;
	}

	public boolean isQueueType() {
		return queueType;
	}

	/**
	 * 物理队列名：主题_标签_序号
	 */
	@Override
	public String toString() {
		// For example, subject ORDER, tag A and index 1 give ORDER_A_1, which is also what the
		// RocketMQ converter stores as the real queue name.
		return getSubjectName() + "_" + tag + "_" + index;
	}
}
