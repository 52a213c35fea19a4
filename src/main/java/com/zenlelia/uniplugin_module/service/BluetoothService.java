package com.zenlelia.uniplugin_module.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenlelia.uniplugin_module.mybean.ParamBean;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import event.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import protocol.ReadRequest;
import protocol.SocketRequest;
import util.ByteUtils;
import util.Logger;
import util.NotificationHelper;

/**
 * 蓝牙服务: 打开通知后设备在线；帧逐个发送，分包通知拼成完整RTU应答后回调
 */
public class BluetoothService extends BaseService {
    public BleDevice device;
    public boolean isOnline;
    public final List<SocketRequest> frameQueue = new ArrayList<>();
    public SocketRequest currentFrame;
    public final List<ParamBean> paramList = new ArrayList<>();
    /**
     * Collects notification chunks of the frame in flight. It is reset before every write, so an
     * earlier answer never prefixes the next one.
     */
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
    private Handler handler;

    /**
     * Runs currentFrame.timeout ms after a write that got no complete answer. Reporting through
     * resultCallback clears the frame and starts the next one.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentFrame != null) {
                Logger.log("应答超时--->" + currentFrame.getName());
                resultCallback.onResult(currentFrame, false, -1, SocketRequest.ERROR_NO_ANSWER);
            }
        }
    };

    public final BleNotifyCallback<BleDevice> notifyCallback = new BleNotifyCallback<BleDevice>() {
        @Override
        public void onNotifySuccess(BleDevice bleDevice) {
            super.onNotifySuccess(bleDevice);
            isOnline = true;
            EventBus.getDefault().post(new BusEvent<>("returnPairing", true));
        }

        @Override
        public void onChanged(BleDevice bleDevice, byte[] data) {
            // Chunks that arrive while no frame is in flight, such as a late answer after a
            // timeout, are dropped.
            if (currentFrame == null) {
                return;
            }
            answer.write(data, 0, data.length);
            byte[] received = answer.toByteArray();
            // Keep collecting until the header gives a length and that many bytes have arrived.
            // Bytes past the expected length are not covered by the length passed on.
            int expected = expectedLength(received);
            if (expected > 0 && received.length >= expected) {
                Logger.log("接收--->" + ByteUtils.bytesToHex(received, expected));
                // Cancel the timeout first, so it cannot report a second result for this frame.
                handler.removeCallbacks(timeoutRunnable);
                currentFrame.handleResponse(received, expected);
            }
        }
    };

    public final SocketRequest.RequestCallback resultCallback = new SocketRequest.RequestCallback() {
        @Override
        public void onResult(SocketRequest frame, boolean isSuccess, int responseState, int errorCode) {
            // Clear the frame first, because sendNextFrame below returns early while a frame is
            // set.
            currentFrame = null;
            handler.removeCallbacks(timeoutRunnable);
            String modbusId = "" + frame.code;
            if (isSuccess && responseState == 0) {
                if (frame instanceof ReadRequest) {
                    // Parts of a split read add their params here. The merged list is dispatched
                    // once, at the part with no remaining count. It is passed as a copy because
                    // the list is cleared right after.
                    paramList.addAll(((ReadRequest) frame).getParams());
                    if (frame.getRemainingCount() == 0) {
                        dispatch(frame.getName(), new ArrayList<>(paramList), modbusId);
                        paramList.clear();
                    }
                } else if (frame.getRemainingCount() == 0) {
                    dispatch(frame.getName(), 1, "", modbusId);
                }
            } else {
                // Any failure drops the params gathered from earlier parts of the same read.
                paramList.clear();
                dispatch(frame.getName(), 0, errorCode + "", modbusId);
                //分包请求失败，丢弃该请求的后续帧
                if (frame.getRemainingCount() != 0) {
                    // Removes queued parts up to and including the next one with no remaining
                    // count. Example: a failure at the part with remaining count 2 also removes
                    // the parts counting 1 and 0. This relies on the parts of one request being
                    // adjacent in the queue.
                    while (!frameQueue.isEmpty() && frameQueue.remove(0).getRemainingCount() != 0) {
                    }
                }
            }
            sendNextFrame();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        EventBus.getDefault().register(this);
        Logger.log("---蓝牙服务启动");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent != null ? intent.getStringExtra("title") : null;
        // Every start calls startForeground through the helper. A missing title becomes empty.
        NotificationHelper.showNotification(this, TextUtils.isEmpty(title) ? "" : title);
        if (intent != null && intent.getSerializableExtra("device") != null) {
            device = (BleDevice) intent.getSerializableExtra("device");
            // The device stays offline until onNotifySuccess sets this flag and posts
            // returnPairing.
            isOnline = false;
            Ble.<BleDevice>getInstance().enableNotify(device, true, notifyCallback);
        }
        // The system will not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if ("getPairing".equals(event.getTag())) {
            EventBus.getDefault().post(new BusEvent<>("returnPairing", isOnline));
        } else if ("addFrame".equals(event.getTag())) {
            // The data must be a List<SocketRequest>. New frames wait behind any frame already in
            // flight.
            frameQueue.addAll((List<SocketRequest>) event.getData());
            sendNextFrame();
        } else if ("isConnect".equals(event.getTag()) && !(Boolean) event.getData()) {
            //连接断开，设备离线，结束队列
            isOnline = false;
            // The frame in flight is dropped without a callback.
            frameQueue.clear();
            paramList.clear();
            currentFrame = null;
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    public void sendNextFrame() {
        // Only one frame is in flight at a time.
        if (currentFrame != null || frameQueue.isEmpty()) {
            return;
        }
        currentFrame = frameQueue.remove(0);
        currentFrame.setCallback(resultCallback);
        answer.reset();
        byte[] data = currentFrame.toBytes();
        Logger.log("发送--->" + ByteUtils.bytesToHex(data, data.length));
        // The timeout is armed before the write, so an immediate answer still finds it to cancel.
        handler.postDelayed(timeoutRunnable, currentFrame.timeout);
        Ble.<BleDevice>getInstance().write(device, data);
    }

    //完整RTU应答长度: 异常5字节，FC03为5+字节数，FC16回显8字节
    public static int expectedLength(byte[] data) {
        if (data.length < 3) {
            return -1;
        }
        if ((data[1] & 0x80) != 0) {
            return 5;
        }
        return data[1] == 0x03 ? 5 + (data[2] & 0xFF) : 8;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops a pending timeout so it cannot fire after the service is gone.
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        Logger.log("---蓝牙服务关闭");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
