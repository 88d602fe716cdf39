/*
 * Reads the Google advertising ID by binding to the Play services identifier service and sending
 * raw Binder transactions, with no client library. It returns "GAID:" + id + "@" + "y" or "n",
 * according to the limit-ad-tracking flag. The last value it got is cached in gaid. Any failure
 * returns that cached value, which is null before the first success. fetchGaid blocks until
 * onServiceConnected hands over the binder, and Android delivers that callback on the main thread,
 * so fetchGaid must run off the main thread.
 */
package com.rentanix.adnext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rentanix.adnext.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class provides GAID.
 *
 */
public final class AdvertisingIdProvider {

    private static AdvertisingIdProvider instance = null;
    /**
     * Holds the last value that was built, and it is only overwritten when a fetch yields info.
     */
    private String gaid;

    public static AdvertisingIdProvider getInstance() {
        if (instance == null) {
            instance = new AdvertisingIdProvider();
        }

        return instance;
    }

    static final class AdIdServiceConnection implements ServiceConnection {
        /**
         * A capacity-1 queue hands the binder from the connection callback to the thread waiting
         * in fetchGaid.
         */
        final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        boolean bound = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put blocks if a binder is already queued and not yet taken.
                binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    static final class AdIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /**
         * Transaction 1 returns the ID string; readException rethrows any exception the service
         * reported, and both parcels are recycled even on failure.
         */
        public String getAdvertisingId() throws RemoteException {
            String id;

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public boolean isLimitAdTrackingEnabled() throws RemoteException {
            boolean limitAdTracking;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                binder.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero int counts as limit-ad-tracking enabled.
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitAdTracking;
        }
    }

    public static final class AdvertisingIdInfo {
        final String id;
        final boolean limitAdTracking;

        AdvertisingIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }

    public final String fetchGaid(Context context) {

        try {
            // Check that the Play Store package is installed
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws when the package is missing, and that path returns the cached
            // gaid without binding.
            pm.getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return gaid;
        }

        AdvertisingIdInfo info = null;

        AdIdServiceConnection connection = new AdIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // If bindService returns false, info stays null and the cached gaid is returned unchanged.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                if (connection.bound) {
                    throw new IllegalStateException();
                }

                connection.bound = true;

                // take() waits for onServiceConnected; both transactions then run on the calling
                // thread.
                AdIdServiceProxy proxy = new AdIdServiceProxy(connection.binderQueue.take());
                info = new AdvertisingIdInfo(proxy.getAdvertisingId(), proxy.isLimitAdTrackingEnabled());
            } catch (Exception e) {
                e.printStackTrace();
                return gaid;
            } finally {
                try {
                    if (context != null) {
                        // The service is unbound on success and on failure, so every successful
                        // bind is matched by an unbind.
                        context.unbindService(connection);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (info != null) {
            // Example: id "abc" with limit tracking on gives "GAID:abc@y", and with it off gives
            // "GAID:abc@n".
            this.gaid = "GAID:" + info.id + "@" + (info.limitAdTracking ? "y" : "n");
            LogUtil.getInstance().logIfDebug(null, this.gaid);
        }

        return this.gaid;
    }
}
