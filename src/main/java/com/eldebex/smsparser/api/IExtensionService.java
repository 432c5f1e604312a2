/*
 * Lets another app call the parser service over Binder. A client passes the bound IBinder to
 * Stub.asInterface and gets either the service object itself or a Proxy. Each Proxy method writes
 * the interface token and its arguments into a Parcel, sends them under the method's code, and
 * reads the answer after readException. On the service side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the implementation, then writes writeNoException
 * and the result. Both sides must agree on DESCRIPTOR, every code, and the order and encoding of
 * each value, including the 0 or 1 flag before an object that may be null.
 */
package com.eldebex.smsparser.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.eldebex.smsparser.api.models.ExternalParserData;
import com.eldebex.smsparser.api.models.Parser;
import com.eldebex.smsparser.api.models.RowResult;
import com.eldebex.smsparser.api.models.Statistic;
import com.eldebex.smsparser.api.models.Task;

import java.util.List;

/**
 * The extension API that ExtensionService serves to other apps. Written by hand in the shape that
 * aidl generates: a client gets it from the bound IBinder through {@link Stub#asInterface}.
 * Transaction codes follow the order of the methods here.
 */
public interface IExtensionService extends IInterface {

    /**
     * Comes back null when the service returns a null list, since writeTypedList marks it with
     * length -1 and createTypedArrayList turns that into null.
     */
    List<Parser> getParsers() throws RemoteException;

    List<Statistic> getStatistics() throws RemoteException;

    List<Task> getTasks() throws RemoteException;

    /**
     * May return null: the object travels behind a presence flag through writeNullable and
     * readNullable, so a null result on the service side reaches the caller as null.
     */
    Parser getParser(String id) throws RemoteException;

    Statistic getStatistic(String id) throws RemoteException;

    Task getTask(String id) throws RemoteException;

    String parseVariable(String id) throws RemoteException;

    String parseRow(String id) throws RemoteException;

    List<RowResult> parseParser(String id) throws RemoteException;

    /**
     * Travels as an int, 1 for true and 0 for false; the Proxy treats any nonzero value as true.
     */
    boolean runTask(String id) throws RemoteException;

    String parseGroup(String id) throws RemoteException;

    /**
     * The id is marshalled before functionIndex, and onTransact reads them in that same order.
     */
    double calculateStatistic(String id, int functionIndex) throws RemoteException;

    ExternalParserData exportParser(String id) throws RemoteException;

    /**
     * data may be null; it is sent as a lone 0 flag and the implementation receives null.
     */
    boolean importParser(ExternalParserData data) throws RemoteException;

    /**
     * The service side: unmarshals each call in onTransact and runs it on this object.
     */
    abstract class Stub extends Binder implements IExtensionService {

        /**
         * Written as the token at the start of every Proxy call and checked by enforceInterface,
         * so both processes must use this exact string; attachInterface also registers the Stub
         * under it.
         */
        public static final String DESCRIPTOR = "com.eldebex.smsparser.api.IExtensionService";

        /**
         * FIRST_CALL_TRANSACTION is 1, so getParsers is 1 and importParser is 14; onTransact
         * treats that span as this interface's calls, and inserting a method in the middle shifts
         * every later code on both sides.
         */
        static final int TRANSACTION_getParsers = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getStatistics = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTasks = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getParser = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getStatistic = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getTask = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_parseVariable = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_parseRow = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_parseParser = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_runTask = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_parseGroup = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_calculateStatistic = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_exportParser = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_importParser = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on the same
            // binder returns it, letting asInterface skip the Proxy inside this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub itself when the binder lives in this process, else a Proxy that marshals
         * the calls to it.
         */
        public static IExtensionService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy wrapping nothing.
            if (obj == null) {
                return null;
            }
            // Gives the attached interface only for a binder created in this process; for a remote
            // binder it gives null and the code falls through to a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check also turns away a local interface of another type registered
            // under the same descriptor.
            if (local instanceof IExtensionService) {
                return (IExtensionService) local;
            }
            // A new Proxy is made on each call; it holds nothing but the binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs for each incoming call and returns true for every code it handles itself.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A request for the descriptor carries no token to check and is answered with the
            // string alone.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each code from getParsers to importParser must start with DESCRIPTOR;
            // enforceInterface throws SecurityException on a different token, before any argument
            // is read.
            if (code >= TRANSACTION_getParsers && code <= TRANSACTION_importParser) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_getParsers: {
                    List<Parser> result = getParsers();
                    // writeNoException goes first because the Proxy's readException consumes this
                    // header before reading any result bytes.
                    reply.writeNoException();
                    // A null list is written as length -1, which the Proxy turns back into null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getStatistics: {
                    List<Statistic> result = getStatistics();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getTasks: {
                    List<Task> result = getTasks();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getParser: {
                    Parser result = getParser(data.readString());
                    reply.writeNoException();
                    // A null result becomes a single 0; otherwise a 1 followed by the object's
                    // fields.
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_getStatistic: {
                    Statistic result = getStatistic(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_getTask: {
                    Task result = getTask(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_parseVariable: {
                    String result = parseVariable(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_parseRow: {
                    String result = parseRow(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_parseParser: {
                    List<RowResult> result = parseParser(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_runTask: {
                    boolean result = runTask(data.readString());
                    reply.writeNoException();
                    // true becomes 1 and false 0, the pair runTask on the Proxy decodes.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_parseGroup: {
                    String result = parseGroup(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_calculateStatistic: {
                    // The id is read into a local first so the string is consumed before the int,
                    // the order in which the Proxy writes them.
                    String id = data.readString();
                    double result = calculateStatistic(id, data.readInt());
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }
                case TRANSACTION_exportParser: {
                    ExternalParserData result = exportParser(data.readString());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_importParser: {
                    // The argument came through writeNullable, so a 0 flag yields null and the
                    // implementation receives null instead of an object.
                    boolean result = importParser(readNullable(data, ExternalParserData.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Codes outside this interface are left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Encodes an object that may be null as an int flag followed by its fields; the reading
         * side must use readNullable so the flag is consumed.
         */
        static void writeNullable(Parcel parcel, Parcelable value) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                // None of the model classes shown reads the flags argument, so this value does not
                // change the bytes they write.
                value.writeToParcel(parcel, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        }

        static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Reads the flag written by writeNullable: 0 gives null without touching the creator,
            // any other value builds the object from the fields that follow.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        /**
         * The client side for a binder in another process: each call is written into a Parcel,
         * sent with transact and its answer read back.
         */
        private static class Proxy implements IExtensionService {

            /**
             * The remote binder through which every call is sent.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Hands out the wrapped remote binder rather than the Proxy itself.
                return remote;
            }

            /**
             * Sends a call without arguments; the reply comes back with the exception, if any,
             * already thrown, and the caller reads the result and recycles it.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                // The token must come first because onTransact calls enforceInterface before
                // reading any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return send(code, data);
            }

            /**
             * Sends a call whose only argument is the id.
             */
            private Parcel call(int code, String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(id);
                return send(code, data);
            }

            /**
             * Owns data and recycles it whether the call succeeds or fails; on success the reply,
             * already past its exception header, goes to the caller, who must read the result and
             * recycle it.
             */
            private Parcel send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes a two-way call: transact blocks until the service has written
                    // the reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service reported in the reply header; only after
                    // this does the reply sit at the result.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public List<Parser> getParsers() throws RemoteException {
                Parcel reply = call(TRANSACTION_getParsers);
                try {
                    return reply.createTypedArrayList(Parser.CREATOR);
                } finally {
                    // Recycled in finally, so the reply is released even when reading the list
                    // throws.
                    reply.recycle();
                }
            }

            @Override
            public List<Statistic> getStatistics() throws RemoteException {
                Parcel reply = call(TRANSACTION_getStatistics);
                try {
                    return reply.createTypedArrayList(Statistic.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<Task> getTasks() throws RemoteException {
                Parcel reply = call(TRANSACTION_getTasks);
                try {
                    return reply.createTypedArrayList(Task.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Parser getParser(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_getParser, id);
                try {
                    // A 0 flag from the service gives null here instead of a Parser.
                    return readNullable(reply, Parser.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Statistic getStatistic(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_getStatistic, id);
                try {
                    return readNullable(reply, Statistic.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Task getTask(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_getTask, id);
                try {
                    return readNullable(reply, Task.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String parseVariable(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_parseVariable, id);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String parseRow(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_parseRow, id);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<RowResult> parseParser(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_parseParser, id);
                try {
                    return reply.createTypedArrayList(RowResult.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean runTask(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_runTask, id);
                try {
                    // Any nonzero int counts as true, matching the 1 or 0 that onTransact writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String parseGroup(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_parseGroup, id);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public double calculateStatistic(String id, int functionIndex) throws RemoteException {
                // Builds its own request because there are two arguments; the string goes before
                // the int to match onTransact's reading order.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(id);
                data.writeInt(functionIndex);
                Parcel reply = send(TRANSACTION_calculateStatistic, data);
                try {
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ExternalParserData exportParser(String id) throws RemoteException {
                Parcel reply = call(TRANSACTION_exportParser, id);
                try {
                    return readNullable(reply, ExternalParserData.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean importParser(ExternalParserData data) throws RemoteException {
                // Named request because data is the parameter; the object goes in through
                // writeNullable, so a null argument is sent as a 0 flag.
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken(DESCRIPTOR);
                writeNullable(request, data);
                Parcel reply = send(TRANSACTION_importParser, request);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
