package com.selrobex.tx.api;

/** <p>A transaction was rolled back where a commit was expected.</p> */
public class HeuristicRollbackException extends RuntimeException {
}
