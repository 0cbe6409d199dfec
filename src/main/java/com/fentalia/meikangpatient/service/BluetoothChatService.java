/*
 * Runs one Bluetooth RFCOMM link with three worker threads: one waits for an incoming connection,
 * one dials a chosen device, and one reads and writes once a socket exists. Whichever side gets a
 * socket first calls connected, which cancels the others, starts the reader and reports the device
 * name and STATE_CONNECTED to the Handler. The state and thread fields are guarded by this
 * object's monitor. A failed dial or a lost link sends a toast and goes back to listening.
 */
package com.fentalia.meikangpatient.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fentalia.meikangpatient.activity.Heart12AndBloodActivity;
import com.fentalia.meikangpatient.constants.SystemConst;
import com.fentalia.meikangpatient.utils.Public;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 经典蓝牙串口（SPP/RFCOMM）连接，不是 Android 的 Service：监听对方来连、主动连接、连上后收发。
 * 状态变化和收发的数据都以 Heart12AndBloodActivity.MESSAGE_* 消息交给界面的 Handler。
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "MeiKangSPP";
    public static final int STATE_NONE = 0;       // 空闲
    public static final int STATE_LISTEN = 1;     // 等待对方来连
    public static final int STATE_CONNECTING = 2; // 正在连接
    public static final int STATE_CONNECTED = 3;  // 已连接

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * A STATE_* value; after construction it changes only through setState, so every change also
     * reaches the Handler.
     */
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * arg1 carries the new state and arg2 is unused (-1); the Handler receives it on its own
     * thread.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Heart12AndBloodActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** 开始监听对方来连 */
    public synchronized void start() {
        // A pending dial and a live link are dropped first; an existing accept thread is kept, so
        // a second start does not open a second server socket.
        cancelConnect();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /** 连接设备；secure 为 false 时用不配对的连接 */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // A pending dial is cancelled only in STATE_CONNECTING. The accept thread keeps running,
        // and an incoming peer can still win while the dial is pending.
        if (mState == STATE_CONNECTING) {
            cancelConnect();
        }
        cancelConnected();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // A dial that fails at once calls restart, whose start waits for this monitor, so the
        // state goes CONNECTING and then LISTEN, in that order.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        // Only one link is kept, so listening stops; restart reopens it after a failure.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(Heart12AndBloodActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        // The name message is queued before the CONNECTED state message, so the Handler sees the
        // name first.
        bundle.putString(Heart12AndBloodActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /** 断开并停止所有线程 */
    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /** 发送数据（未连接时不发） */
    public void write(byte[] out) {
        ConnectedThread connectedThread;
        // The reference is copied under the lock and written outside it, so a blocking socket
        // write does not hold the monitor that start, stop and connect need.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            connectedThread = mConnectedThread;
        }
        connectedThread.write(out);
    }

    /**
     * Both helpers are called with the monitor held; they cancel and clear the thread so later
     * calls see null.
     */
    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void toast(String text) {
        Message msg = mHandler.obtainMessage(Heart12AndBloodActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Heart12AndBloodActivity.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /** 连接失败或断开后回到监听 */
    private void restart(String text) {
        toast(text);
        start();
    }

    /**
     * SystemConst.DEVICE_UUID must parse as a UUID, or fromString throws; both ends of the link
     * must use the same service record UUID.
     */
    private static UUID uuid() {
        return UUID.fromString(SystemConst.DEVICE_UUID);
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                // Public.b_secure chooses paired or insecure listening; if listening fails, the
                // server socket stays null.
                tmp = Public.b_secure ? mAdapter.listenUsingRfcommWithServiceRecord(NAME, uuid())
                        : mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, uuid());
            } catch (IOException e) {
                Log.e(TAG, "listen failed", e);
            }
            mServerSocket = tmp;
        }

        @Override
        public void run() {
            // Without a server socket the thread ends at once, although start still reports
            // STATE_LISTEN.
            if (mServerSocket == null) {
                return;
            }
            while (true) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects or cancel closes the server socket; that close
                    // throws here and ends the loop.
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                synchronized (BluetoothChatService.this) {
                    // A socket is taken only while listening or dialing; in any other state it is
                    // closed and the loop waits for the next one.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        // connected closes this thread's server socket, so return instead of
                        // calling accept again.
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }
            }
        }

        /**
         * Closing the server socket is the only way used here to unblock accept.
         */
        void cancel() {
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;
        private final BluetoothDevice mDevice;
        /**
         * Set by cancel, so a connect error caused by that close is not reported as a failure.
         */
        private volatile boolean canceled;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = secure ? device.createRfcommSocketToServiceRecord(uuid())
                        : device.createInsecureRfcommSocketToServiceRecord(uuid());
            } catch (IOException e) {
                Log.e(TAG, "create socket failed", e);
            }
            mSocket = tmp;
        }

        @Override
        public void run() {
            // An ongoing discovery scan slows connection attempts, so it is stopped first.
            mAdapter.cancelDiscovery();
            try {
                mSocket.connect();
            } catch (IOException e) {
                // After cancel a failure is silent; otherwise the socket is closed, a toast is
                // sent and the service listens again.
                if (!canceled) {
                    cancel();
                    restart("无法连接设备");
                }
                return;
            }
            // Cleared under the lock first; otherwise connected would cancel this thread and close
            // the socket just opened.
            synchronized (BluetoothChatService.this) {
                mConnectThread = null;
            }
            connected(mSocket, mDevice);
        }

        void cancel() {
            canceled = true;
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mIn;
        private OutputStream mOut;
        private volatile boolean canceled;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mIn = socket.getInputStream();
                mOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams failed", e);
            }
        }

        @Override
        public void run() {
            // Each read returns up to 1024 bytes; one device frame may be split over several
            // MESSAGE_READ messages, or several may share one, so the Handler has to join them.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int count = mIn.read(buffer);
                    // read returns -1 at end of stream; throwing sends that case down the same
                    // disconnect path as an error.
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    // 每条消息一份新的副本：Handler 稍后在主线程读它
                    mHandler.obtainMessage(Heart12AndBloodActivity.MESSAGE_READ, count, -1,
                            Arrays.copyOf(buffer, count)).sendToTarget();
                } catch (IOException e) {
                    // restart calls start, which cancels this thread and closes its socket before
                    // listening again; break then ends the loop.
                    if (!canceled) {
                        restart("设备连接已断开");
                    }
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread; the MESSAGE_WRITE echo carries the same array that was
         * written, not a copy.
         */
        void write(byte[] buffer) {
            try {
                mOut.write(buffer);
                mHandler.obtainMessage(Heart12AndBloodActivity.MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        /**
         * Closing the socket unblocks read in run, and canceled keeps that error from starting a
         * restart.
         */
        void cancel() {
            canceled = true;
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
