// Stand-in for a Play services internal class (obfuscated name agw): the base of one-way binder
// proxies, as used by com.google.android.gms.b.c. Written from that caller.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class agw implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected agw(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A Parcel with the interface token already written.
     */
    protected final Parcel j_() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends data one-way as transaction code, then recycles it.
     */
    protected final void c(int code, Parcel data) throws RemoteException {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
