package com.selrobex.tx.api;

/** <p>A transaction was partly committed and partly rolled back.</p> */
public class HeuristicMixedException extends RuntimeException {
}
