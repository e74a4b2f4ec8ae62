package ru.zenmevan.vk.devices;

/**
 * Marker type with no members; callers cast it to MainActivity before tracing.
 */
public interface ITraceError
{
}//class ITraceError
