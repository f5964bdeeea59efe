/*
 * Adapts an ICruzplusService to the IMonsterGaugeService interface by forwarding each call
 * unchanged to the wrapped instance and returning its result. No method adds logic, caching or
 * checks, and any RemoteException from the wrapped service reaches the caller as is.
 */
package com.miletec.monstergauge.serv;

import android.os.IBinder;
import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

public class MonsterGaugeServiceWrapper implements IMonsterGaugeService {

    /**
     * Every delegated call goes through this reference, which is set only by the constructor.
     */
    ICruzplusService _cruzplusService;

    /**
     * No null check is made; a null service fails with a NullPointerException on the first
     * forwarded call.
     */
    public MonsterGaugeServiceWrapper(ICruzplusService service) {
        _cruzplusService = service;
    }

    @Override
    public IBinder asBinder() {
        // Returning the wrapped object's binder keeps binder identity the same as the underlying
        // service.
        return _cruzplusService.asBinder();
    }

    @Override
    public void registerCallback(ICruzplusServiceCallback callback) throws RemoteException {
        _cruzplusService.registerCallback(callback);
    }

    @Override
    public void unregisterCallback(ICruzplusServiceCallback callback) throws RemoteException {
        _cruzplusService.unregisterCallback(callback);
    }

    @Override
    public void requestService(int call, String value) throws RemoteException {
        _cruzplusService.requestService(call, value);
    }

    @Override
    public String getLastReceivedVehicleSyncData() throws RemoteException {
        return _cruzplusService.getLastReceivedVehicleSyncData();
    }

    @Override
    public void setSyncedServerProperties(String path, String strJSON) throws RemoteException {
        _cruzplusService.setSyncedServerProperties(path, strJSON);
    }

    @Override
    public void updateSyncedServerProperties(String path, String strJSON) throws RemoteException {
        _cruzplusService.updateSyncedServerProperties(path, strJSON);
    }

    @Override
    public String getSyncedServerStringProperty(String path, String key) throws RemoteException {
        return _cruzplusService.getSyncedServerStringProperty(path, key);
    }

    @Override
    public void sendCOMMmsgs(String cmds) throws RemoteException {
        _cruzplusService.sendCOMMmsgs(cmds);
    }

    @Override
    public String[] getStaPropertyKeys() throws RemoteException {
        return _cruzplusService.getStaPropertyKeys();
    }

    @Override
    public int getStaIntProperty(String key) throws RemoteException {
        return _cruzplusService.getStaIntProperty(key);
    }

    @Override
    public String getStaStringProperty(String key) throws RemoteException {
        return _cruzplusService.getStaStringProperty(key);
    }

    @Override
    public void setStaIntProperty(String key, int val) throws RemoteException {
        _cruzplusService.setStaIntProperty(key, val);
    }

    @Override
    public String getCfgStringProperty(String key) throws RemoteException {
        return _cruzplusService.getCfgStringProperty(key);
    }

    @Override
    public boolean vehicleConnected() throws RemoteException {
        return _cruzplusService.vehicleConnected();
    }

    @Override
    public String getLastReceivedVehicleFullQuerySyncData() throws RemoteException {
        return _cruzplusService.getLastReceivedVehicleFullQuerySyncData();
    }

    @Override
    public void syncVehicleProfile() throws RemoteException {
        _cruzplusService.syncVehicleProfile();
    }

    @Override
    public String getVehicleProperty(String path, String key) throws RemoteException {
        return _cruzplusService.getVehicleProperty(path, key);
    }

    @Override
    public String sendVCommMsgs(String cmd) throws RemoteException {
        return _cruzplusService.sendVCommMsgs(cmd);
    }

    @Override
    public void setCfgStringProperty(String key, String val) throws RemoteException {
        _cruzplusService.setCfgStringProperty(key, val);
    }

    @Override
    public void setCfgIntProperty(String key, int val) throws RemoteException {
        _cruzplusService.setCfgIntProperty(key, val);
    }

    @Override
    public int getCfgIntProperty(String key) throws RemoteException {
        return _cruzplusService.getCfgIntProperty(key);
    }

    @Override
    public String[] getVehiclePropertyKeys(String path) throws RemoteException {
        return _cruzplusService.getVehiclePropertyKeys(path);
    }

    /**
     * Gives callers that need the original interface the exact instance passed to the constructor.
     */
    public ICruzplusService getICruzplusService() {
        return  _cruzplusService;
    }

    @Override
    public String[] getCfgPropertyKeys() throws RemoteException {
        return _cruzplusService.getCfgPropertyKeys();
    }

    @Override
    public void setStaStringProperty(String key, String val) throws RemoteException {
        _cruzplusService.setStaStringProperty(key, val);
    }

    @Override
    public String[] getSyncedServerPropertyKeys(String path) throws RemoteException {
        return _cruzplusService.getSyncedServerPropertyKeys(path);
    }

    @Override
    public String JSONFunRequest(int fcode, int pid, int code, String namespace, String[] jdataArray) throws RemoteException {
        return _cruzplusService.JSONFunRequest(fcode, pid, code, namespace, jdataArray);
    }
}
