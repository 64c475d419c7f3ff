package com.qisi.plugin.request.model;

/**
 * The config server's envelope around a response body.
 */
public class ResultData<T> {

    /**
     * Gson fills this from the "data" key; it is null when that key is absent.
     */
    private T data;

    public T getData() {
        return data;
    }
}
