/*
 * Single-method hook whose implementations may throw any exception from the mapping.
 */
package com.ai.aif.msgframe.common;

/**
 * 根据传入的名称定制实际使用的队列名
 */
public interface IMsgCustomizeRealQueue {
    public String customizeQueue(String name) throws Exception;
}
