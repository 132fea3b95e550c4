package com.selrobex.drasator.query;

/**
 * <p>A SPARQL update.</p>
 */
public interface UpdateQuery extends Query<Void> {
}
