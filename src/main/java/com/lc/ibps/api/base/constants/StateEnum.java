/*
 * Enumerates response states with their numeric codes; the only constant shown is SUCCESS, with
 * code 200.
 */
package com.lc.ibps.api.base.constants;

/**
 * <pre>
 * 描述：响应状态
 * </pre>
 */
public enum StateEnum {

	SUCCESS(200);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
