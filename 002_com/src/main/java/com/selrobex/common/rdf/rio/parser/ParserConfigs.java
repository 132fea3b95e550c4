package com.selrobex.common.rdf.rio.parser;

import com.google.common.collect.ImmutableList;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.BasicParserSettings;

/** <p>Creates parser configurations from options.</p> */
public final class ParserConfigs {
	/**
	 * Only these boolean settings can be set from options; any other option is ignored.
	 */
	private static final ImmutableList<RioSetting<Boolean>> SETTINGS = ImmutableList.of(
		BasicParserSettings.VERIFY_DATATYPE_VALUES, BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES, BasicParserSettings.NORMALIZE_DATATYPE_VALUES,
		BasicParserSettings.VERIFY_LANGUAGE_TAGS, BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES, BasicParserSettings.NORMALIZE_LANGUAGE_TAGS,
		BasicParserSettings.VERIFY_RELATIVE_URIS, BasicParserSettings.VERIFY_URI_SYNTAX, BasicParserSettings.PRESERVE_BNODE_IDS);

	private ParserConfigs() {
	}

	/**
	 * A parser configuration with Sesame's defaults, except for each boolean option named by the key of one of Sesame's
	 * {@link BasicParserSettings} (e.g. {@code org.openrdf.rio.verifydatatypevalues}); its value may be a Boolean or a String.
	 */
	public static ParserConfig create(final Options theOptions) {
		final ParserConfig aConfig = new ParserConfig();

		for (Option<Object> aOption : theOptions) {
			SETTINGS.stream()
			        .filter(theSetting -> theSetting.getKey().equals(aOption.getName()))
			        .forEach(theSetting -> aConfig.set(theSetting, Boolean.valueOf(String.valueOf(theOptions.get(aOption)))));
		}

		return aConfig;
	}
}
