/*
 * Checked exception for SDK failures, constructible only from this package.
 */
package com.brirotra.esbsdk.mq;

public class SdkException extends Exception {

    SdkException(String message){
        super(message);
    }

    SdkException(String message, Throwable cause){
        super(message, cause);
    }
}
