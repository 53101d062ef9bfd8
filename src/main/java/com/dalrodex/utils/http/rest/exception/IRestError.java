/*
 * Contract exposing a numeric error code and message for REST failures.
 */
package com.dalrodex.utils.http.rest.exception;

public interface IRestError {
    int getErrorCode();

    String getErrorMsg();
}
