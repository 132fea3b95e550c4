/*
 * Holds the string names shared by the admin HTTP code: the ADMIN root segment, collection and
 * operation names, JSON keys, status words and a few header names. Fields of an interface are
 * implicitly public, static and final, so any class that implements it can use these names
 * unqualified.
 */
package com.selrobex.drasator.protocols.http;

/**
 * Some values appear under two names, such as OP_ENABLED and KEY_ENABLED ("enabled"), OP_SUPERUSER
 * and KEY_SUPERUSER ("superuser"), COLLECTION_ROLES and KEY_ROLES ("roles"), and COLLECTION_PERM
 * and KEY_PERMISSIONS ("permissions"). Code that compares strings cannot tell such pairs apart.
 */
public interface HTTPAdminProtocolConsts {
	/**
	 * Accessible as /admin/...
	 */
	public String ADMIN = "admin";
	
	/**
	 * Collection Names.
	 */
	public String COLLECTION_DBS = "databases";
	public String COLLECTION_USERS = "users";
	public String COLLECTION_ROLES = "roles";	
	public String COLLECTION_PERM = "permissions";
	public String COLLECTION_QUERIES = "queries";
	public String COLLECTION_FUNCTIONS = "functions";
	
	public String COLLECTION_SERVER_PROPERTIES = "properties";	
	public String COLLECTION_CONFIG_PROPERTIES = "config_properties";

	public String COLLECTION_FILEKEY_LIST = "filekey_list";

	public String STORED = "stored";

	public String TO = "to";
	public String FROM = "from";

	public String FORCE = "force";

	public String USER = "user";
	public String ROLE = "role";

	public String EFFECTIVE = "effective";			

	public String OP_DELETE = "delete";

	/**
	 * Operations on database (offline/online/optimize) or impex(backup/restore)
	 */
	public String OP_OPTIMIZE = "optimize";
	public String OP_ONLINE = "online";
	public String OP_OFFLINE = "offline";
	public String OP_OPTIONS = "options";
	public String OP_DATABASE = "database";
	public String OP_BACKUP = "backup";
	public String OP_BACKUP_ALL = "backup_all";
	public String OP_RESTORE = "restore";
	public String OP_RESTORE_ALL = "restore_all";
	public String OP_REPAIR = "repair";
	public String OP_VERIFY = "verify";
    
    /**
     * Encryption
     */
    public String OP_ENCRYPTION = "encryption";
    /**
     * The two passphrase values are in header form, with an X- prefix and capitals, unlike the
     * lowercase segment names around them.
     */
    public String ENCRYPTION_PASSPHRASS = "X-ACCESS-PASSPHRASE";
	public String ENCRYPTION_NEW_PASSPHRASS = "X-NEW-PASSPHRASE";
    public String ENCRYPTION_DATAKEYS = "encrypt_data_keys";
    public String ENCRYPTION_DATA = "encrypt_data";
	
	

	public String OP_CHANGEPWD = "pwd";	
		
	public String OP_ENABLED = "enabled";
	public String OP_SUPERUSER = "superuser";
	public String OP_SHUTDOWN = "shutdown";
	public String OP_IS_VALID = "valid";
	public String KEY_ENABLED = "enabled";
	public String KEY_SUPERUSER = "superuser";
	public String KEY_ROLES = "roles";
	public String KEY_PERMISSIONS = "permissions";
	public String KEY_USERNAME = "username";
	public String KEY_PASSWORD = "password";
	public String KEY_ROLENAME = "rolename";
	public String STATUS = "status";
	public String NAME = "name";
	
	public String HEALTH_CHECK = "healthcheck";
	public String ALIVE_CHECK = "alive";
	
	/**
	 * Header name with the same SD- prefix as the headers in HTTPProtocolConsts.
	 */
	public String HEADER_ADMIN_TX="SD-Admin-TxId";

}
