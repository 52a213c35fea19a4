/*
 * Holds the settings that fastjson binds from JSON keys of the same names: sn, ssid, pwd, port,
 * deviceType and mTitle. The class is a Serializable holder with getters and setters only. It does
 * no checks or conversion, so callers must validate the values themselves.
 */
package com.zenlelia.uniplugin_module.mybean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ConnectTcpJsonBean implements Serializable {

    @JSONField(name = "sn")
    private String sn;

    @JSONField(name = "ssid")
    private String ssid;


    @JSONField(name = "pwd")
    private String pwd;


    /**
     * port and deviceType are primitive ints, so they stay 0 unless the JSON supplies them.
     * Callers cannot tell an absent key from an explicit 0.
     */
    @JSONField(name = "port")
    private int port;


    @JSONField(name = "deviceType")
    private int deviceType;


    @JSONField(name = "mTitle")
    private String mTitle;


    public int getDeviceType() {
        return deviceType;
    }

    public int getPort() {
        return port;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSn() {
        return sn;
    }

    public String getSsid() {
        return ssid;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }


}
