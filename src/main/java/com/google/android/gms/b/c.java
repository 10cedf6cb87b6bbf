/*
 * Wraps an IBinder as a proxy for the IMessengerCompat interface; a forwards a Message by writing
 * it into a parcel obtained from the base class and passing it with code 1.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.agw;
import com.google.android.gms.internal.agy;

public final class c extends agw implements a_2 {
    c(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.iid.IMessengerCompat");
    }

    @Override
    public final void a(Message message) throws RemoteException {
        Parcel parcel = j_();
        agy.a(parcel, message);
        c(1, parcel);
    }
}
