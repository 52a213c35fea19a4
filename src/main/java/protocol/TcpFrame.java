package protocol;

import com.zenlelia.uniplugin_module.mybean.TcpParamBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TCP帧: 事务号(2) + 标志(2) + 长度(2) + 帧体
 * 设备发出的帧体: [组][命令][状态][数据]
 */
public class TcpFrame extends SocketRequest {
    private static final AtomicInteger transactionCounter = new AtomicInteger();
    public int transactionId;
    public byte[] flags = new byte[]{0, 0};
    private final byte[] body;
    private final List<TcpParamBean> params;

    public TcpFrame(RequestCallback callback, String tag, byte[] body, List<TcpParamBean> resultParams) {
        this.callback = callback;
        this.functionTag = tag;
        this.body = body;
        this.params = resultParams != null ? resultParams : new ArrayList<TcpParamBean>();
        this.transactionId = nextTransactionId();
    }

    public static int nextTransactionId() {
        return transactionCounter.incrementAndGet() & 0xFFFF;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public byte[] getFlags() {
        return flags;
    }

    public void setFlags(byte flag0, byte flag1) {
        flags = new byte[]{flag0, flag1};
    }

    public List<TcpParamBean> getParams() {
        return params;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[6 + body.length];
        frame[0] = (byte) (transactionId >> 8);
        frame[1] = (byte) transactionId;
        frame[2] = flags[0];
        frame[3] = flags[1];
        frame[4] = (byte) (body.length >> 8);
        frame[5] = (byte) body.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    @Override
    public void handleResponse(byte[] data, int len) {
        if (len < 3) {
            finish(false, -1, ERROR_NO_ANSWER);
        } else if (data[2] != 0) {
            finish(true, data[2] & 0xFF, data[2] & 0xFF);
        } else {
            handlePayload(Arrays.copyOfRange(data, 3, len));
        }
    }

    protected void handlePayload(byte[] payload) {
        for (TcpParamBean param : params) {
            param.setValue(payload, param.getStartaddr());
        }
        finish(true, 0, 0);
    }
}
