/*
 * Carries one write request: a name or start address paired with the string value to write, mapped
 * to the JSON keys name, startaddr and value.
 */
package com.zenlelia.uniplugin_module.mybean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class WriteBean implements Serializable {

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "startaddr")
    private int startaddr;

    @JSONField(name = "value")
    private String value;

    public WriteBean() {

    }

    public String getName() {
        return name;
    }

    public int getStartaddr() {
        return startaddr;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartaddr(int startaddr) {
        this.startaddr = startaddr;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Builds a request addressed by start address; name stays null.
     */
    public WriteBean(int startaddr, String value) {
        this.startaddr = startaddr;
        this.value = value;
    }

    /**
     * Builds a request addressed by name; startaddr stays 0.
     */
    public WriteBean(String name, String value){
        this.name = name;
        this.value = value;
    }

}
