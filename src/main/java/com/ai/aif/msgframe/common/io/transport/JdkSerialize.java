/*
 * Serialises through Java object streams, writing to an in-memory buffer and reading back from a
 * byte array; objects must implement Serializable.
 */
package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * JDK序列化
 */
public class JdkSerialize implements MsgSerialize {

	@Override
	public byte[] serialize(Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The object stream is closed before toByteArray so its buffered block data is flushed
		// into bos; reading bos inside the try could miss the tail.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		return bos.toByteArray();
	}

	@Override
	public Object deserialize(byte[] bytes) throws Exception {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		}
	}
}
