package protocol;

/**
 * FC16 写多个寄存器，应答为回显
 */
public class AckFrame extends SocketRequest {
    public final int start;
    private final short[] data;

    public AckFrame(int start, short[] data, String tag, int type) {
        this.start = start;
        this.data = data;
        this.functionTag = tag;
        this.type = type;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[9 + data.length * 2];
        frame[0] = (byte) code;
        frame[1] = 0x10;
        frame[2] = (byte) (start >> 8);
        frame[3] = (byte) start;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        frame[6] = (byte) (data.length * 2);
        for (int i = 0; i < data.length; i++) {
            frame[7 + i * 2] = (byte) (data[i] >> 8);
            frame[8 + i * 2] = (byte) data[i];
        }
        return withCrc(frame);
    }

    @Override
    public void handleResponse(byte[] answer, int len) {
        if (checkRtuAnswer(answer, len)) {
            finish(true, 0, 0);
        }
    }
}
