// Stand-in for the Lelink cast SDK (not served): bind result.
package com.hpplay.sdk.source.api;

public interface IBindSdkListener {
    void onBindCallback(boolean success);
}
