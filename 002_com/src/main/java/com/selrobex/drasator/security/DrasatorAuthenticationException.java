package com.selrobex.drasator.security;

/**
 * <p>The credentials of a request could not be verified (401).</p>
 */
public class DrasatorAuthenticationException extends RuntimeException {
}
