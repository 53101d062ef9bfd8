package com.dalrodex.api.report;

/**
 * For reporting checkpoints along a flow which happens asynchronically.
 * The instance identifies each particular flow.
 * the flow type may be null or a value registered using the {@link Report#registerFlow} method.
 */
public class FlowInstance {
	/**
	 * Identifier of this flow as returned by the native side; getId() passes it back on every step
	 * report.
	 */
	private String mId;
	/**
	 * Null or a type registered through Report.registerFlow.
	 */
	private String mType;

	public FlowInstance(String id, String type) {
		mId = id;
		mType = type;
	}

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}
}
