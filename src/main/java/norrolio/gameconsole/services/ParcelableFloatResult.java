/*
 * Wraps a float value and an int status in a Result so the pair can pass through an Android
 * Parcel; writeToParcel and the Parcel constructor form a matched pair.
 */
package norrolio.gameconsole.services;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableFloatResult implements Parcelable {
	
	/**
	 * Named status codes; the constructors store whatever int they are given without checking it
	 * against these.
	 */
	public static final int FALSE_RESULT = 0x0000;
	public static final int TRUE_RESULT  = 0x0001;
	
	// Creators
	public final static Parcelable.Creator<ParcelableFloatResult> CREATOR = new Parcelable.Creator<ParcelableFloatResult>() {
		public ParcelableFloatResult createFromParcel(Parcel parcel) {
			return new ParcelableFloatResult(parcel);
		}
		public ParcelableFloatResult[] newArray(int size) {
			return new ParcelableFloatResult[size];
		}
	};
	private Result<Float, Integer> mResult = null;
	
	public ParcelableFloatResult(float value, int status) {
		mResult = new Result<Float, Integer>(value, status);
	}
	
	/**
	 * Reads the float before the int, the order writeToParcel writes them.
	 */
	public ParcelableFloatResult(Parcel parcel) {
		float value = parcel.readFloat();
		int status = parcel.readInt();
		mResult = new Result<Float, Integer>(value, status);
	}
	
	public int describeContents() {
		return 0; 
	}
	
	public int getStatus() {
		return mResult.getStatus();
	}
	
	public float getValue() {
		return mResult.getValue();
	}
	
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeFloat(mResult.getValue());
		parcel.writeInt(mResult.getStatus());
	}
	
}
