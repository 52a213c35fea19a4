package task;

import android.os.SystemClock;

import com.zenlelia.uniplugin_module.service.WifiTcpService;

import java.util.TimerTask;

import protocol.SocketRequest;
import protocol.TcpFrame;
import util.Logger;
import util.WifiUtils;

/**
 * 每100ms: 发送下一帧，处理应答超时、心跳与断线重连
 */
public class ServiceTimerTask extends TimerTask {
    private static final int MAX_IDLE_HEARTBEATS = 3;
    private static final long RECONNECT_INTERVAL = 3000;
    private final WifiTcpService service;
    private TcpFrame watchedRequest;
    private long watchedSince;
    private long lastReconnectTime;

    public ServiceTimerTask(WifiTcpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // An uncaught exception would end the Timer thread and stop all further ticks, so
        // everything is caught and logged.
        try {
            long now = SystemClock.elapsedRealtime();
            if (service.connectState == WifiTcpService.STATE_CONNECTED) {
                //与Socket回调线程互斥地检查、发送与移除请求
                synchronized (service.lock) {
                    checkTimeout(now);
                    checkHeartbeat(now);
                    service.sendNextRequest();
                }
            } else if (service.connectState < 0 && now - lastReconnectTime > RECONNECT_INTERVAL && onDeviceWifi()) {
                lastReconnectTime = now;
                Logger.log("断线重连--->");
                WifiTcpService.reconnect(service);
            }
        } catch (Exception e) {
            Logger.log("ServiceTimerTask--->" + e.getMessage());
        }
    }

    /**
     * The timeout is counted from the first tick that sees this request, not from the send, so it
     * can fire up to one tick late.
     */
    private void checkTimeout(long now) {
        TcpFrame current = service.currentRequest;
        if (service.sendState == WifiTcpService.IDLE || current == null) {
            return;
        }
        if (current != watchedRequest) {
            watchedRequest = current;
            watchedSince = now;
        } else if (now - watchedSince > current.timeout) {
            watchedRequest = null;
            Logger.log("应答超时--->" + current.getName());
            SocketRequest.RequestCallback callback = current.callback;
            if (callback != null) {
                callback.onResult(current, false, -1, SocketRequest.ERROR_NO_ANSWER);
            }
            // Freeing the slot and removing the request lets sendNextRequest, later in the same
            // tick, send the next one.
            service.sendState = WifiTcpService.IDLE;
            service.requestQueue.remove(current);
        }
    }

    //空闲超过心跳间隔发送心跳，连续3次无应答断开重连
    private void checkHeartbeat(long now) {
        // heartbeatInterval is in seconds, so 10 gives 10000 ms. A heartbeat goes out only when
        // both the last activity and the last heartbeat are older than that.
        long interval = service.heartbeatInterval * 1000L;
        if (now - service.lastActiveTime <= interval
                || (service.lastHeartbeatTime != 0 && now - service.lastHeartbeatTime <= interval)) {
            return;
        }
        // Once MAX_IDLE_HEARTBEATS heartbeats have been counted, the link is dropped and the
        // reconnect branch in run takes over.
        if (service.idleCount >= MAX_IDLE_HEARTBEATS) {
            service.idleCount = 0;
            service.connectionManager.disconnect();
        } else {
            service.idleCount++;
            service.lastHeartbeatTime = now;
            service.enqueueHeartbeat(WifiTcpService.DEFAULT_FLAG, TcpFrame.nextTransactionId());
        }
    }

    private boolean onDeviceWifi() {
        String current = WifiUtils.getCurrentSsid(service);
        return service.ssid != null && current != null
                && WifiUtils.isSameSsid(service.ssid, current);
    }
}
