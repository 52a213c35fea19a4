package protocol;

import com.zenlelia.uniplugin_module.mybean.ParamBean;

import java.util.List;

/**
 * FC03 读保持寄存器
 */
public class ReadRequest extends SocketRequest {
    public final int start;
    public final int count;
    private final List<ParamBean> params;

    public ReadRequest(int start, int count, String tag, int timeout, int type, List<ParamBean> params) {
        this.start = start;
        this.count = count;
        this.functionTag = tag;
        this.timeout = timeout;
        this.type = type;
        this.params = params;
    }

    public List<ParamBean> getParams() {
        return params;
    }

    @Override
    public byte[] toBytes() {
        return withCrc(new byte[]{(byte) code, 0x03, (byte) (start >> 8), (byte) start,
                (byte) (count >> 8), (byte) count, 0, 0});
    }

    @Override
    public void handleResponse(byte[] data, int len) {
        if (!checkRtuAnswer(data, len)) {
            return;
        }
        short[] registers = new short[(data[2] & 0xFF) / 2];
        for (int i = 0; i < registers.length && 4 + i * 2 < len; i++) {
            registers[i] = (short) ((data[3 + i * 2] & 0xFF) << 8 | (data[4 + i * 2] & 0xFF));
        }
        for (ParamBean param : params) {
            param.setValue(registers, param.getStartaddr() - start);
        }
        finish(true, 0, 0);
    }
}
