// Stand-in for the Sunmi printer SDK's com.sunmi.controller.ICallback (the SDK is not on the
// registries reachable here). It declares only the callbacks the app implements.
package com.sunmi.controller;

public interface ICallback {

    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);
}
