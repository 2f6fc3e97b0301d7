/*
 * Base for message producers. It hands every routing and sizing query to the wrapped model object.
 * It also runs a set of send hooks around each send. The hooks are built once, when the class is
 * initialised, from class names in the global configuration, and every producer subclass shares
 * them. Subclasses build a context, call executeSendMessageHookBefore, send, fill in the outcome,
 * then call executeSendMessageHookAfter. A hook that throws is logged and never stops the other
 * hooks or the send.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.hook.ISendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * producer部分的基础类
 */
public abstract class BaseProducer<T extends IModelInfo> implements IModelInfo {

	private static final Logger logger = LoggerFactory.getLogger(BaseProducer.class);

	/**
	 * Static, so it is filled once per class loader and then read by all producer instances. When
	 * the global config is absent or names no classes, it stays empty and hasSendMessageHook
	 * returns false.
	 */
	private static final List<ISendMessageHook> sendMessageHookList = new ArrayList<ISendMessageHook>();

	// 根据配置中的名字动态注入实现
	static {
		// Runs once at class initialisation, so a config change after that has no effect on this
		// list.
		if (null != ContainerModel.getCfg().getGlobalCfg()) {
			String[] prodInjectArray = ContainerModel.getCfg().getGlobalCfg().getProdInjectionArray();
			if (null != prodInjectArray && prodInjectArray.length > 0) {
				for (String className : prodInjectArray) {
					try {
						// Each configured class must have an accessible no-arg constructor and
						// implement ISendMessageHook. Any failure, including a class cast or a
						// missing class, is caught as Throwable, logged and skipped, so one bad
						// entry does not block the remaining ones.
						sendMessageHookList.add((ISendMessageHook) Class.forName(className).newInstance());
					} catch (Throwable e) {
						logger.error("生产端注入实现类" + className + "配置不正确，请检查配置", e);
					}
				}
			}
		}
	}

	public boolean hasSendMessageHook() {
		return !sendMessageHookList.isEmpty();
	}

	public void executeSendMessageHookBefore(SendMsgContext context) {

		if (!sendMessageHookList.isEmpty()) {
			for (ISendMessageHook hook : sendMessageHookList) {
				// Each hook has its own try block, so an exception in one hook is logged and the
				// next hook still runs.
				try {
					hook.sendMessageBefore(context);
				} catch (Exception e) {
					logger.error("执行hook的sendMessageBefore异常,context={}", context, e);
				}
			}
		}
	}

	public void executeSendMessageHookAfter(SendMsgContext context) {

		if (!sendMessageHookList.isEmpty()) {
			for (ISendMessageHook hook : sendMessageHookList) {
				try {
					hook.sendMessageAfter(context);
				} catch (Exception e) {
					logger.error("执行hook的sendMessageAfter异常,context={}", context, e);
				}
			}
		}
	}

	/**
	 * Source of every delegated getter below. It is set only by the constructor.
	 */
	private T modelInfo;

	public BaseProducer(T modelInfo) {
		this.modelInfo = modelInfo;
	}

	@Override
	public String getSubject() {
		return this.modelInfo.getSubject();
	}

	@Override
	public String getClusterName() {
		return this.modelInfo.getClusterName();
	}

	@Override
	public String getCenter() {
		return this.modelInfo.getCenter();
	}

	@Override
	public String getTag() {
		return this.modelInfo.getTag();
	}

	@Override
	public int getIndex() {
		return this.modelInfo.getIndex();
	}

	@Override
	public String getUrl() {
		return this.modelInfo.getUrl();
	}

	@Override
	public String getRealQueue() {
		return this.modelInfo.getRealQueue();
	}

	@Override
	public boolean isQueueType() {
		return this.modelInfo.isQueueType();
	}

	@Override
	public int getCompressMsgBodyOverHowmuch() {
		return this.modelInfo.getCompressMsgBodyOverHowmuch();
	}

	@Override
	public int getMaxMessageSize() {
		return this.modelInfo.getMaxMessageSize();
	}

	public T getModelInfo() {
		return this.modelInfo;
	}
}
