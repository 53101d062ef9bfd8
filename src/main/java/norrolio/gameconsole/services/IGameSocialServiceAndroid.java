/*
 * Binder interface for the game social service: the nested Stub is the receiving side, the nested
 * Proxy the sending side, and the methods at the end are the calls both carry. A caller gets an
 * implementation from Stub.asInterface, which returns the local object in the same process or a
 * Proxy around a remote binder. Each Proxy method writes the interface token and its arguments
 * into a Parcel, sends them under a fixed transaction code and reads an exception marker and
 * result from the reply. Stub.onTransact reads them back in the same order, calls the abstract
 * method and writes the reply, so both sides must agree on codes and field order.
 */
package norrolio.gameconsole.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGameSocialServiceAndroid extends IInterface{
	/**
	 * Receiving side, left abstract: a subclass supplies the service methods, and Stub turns
	 * incoming transactions into calls on them.
	 */
	public static abstract class Stub extends Binder implements
		IGameSocialServiceAndroid {
		/**
		 * Token written first by every Proxy call and checked by enforceInterface on the Stub
		 * side; if the two sides disagree, each call is refused with SecurityException.
		 */
		private static final String DESCRIPTOR = "norrolio.gameconsole.services.IGameSocialServiceAndroid";
		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, which is 1, so unlockBadge is
		 * 1 and getGameUidFromStartingIntent is 13; both sides read these same constants, and
		 * reusing or shifting an offset would route calls to the wrong method.
		 */
		static final int TRANSACTION_unlockBadge = IBinder.FIRST_CALL_TRANSACTION
				+ 0;
		static final int TRANSACTION_isBadgeUnlocked = IBinder.FIRST_CALL_TRANSACTION
				+ 1;
		static final int TRANSACTION_isBadgeEnabled = IBinder.FIRST_CALL_TRANSACTION
				+ 2;
		static final int TRANSACTION_submitScore = IBinder.FIRST_CALL_TRANSACTION
				+ 3;
		static final int TRANSACTION_getHighScore = IBinder.FIRST_CALL_TRANSACTION
				+ 4;
		static final int TRANSACTION_setGameUID = IBinder.FIRST_CALL_TRANSACTION
				+ 5;
		static final int TRANSACTION_onGameExit = IBinder.FIRST_CALL_TRANSACTION
				+ 6;
		static final int TRANSACTION_earnCoins = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_spendCoins = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_queryCoinBalance = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getCloudVar = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_setCloudVar = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_getGameUidFromStartingIntent = IBinder.FIRST_CALL_TRANSACTION + 12;

		/**
		 * attachInterface is what lets queryLocalInterface in asInterface find this object when
		 * caller and service share a process.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder with a local interface registered under DESCRIPTOR is
		 * cast and used directly, so calls skip parceling; any other binder is wrapped in a new
		 * Proxy on each call.
		 */
		public static IGameSocialServiceAndroid asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IGameSocialServiceAndroid)
				return (IGameSocialServiceAndroid) iin;
			return new IGameSocialServiceAndroid.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case reads arguments in exactly the order the matching Proxy method wrote them,
		 * calls the implementation, writes the no-exception marker and then the result; returning
		 * true marks the code as handled.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
			switch (code) {
			// Answers a descriptor query with DESCRIPTOR; this case does no token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_unlockBadge: {
				data.enforceInterface(DESCRIPTOR);
				String badgeId = data.readString();
				unlockBadge(badgeId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isBadgeUnlocked: {
				data.enforceInterface(DESCRIPTOR);
				String badgeiId = data.readString();
				boolean result = isBadgeUnlocked(badgeiId);
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false; the Proxy reads any nonzero
				// value back as true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_isBadgeEnabled: {
				data.enforceInterface(DESCRIPTOR);
				String badgeId = data.readString();
				boolean result = isBadgeEnabled(badgeId);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_submitScore: {
				data.enforceInterface(DESCRIPTOR);
				int leaderboardId = data.readInt();
				int score = data.readInt();
				submitScore(leaderboardId, score);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getHighScore: {
				data.enforceInterface(DESCRIPTOR);
				int leaderboardId = data.readInt();
				int result = getHighScore(leaderboardId);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_setGameUID: {
				data.enforceInterface(DESCRIPTOR);
				String gameUID = data.readString();
				setGameUID(gameUID);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onGameExit: {
				data.enforceInterface(DESCRIPTOR);
				onGameExit();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_earnCoins: {
				data.enforceInterface(DESCRIPTOR);
				int amount = data.readInt();
				earnCoins(amount);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_spendCoins: {
				data.enforceInterface(DESCRIPTOR);
				int amount = data.readInt();
				boolean existingAmount = spendCoins(amount);
				reply.writeNoException();
				reply.writeInt(existingAmount ? 1 : 0);
				return true;
			}
			case TRANSACTION_queryCoinBalance: {
				data.enforceInterface(DESCRIPTOR);
				int result = queryCoinBalance();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			// A null result is sent as a single 0; otherwise 1 is written followed by the object,
			// flagged with 1, which is Parcelable.PARCELABLE_WRITE_RETURN_VALUE. The Proxy reads
			// the same leading int to decide whether to rebuild the object.
			case TRANSACTION_getCloudVar: {
				data.enforceInterface(DESCRIPTOR);
				ParcelableFloatResult cloudResult = getCloudVar(data.readString());
				reply.writeNoException();
				if (cloudResult != null){
					reply.writeInt(1);
					cloudResult.writeToParcel(reply, 1);
				}
				else{
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_setCloudVar: {
				data.enforceInterface(DESCRIPTOR);
				// Both reads happen as call arguments; Java evaluates arguments left to right, so
				// the key is read before the float, matching the Proxy's write order.
				setCloudVar(data.readString(), data.readFloat());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getGameUidFromStartingIntent: {
				data.enforceInterface(DESCRIPTOR);
				// A leading int tells whether an Intent follows: nonzero rebuilds it with
				// Intent.CREATOR, zero passes null, matching the flag the Proxy writes.
				String str = getGameUidFromStartingIntent(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data): null);					
				reply.writeNoException();
				reply.writeString(str);
				return true;
			}
			}
			// Codes not matched above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sending side for a binder that is not local; it holds only the remote binder and turns
		 * each method into one transaction that waits for its reply.
		 */
		static private class Proxy implements IGameSocialServiceAndroid{

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Not part of the interface; returns the same token this Proxy writes into each call.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Pattern for every Proxy method: obtain two pooled parcels, write token and
			 * arguments, transact with flags 0 so the call blocks for the reply, let readException
			 * rethrow any exception the Stub side reported, then read the result. The finally
			 * block returns both parcels to the pool even when the call throws.
			 */
			@Override
			public void unlockBadge(String badgeId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(badgeId);
					mRemote.transact(Stub.TRANSACTION_unlockBadge, _data,
						_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isBadgeUnlocked(String badgeId)
				throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(badgeId);
					mRemote.transact(Stub.TRANSACTION_isBadgeUnlocked, _data,
						_reply, 0);
					_reply.readException();
					// Any nonzero int is true, mirroring the 1 or 0 written by the Stub.
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isBadgeEnabled(String badgeId)
				throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(badgeId);
					mRemote.transact(Stub.TRANSACTION_isBadgeEnabled, _data,
						_reply, 0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void submitScore(int leaderboardId, int score)
				throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(leaderboardId);
					// Order matters: the Stub reads leaderboardId first and score second, so
					// swapping these writes would silently swap the two values.
					_data.writeInt(score);
					mRemote.transact(Stub.TRANSACTION_submitScore, _data,
						_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getHighScore(int leaderboardId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(leaderboardId);
					mRemote.transact(Stub.TRANSACTION_getHighScore, _data,
						_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setGameUID(String gameUID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(gameUID);
					mRemote.transact(Stub.TRANSACTION_setGameUID, _data,
						_reply, 0);					
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onGameExit() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onGameExit, _data,
						_reply, 0);
					_reply.readException();

				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void earnCoins(int amount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(amount);
					mRemote.transact(Stub.TRANSACTION_earnCoins, _data,
						_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean spendCoins(int amount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(amount);
					mRemote.transact(Stub.TRANSACTION_spendCoins, _data,
						_reply, 0);
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int queryCoinBalance() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_queryCoinBalance, _data,
						_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ParcelableFloatResult getCloudVar(String key) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					mRemote.transact(Stub.TRANSACTION_getCloudVar, _data, _reply, 0);
					_reply.readException();
					ParcelableFloatResult _result = null;					
					// A 0 flag means the service returned null, so null is passed on, and
					// GameSocialService.getCloudVar turns that into a ServiceException. The object
					// is fully read before the finally block recycles the reply.
					if(_reply.readInt() != 0){
						_result = ParcelableFloatResult.CREATOR.createFromParcel(_reply); 
					}
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setCloudVar(String key, float value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeFloat(value);					
					mRemote.transact(Stub.TRANSACTION_setCloudVar, _data, _reply, 0);					
					_reply.readException();					
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getGameUidFromStartingIntent(Intent startingIntent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null intent is sent as a 0 flag alone; a non-null intent is preceded by 1
					// so the Stub knows to rebuild it.
					if (startingIntent != null) {
						_data.writeInt(1);
						startingIntent.writeToParcel(_data, 0);				
					} else {
						_data.writeInt(0);
					}
					
					mRemote.transact(Stub.TRANSACTION_getGameUidFromStartingIntent, _data, _reply, 0);
					_reply.readException();					
					String result = _reply.readString();
					return result;					
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}				
			}
		}
	}

	/**
	 * Calls carried across the binder; each may throw RemoteException when the transaction fails,
	 * and the receiving side implements them in a Stub subclass.
	 */
	void unlockBadge(String badgeId) throws RemoteException;

	boolean isBadgeUnlocked(String badgeId) throws RemoteException;

	boolean isBadgeEnabled(String badgeId) throws RemoteException;

	void submitScore(int leaderboardId, int score) throws RemoteException;

	int getHighScore(int leaderboardId) throws RemoteException;

	void setGameUID(String gameUID) throws RemoteException;

	void onGameExit() throws RemoteException;

	void earnCoins(int amount) throws RemoteException;

	boolean spendCoins(int amount) throws RemoteException;

	int queryCoinBalance() throws RemoteException;

	ParcelableFloatResult getCloudVar(String key) throws RemoteException;

	void setCloudVar(String key, float value) throws RemoteException;

	String getGameUidFromStartingIntent(Intent startingIntent)
			throws RemoteException;
}
