package com.qh.tesla.ui;

/**
 * The user agreement as opened from the register page's agreement link; the same screen as
 * UserPrivacyActivity.
 */
public class UserProtocol extends UserPrivacyActivity {
}
