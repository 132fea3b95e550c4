package com.selrobex.drasator;

import com.google.inject.AbstractModule;

/**
 * <p>Base class of the server's own {@link DrasatorModule modules}.</p>
 */
public abstract class AbstractDrasatorModule extends AbstractModule implements DrasatorModule {
}
