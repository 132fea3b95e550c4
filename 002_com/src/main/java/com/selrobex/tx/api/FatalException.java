package com.selrobex.tx.api;

/** <p>A transaction failed in an unrecoverable way.</p> */
public class FatalException extends RuntimeException {
}
