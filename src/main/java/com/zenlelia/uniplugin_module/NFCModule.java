/*
 * Lets uni-app JavaScript check NFC availability and read a card through NfcReaderActivity. The
 * caller registers a callback with initNFCModule, which also creates the shared resultJson.
 * startReadNfc checks the adapter, parses the request JSON and launches the reader, whose result
 * returns through onActivityResult under request code 251. Each reply reuses the same object,
 * tagged with the method name and a string code of "1" for success or "0" for failure.
 */
package com.zenlelia.uniplugin_module;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.zenlelia.uniplugin_module.mybean.NFCJsonBean;
import com.zenlelia.uniplugin_module.ui.NfcReaderActivity;

import util.Logger;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class NFCModule extends UniModule {
    /**
     * Kept alive on each send, so one registration receives every later result.
     */
    public UniJSCallback resultCallback;
    public JSONObject resultJson;

    /**
     * 校验Nfc状态
     * 0手机没有Nfc功能
     * 1没开NFC，去开启
     * 2有NFC功能，并且已经开启
     */
    @UniJSMethod(uiThread = false)
    public int checkNfcStatus() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mUniSDKInstance.getContext());
        if (nfcAdapter == null) {
            //手机没有NFC功能
            return 0;
        } else {
            //没开NFC，去开启
            if (!nfcAdapter.isEnabled()) return 1;
            return 2;
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCallback(UniJSCallback callback) {
        resultCallback = callback;
        // resultJson is created only by initNFCModule, so calling this first stores the callback
        // but its confirmation is dropped.
        sendResult("setCallback", "1", "");
    }

    @UniJSMethod(uiThread = false)
    public void initNFCModule(UniJSCallback callback) {
        resultCallback = callback;
        if (resultJson == null) {
            resultJson = new JSONObject();
        }
        sendResult("initNFCModule", "1", "");
    }

    @UniJSMethod(uiThread = false)
    public void startReadNfc(String nfcInfo) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mUniSDKInstance.getContext());
        if (nfcAdapter == null) {
            // Failures send code "0" with the reason in msg: "0" when there is no adapter, "1"
            // when NFC is switched off, "12" when the request text cannot be parsed.
            sendResult("startReadNfc", "0", "0");
            //手机没有NFC功能
            return;
        } else {
            //没开NFC，去开启
            if (!nfcAdapter.isEnabled()) {
                sendResult("startReadNfc", "0", "1");
                return;
            }
        }
        NFCJsonBean mBean;
        try {
            // Any parse exception is mapped to a null bean and so to the "12" reply.
            mBean = JSON.parseObject(nfcInfo, NFCJsonBean.class, Feature.OrderedField);
        } catch (Exception e) {
            mBean = null;
        }
        if (mBean == null) {
            sendResult("startReadNfc", "0", "12");
            return;
        }
        // Only title and tips from the bean are passed to the reader; the launch cast requires the
        // instance context to be an Activity.
        Intent intent = new Intent(mUniSDKInstance.getContext(), NfcReaderActivity.class);
        intent.putExtra("title", mBean.getTitle());
        intent.putExtra("tips", mBean.getTips());
        //启动NFC读卡页面
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 251);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 251) {
            //返回扫卡结果
            if (resultCode == Activity.RESULT_OK) {
                //获取NFC error 信息
                String code = data.getStringExtra("code");
                // A code of "0" from the reader means failure with the reader's msg; any other
                // value, including a missing code, is treated as success.
                if ("0".equals(code)) {
                    sendResult("startReadNfc", "0", data.getStringExtra("msg"));
                } else {
                    String json = data.getStringExtra("json");
                    if (resultJson != null && resultCallback != null) {
                        resultJson.clear();
                        resultJson.put("tag", "startReadNfc");
                        resultJson.put("code", "1");
                        // The card JSON goes out as a string under data, with no msg field.
                        resultJson.put("data", json);
                        resultCallback.invokeAndKeepAlive(resultJson);
                        Logger.log("<----" + resultJson.toJSONString());
                    }
                }
            } else {
                //NFC 返回错误
                sendResult("startReadNfc", "0", "18");
            }
        }
    }

    /**
     * Clears the shared object before filling it, so fields from the previous reply do not carry
     * over; sends nothing until both the object and the callback exist.
     */
    public final void sendResult(String tag, String code, String msg) {
        if (resultJson != null && resultCallback != null) {
            resultJson.clear();
            resultJson.put("tag", tag);
            resultJson.put("code", code);
            resultJson.put("msg", msg);
            resultCallback.invokeAndKeepAlive(resultJson);
            Logger.log("<----" + resultJson.toJSONString());
        }
    }
}
