/*
 * Serializable bean that pairs a permissions string with a boolean outcome, mapped to JSON through
 * fastjson annotations.
 */
package com.zenlelia.distributed;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class PermissionResult implements Serializable {
    /**
     * The annotation fixes the JSON key for this field under fastjson, independent of the accessor
     * names.
     */
    @JSONField(name = "permissions")
    private String permissions;
    @JSONField(name = "result")
    private boolean result;

    /**
     * The no-argument form leaves both fields at defaults, null and false, until the setters fill
     * them.
     */
    public PermissionResult() {
    }

    public String getPermissions() {
        return this.permissions;
    }

    public boolean isResult() {
        return this.result;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public PermissionResult(String permissions, boolean result) {
        this.permissions = permissions;
        this.result = result;
    }
}
