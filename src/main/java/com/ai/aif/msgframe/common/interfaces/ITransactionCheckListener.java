/*
 * Callback that receives a list of transaction message records and answers commit, roll back or
 * unknown.
 */
package com.ai.aif.msgframe.common.interfaces;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.util.List;

public interface ITransactionCheckListener {
    TransactionCheckState checkTransactionState(List<MsgFMessageTX> messageRecords);
}
