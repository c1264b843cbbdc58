/*
 * Any nonzero errCode, negative values included, makes isSuccess false.
 */
package com.calletro.ocvpnaio;

/**
 * The server's answer to account requests; errCode 0 means success.
 */
public class AioResult {
    public int errCode;

    public boolean isSuccess() {
        return errCode == 0;
    }
}
