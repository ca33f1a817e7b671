package com.jalvedex.si;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/** Stand-in for the market billing service's interface, as the SDK binds it. */
public interface i {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/** The binder side, which the market service returns when bound. */
	abstract class a extends Binder implements i {
		public static i asInterface(IBinder binder) {
			return binder == null ? null : (i) binder;
		}
	}
}
