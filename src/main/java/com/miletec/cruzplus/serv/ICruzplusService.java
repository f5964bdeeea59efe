/*
 * Defines the binder contract of the vehicle service and both ends of its transport. A caller gets
 * an ICruzplusService from Stub.asInterface. In the same process that is the local object itself;
 * otherwise it is a Proxy that writes DESCRIPTOR and the arguments into a Parcel, calls transact
 * with the method's code, and reads back an exception header and then the result. On the serving
 * side Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the no-exception header before the result. Default answers every call
 * with nothing, null, zero or false.
 */
package com.miletec.cruzplus.serv;

/**
 * Binder interface of the vehicle service. The app's own MGaugeServiceTask implements it through
 * IMonsterGaugeServiceImpl; companion apps may serve the same interface. Stub and Proxy must agree
 * on DESCRIPTOR, transaction codes and argument order.
 */
public interface ICruzplusService extends android.os.IInterface
{
  /**
   * Written as the interface token ahead of every call's arguments, checked by enforceInterface on
   * arrival, and returned for INTERFACE_TRANSACTION. Both processes must carry the same string, or
   * each call is refused.
   */
  public static final String DESCRIPTOR = "com.miletec.cruzplus.serv.ICruzplusService";
  /** Default implementation for ICruzplusService. */
  public static class Default implements com.miletec.cruzplus.serv.ICruzplusService
  {
    /**
     * Each Default method does nothing or returns null, 0, 0L or false. A Default held in place of
     * a bound service therefore gives empty answers to every call instead of failing.
     */
    @Override public void registerCallback(com.miletec.cruzplus.serv.ICruzplusServiceCallback _aidl_a) throws android.os.RemoteException
    {
    }
    @Override public void unregisterCallback(com.miletec.cruzplus.serv.ICruzplusServiceCallback _aidl_a) throws android.os.RemoteException
    {
    }
    @Override public void requestService(int _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public String getCfgStringProperty(String _aidl_a) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setSyncedServerProperties(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public void updateSyncedServerProperties(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public String getVehicleProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
      return null;
    }
    @Override public String[] getVehiclePropertyKeys(String _aidl_a) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void sendCOMMmsgs(String _aidl_a) throws android.os.RemoteException
    {
    }
    @Override public String sendVCommMsgs(String _aidl_a) throws android.os.RemoteException
    {
      return null;
    }
    @Override public String[] getStaPropertyKeys() throws android.os.RemoteException
    {
      return null;
    }
    /**
     * A Default gives zero here, which a caller cannot tell apart from a real property whose value
     * is zero.
     */
    @Override public int getStaIntProperty(String _aidl_a) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public long getStaLongProperty(String _aidl_a) throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public String getStaStringProperty(String _aidl_a) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setStaIntProperty(String _aidl_a, int _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public void setStaLongProperty(String _aidl_a, long _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public boolean vehicleConnected() throws android.os.RemoteException
    {
      // A Default always reports that no vehicle is connected.
      return false;
    }
    @Override public String getLastReceivedVehicleFullQuerySyncData() throws android.os.RemoteException
    {
      return null;
    }
    @Override public String getLastReceivedVehicleSyncData() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void syncVehicleProfile() throws android.os.RemoteException
    {
    }
    @Override public void setCfgIntProperty(String _aidl_a, int _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public void setCfgStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public int getCfgIntProperty(String _aidl_a) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public String[] getCfgPropertyKeys() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void setStaStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
    }
    @Override public String[] getSyncedServerPropertyKeys(String _aidl_a) throws android.os.RemoteException
    {
      return null;
    }
    @Override public String getSyncedServerProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
      return null;
    }
    @Override public String getSyncedServerStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
    {
      return null;
    }
    @Override public String JSONFunRequest(int _aidl_a, int _aidl_b, int _aidl_c, String _aidl_d, String[] _aidl_e) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void commitAll() throws android.os.RemoteException
    {
    }
    /**
     * asBinder gives null, so passing a Default through writeStrongBinder sends only a null
     * binder.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.miletec.cruzplus.serv.ICruzplusService
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // attachInterface stores this object under DESCRIPTOR, and that is what lets
      // queryLocalInterface in asInterface find it without building a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.miletec.cruzplus.serv.ICruzplusService interface,
     * generating a proxy if needed.
     */
    public static com.miletec.cruzplus.serv.ICruzplusService asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      // In the same process the local object is returned directly, with no parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.miletec.cruzplus.serv.ICruzplusService))) {
        return ((com.miletec.cruzplus.serv.ICruzplusService)iin);
      }
      // Any other binder, whether remote or local under a different descriptor, is wrapped so that
      // each call goes through transact and parceling.
      return new com.miletec.cruzplus.serv.ICruzplusService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * For remote calls this runs on a binder thread of the serving process. Each case reads its
     * arguments in exactly the order its Proxy method wrote them, and writes writeNoException
     * before any result, because the Proxy reads the exception header first.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      // Only application call codes carry the token, so system codes such as INTERFACE_TRANSACTION
      // skip the check. enforceInterface throws SecurityException when the token differs from
      // DESCRIPTOR.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a descriptor query with DESCRIPTOR alone and no exception header.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          com.miletec.cruzplus.serv.ICruzplusServiceCallback _arg0;
          // A null binder comes back from asInterface as null and is handed to registerCallback
          // unchanged. A callback from another process arrives as a Proxy around its binder.
          _arg0 = com.miletec.cruzplus.serv.ICruzplusServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          com.miletec.cruzplus.serv.ICruzplusServiceCallback _arg0;
          // For a remote caller, asInterface makes a fresh Proxy on each call, so this object is
          // not the same wrapper that registerCallback received earlier.
          _arg0 = com.miletec.cruzplus.serv.ICruzplusServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestService:
        {
          int _arg0;
          // The int comes first and the string second, mirroring the writes in requestService's
          // Proxy.
          _arg0 = data.readInt();
          String _arg1;
          _arg1 = data.readString();
          this.requestService(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCfgStringProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          // The implementation's string, null included, follows the no-exception header.
          String _result = this.getCfgStringProperty(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setSyncedServerProperties:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          this.setSyncedServerProperties(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_updateSyncedServerProperties:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          this.updateSyncedServerProperties(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getVehicleProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          // Two strings come in and one string goes out; the order of the two arguments is fixed
          // by the Proxy's writes.
          String _result = this.getVehicleProperty(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getVehiclePropertyKeys:
        {
          String _arg0;
          _arg0 = data.readString();
          // writeStringArray carries a null result as a null array, and the Proxy's
          // createStringArray turns that back into null.
          String[] _result = this.getVehiclePropertyKeys(_arg0);
          reply.writeNoException();
          reply.writeStringArray(_result);
          return true;
        }
        case TRANSACTION_sendCOMMmsgs:
        {
          String _arg0;
          _arg0 = data.readString();
          // Only the header goes back, yet the caller still waits for this reply, because the
          // Proxy transacts without the one-way flag.
          this.sendCOMMmsgs(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendVCommMsgs:
        {
          String _arg0;
          _arg0 = data.readString();
          // Unlike sendCOMMmsgs, this call returns the implementation's string to the caller.
          String _result = this.sendVCommMsgs(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getStaPropertyKeys:
        {
          // No arguments are read; only the token precedes this call.
          String[] _result = this.getStaPropertyKeys();
          reply.writeNoException();
          reply.writeStringArray(_result);
          return true;
        }
        case TRANSACTION_getStaIntProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          int _result = this.getStaIntProperty(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getStaLongProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          // The long is written with writeLong and read with readLong on the Proxy side; a
          // mismatch in width would shift every later read.
          long _result = this.getStaLongProperty(_arg0);
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getStaStringProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          String _result = this.getStaStringProperty(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setStaIntProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          // The pair arrives as a string key followed by an int value.
          this.setStaIntProperty(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setStaLongProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          long _arg1;
          _arg1 = data.readLong();
          this.setStaLongProperty(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_vehicleConnected:
        {
          boolean _result = this.vehicleConnected();
          reply.writeNoException();
          // The boolean travels as an int: 1 for true, 0 for false.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getLastReceivedVehicleFullQuerySyncData:
        {
          String _result = this.getLastReceivedVehicleFullQuerySyncData();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getLastReceivedVehicleSyncData:
        {
          String _result = this.getLastReceivedVehicleSyncData();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_syncVehicleProfile:
        {
          // Neither arguments nor a result: the call just runs the implementation and reports
          // success.
          this.syncVehicleProfile();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setCfgIntProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          // Same wire shape as setStaIntProperty, but under its own code, so the two never mix.
          this.setCfgIntProperty(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setCfgStringProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          this.setCfgStringProperty(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCfgIntProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          int _result = this.getCfgIntProperty(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getCfgPropertyKeys:
        {
          String[] _result = this.getCfgPropertyKeys();
          reply.writeNoException();
          reply.writeStringArray(_result);
          return true;
        }
        case TRANSACTION_setStaStringProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          this.setStaStringProperty(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getSyncedServerPropertyKeys:
        {
          String _arg0;
          _arg0 = data.readString();
          String[] _result = this.getSyncedServerPropertyKeys(_arg0);
          reply.writeNoException();
          reply.writeStringArray(_result);
          return true;
        }
        case TRANSACTION_getSyncedServerProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          String _result = this.getSyncedServerProperty(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getSyncedServerStringProperty:
        {
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          String _result = this.getSyncedServerStringProperty(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_JSONFunRequest:
        {
          int _arg0;
          // Three ints, a string and a string array are read in this order. createStringArray
          // gives null for a null array and an empty array for an empty one.
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          String _arg3;
          _arg3 = data.readString();
          String[] _arg4;
          _arg4 = data.createStringArray();
          String _result = this.JSONFunRequest(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_commitAll:
        {
          this.commitAll();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes outside this table go to Binder.onTransact, which handles the system codes and
          // returns false for any other, telling the caller the code was unknown.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Holds only the remote binder. Every method obtains two Parcels, writes the token and
     * arguments, calls transact with flags 0, reads the exception header and then the result, and
     * recycles both Parcels in finally so they go back to the pool even when the call throws.
     */
    private static class Proxy implements com.miletec.cruzplus.serv.ICruzplusService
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
      /**
       * Returns the local constant without asking the remote side.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void registerCallback(com.miletec.cruzplus.serv.ICruzplusServiceCallback _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder; otherwise its binder is sent, and the
          // service wraps it back with asInterface.
          _data.writeStrongBinder((((_aidl_a!=null))?(_aidl_a.asBinder()):(null)));
          // Flags 0 makes this a two-way call that blocks until the service has run
          // registerCallback and replied. transact throws RemoteException when the serving process
          // is gone.
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          // Rethrows an exception the service wrote into the reply, such as the SecurityException
          // from a token mismatch. When there was no error it only consumes the header.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback(com.miletec.cruzplus.serv.ICruzplusServiceCallback _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((_aidl_a!=null))?(_aidl_a.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestService(int _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The order of writes is the wire contract: the int, then the string, mirrored by
          // readInt and then readString in onTransact.
          _data.writeInt(_aidl_a);
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestService, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public String getCfgStringProperty(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCfgStringProperty, _data, _reply, 0);
          _reply.readException();
          // The result is read only after the exception header, because the service writes them in
          // that order.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setSyncedServerProperties(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setSyncedServerProperties, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void updateSyncedServerProperties(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateSyncedServerProperties, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public String getVehicleProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          // Both strings go in argument order, and the service reads them back the same way.
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getVehicleProperty, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String[] getVehiclePropertyKeys(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getVehiclePropertyKeys, _data, _reply, 0);
          _reply.readException();
          // createStringArray turns a null array back into null, so a caller can receive null as
          // well as an empty array.
          _result = _reply.createStringArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void sendCOMMmsgs(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          // Blocks until the service returns, even though no value comes back.
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendCOMMmsgs, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public String sendVCommMsgs(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendVCommMsgs, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String[] getStaPropertyKeys() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is written, since the call takes no arguments.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStaPropertyKeys, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createStringArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getStaIntProperty(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStaIntProperty, _data, _reply, 0);
          _reply.readException();
          // readInt pairs with the service's writeInt for this result.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getStaLongProperty(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStaLongProperty, _data, _reply, 0);
          _reply.readException();
          // readLong pairs with writeLong on the service side.
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String getStaStringProperty(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStaStringProperty, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setStaIntProperty(String _aidl_a, int _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          // The value follows the key as an int, matching readString and then readInt in
          // onTransact.
          _data.writeInt(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setStaIntProperty, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setStaLongProperty(String _aidl_a, long _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          // writeLong keeps the full 64-bit value in the parcel.
          _data.writeLong(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setStaLongProperty, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean vehicleConnected() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_vehicleConnected, _data, _reply, 0);
          _reply.readException();
          // Any nonzero int reads as true, matching the 1 the service writes for true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String getLastReceivedVehicleFullQuerySyncData() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLastReceivedVehicleFullQuerySyncData, _data, _reply, 0);
          _reply.readException();
          // A null string written by the service comes back as null.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String getLastReceivedVehicleSyncData() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLastReceivedVehicleSyncData, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void syncVehicleProfile() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token goes out, and only the exception header comes back.
          boolean _status = mRemote.transact(Stub.TRANSACTION_syncVehicleProfile, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setCfgIntProperty(String _aidl_a, int _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeInt(_aidl_b);
          // Key and int value, in the order onTransact reads them for setCfgIntProperty.
          boolean _status = mRemote.transact(Stub.TRANSACTION_setCfgIntProperty, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setCfgStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setCfgStringProperty, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getCfgIntProperty(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCfgIntProperty, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String[] getCfgPropertyKeys() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getCfgPropertyKeys, _data, _reply, 0);
          _reply.readException();
          // A null key list from the service arrives as null.
          _result = _reply.createStringArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setStaStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeString(_aidl_b);
          // Two strings in argument order, key first.
          boolean _status = mRemote.transact(Stub.TRANSACTION_setStaStringProperty, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public String[] getSyncedServerPropertyKeys(String _aidl_a) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSyncedServerPropertyKeys, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createStringArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String getSyncedServerProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSyncedServerProperty, _data, _reply, 0);
          _reply.readException();
          // Still sent and dispatched like any other call, under its own code.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String getSyncedServerStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(_aidl_a);
          _data.writeString(_aidl_b);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSyncedServerStringProperty, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String JSONFunRequest(int _aidl_a, int _aidl_b, int _aidl_c, String _aidl_d, String[] _aidl_e) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(_aidl_a);
          _data.writeInt(_aidl_b);
          _data.writeInt(_aidl_c);
          _data.writeString(_aidl_d);
          // writeStringArray accepts null and writes it as a null array, so the service receives
          // null rather than an empty array.
          _data.writeStringArray(_aidl_e);
          boolean _status = mRemote.transact(Stub.TRANSACTION_JSONFunRequest, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void commitAll() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_commitAll, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's index. Stub and Proxy share this one
     * table, so inserting a method ahead of others renumbers every later code, and a peer built
     * with a different table would reach the wrong method.
     */
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_requestService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getCfgStringProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setSyncedServerProperties = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_updateSyncedServerProperties = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getVehicleProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getVehiclePropertyKeys = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_sendCOMMmsgs = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_sendVCommMsgs = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_getStaPropertyKeys = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_getStaIntProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_getStaLongProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_getStaStringProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_setStaIntProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_setStaLongProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_vehicleConnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_getLastReceivedVehicleFullQuerySyncData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_getLastReceivedVehicleSyncData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_syncVehicleProfile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_setCfgIntProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_setCfgStringProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_getCfgIntProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_getCfgPropertyKeys = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_setStaStringProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_getSyncedServerPropertyKeys = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    static final int TRANSACTION_getSyncedServerProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
    static final int TRANSACTION_getSyncedServerStringProperty = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
    static final int TRANSACTION_JSONFunRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
    /**
     * The highest code is FIRST_CALL_TRANSACTION + 29, far below LAST_CALL_TRANSACTION, so every
     * call code in the table passes through the token check.
     */
    static final int TRANSACTION_commitAll = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
  }
  /**
   * Through a Proxy each method blocks the calling thread until the service returns, and may throw
   * RemoteException when the serving process is gone. Through a local object it runs directly on
   * the caller's thread.
   */
  public void registerCallback(com.miletec.cruzplus.serv.ICruzplusServiceCallback _aidl_a) throws android.os.RemoteException;
  public void unregisterCallback(com.miletec.cruzplus.serv.ICruzplusServiceCallback _aidl_a) throws android.os.RemoteException;
  public void requestService(int _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public String getCfgStringProperty(String _aidl_a) throws android.os.RemoteException;
  public void setSyncedServerProperties(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public void updateSyncedServerProperties(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public String getVehicleProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public String[] getVehiclePropertyKeys(String _aidl_a) throws android.os.RemoteException;
  public void sendCOMMmsgs(String _aidl_a) throws android.os.RemoteException;
  public String sendVCommMsgs(String _aidl_a) throws android.os.RemoteException;
  public String[] getStaPropertyKeys() throws android.os.RemoteException;
  public int getStaIntProperty(String _aidl_a) throws android.os.RemoteException;
  public long getStaLongProperty(String _aidl_a) throws android.os.RemoteException;
  public String getStaStringProperty(String _aidl_a) throws android.os.RemoteException;
  public void setStaIntProperty(String _aidl_a, int _aidl_b) throws android.os.RemoteException;
  public void setStaLongProperty(String _aidl_a, long _aidl_b) throws android.os.RemoteException;
  public boolean vehicleConnected() throws android.os.RemoteException;
  public String getLastReceivedVehicleFullQuerySyncData() throws android.os.RemoteException;
  public String getLastReceivedVehicleSyncData() throws android.os.RemoteException;
  public void syncVehicleProfile() throws android.os.RemoteException;
  public void setCfgIntProperty(String _aidl_a, int _aidl_b) throws android.os.RemoteException;
  public void setCfgStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public int getCfgIntProperty(String _aidl_a) throws android.os.RemoteException;
  public String[] getCfgPropertyKeys() throws android.os.RemoteException;
  public void setStaStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public String[] getSyncedServerPropertyKeys(String _aidl_a) throws android.os.RemoteException;
  /**
   * Marked deprecated, yet still parceled, dispatched and served like the others.
   * getSyncedServerStringProperty below has the same wire shape: two strings in and one string
   * out.
   */
  @Deprecated
  public String getSyncedServerProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public String getSyncedServerStringProperty(String _aidl_a, String _aidl_b) throws android.os.RemoteException;
  public String JSONFunRequest(int _aidl_a, int _aidl_b, int _aidl_c, String _aidl_d, String[] _aidl_e) throws android.os.RemoteException;
  public void commitAll() throws android.os.RemoteException;
}
