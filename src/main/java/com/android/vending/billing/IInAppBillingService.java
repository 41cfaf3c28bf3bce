/*
 * Carries the billing calls across processes as a binder interface. Across processes
 * Stub.asInterface gives a Proxy, whose call method writes the interface token, API version,
 * package name, remaining strings and, for sku details only, a flagged Bundle, then transacts and
 * returns the open reply. On the service side onTransact reads those fields in the same order,
 * runs the matching method and writes a no-exception marker, then an int or a flagged Bundle.
 * Proxy and Stub work only while they agree on field order and transaction codes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's in-app billing service, version 3: the AIDL interface that the store publishes,
 * written out by hand (interface, Stub and Proxy as aidl makes them), with only the calls the app
 * makes. The transaction codes follow the order of the published interface.
 */
public interface IInAppBillingService extends IInterface {
    /**
     * Proxy.call writes this token first and onTransact checks it with enforceInterface, which
     * throws a SecurityException when the token in the parcel differs.
     */
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The service side; a service returns its subclass from onBind. */
    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Codes run from FIRST_CALL_TRANSACTION (1) upward in the published order, so
         * IS_BILLING_SUPPORTED is 1 and GET_PURCHASES is 4; the service dispatches by number, so a
         * wrong number runs a different method.
         */
        static final int IS_BILLING_SUPPORTED = FIRST_CALL_TRANSACTION;
        static final int GET_SKU_DETAILS = FIRST_CALL_TRANSACTION + 1;
        static final int GET_BUY_INTENT = FIRST_CALL_TRANSACTION + 2;
        static final int GET_PURCHASES = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when it runs in this process, else a proxy that transacts with it. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code, such as 5, goes to Binder's default handling, which returns false
            // for codes it does not know.
            if (code < IS_BILLING_SUPPORTED || code > GET_PURCHASES) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // All four calls begin with the API version and package name, so they are read once
            // before dispatch; the rest must be read in exactly the order the Proxy wrote them.
            int apiVersion = data.readInt();
            String packageName = data.readString();
            if (code == IS_BILLING_SUPPORTED) {
                int result = isBillingSupported(apiVersion, packageName, data.readString());
                // The marker precedes the value because the Proxy calls readException before
                // reading any result.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            Bundle result;
            if (code == GET_SKU_DETAILS) {
                // Java evaluates arguments left to right, so the type string is read before the
                // flagged Bundle, matching Proxy.call, which writes its strings before the Bundle.
                result = getSkuDetails(apiVersion, packageName, data.readString(), readBundle(data));
            } else if (code == GET_BUY_INTENT) {
                result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(),
                        data.readString());
            } else {
                result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
            }
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        /** A Bundle as aidl writes one: a presence flag, then the Bundle. */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            // A null Bundle becomes a single 0, so readBundle returns null without reading
            // further; otherwise a 1 precedes the Bundle's own data.
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
                    throws RemoteException {
                Parcel reply = call(IS_BILLING_SUPPORTED, null, apiVersion, packageName, type);
                // The reply from call is still open; it is read and then recycled here, as
                // bundleOf does for the other calls.
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                        Bundle skusBundle) throws RemoteException {
                return bundleOf(call(GET_SKU_DETAILS, skusBundle, apiVersion, packageName, type));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) throws RemoteException {
                return bundleOf(call(GET_BUY_INTENT, null, apiVersion, packageName, sku, type,
                        developerPayload));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) throws RemoteException {
                return bundleOf(call(GET_PURCHASES, null, apiVersion, packageName, type,
                        continuationToken));
            }

            /** Writes the arguments in the interface's order; only getSkuDetails has a Bundle. */
            private Parcel call(int code, Bundle bundle, int apiVersion, String packageName,
                                String... strings) throws RemoteException {
                // Data is recycled in the finally block below; reply is returned open and the
                // caller must recycle it after reading.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                for (String string : strings) {
                    data.writeString(string);
                }
                // For getSkuDetails the parcel holds token, version, package, type, then flag and
                // Bundle.
                if (code == GET_SKU_DETAILS) {
                    writeBundle(data, bundle);
                }
                try {
                    remote.transact(code, data, reply, 0);
                    // Flags 0 make the transaction wait for the reply; readException rethrows an
                    // exception the service wrote, so once it returns the reply is positioned at
                    // the result.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            private Bundle bundleOf(Parcel reply) {
                Bundle result = readBundle(reply);
                reply.recycle();
                return result;
            }
        }
    }
}
