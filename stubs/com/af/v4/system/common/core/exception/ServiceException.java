package com.af.v4.system.common.core.exception;

/**
 * Stand-in for the framework core's ServiceException, which no registry serves.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
