/*
 * Holds the sn, mName and mTitle strings, which fastjson binds to and from JSON keys of the same
 * names. The class is a Serializable holder with getters and setters only, and it has no other
 * logic.
 */
package com.zenlelia.uniplugin_module.mybean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ConnectBleJsonBean implements Serializable {
    @JSONField(name = "sn")
    private String sn;
    @JSONField(name = "mName")
    private String mName;
    @JSONField(name = "mTitle")
    private String mTitle;

    public String getSn() {
        return sn;
    }

    public String getmName() {
        return mName;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }


}
