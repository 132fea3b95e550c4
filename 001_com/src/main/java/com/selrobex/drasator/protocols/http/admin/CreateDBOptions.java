/*
 * Carries the settings for creating a database: a name, a MetadataOptions bundle, a flat list of
 * file entries and a copy-to-server flag, and is turned into JSON by the inherited Gson methods.
 * The constructor flattens a list of maps into FileEntry pairs, and dbname stays null until
 * setDBName is called.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * <p>Options wrapper for creating new databases.</p>
 */
public final class CreateDBOptions extends JsonOptionsObject {
	private String dbname;
	private MetadataOptions options;
	private List<FileEntry> files;
	private boolean copyToServer;

	public CreateDBOptions(final MetadataOptions options, final List<Map<String, String>> filesMap, final boolean theCopyToServer) {
		this.options = options;
		this.copyToServer = theCopyToServer;
		files = Lists.newArrayList();
		// Each map may hold several entries, and every key/value pair becomes one FileEntry, so
		// [{a: x, b: y}, {c: z}] yields three entries in the maps' iteration order.
		for (Map<String, String> aMap : filesMap) {
			for (Map.Entry<String, String> anEntry : aMap.entrySet()) {
				files.add(new FileEntry(anEntry.getKey(), anEntry.getValue()));
			}
		}
	}

	public boolean isCopyToServer() {
		return copyToServer;
	}

	public void setCopyToServer(final boolean theCopyToServer) {
		this.copyToServer = theCopyToServer;
	}

	public String getDBName() {
		return dbname;
	}

	public void setDBName(final String dbname) {
		this.dbname = dbname;
	}

	public MetadataOptions getOptions() {
		return options;
	}

	public void setOptions(final MetadataOptions options) {
		this.options = options;
	}

	public List<FileEntry> getFiles() {
		return files;
	}

	public void setFiles(final List<FileEntry> files) {
		this.files = files;
	}

	/**
	 * Pairs a file name with its context string, one per key/value pair taken from the
	 * constructor's maps.
	 */
	public static final class FileEntry {
		private String filename;
		private String context;

		public FileEntry(final String filename, final String context) {
			this.filename = filename;
			this.context = context;
		}

		public String getFilename() {
			return this.filename;
		}

		public void setFilename(final String filename) {
			this.filename = filename;
		}

		public String getContext() {
			return this.context;
		}

		public void setContext(final String context) {
			this.context = context;
		}
	}
}
