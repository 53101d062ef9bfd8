package com.dalrodex.api.report;

import com.dalrodex.report.utils.WalletOperation;
import com.dalrodex.report.utils.WalletResult;
import com.dalrodex.utils.PrimitiveCastUtils;

import java.util.Map;

/**
 * For reporting all native events to the SDK
 */
public class Report {
	@SuppressWarnings("unused")
	private static final String TAG = Report.class.getSimpleName();

	static {
		// Loads the native library behind every native method here; this runs before any of them
		// can be called.
		System.loadLibrary("dalrodex_pubkit");
	}

	/**
	 * Logs any type of significant event
	 *
	 * @param eventName String   name of event
	 */
	public native static void reportEvent(String eventName);

	private native static void reportLevelStarted(String levelName, int paramCount, String[] paramKeys, double[] paramVals);

	/**
	 * Logs that a level has started
	 *
	 * @param levelName String   name of level
	 * @param parameters Map<String, Double> custom paramaters
	 */
	public static void reportLevelStarted(String levelName, Map<String, Double> parameters){
		// Keys and values are flattened into parallel arrays plus a count for the native call.
		// Both come from the same map, so index i of each is assumed to be the same entry; with
		// {"score": 10.0} this gives ["score"], [10.0] and count 1. A null map throws
		// NullPointerException; an empty map sends count 0.
		String[] paramKeys = parameters.keySet().toArray(new String[parameters.size()]);
		double[] paramVals = PrimitiveCastUtils.getDoublePrimitiveArray(parameters.values());
		reportLevelStarted(levelName, parameters.size(), paramKeys, paramVals);
	}

	private native static void reportLevelFailed(String levelName, int paramCount, String[] paramKeys, double[] paramVals);

	/**
	 * Logs that a level has failed
	 *
	 * @param levelName String   name of level
	 * @param parameters Map<String, Double> custom paramaters
	 */
	public static void reportLevelFailed(String levelName, Map<String, Double> parameters){
		String[] paramKeys = parameters.keySet().toArray(new String[parameters.size()]);
		double[] paramVals = PrimitiveCastUtils.getDoublePrimitiveArray(parameters.values());
		reportLevelFailed(levelName, parameters.size(), paramKeys, paramVals);
	}

	private native static void reportLevelCompleted(String levelName, int paramCount, String[] paramKeys, double[] paramVals);

	/**
	 * Logs that a level has been completed
	 *
	 * @param levelName String   name of level
	 * @param parameters Map<String, Double> custom paramaters
	 */
	public static void reportLevelCompleted(String levelName, Map<String, Double> parameters){
		String[] paramKeys = parameters.keySet().toArray(new String[parameters.size()]);
		double[] paramVals = PrimitiveCastUtils.getDoublePrimitiveArray(parameters.values());
		reportLevelCompleted(levelName, parameters.size(), paramKeys, paramVals);
	}

	/**
	 * Logs user interaction with the RateApp dialog.
	 */
	public native static void reportRatingDialogShow();

	/**
	 * Logs user interaction with the RateApp dialog.
	 */
	public native static void reportRatingDialogYes();

	/**
	 * Logs user interaction with the RateApp dialog.
	 */
	public native static void reportRatingDialogNo();

	/**
	 * Prepares a flow for reporting. All events about the same flow along the reporting period may be reported in asynchronic moments in time.
	 * The flow may optionally have a type, which will be used for aggregating all flows of the same type over the period.
	 *
	 * @param flowType the type of the flow.
	 * @return A new flow instance for reporting on the specified flow type.
	 */
	public static FlowInstance startNewFlow(String flowType) {
		// The native side creates the flow id; the Java object only keeps that id together with
		// the type.
		return new FlowInstance(startNewFlowNative(flowType), flowType);
	}

	/**
	 * Reports on the current checkpoint along the flow.
	 *
	 * @param flow the flow instance.
	 * @param type the step type.
	 * @param checkpointId an ID of a checkpoint along the flow.
	 * @param parameters specific custom parameters
	 */
	public static void reportFlowStep(FlowInstance flow, String type, String checkpointId, Map<String, Double> parameters) {
		// Only the flow's id crosses to native code, so a null flow throws NullPointerException
		// here.
		String[] paramKeys = parameters.keySet().toArray(new String[parameters.size()]);
		double[] paramVals = PrimitiveCastUtils.getDoublePrimitiveArray(parameters.values());
		reportFlowStep(flow.getId(), type, checkpointId, parameters.size(), paramKeys, paramVals);
	}

	private native static void reportWalletOperation(int operation, String itemId, String itemType, double amount, String currencyCode, String itemName, String reason, String list, String transactionId,
													 int result,String receipt);

	/**
	 * Reports a wallet operation together with its result.
	 */
	public static void reportWalletOperation(WalletOperation operation, String itemId, String itemType, double amount, String currencyCode,
											 String itemName, String reason, String list,String transactionId,
											 WalletResult result,String receipt){
		// Enums are passed as ordinals, so reordering WalletOperation or WalletResult constants
		// changes the numbers the native side receives. A null operation or result throws
		// NullPointerException.
		reportWalletOperation(operation.ordinal(), itemId, itemType, amount,currencyCode, itemName, reason,  list,transactionId, result.ordinal(),receipt);
	}

	private native static void reportFlowStep(String instanceId, String type, String checkpointId, int paramCount, String[] paramKeys, double[] paramVals);

	private native static String startNewFlowNative(String flowType);

	public static native void setCustomVariable(String key, String value);
	
	public static native String getCustomVariable(String key);

	/**
	 * Registers a report flow before any flow of the type is reported.
	 * This enables any number of checkpoints to be reported on the flow in asynchronic moments in time.
	 */
	public static void registerFlow(String flowType, Map<String, Integer> paramNames){
		// Same parallel-array layout as the level reports, but with int values taken from the map.
		String[] paramKeys = paramNames.keySet().toArray(new String[paramNames.size()]);
		int[] paramVals = PrimitiveCastUtils.getIntPrimitiveArray(paramNames.values());
		registerFlow(flowType, paramNames.size(), paramKeys, paramVals);
	}

	private native static void registerFlow(String flowType, int paramCount, String[] paramKeys, int[] paramVals);
}
