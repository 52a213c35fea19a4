package com.zenlelia.uniplugin_module.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.zenlelia.uniplugin_module.mybean.SendFc16JsonBean;
import com.zenlelia.uniplugin_module.mybean.TcpParamBean;
import com.zenlelia.uniplugin_module.mybean.WriteBean;
import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.ISocketActionListener;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import protocol.AckFrame;
import protocol.SocketRequest;
import protocol.UnsupportedFrame;
import protocol.TcpFrame;
import protocol.ParamFrame;
import protocol.WrapperFrame;

import event.BusEvent;

import task.ServiceTimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.ThreadMode;

import util.AesUtils;
import util.ByteUtils;
import util.FrameFactory;
import util.HashUtils;
import util.Logger;
import util.NetworkUtils;
import util.NotificationHelper;
import util.WifiUtils;

public class WifiTcpService extends BaseService {
    //正在连接
    private static final int STATE_CONNECTING = 1;
    //已经连接
    public static final int STATE_CONNECTED = 2;
    public boolean encryptEnabled = false;
    //连接标志
    public int connectState = 0;
    //端口
    public int port;

    public Object lock = new Object();
    public WifiManager wifiManager;
    public IConnectionManager connectionManager;
    public TcpFrame currentRequest;
    public int sendState = IDLE;
    public List<TcpFrame> requestQueue;
    //发送状态,空闲
    public static final int IDLE = 0;
    //发送状态2,已发送
    private static final int SENT = 1;
    //发送状态3,发送完成
    private static final int COMPLETE = 2;
    public static final int DEFAULT_FLAG = 0;


    public String ssid;
    public Timer sendTimer;
    public List<TcpParamBean> paramList;
    //失败次数
    public int failCount;

    //心跳等待时间
    public int heartbeatInterval = 60;
    public Handler handler;
    //发送时间
    public long lastSendTime;
    //活动时间
    public long lastActiveTime;
    public int idleCount;
    public long lastHeartbeatTime;
    // SN号
    public String snNumber = null;
    // AES密钥
    public byte[] aesKey = null;
    public byte[] snDigest = null;
    //HMAC密钥
    public byte[] hmacKey = null;
    public boolean accredited;
    public ISocketActionListener socketListener = new ISocketActionListener() {
        @Override
        public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
            synchronized (lock) {
                Logger.log("连接成功--->");
                connectState = STATE_CONNECTED;
                lastActiveTime = SystemClock.elapsedRealtime();
                lastHeartbeatTime = 0;
                if (requestQueue.size() > 0 && requestQueue.get(0).getName().equals("BeforeAccredit")) {
                    return;
                }
                ArrayList<WriteBean> writeBeans = new ArrayList<>();
                writeBeans.add(new WriteBean("name","general\u0000"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("functionTag","BeforeAccredit");
                jsonObject.put("list",writeBeans);
                requestQueue.add(0, FrameFactory.createTcpFrame(WifiTcpService.this,jsonObject.toJSONString()));
            }
        }

        @Override
        public void onSocketConnectionFailed(ConnectionInfo info, String action, Exception e) {
            Logger.log("onSocketConnectionFailed----->" + action + "---->" + e.getMessage());
            //连接失败
            connectState = -2;
            accredited = false;
            String connectedWifiSSID = WifiUtils.getCurrentSsid(getApplicationContext());
            if (connectedWifiSSID != null) {
                if (WifiUtils.isSameSsid(ssid, connectedWifiSSID)) {
                    dispatch("connectDevice", 403, "11");
                }
            }

        }

        @Override
        public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
            synchronized (lock) {
                if (connectState == STATE_CONNECTED && (requestQueue.size() == 0 || !requestQueue.get(0).functionTag.equals("BeforeAccredit"))) {
                    dispatch("showToast", 0, "16");
                }
                connectState = -1;
                accredited = false;
                //断开连接
                Logger.log("连接断开--->");
            }
        }

        @Override
        public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
            synchronized (lock) {
                lastActiveTime = SystemClock.elapsedRealtime();
                lastHeartbeatTime = 0;
                idleCount = 0;
                onDataReceived(data.getHeadBytes(), data.getBodyBytes());
            }
        }

        @Override
        public void onSocketWriteResponse(ConnectionInfo info,String action, ISendable data) {
            synchronized (lock) {
                byte[] bytes = data.parse();
                int id = ByteUtils.bytesToInt(new byte[]{bytes[0], bytes[1]});
                if (currentRequest != null && id == currentRequest.getTransactionId()) {
                    if (action.endsWith("complete")) {
                        sendState = COMPLETE;
                        failCount = 0;
                        lastSendTime = SystemClock.elapsedRealtime();
                        Logger.log("发送成功--->");
                        if ("Heartbeat".equals(currentRequest.getName())&&currentRequest.getFlags()[1] == 1) {
                            sendState = IDLE;
                            currentRequest.setCallback(null);
                            requestQueue.remove(currentRequest);
                        }

                    } else {
                        sendState = IDLE;
                        failCount++;
                        if (failCount >= 3) {
                            currentRequest.setCallback(null);
                            requestQueue.remove(currentRequest);
                            Logger.log("发送失败--->");
                        }
                    }
                }
            }
        }

        @Override
        public void onSocketIOThreadStart(String s) {

        }

        @Override
        public void onSocketIOThreadShutdown(String s, Exception e) {

        }

        @Override
        public void onPulseSend(ConnectionInfo info, IPulseSendable pulseData) {

        }
    };

    public static void reconnect(WifiTcpService service) {
        service.connect();
    }


    public SocketRequest.RequestCallback responseCallback = new SocketRequest.RequestCallback() {

        @Override
        public void onResult(SocketRequest frame, boolean isSuccess, int responseState, int errorCode) {

            boolean isHeartbeat = frame instanceof TcpFrame && ((TcpFrame) frame).getFlags()[1] == 1;
            if (!isHeartbeat) {
                frame.setCallback(null);
                sendState = IDLE;
            }

            if (isSuccess) {
                if (responseState == 0) {

                    if (frame instanceof ParamFrame) {
                        dispatch(frame.getName(), ((ParamFrame) frame).getParams(), "" + frame.code);
                    } else if (frame instanceof UnsupportedFrame
                            || (frame instanceof WrapperFrame && ((WrapperFrame) frame).getInner() instanceof AckFrame)) {
                        dispatch(frame.getName(), 1, "", "" + frame.code);
                    } else if ((frame instanceof TcpFrame)) {

                        if ("GetHeartbeatTime".equals(frame.getName())) {

                            for (TcpParamBean bean : ((TcpFrame) frame).getParams()) {
                                if ("result".equals(bean.getName())) {
                                    heartbeatInterval = Integer.parseInt(bean.getValue());
                                    break;
                                }
                            }

                        } else if ("BeforeAccredit".equals(frame.getName())) {

                            String sn = null;
                            String time = null;
                            for (TcpParamBean bean : ((TcpFrame) frame).getParams()) {
                                if ("sn".equals(bean.getName())) {
                                    sn = bean.getValue();
                                }else if("time".equals(bean.getName())){
                                    time = bean.getValue();
                                }
                            }

                            String hex = Long.toHexString(Long.valueOf(time));

                            if (hex.length() < 8) {
                                int len = 8 - hex.length();
                                for (int i = 0; i < len; i++) {
                                    hex = "0" + hex;
                                }
                            }


                            ArrayList<WriteBean> writeBeans = new ArrayList<>();

                            String tempStr = ByteUtils.stringToHex(sn + "\u0000") + hex;
                            byte[] tempBytes = ByteUtils.hexToBytes(tempStr);
                            byte[] digest = HashUtils.digest(tempBytes);
                            String info = ByteUtils.bytesToHex(digest,digest.length);

                            writeBeans.add(new WriteBean("info",info));

                            writeBeans.add(new WriteBean("name","general\u0000"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("functionTag","Accredit");
                            jsonObject.put("list",writeBeans);
                            requestQueue.add(FrameFactory.createTcpFrame(WifiTcpService.this,jsonObject.toJSONString()));

                        } else if (!"Heartbeat".equals(frame.getName())) {

                            if ("Accredit".equals(frame.getName())) {
                                accredited = true;
                            }
                            paramList.addAll(((TcpFrame) frame).getParams());
                            if (frame.getRemainingCount() == 0) {
                                dispatch(frame.getName(), new ArrayList<TcpParamBean>(paramList), "" + frame.code);
                                paramList.clear();
                            }
                        }
                    } else {
                        dispatch(frame.getName(), 1, "", "" + frame.code);
                    }
                } else {
                    paramList.clear();
                    dispatch(frame.getName(), 0, errorCode + "", "" + frame.code);
                }
            } else {
                paramList.clear();
                dispatch(frame.getName(), 0, errorCode + "", "" + frame.code);
            }
            if (isHeartbeat) {
                return;
            }
            requestQueue.remove(frame);
        }
    };

    //服务创建(EventBus为register，注册到EVentBus以达到自己能够接收和处理消息的能力)
    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        paramList = Collections.synchronizedList(new ArrayList<TcpParamBean>());
        requestQueue = Collections.synchronizedList(new ArrayList<TcpFrame>());
        handler = new Handler();
        Logger.log("---TCP服务启动");
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendTimer = new Timer();
                sendTimer.schedule(new ServiceTimerTask(WifiTcpService.this), 100, 100);
                connect();
            }
        }, 3000);
    }

    @Override
    public final void onDestroy() {//销毁
        super.onDestroy();
        if (connectionManager != null) {
            connectionManager.disconnect();
            connectionManager.unRegisterReceiver(socketListener);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);//解注册
        }
        Logger.log("---TCP服务关闭");
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (sendTimer != null) {
                sendTimer.cancel();
                sendTimer = null;
            }

            WifiInfo info = wifiManager.getConnectionInfo();
            String currentSSID = WifiUtils.getCurrentSsid(this);
            NetworkUtils.unbind(this);
            if (!TextUtils.isEmpty(this.ssid)) {
                if (WifiUtils.isSameSsid(this.ssid, currentSSID)) {
                    wifiManager.removeNetwork(info.getNetworkId());//删除连接的wifi
                }
            }
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus
     * EventBus 是一个 Android 事件发布/订阅轻量级框架。通过解耦发布者和订阅者简化 Android 事件传递，事件传递既可以用于 Android 四大组件间通讯，也可以用于异步线程和主线程间通讯等
     * 包括四种订阅方法，不同模式结合不同的线程模式，可以实现更好优化
     * 包括Subscriber 事件订阅者,Publisher 事件发布者, Event事件
     * 注册事件，EventBus注册以建立订阅关系，主动通知观察者。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)//订阅
    public void onMessageEvent(BusEvent busEvent) {//接收事件
        if (connectState != STATE_CONNECTED && ("addTcpFrame".equals(busEvent.getTag()) ||
                "add03RtuFrame".equals(busEvent.getTag()) ||
                "add16RtuFrame".equals(busEvent.getTag()) ||
                "addTcpJsonFrame".equals(busEvent.getTag()))) {
            dispatch("showToast", 0, "16");
            try {
                SendFc16JsonBean bean = JSON.parseObject((String) busEvent.getData(), SendFc16JsonBean.class, Feature.OrderedField);
                dispatch(bean.getFunctionTag(), 0, "16", bean.getModbus_id());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if ("addTcpFrame".equals(busEvent.getTag())) {
                requestQueue.add(FrameFactory.createTcpFrame(this, (String) busEvent.getData()));
            } else if ("add03RtuFrame".equals(busEvent.getTag())) {
                requestQueue.add(FrameFactory.create03RtuFrame(this, (String) busEvent.getData()));
            } else if ("add16RtuFrame".equals(busEvent.getTag())) {
                requestQueue.add(FrameFactory.create16RtuFrame(this, (String) busEvent.getData()));
            } else if ("addTcpJsonFrame".equals(busEvent.getTag())) {
                requestQueue.add(FrameFactory.createTcpJsonFrame((String) busEvent.getData()));
            } else if ("addCommunicationQualityFrame".equals(busEvent.getTag())) {
                requestQueue.addAll(FrameFactory.createCommunicationQualityFrames(0, (String) busEvent.getData()));
            } else if ("add03MutiFrame".equals(busEvent.getTag())) {
                requestQueue.addAll(FrameFactory.create03MutiFrames(this, (String) busEvent.getData()));
            } else if ("add16MutiFrame".equals(busEvent.getTag())) {
                requestQueue.addAll(FrameFactory.create16MutiFrames(this, (String) busEvent.getData()));
            }
        }
    }

    /**
     * 服务启动
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {//服务启动，只onCreat后，自动调用
        if (intent != null) {
            this.ssid = intent.getStringExtra("ssid");
            this.port = intent.getIntExtra("port", 0);
            int deviceType = intent.getIntExtra("deviceType", 0);
            String password = intent.getStringExtra("password");
            snNumber = intent.getStringExtra("snNumber");
            if (!"12345678".equals(password) && !TextUtils.isEmpty(snNumber)) {
                encryptEnabled = true;
                byte[] numberBytes = snNumber.getBytes();
                short checksum = ByteUtils.checksum(numberBytes, snNumber.length());
                try {
                    short[] checksumArray = new short[]{checksum};
                    byte[] checksumBytes = new byte[2];
                    ByteBuffer.wrap(checksumBytes).order(ByteOrder.BIG_ENDIAN).asShortBuffer().put(checksumArray);
                    byte[] dataToDigest = new byte[snNumber.length() + 2];
                    System.arraycopy(snNumber.getBytes(), 0, dataToDigest, 0, snNumber.length());
                    System.arraycopy(checksumBytes, 0, dataToDigest, snNumber.length(), 2);
                    MessageDigest aesDigest = MessageDigest.getInstance("MD5");
                    aesKey = aesDigest.digest(dataToDigest);
                    MessageDigest snDigestObj = MessageDigest.getInstance("MD5");
                    snDigest = snDigestObj.digest(snNumber.getBytes());

                    String reversedSN = new StringBuilder(snNumber).reverse().toString();
                    byte[] reversedBytes = reversedSN.getBytes();
                    byte[] hmacData = new byte[reversedSN.length() + 2];
                    short hmacChecksum = ByteUtils.checksum(reversedBytes, reversedSN.length());
                    short[] hmacChecksumArray = new short[]{hmacChecksum};
                    byte[] hmacChecksumBytes = new byte[2];
                    ByteBuffer.wrap(hmacChecksumBytes).order(ByteOrder.BIG_ENDIAN).asShortBuffer().put(hmacChecksumArray);
                    System.arraycopy(reversedBytes, 0, hmacData, 0, reversedSN.length());
                    System.arraycopy(hmacChecksumBytes, 0, hmacData, reversedSN.length(), 2);
                    MessageDigest hmacDigest = MessageDigest.getInstance("MD5");
                    hmacKey = hmacDigest.digest(hmacData);
                } catch (Exception e) {
                    Logger.log("AESkey计算失败---" + e.getMessage());
                }
            }
        }
        if (this.connectionManager != null) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectionManager.disconnect();
                    connectionManager.unRegisterReceiver(socketListener);
                    reconnect(WifiTcpService.this);
                }
            }, 3000);
        }

        String title = intent != null ? intent.getStringExtra("title") : null;
        title = TextUtils.isEmpty(title) ? "" : title;
        NotificationHelper.showNotification(this, title);
        return super.onStartCommand(intent, flags, startId);
    }


    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {//不操作
        return null;
    }

    //调用者(ServiceTimerTask)已持有lock
    public void sendNextRequest() {//发送
        if (requestQueue != null && requestQueue.size() > 0 && sendState == IDLE) {
            currentRequest = requestQueue.get(0);
            if (currentRequest == null) {
                requestQueue.remove(0);
                return;
            }
            currentRequest.callback = responseCallback;
            byte[] dataToSend = currentRequest.toBytes();
            boolean isAesMode = encryptEnabled && aesKey != null && hmacKey != null;
            if (isAesMode) {
                try {
                    MessageDigest ivDigest = MessageDigest.getInstance("MD5");
                    byte[] iv = ivDigest.digest(UUID.randomUUID().toString().getBytes());
                    Logger.log("发送IV---->" + ByteUtils.bytesToHex(iv, iv.length));
                    IvParameterSpec ivSpec = new IvParameterSpec(iv);

                    SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                    byte[] plainBytes = new byte[dataToSend.length - 7];
                    System.arraycopy(dataToSend, 7, plainBytes, 0, plainBytes.length);
                    byte[] encryptedData = cipher.doFinal(plainBytes);
                    Logger.log("发送AESData---->" + ByteUtils.bytesToHex(encryptedData, encryptedData.length));
                    byte[] ivPlusData = new byte[iv.length + encryptedData.length];
                    System.arraycopy(iv, 0, ivPlusData, 0, iv.length);
                    System.arraycopy(encryptedData, 0, ivPlusData, iv.length, encryptedData.length);

                    byte[] hmac = null;
                    try {
                        SecretKeySpec keySpecForMac = new SecretKeySpec(hmacKey, "HmacSHA256");
                        Mac mac = Mac.getInstance("HmacSHA256");
                        mac.init(keySpecForMac);
                        hmac = mac.doFinal(ivPlusData);
                    } catch (Exception e) {

                    }
                    Logger.log("发送hmac---->" + ByteUtils.bytesToHex(hmac, hmac.length));
                    byte[] finalData = new byte[7 + iv.length + encryptedData.length + hmac.length];
                    System.arraycopy(dataToSend, 0, finalData, 0, 7);
                    System.arraycopy(iv, 0, finalData, 7, iv.length);
                    System.arraycopy(encryptedData, 0, finalData, 7 + iv.length, encryptedData.length);
                    System.arraycopy(hmac, 0, finalData, 7 + iv.length + encryptedData.length, hmac.length);
                    dataToSend = finalData;
                } catch (Exception e) {
                    dataToSend = null;
                }
                if (dataToSend != null) {
                    dataToSend[4] = (byte) ((dataToSend.length - 6) >> 8);
                    dataToSend[5] = (byte) (dataToSend.length - 6);
                    sendBytes(dataToSend);
                }
            } else {
                sendBytes(dataToSend);
            }
        }
    }

    /**
     * TCP连接
     */
    public final void connect() {//不可建立重复连接
        if (connectionManager != null && connectionManager.isConnect()) {
            return;
        }
        if (connectState == STATE_CONNECTING) {
            return;
        }
        connectState = STATE_CONNECTING;
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int serverIp = wm.getDhcpInfo().serverAddress;
            int clientIp = wm.getDhcpInfo().ipAddress;
            String gateway = (serverIp & 0xFF) + "." + ((serverIp >> 8) & 0xFF) + "."
                    + ((serverIp >> 16) & 0xFF) + "." + (serverIp >> 24 & 0xFF);
            Logger.log("strIp---->" + gateway + "port---->" + port);
            //创建连接管理者,与满足TCP连接服务端连接条件
            connectionManager = OkSocket.open(new ConnectionInfo(gateway, port));
            //添加数据接收
            OkSocketOptions okOptions = connectionManager.getOption();
            OkSocketOptions.Builder builder = new OkSocketOptions.Builder(okOptions);
            builder.setConnectTimeoutSecond(10);
            builder.setReaderProtocol(new ReaderProtocol());
            connectionManager.option(builder.build());
            //添加监听（接收以及状态信息）
            connectionManager.registerReceiver(socketListener);
            //TCP连接服务端
            connectionManager.connect();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(e.getMessage());
        }
    }


    public final void sendBytes(byte[] data) {


        if ("Heartbeat".equals(currentRequest.getName()) && currentRequest.getFlags()[1] == 0) {
            lastHeartbeatTime = SystemClock.elapsedRealtime();
        }
        Logger.log("发送--->" + ByteUtils.bytesToHex(data, data.length));
        sendState = SENT;
        connectionManager.send(new ByteSendable(data));
    }

    public final void enqueueHeartbeat(int flag, int packetId) {
        ArrayList<WriteBean> params = new ArrayList<>();
        params.add(new WriteBean("time", (System.currentTimeMillis() / 1000 + "")));
        JSONObject param = new JSONObject();
        param.put("functionTag", "Heartbeat");
        param.put("list", params);
        TcpFrame frame = FrameFactory.createTcpFrame(this, param.toJSONString());
        frame.setFlags((byte) 0, (byte) flag);
        frame.setTransactionId(packetId);
        if (requestQueue.size() > 0) {
            requestQueue.add(1, frame);//加入请求队列
        } else {
            requestQueue.add(frame);
        }
        if (flag == DEFAULT_FLAG) {
            sendNextRequest();
        }
    }

    public void onDataReceived(byte[] header, byte[] data) {
        byte[] originData = data;
        byte[] aesDecryptedData = null;
        boolean isAesMode = encryptEnabled && aesKey != null && hmacKey != null;
        if (isAesMode) {
            try {
                aesDecryptedData = AesUtils.decrypt(aesKey, data, hmacKey);
                if (aesDecryptedData != null) {
                    header[4] = (byte) ((aesDecryptedData.length - 6) >> 8);
                    header[5] = (byte) (aesDecryptedData.length - 6);
                } else {
                    Logger.log("解密失败--->解密异常");
                }
            } catch (Exception e) {
                Logger.log("解密失败--->" + e.getMessage());
            }
        }
        data = (aesDecryptedData != null) ? aesDecryptedData : originData;
        Logger.log("接收--->" + ByteUtils.bytesToHex(header, header.length) + ByteUtils.bytesToHex(data, data.length));
        String frameIdHex = ByteUtils.bytesToHex(new byte[]{header[0], header[1]}, 2);
        int frameId = Integer.parseInt(frameIdHex, 16);
        if (currentRequest != null && frameId == currentRequest.transactionId && header[3] != 1) {
            currentRequest.handleResponse(data, data.length);
        } else {
            TcpFrame frame = null;
            String requestMethod = null;
            if (header[3] == 0) {
                if (data[0] == 0x42) {
                    if (data[1] == 0x04) {
                        requestMethod = "DeviceInfo";
                    } else if (data[1] == 0x05) {
                        requestMethod = "AffiliatedDeviceTcp";
                    }
                } else if (data[0] == 0x43) {
                    if (data[1] == 0x02) {
                        requestMethod = "GetHeartbeatTime";
                    }
                }
                if (TextUtils.isEmpty(requestMethod)) {
                    return;
                }
                Map resultMap = FrameFactory.getResultMap(this, requestMethod);
                frame = new TcpFrame(responseCallback, requestMethod, data, (List) resultMap.get("result"));
            } else if (header[3] == 1) {
                if (data[0] == 0x42) {
                    if (data[1] == 0x04) {
                        requestMethod = "DeviceInfo";
                    } else if (data[1] == 0x05) {
                        requestMethod = "AffiliatedDeviceTcp";
                    }
                } else if (data[0] == 0x43) {
                    if (data[1] == 0x02) {
                        requestMethod = "GetHeartbeatTime";
                    }
                }
                // 心跳请求：回复心跳
                if (data[0] == 0x43 && data[1] == 0x01) {
                    enqueueHeartbeat(1, frameId);
                    return;
                }
                if (TextUtils.isEmpty(requestMethod)) {
                    return;
                }
                Map resultMap = FrameFactory.getResultMap(this, requestMethod);
                frame = new TcpFrame(responseCallback, requestMethod, data, (List) resultMap.get("result"));
                frame.setFlags(frame.flags[0], (byte) 1);
            }
            if (frame != null) {
                frame.handleResponse(data, data.length);
            }
        }
    }
}
