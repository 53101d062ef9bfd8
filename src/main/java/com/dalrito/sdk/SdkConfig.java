package com.dalrito.sdk;

/**
 * The SDK's configuration as {@link SdkApi#getConfig()} hands it out; {@link RemoteConfig} is it.
 */
public interface SdkConfig {
}
