package protocol;

/**
 * 经TCP透传的RTU帧，设备应答: [地址][功能码][状态][RTU应答]
 */
public class WrapperFrame extends TcpFrame {
    private final SocketRequest inner;

    public WrapperFrame(SocketRequest inner) {
        super(null, inner.getName(), inner.toBytes(), null);
        this.inner = inner;
        this.code = inner.code;
        this.type = inner.type;
        this.timeout = inner.timeout;
    }

    public SocketRequest getInner() {
        return inner;
    }

    @Override
    protected void handlePayload(byte[] payload) {
        inner.setCallback(new RequestCallback() {
            @Override
            public void onResult(SocketRequest frame, boolean isSuccess, int responseState, int errorCode) {
                finish(isSuccess, responseState, errorCode);
            }
        });
        inner.handleResponse(payload, payload.length);
    }
}
