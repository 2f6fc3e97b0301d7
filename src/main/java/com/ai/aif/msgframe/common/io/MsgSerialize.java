/*
 * Turns objects into bytes and back; either direction may throw any Exception.
 */
package com.ai.aif.msgframe.common.io;

public interface MsgSerialize {

	byte[] serialize(Object obj) throws Exception;

	Object deserialize(byte[] bytes) throws Exception;
}
