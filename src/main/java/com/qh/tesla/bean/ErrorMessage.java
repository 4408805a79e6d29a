/*
 * Parsed from a failed response body. DownloadManager shows error_description on a failed stream
 * request when it is present, and otherwise falls back to the throwable's text.
 */
package com.qh.tesla.bean;

/**
 * Error body of the server (OAuth style).
 */
public class ErrorMessage {
    private String error_description;
    private String exception;

    public String getError_description() { return error_description; }
    public void setError_description(String error_description) { this.error_description = error_description; }
    public String getException() { return exception; }
    public void setException(String exception) { this.exception = exception; }
}
