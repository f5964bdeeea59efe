/*
 * Defines a binder callback contract that carries one message, an int and a string, between
 * processes. A holder of an IBinder calls Stub.asInterface and gets either the local object itself
 * or a Proxy that writes the interface token, the int and the string into a Parcel and transacts.
 * On the receiving side Stub.onTransact checks the token, reads the two values in the same order
 * and calls the implementor's messageCallback.
 */
package com.miletec.cruzplus.serv;

public interface ICruzplusServiceCallback extends android.os.IInterface
{
  public static final String DESCRIPTOR = "com.miletec.cruzplus.serv.ICruzplusServiceCallback";
  /** Default implementation for ICruzplusServiceCallback. */
  public static class Default implements com.miletec.cruzplus.serv.ICruzplusServiceCallback
  {
    @Override public void messageCallback(int _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.miletec.cruzplus.serv.ICruzplusServiceCallback
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object in the same
      // process, so asInterface skips the Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.miletec.cruzplus.serv.ICruzplusServiceCallback interface,
     * generating a proxy if needed.
     */
    public static com.miletec.cruzplus.serv.ICruzplusServiceCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.miletec.cruzplus.serv.ICruzplusServiceCallback))) {
        return ((com.miletec.cruzplus.serv.ICruzplusServiceCallback)iin);
      }
      return new com.miletec.cruzplus.serv.ICruzplusServiceCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only user-defined codes carry the token that Proxy writes; system codes such as
      // INTERFACE_TRANSACTION skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_messageCallback:
        {
          int _arg0;
          // Reads must follow the Proxy's write order, int then string, or the Parcel is read out
          // of step.
          _arg0 = data.readInt();
          String _arg1;
          _arg1 = data.readString();
          this.messageCallback(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not handled here go to Binder, which handles the standard system transactions.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.miletec.cruzplus.serv.ICruzplusServiceCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void messageCallback(int _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(_aidl_a);
          _data.writeString(_aidl_b);
          // Flag 0 makes the call wait for the receiver's reply; the returned status is not used.
          boolean _status = mRemote.transact(Stub.TRANSACTION_messageCallback, _data, _reply, 0);
          // Rethrows on the caller's side any exception the receiver recorded in the reply.
          _reply.readException();
        }
        finally {
          // Both parcels came from obtain and are recycled in finally even when transact throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_messageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void messageCallback(int _aidl_a, String _aidl_b) throws android.os.RemoteException;
}
