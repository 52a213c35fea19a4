package com.zenlelia.uniplugin_module.service;

import android.app.Service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import event.BusEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 服务把结果以 BusEvent("callBack", {tag, code, msg, data, modbus_id}) 交给模块
 */
public abstract class BaseService extends Service {

    public void dispatch(String tag, int code, String msg) {
        dispatch(tag, code, msg, null, null);
    }

    public void dispatch(String tag, int code, String msg, String modbusId) {
        dispatch(tag, code, msg, null, modbusId);
    }

    public void dispatch(String tag, List data, String modbusId) {
        dispatch(tag, 1, "", data, modbusId);
    }

    private void dispatch(String tag, int code, String msg, List data, String modbusId) {
        JSONObject result = new JSONObject();
        result.put("tag", tag);
        result.put("code", code);
        result.put("msg", msg);
        if (data != null) {
            result.put("data", data);
        }
        if (modbusId != null) {
            result.put("modbus_id", modbusId);
        }
        EventBus.getDefault().post(new BusEvent<>("callBack", result));
    }
}
