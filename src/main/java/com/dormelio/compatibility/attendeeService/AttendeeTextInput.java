package com.dormelio.compatibility.attendeeService;

/**
 * Marks the receiver of a text feed's subscriber input, as registered with
 * {@link AttendeeService#registerTextModule}.
 */
public interface AttendeeTextInput
{
}
