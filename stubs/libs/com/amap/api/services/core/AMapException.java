// Stand-in for the AMap SDK: the error the blocking search calls throw.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final String AMAP_CLIENT_INVALID_PARAMETER = "无效的参数 - IllegalArgumentException";

    public AMapException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
