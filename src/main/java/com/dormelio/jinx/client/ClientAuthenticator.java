package com.dormelio.jinx.client;

/**
 * A caller supplied authenticator used to verify a data key.
 *
 * <p>Description: Handed to {@link OnlineClient#call OnlineClient.call()}
 * and kept by the {@link Dialer Dialer}. The hello of a {@link Caller Caller}
 * carries no data key, so no method of it is asked for.</p>
 *
 ***********************************************************************************************************************
 */

public interface ClientAuthenticator
{
}
