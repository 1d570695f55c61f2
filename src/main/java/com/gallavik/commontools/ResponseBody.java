/*
 * Carries a server "ret" code and optional data; success means ret from 200 to 299.
 */
package com.gallavik.commontools;

public class ResponseBody<T> {

    int ret;
    T data;

    public ResponseBody(int ret, T data) {
        this.ret = ret;
        this.data = data;
    }

    public boolean isSuccess() {
        return this.ret >= 200 && this.ret < 300;
    }

    public T getData() {
        return this.data;
    }
}
