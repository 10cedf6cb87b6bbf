// Stand-in for a Play services interface (obfuscated name b.a_2, the IMessengerCompat interface)
// that com.google.android.gms.b.c implements. Written from that caller.
package com.google.android.gms.b;

import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

public interface a_2 extends IInterface {

    void a(Message message) throws RemoteException;
}
