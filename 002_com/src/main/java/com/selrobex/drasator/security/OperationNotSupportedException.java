package com.selrobex.drasator.security;

/**
 * <p>The operation is not supported by this server (500).</p>
 */
public class OperationNotSupportedException extends RuntimeException {
}
