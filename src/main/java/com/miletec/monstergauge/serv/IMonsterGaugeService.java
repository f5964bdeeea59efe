/*
 * Declares the calls the screens make on the vehicle service. A screen registers a callback to
 * hear from the service, then reads or writes the service's named property stores and sends
 * messages through it. Extending IInterface means an implementation also hands out its binder
 * through asBinder. Every method declares RemoteException because a call may cross into another
 * process and fail there.
 */
package com.miletec.monstergauge.serv;

import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

/**
 * The app's own face of the vehicle service: the calls of ICruzplusService that the screens use.
 * MonsterGaugeServiceWrapper implements it over an ICruzplusService binder.
 */
public interface IMonsterGaugeService extends android.os.IInterface {
    public void registerCallback(ICruzplusServiceCallback callback) throws RemoteException;
    public void unregisterCallback(ICruzplusServiceCallback callback) throws RemoteException;
    public void requestService(int call, String value) throws RemoteException;
    public String getLastReceivedVehicleSyncData() throws RemoteException;
    /**
     * The synced server properties are addressed by a path and, for a read, a key; set and update
     * both take the value as JSON text.
     */
    public void setSyncedServerProperties(String path, String strJSON) throws RemoteException;
    public void updateSyncedServerProperties(String path, String strJSON) throws RemoteException;
    public String getSyncedServerStringProperty(String path, String key) throws RemoteException;
    /**
     * sendCOMMmsgs returns nothing, while sendVCommMsgs below returns a String, so only the latter
     * answers the caller directly.
     */
    public void sendCOMMmsgs(String cmds) throws RemoteException;
    public String[] getStaPropertyKeys() throws RemoteException;
    public int getStaIntProperty(String key) throws RemoteException;
    public String getStaStringProperty(String key) throws RemoteException;
    public void setStaIntProperty(String key, int val) throws RemoteException;
    public String getCfgStringProperty(String key) throws RemoteException;
    public boolean vehicleConnected() throws RemoteException;
    public String getLastReceivedVehicleFullQuerySyncData() throws RemoteException;
    public void syncVehicleProfile() throws RemoteException;
    public String getVehicleProperty(String path, String key) throws RemoteException;
    public String sendVCommMsgs(String cmd) throws RemoteException;
    public void setCfgStringProperty(String key, String val) throws RemoteException;
    public void setCfgIntProperty(String key, int val) throws RemoteException;
    public int getCfgIntProperty(String key) throws RemoteException;
    public String[] getVehiclePropertyKeys(String path) throws RemoteException;
    public String[] getCfgPropertyKeys() throws RemoteException;
    public void setStaStringProperty(String key, String val) throws RemoteException;
    public String[] getSyncedServerPropertyKeys(String path) throws RemoteException;
    public String JSONFunRequest(int fcode, int pid, int code, String namespace, String[] jdataArray) throws RemoteException;
}
