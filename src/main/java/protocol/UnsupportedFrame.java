package protocol;

/**
 * 没有定义文件的TCP帧: 帧体由调用方给出，应答只表示成功或失败
 */
public class UnsupportedFrame extends TcpFrame {
    public UnsupportedFrame(String tag, byte[] body) {
        super(null, tag, body, null);
    }
}
