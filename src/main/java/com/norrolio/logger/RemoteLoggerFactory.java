package com.norrolio.logger;

import norrolio.common.logger.AndroidRemoteLogger;

/**
 * Gives the Android remote logger, the one PlatformRemoteLogger of this platform.
 */
public class RemoteLoggerFactory implements RemoteLoggerServices
{
    @Override
    public PlatformRemoteLogger getRemoteLogger()
    {
        // Holds no state; each call defers to AndroidRemoteLogger.getInstance.
        return AndroidRemoteLogger.getInstance();
    }
}
