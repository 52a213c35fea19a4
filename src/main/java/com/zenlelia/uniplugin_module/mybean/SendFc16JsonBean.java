/*
 * Holds a request that fastjson binds from JSON: a functionTag, a params string, a modbus_id and a
 * list of WriteBean entries. The class has only getters and setters. It does not check that list
 * or any other field is present, so each can stay null.
 */
package com.zenlelia.uniplugin_module.mybean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class SendFc16JsonBean implements Serializable {
    // 对应JSON中的"functionTag"
    @JSONField(name = "functionTag")
    private String functionTag;

    @JSONField(name = "params")
    private String params;

    // 对应JSON中的"list" -> WriteBean集合
    @JSONField(name = "list")
    private List<WriteBean> list;

    /**
     * modbus_id is kept as a String, not a number, so any numeric conversion is left to whoever
     * reads it.
     */
    @JSONField(name = "modbus_id")
    private String modbus_id;

    public String getFunctionTag() {
        return functionTag;
    }

    public List<WriteBean> getList() {
        return list;
    }

    public String getModbus_id() {
        return modbus_id;
    }

    public String getParams() {
        return params;
    }

    public void setFunctionTag(String functionTag) {
        this.functionTag = functionTag;
    }

    public void setList(List<WriteBean> list) {
        this.list = list;
    }

    public void setModbus_id(String modbus_id) {
        this.modbus_id = modbus_id;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
