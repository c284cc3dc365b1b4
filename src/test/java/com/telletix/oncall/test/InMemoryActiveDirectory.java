/*
 * Runs an UnboundID in-memory LDAP server made to look like an Active Directory, for tests and for
 * manual runs through main. The constructor builds the config (base DN, listener, merged schema,
 * bind interceptor), adds the base, two OUs, the users from USERS and one group, and only then
 * starts listening. AdBinds uses the enclosing instance's server to turn user@domain binds into
 * binds to the matching entry and to give refused binds AD-style messages. guid and userDn let
 * tests compute the objectGUID and DN to expect without asking the server.
 */
package com.telletix.oncall.test;

import java.util.UUID;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * An in-memory directory (UnboundID) that plays an Active Directory server for domain corp.example:
 * AD's schema bits (ad-schema.ldif), users of class user with sAMAccountName, userPrincipalName and
 * a binary objectGUID, a group with members, binds as user@domain (the userPrincipalName, as AD
 * accepts them) and AD's "data 52e"/"data 525" sub-codes on refused binds.
 *
 * Run by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.telletix.oncall.test.InMemoryActiveDirectory [-Dexec.args=PORT]
 */
public final class InMemoryActiveDirectory {

	public static final String DOMAIN = "corp.example";
	/**
	 * BASE is DOMAIN written as DC components, so the two must change together.
	 */
	public static final String BASE = "DC=corp,DC=example";
	public static final String ADMIN = "ad.admin";
	public static final String ADMIN_PASSWORD = "Admin-Pass1";
	public static final String GROUP = "NightShift";

	/**
	 * Rows are read by position everywhere below; a null mail or mobile leaves that attribute out.
	 */
	private static final String[][] USERS = {
			// sAMAccountName, givenName, sn, password, mail, mobile
			{ ADMIN, "Ada", "Admin", ADMIN_PASSWORD, null, null },
			{ "ann.archer", "Ann", "Archer", "Ann-Pass1", "ann.archer@corp.example", "+1 555 0101" },
			{ "bob.baker", "Bob", "Baker", "Bob-Pass1", null, null },
			{ "carl.cole", "Carl", "Cole", "Carl-Pass1", "carl.cole@corp.example", null } };
	/**
	 * Each name must appear in USERS, since userDn throws for any other name.
	 */
	private static final String[] GROUP_MEMBERS = { "ann.archer", "bob.baker" };

	/**
	 * AdBinds searches through this field, and it is set before listening starts, so no bind can
	 * arrive earlier.
	 */
	private final InMemoryDirectoryServer server;

	private InMemoryActiveDirectory(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// One plain LDAP listener named ad; with port 0 the system picks a port, which port()
		// reads back.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ad", port));
		// Merges the standard schema with the AD classes and attributes from a classpath resource,
		// so entries of class user carrying sAMAccountName or objectGUID fit the server's schema.
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
				Schema.getSchema(InMemoryActiveDirectory.class.getResourceAsStream("/ad-schema.ldif"))));
		// The interceptor is part of the config, so it has to be added before the server is built
		// from that config.
		config.addInMemoryOperationInterceptor(new AdBinds());
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: corp");
		server.add("dn: OU=Users," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Users");
		server.add("dn: OU=Groups," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Groups");
		// The CN is givenName and sn joined by a space, matching the DN that userDn builds.
		for (String[] u : USERS) {
			String cn = u[1] + " " + u[2];
			Entry e = adEntry("CN=" + cn + ",OU=Users," + BASE, "user", cn, u[0]);
			e.addAttribute("objectClass", "person", "organizationalPerson", "inetOrgPerson");
			e.addAttribute("userPrincipalName", u[0] + "@" + DOMAIN);
			e.addAttribute("givenName", u[1]);
			e.addAttribute("sn", u[2]);
			e.addAttribute("displayName", cn);
			e.addAttribute("userPassword", u[3]);
			if (u[4] != null) e.addAttribute("mail", u[4]);
			if (u[5] != null) e.addAttribute("mobile", u[5]);
			server.add(e);
		}
		Entry g = adEntry("CN=Night Shift,OU=Groups," + BASE, "group", "Night Shift", GROUP);
		g.addAttribute("description", "Night shift on-call team");
		for (String m : GROUP_MEMBERS) {
			g.addAttribute("member", userDn(m));
		}
		server.add(g);
		// Listening starts last, so a client never sees a partly filled directory.
		server.startListening();
	}

	/**
	 * Sets the attributes that users and the group share. The objectGUID comes from
	 * sAMAccountName, so every entry's GUID is the same on every run.
	 */
	private static Entry adEntry(String dn, String objectClass, String cn, String sam) {
		Entry e = new Entry(dn);
		e.addAttribute("objectClass", "top", objectClass);
		e.addAttribute("cn", cn);
		e.addAttribute("name", cn);
		e.addAttribute("sAMAccountName", sam);
		e.addAttribute("distinguishedName", dn);
		e.addAttribute("objectGUID", guidBytes(guid(sam)));
		return e;
	}

	/** Starts a directory on the given port (0: a free one). */
	public static InMemoryActiveDirectory start(int port) throws Exception {
		return new InMemoryActiveDirectory(port);
	}

	public int port() {
		return server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}

	public InMemoryDirectoryServer server() {
		return server;
	}

	/** The objectGUID of an entry as the program shows it (dashed string). */
	public static String guid(String sAMAccountName) {
		// A name-based UUID of DOMAIN/name, so the same name always gives the same GUID, and tests
		// can compute it without the server.
		return UUID.nameUUIDFromBytes((DOMAIN + "/" + sAMAccountName).getBytes()).toString();
	}

	/** The DN of a user entry. */
	public static String userDn(String sAMAccountName) {
		// Linear search over USERS; an unknown name throws IllegalArgumentException carrying that
		// name.
		for (String[] u : USERS) {
			if (u[0].equals(sAMAccountName)) return "CN=" + u[1] + " " + u[2] + ",OU=Users," + BASE;
		}
		throw new IllegalArgumentException(sAMAccountName);
	}

	/** AD stores a GUID with its first three fields little-endian. */
	private static byte[] guidBytes(String dashed) {
		// order[i] is the position of the i-th hex pair. For example,
		// 00112233-4455-6677-8899-aabbccddeeff becomes the bytes 33 22 11 00 55 44 77 66 88 99 aa
		// bb cc dd ee ff.
		String h = dashed.replace("-", "");
		byte[] b = new byte[16];
		int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
		for (int i = 0; i < 16; i++) {
			b[order[i]] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Binds as AD takes them: name@domain is looked up by userPrincipalName; refusals carry AD's sub-codes. */
	private final class AdBinds extends InMemoryOperationInterceptor {
		@Override
		public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
			SimpleBindRequest bind = request.getRequest();
			String name = bind.getBindDN();
			// Names without @ and names that parse as a DN are left untouched, so ordinary DN
			// binds go on as usual.
			if (name.indexOf('@') < 0 || DN.isValidDN(name)) return;
			// Searches the whole tree under BASE for a userPrincipalName equal to the bind name.
			Entry user = server.searchForEntry(BASE, com.unboundid.ldap.sdk.SearchScope.SUB,
					Filter.createEqualityFilter("userPrincipalName", name));
			if (user == null) {
				// With no such user, the bind ends here as invalid credentials with sub-code 525,
				// and no password is tried.
				throw new LDAPException(ResultCode.INVALID_CREDENTIALS, diagnostic("525"));
			}
			// Rewrites the request to bind as the entry's DN with the same password and controls,
			// so the server checks the password stored on that entry.
			request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue(), bind.getControls()));
		}

		@Override
		public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
			BindResult r = result.getResult();
			// A refused password gets the 52e text; the message id and result code are kept.
			if (r.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
				result.setResult(new BindResult(r.getMessageID(), r.getResultCode(), diagnostic("52e"), null, null, null));
			}
		}

		private String diagnostic(String subCode) {
			// Splices the sub-code into a fixed AD-style diagnostic after "data ", where clients
			// look for it.
			return "80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data " + subCode + ", v4563";
		}
	}

	public static void main(String[] args) throws Exception {
		// The first argument is the port; otherwise 10389 is used.
		InMemoryActiveDirectory ad = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
		System.out.println("In-memory Active Directory on 127.0.0.1:" + ad.port() + " for domain " + DOMAIN
				+ ". Settings: ad.server=127.0.0.1 ad.server.port=" + ad.port() + " ad.server.secure=false ad.domain=" + DOMAIN);
		for (String[] u : USERS) {
			System.out.println("  user " + u[0] + " password " + u[3] + " objectGUID " + guid(u[0]));
		}
		System.out.println("  group " + GROUP + " (members ann.archer, bob.baker) objectGUID " + guid(GROUP));
		System.out.println("Ctrl-C stops it.");
		// Joining the current thread never returns, which keeps the process and the directory up
		// until it is killed.
		Thread.currentThread().join();
	}
}
