package com.qh.tesla.ui;

/**
 * The user agreement (用户协议), opened from the login pages and the privacy dialog: the licence and
 * service agreement that PrivacyActivity shows.
 */
public class UserPrivacyActivity extends PrivacyActivity {
}
