package protocol;

import util.ByteUtils;

/**
 * 所有请求帧的基类
 * type: 0 单帧或最后一帧, 1 第一帧, 2 后续帧
 */
public abstract class SocketRequest {
    //超时或应答无效(CRC错误)
    public static final int ERROR_NO_ANSWER = 19;

    public interface RequestCallback {
        void onResult(SocketRequest frame, boolean isSuccess, int responseState, int errorCode);
    }

    public String functionTag;
    //Modbus从站地址
    public short code = 1;
    public int type;
    public int timeout = 3000;
    public RequestCallback callback;

    public String getName() {
        return functionTag;
    }

    public void setModbusId(short modbusId) {
        this.code = modbusId;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public int getRemainingCount() {
        return type == 0 ? 0 : 1;
    }

    public abstract byte[] toBytes();

    public abstract void handleResponse(byte[] data, int len);

    protected final void finish(boolean isSuccess, int responseState, int errorCode) {
        RequestCallback cb = callback;
        if (cb != null) {
            cb.onResult(this, isSuccess, responseState, errorCode);
        }
    }

    //RTU帧: 数据 + CRC(低字节在前)
    protected static byte[] withCrc(byte[] frame) {
        int crc = ByteUtils.crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    //校验RTU应答，CRC错误或异常应答时直接回调结果
    protected final boolean checkRtuAnswer(byte[] data, int len) {
        if (len < 5 || ByteUtils.crc16(data, len - 2) != ((data[len - 2] & 0xFF) | (data[len - 1] & 0xFF) << 8)) {
            finish(false, -1, ERROR_NO_ANSWER);
            return false;
        }
        if ((data[1] & 0x80) != 0) {
            finish(true, data[2] & 0xFF, data[2] & 0xFF);
            return false;
        }
        return true;
    }
}
