package com.norrolio.logger;

/**
 * What RemoteLogger.getFactory() hands out: access to the platform's remote logger.
 */
public interface RemoteLoggerServices
{
    /**
     * Implemented per platform; on Android by RemoteLoggerFactory.
     */
    PlatformRemoteLogger getRemoteLogger();
}
