// Stand-in for the Aliyun player SDK (not served): error codes.
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_UNKNOWN, ERROR_DATASOURCE_EMPTYURL
}
