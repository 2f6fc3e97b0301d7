package com.ai.aif.msgframe.common;

/**
 * Outcome that a check listener gives for a pending transactional message.
 */
public enum TransactionCheckState {
    /**
     * Commit the message when check the transaction succeed.
     */
    COMMIT_MESSAGE,
    /**
     * Rollback the message when check the transaction failed.
     */
    ROLLBACK_MESSAGE,
    /**
     * Transaction state is not known yet.
     */
    UNKNOW;

}
