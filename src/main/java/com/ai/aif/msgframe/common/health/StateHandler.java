/*
 * Base for models that react to broker connection changes. The public report methods only forward
 * to the protected handlers, so callers such as the transport listeners reach subclass logic
 * without calling the hooks directly.
 */
package com.ai.aif.msgframe.common.health;

import com.ai.aif.msgframe.common.model.IMsgframeModel;

/**
 * 模型与broker连接状态变化的处理基类
 */
public abstract class StateHandler implements IMsgframeModel {

	protected abstract void handleDisconnection(IMsgframeModel model);

	protected abstract void handleReconnect(IMsgframeModel model);

	/**
	 * 通知下级模型与broker的连接已断开
	 */
	public void reportDisconnection(IMsgframeModel model) {
		handleDisconnection(model);
	}

	/**
	 * 通知下级模型与broker的连接已恢复
	 */
	public void reportReconnect(IMsgframeModel model) {
		handleReconnect(model);
	}
}
