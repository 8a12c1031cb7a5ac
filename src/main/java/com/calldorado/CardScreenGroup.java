/*
 * Binder interface that lets a caller in another process ask a bound service for one string
 * through getHelloMessage. Stub is the service side; asInterface gives a caller the service object
 * itself when it lives in the same process, or otherwise a Proxy around the remote binder. A Proxy
 * call writes the interface token into a Parcel, transacts with TRANSACTION_getHelloMessage and
 * reads back an exception marker and the string. Stub.onTransact checks the token, calls the
 * implementation and writes the reply in that same order, so both sides must agree on DESCRIPTOR,
 * the code and the order of reads and writes.
 */
package com.calldorado;

/**
 * The interface CalldoradoClientService offers to apps that bind it, written the way aidl
 * generates it from: interface CardScreenGroup { String getHelloMessage(); }
 */
public interface CardScreenGroup extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements com.calldorado.CardScreenGroup {
        private static final java.lang.String DESCRIPTOR = "com.calldorado.CardScreenGroup";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // finds it and asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process gives the object itself, called
         * directly. Any other binder is wrapped in a Proxy, so each call goes through transact.
         */
        public static com.calldorado.CardScreenGroup asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.calldorado.CardScreenGroup) {
                return (com.calldorado.CardScreenGroup) iin;
            }
            return new com.calldorado.CardScreenGroup.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's interface query with the descriptor, which tells a
                    // caller which interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getHelloMessage: {
                    // Reads the token the Proxy wrote first and throws a SecurityException if it
                    // is not DESCRIPTOR, so a call meant for another interface is refused.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getHelloMessage();
                    // The exception marker comes before the result, matching readException before
                    // readString in the Proxy.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes this interface does not know go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.calldorado.CardScreenGroup {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public java.lang.String getHelloMessage() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    // The token must be the first thing written, because enforceInterface reads it
                    // first on the other side.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHelloMessage, _data, _reply, 0);
                    // Rethrows an exception that the service side reported in the reply, before
                    // the string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels come from the shared pool and go back to it even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The first code free for user calls; Stub and Proxy both use this constant, so they
         * always match.
         */
        static final int TRANSACTION_getHelloMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public java.lang.String getHelloMessage() throws android.os.RemoteException;
}
