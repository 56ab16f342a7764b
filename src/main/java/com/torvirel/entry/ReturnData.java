package com.torvirel.entry;

/**
 * The TV assistant's answer: success, and data, which for checkcast is a JSON string.
 */
public class ReturnData {
    private boolean success;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
