package com.selrobex.drasator.server;

/** <p>The settings of a connection are invalid (400).</p> */
public class InvalidConnectionConfigurationException extends RuntimeException {
}
