/*
 * Holds one message as a mutable pair of strings: its id and its text.
 */
package com.brirotra.esbsdk.mq.mode;

public class MqMessage {

	private String id;
	private String msg;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
