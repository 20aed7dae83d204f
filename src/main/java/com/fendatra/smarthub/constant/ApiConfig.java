/*
 * Holds asset URLs for the bundled service agreement and privacy policy HTML pages.
 */
package com.fendatra.smarthub.constant;

public interface ApiConfig {

    // 软件服务协议:
    String SERVICE_HTML_URL = "file:///android_asset/aibox_service_agreement.html";
    // 隐私条约:
    String PRIVACY_HTML_URL = "file:///android_asset/aibox_privacy_policy.html";

}
