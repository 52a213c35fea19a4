package com.zenlelia.uniplugin_module.mybean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class NFCJsonBean implements Serializable {
    @JSONField(name = "title")
    private String title;
    @JSONField(name = "tips")
    private String tips;

    public String getTitle() {
        return title;
    }

    public String getTips() {
        return tips;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }
}
