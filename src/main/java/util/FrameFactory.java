package util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.zenlelia.uniplugin_module.BleModule;
import com.zenlelia.uniplugin_module.mybean.ParamBean;
import com.zenlelia.uniplugin_module.mybean.SendFc16JsonBean;
import com.zenlelia.uniplugin_module.mybean.TcpParamBean;
import com.zenlelia.uniplugin_module.mybean.WriteBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.SdkManager;
import protocol.AckFrame;
import protocol.ParamFrame;
import protocol.ReadRequest;
import protocol.SocketRequest;
import protocol.TcpFrame;
import protocol.UnsupportedFrame;
import protocol.WrapperFrame;

/**
 * 按 assets/tcp 与 assets/rtu 中的定义生成TCP帧
 */
public class FrameFactory {

    //定义文件 tcp/<functionTag>.json: code, request, result；没有定义时返回空Map
    public static Map getResultMap(Context context, String functionTag) {
        Map<String, Object> map = new HashMap<>();
        // Each call parses the file again, so callers get fresh beans they may modify.
        try (InputStream in = context.getAssets().open("tcp/" + functionTag + ".json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONObject definition = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            map.put("code", definition.getString("code"));
            map.put("request", definition.getJSONArray("request").toJavaList(TcpParamBean.class));
            map.put("result", definition.getJSONArray("result").toJavaList(TcpParamBean.class));
        } catch (IOException e) {
            Logger.log("没有定义---->" + functionTag);
        }
        return map;
    }

    /**
     * The body is the 2-byte definition code, high byte first, followed by a payload as long as
     * the furthest startaddr + addrlen. Example: code "0102" with params (0,4) and (6,2) gives
     * 0x01 0x02 followed by 8 payload bytes. Params without a matching value stay zero, and only
     * the first value with the same name is used.
     */
    public static TcpFrame createTcpFrame(Context context, String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        Map definition = getResultMap(context, bean.getFunctionTag());
        if (definition.isEmpty()) {
            return null;
        }
        List<TcpParamBean> request = (List<TcpParamBean>) definition.get("request");
        int payloadLength = 0;
        for (TcpParamBean param : request) {
            payloadLength = Math.max(payloadLength, param.getStartaddr() + param.getAddrlen());
        }
        byte[] body = new byte[2 + payloadLength];
        int code = Integer.parseInt((String) definition.get("code"), 16);
        body[0] = (byte) (code >> 8);
        body[1] = (byte) code;
        for (TcpParamBean param : request) {
            if (bean.getList() == null) {
                break;
            }
            for (WriteBean writeBean : bean.getList()) {
                if (param.getName().equals(writeBean.getName())) {
                    param.setWriteData(writeBean.getValue());
                    byte[] data = param.getWriteData();
                    if (data != null) {
                        // Encoded values longer than addrlen are cut to addrlen bytes.
                        System.arraycopy(data, 0, body, 2 + param.getStartaddr(), Math.min(data.length, param.getAddrlen()));
                    } else if (!TextUtils.isEmpty(writeBean.getValue())) {
                        // An empty value leaves zeros. Only a non-empty value that fails to encode
                        // rejects the whole frame.
                        return null;//值无法编码，不发送
                    }
                    break;
                }
            }
        }
        TcpFrame frame = new TcpFrame(null, bean.getFunctionTag(), body, (List<TcpParamBean>) definition.get("result"));
        if (!TextUtils.isEmpty(bean.getModbus_id())) {
            // modbus_id must be a decimal number that fits in a short, otherwise parsing throws.
            frame.setModbusId(Short.parseShort(bean.getModbus_id()));
        }
        return frame;
    }

    //帧体为params中的十六进制数据
    public static TcpFrame createTcpJsonFrame(String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        return new UnsupportedFrame(bean.getFunctionTag(), ByteUtils.hexToBytes(bean.getParams()));
    }

    /**
     * Builds one read from the first param's address to the end of the last, with a 3000 ms
     * timeout. Params must be listed in ascending address order. Example: first at 4096 and last
     * at 4108 with length 2 gives 14 registers.
     */
    public static TcpFrame create03RtuFrame(Context context, String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        List<ParamBean> params = BleModule.loadRtuParams(context, bean.getFunctionTag());
        if (params == null || params.isEmpty()) {
            return null;
        }
        ParamBean first = params.get(0);
        ParamBean last = params.get(params.size() - 1);
        ReadRequest request = new ReadRequest(first.getStartaddr(), last.getStartaddr() + last.getAddrlen() - first.getStartaddr(),
                bean.getFunctionTag(), 3000, 0, params);
        return new ParamFrame(withModbusId(request, bean));
    }

    /**
     * The register array spans from the first param's address to the end of the last. Values are
     * matched by startaddr, and registers with no value are sent as 0. Returns null when there is
     * no definition or no list.
     */
    public static TcpFrame create16RtuFrame(Context context, String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        List<ParamBean> params = BleModule.loadRtuParams(context, bean.getFunctionTag());
        if (params == null || params.isEmpty() || bean.getList() == null) {
            return null;
        }
        int start = params.get(0).getStartaddr();
        ParamBean last = params.get(params.size() - 1);
        short[] data = new short[last.getStartaddr() + last.getAddrlen() - start];
        for (ParamBean param : params) {
            for (WriteBean writeBean : bean.getList()) {
                if (param.getStartaddr() == writeBean.getStartaddr()) {
                    param.setWriteData(writeBean.getValue());
                    short[] paramData = param.getWriteData();
                    if (paramData != null) {
                        System.arraycopy(paramData, 0, data, param.getStartaddr() - start, paramData.length);
                    }
                    break;
                }
            }
        }
        return new WrapperFrame(withModbusId(new AckFrame(start, data, bean.getFunctionTag(), 0), bean));
    }

    /**
     * Grouping into several reads is left to BleModule. The list is empty when the tag has no
     * params.
     */
    public static List<TcpFrame> create03MutiFrames(Context context, String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        List<ParamBean> params = BleModule.loadRtuParams(context, bean.getFunctionTag());
        List<TcpFrame> frames = new ArrayList<>();
        if (params != null && !params.isEmpty()) {
            for (SocketRequest request : BleModule.groupFc03Frames(params, bean.getFunctionTag(), bean.getModbus_id())) {
                frames.add(new ParamFrame((ReadRequest) request));
            }
        }
        return frames;
    }

    /**
     * The list is empty when there are no params or no values to write.
     */
    public static List<TcpFrame> create16MutiFrames(Context context, String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        List<ParamBean> params = BleModule.loadRtuParams(context, bean.getFunctionTag());
        List<TcpFrame> frames = new ArrayList<>();
        if (params != null && !params.isEmpty() && bean.getList() != null && !bean.getList().isEmpty()) {
            for (SocketRequest request : BleModule.groupFc16Frames(params, bean.getList(), bean.getFunctionTag(), bean.getModbus_id())) {
                frames.add(new WrapperFrame(request));
            }
        }
        return frames;
    }

    //每个条目一帧，序号从firstIndex开始，最后一帧应答后统一回调
    public static List<TcpFrame> createCommunicationQualityFrames(int firstIndex, String json) {
        SendFc16JsonBean bean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        List<TcpFrame> frames = new ArrayList<>();
        int count = bean.getList() == null ? 0 : bean.getList().size();
        for (int i = 0; i < count; i++) {
            // Only the number of entries is used; each frame carries just its own index.
            List<WriteBean> index = new ArrayList<>();
            index.add(new WriteBean("index", String.valueOf(firstIndex + i)));
            JSONObject frameJson = new JSONObject();
            frameJson.put("functionTag", bean.getFunctionTag());
            frameJson.put("list", index);
            TcpFrame frame = createTcpFrame(SdkManager.instance.application, frameJson.toJSONString());
            if (frame != null) {
                // Type 1 marks the first frame, 2 the middle ones and 0 the last; a single entry
                // gets 0. Example: three entries give 1, 2, 0.
                frame.type = i == count - 1 ? 0 : (i == 0 ? 1 : 2);
                frames.add(frame);
            }
        }
        return frames;
    }

    /**
     * Applies modbus_id when present, with the same parsing rule as createTcpFrame.
     */
    private static <T extends SocketRequest> T withModbusId(T request, SendFc16JsonBean bean) {
        if (!TextUtils.isEmpty(bean.getModbus_id())) {
            request.setModbusId(Short.parseShort(bean.getModbus_id()));
        }
        return request;
    }
}
