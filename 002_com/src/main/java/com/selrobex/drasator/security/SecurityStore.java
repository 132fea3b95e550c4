package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.krb5.Krb5AuthenticationToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The users, roles and permissions of the server, saved as JSON in {@code security.json} under the system directory, with
 * their managers and the Shiro realm that authenticates and authorizes against them. Passwords are kept as salted, iterated
 * SHA-256 hashes.</p>
 */
public final class SecurityStore {
	private static final Logger LOGGER = LoggerFactory.getLogger(SecurityStore.class);
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Used both for hashing and by the realm's matcher; changing it makes every stored hash fail
	 * to match.
	 */
	private static final int ITERATIONS = 1024;
	/**
	 * The superuser kept only in memory while security is disabled; it is never saved to the file.
	 */
	private static final String ROOT = "root";

	/** <p>A stored user.</p> */
	static final class User {
		String hash;
		String salt;
		/**
		 * Gson builds users through the default constructor, so a user saved without this field
		 * reads as enabled.
		 */
		boolean enabled = true;
		boolean superuser;
		TreeSet<String> roles = new TreeSet<>();
	}

	/** <p>Everything that is saved.</p> */
	static final class Data {
		TreeMap<String, User> users = new TreeMap<>();
		TreeSet<String> roles = new TreeSet<>();
		List<Permission> userPerms = new ArrayList<>();
		List<Permission> rolePerms = new ArrayList<>();
	}

	private final Path mFile;
	private final Data mData;
	/** <p>The superuser root/root accepted while security is disabled, null otherwise.</p> */
	private final User mRoot;
	private final UserManager mUserManager = new UserManager(this);
	private final RoleManager mRoleManager = new RoleManager(this);
	private final PermissionManager mPermissionManager = new PermissionManager(this);
	private final Realm mRealm = new StoreRealm();

	public SecurityStore(final Path theSystemDir, final boolean theSecurityDisabled) {
		mFile = theSystemDir.resolve("security.json");
		// Made anew on each start with a fresh salt; it never enters mData.
		mRoot = theSecurityDisabled ? newUser(ROOT.toCharArray(), true) : null;
		Data aData = null;
		if (Files.exists(mFile)) {
			try (Reader aReader = Files.newBufferedReader(mFile)) {
				aData = GSON.fromJson(aReader, Data.class);
			}
			catch (IOException | RuntimeException e) {
				throw new DrasatorException("Cannot read the security store " + mFile, e);
			}
		}
		// Gson gives null for an empty file, which is then treated like a missing one.
		mData = aData != null ? aData : new Data();
		// Runs only after mData is set, since write changes and saves mData.
		if (mData.users.isEmpty()) {
			LOGGER.info("No users yet: creating the superuser 'admin' with the default password 'admin'; change it");
			write(d -> d.users.put("admin", newUser("admin".toCharArray(), true)));
		}
	}

	public UserManager getUserManager() {
		return mUserManager;
	}

	public RoleManager getRoleManager() {
		return mRoleManager;
	}

	public PermissionManager getPermissionManager() {
		return mPermissionManager;
	}

	/**
	 * <p>The realm to build the Shiro SecurityManager from.</p>
	 */
	public Realm getRealm() {
		return mRealm;
	}

	/**
	 * <p>Reads the data under the store's lock.</p>
	 */
	synchronized <T> T read(final Function<Data, T> theReader) {
		return theReader.apply(mData);
	}

	/**
	 * <p>Changes the data under the store's lock and saves it. theChange must validate before it changes anything.</p>
	 */
	synchronized void write(final Consumer<Data> theChange) {
		// If the change throws, the save below is skipped and the file stays as it was.
		theChange.accept(mData);
		try {
			Files.createDirectories(mFile.getParent());
			// Written to a sibling temporary file and moved over the store, so a crash mid-write
			// never leaves a half-written file.
			final Path aTemp = mFile.resolveSibling(mFile.getFileName() + ".tmp");
			try (Writer aWriter = Files.newBufferedWriter(aTemp)) {
				GSON.toJson(mData, aWriter);
			}
			// ATOMIC_MOVE throws an IOException where the file system cannot move atomically; it
			// surfaces as a DrasatorException.
			Files.move(aTemp, mFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			throw new DrasatorException("Cannot save the security store " + mFile, e);
		}
	}

	static User newUser(final char[] thePassword, final boolean theSuperUser) {
		final User aUser = new User();
		aUser.superuser = theSuperUser;
		setPassword(aUser, thePassword);
		return aUser;
	}

	static void setPassword(final User theUser, final char[] thePassword) {
		// Checked before any field changes, so a rejected password leaves the user's old hash and
		// salt in place.
		if (thePassword == null || thePassword.length == 0) {
			throw new IllegalPasswordException("The password must not be empty");
		}
		// A fresh 16-byte salt per password, stored as Base64 and decoded again by the realm.
		final byte[] aSalt = new byte[16];
		RANDOM.nextBytes(aSalt);
		theUser.salt = Base64.getEncoder().encodeToString(aSalt);
		// Hashed with ITERATIONS rounds, the same count the realm's matcher is set to, and stored
		// as hex.
		theUser.hash = new Sha256Hash(thePassword, aSalt, ITERATIONS).toHex();
	}

	static User user(final Data theData, final String theName) {
		final User aUser = theData.users.get(theName);
		if (aUser == null) {
			throw new ResourceNotFoundException("User '" + theName + "' does not exist");
		}
		return aUser;
	}

	static void role(final Data theData, final String theName) {
		if (!theData.roles.contains(theName)) {
			throw new ResourceNotFoundException("Role '" + theName + "' does not exist");
		}
	}

	/**
	 * <p>The permissions of a user: its own, its roles', and ALL on everything for a superuser. None for an unknown or disabled user.</p>
	 */
	List<Permission> effective(final Data theData, final String theName) {
		// While security is disabled the in-memory root wins over a stored user of the same name.
		final User aUser = mRoot != null && ROOT.equals(theName) ? mRoot : theData.users.get(theName);
		final List<Permission> aPerms = new ArrayList<>();
		// Unknown and disabled users get an empty list, not an error.
		if (aUser != null && aUser.enabled) {
			theData.userPerms.stream().filter(p -> p.getSubject().equals(theName)).forEach(aPerms::add);
			// Role permissions name the role as their subject, so they are matched against the
			// user's role names.
			theData.rolePerms.stream().filter(p -> aUser.roles.contains(p.getSubject())).forEach(aPerms::add);
			if (aUser.superuser) {
				// One permission for every action on every resource of every type; its wildcard
				// form is "*:*:*".
				aPerms.add(Permissions.create(theName, ActionType.ALL, CoreResourceType.ALL, ImmutableList.of("*")));
			}
		}
		return aPerms;
	}

	/**
	 * <p>Checks theAction on theName of theType, unless theName is the current user, who may always see itself.</p>
	 */
	static void checkUnlessSelf(final ActionType theAction, final ResourceType theType, final String theName) {
		if (!theName.equals(ShiroUtils.currentUser())) {
			ShiroUtils.check(theAction, theType, theName);
		}
	}

	/**
	 * <p>Checks that the current user may grant or revoke thePerm: with theAction on the PERMISSION resource of its subject, or
	 * else with theAction on every resource the permission names.</p>
	 */
	static void checkGrant(final ActionType theAction, final Permission thePerm) {
		try {
			ShiroUtils.check(theAction, CoreResourceType.PERMISSION, thePerm.getSubject());
		}
		catch (DrasatorAuthorizationException e) {
			// Every named resource must pass; the first that fails throws and stops the grant or
			// revoke.
			thePerm.getResourceNames().forEach(r -> ShiroUtils.check(theAction, thePerm.getResourceType(), r));
		}
	}

	/**
	 * <p>Authenticates user names and passwords against the stored hashes, and Kerberos logins of existing users; a user is
	 * authorized with its {@link #effective} permissions as Shiro wildcard permissions.</p>
	 */
	private final class StoreRealm extends AuthorizingRealm {
		StoreRealm() {
			final HashedCredentialsMatcher aMatcher = new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME);
			aMatcher.setHashIterations(ITERATIONS);
			// A Kerberos login was already verified by GSSAPI; only the user's existence and state are checked here.
			setCredentialsMatcher((theToken, theInfo) -> theToken instanceof Krb5AuthenticationToken || aMatcher.doCredentialsMatch(theToken, theInfo));
			setName("Drasator");
			// Permissions are read from the store on each check, so grants and revokes take effect
			// at once.
			setAuthorizationCachingEnabled(false);
		}

		@Override
		public boolean supports(final AuthenticationToken theToken) {
			return theToken instanceof UsernamePasswordToken || theToken instanceof Krb5AuthenticationToken;
		}

		@Override
		protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theToken) {
			final String aName = String.valueOf(theToken.getPrincipal());
			return read(d -> {
				final User aUser = mRoot != null && ROOT.equals(aName) ? mRoot : d.users.get(aName);
				if (aUser == null) {
					// Returning null lets Shiro report the account as unknown.
					return null;
				}
				if (!aUser.enabled) {
					// Thrown before any credential check, so a disabled user fails even with the
					// right password.
					throw new DisabledAccountException("User '" + aName + "' is disabled");
				}
				// The salt is decoded back to the raw bytes that setPassword hashed with.
				return new SimpleAuthenticationInfo(aName, aUser.hash, ByteSource.Util.bytes(Base64.getDecoder().decode(aUser.salt)), getName());
			});
		}

		@Override
		protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipals) {
			final String aName = String.valueOf(getAvailablePrincipal(thePrincipals));
			final SimpleAuthorizationInfo aInfo = new SimpleAuthorizationInfo();
			// The true flag makes matching case-sensitive, so resource names keep their case.
			aInfo.setObjectPermissions(read(d -> effective(d, aName)).stream()
			                                                         .map(p -> (org.apache.shiro.authz.Permission) new WildcardPermission(p.wildcard(), true))
			                                                         .collect(Collectors.toSet()));
			return aInfo;
		}
	}
}
