/*
 * Read-only view of one destination binding: its cluster, broker URL, real queue, tag and index,
 * and its size limits.
 */
package com.ai.aif.msgframe.common;

public interface IModelInfo {
    String getSubject();
    String getClusterName();
    String getCenter();
    String getTag();
    int getIndex();
    String getUrl();
    String getRealQueue();
    boolean isQueueType();
    int getCompressMsgBodyOverHowmuch();
    int getMaxMessageSize();
}
