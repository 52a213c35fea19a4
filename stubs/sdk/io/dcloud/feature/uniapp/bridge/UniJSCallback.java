// Stand-in for the uni-app SDK (io.dcloud): a JavaScript callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
