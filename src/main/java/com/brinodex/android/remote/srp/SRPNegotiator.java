package com.brinodex.android.remote.srp;

import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.web.UTApp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SRP-6a login against the client, one step per call: doUser sends the name and gets the group and
 * salt, doPub exchanges the public values, doVerify sends the client's evidence and gets the
 * server's, doVerified checks it and derives the SHA-1 session key that becomes the AES key.
 */
public class SRPNegotiator {

	/**
	 * The salt travels as a number; it is this many bytes long.
	 */
	public static final int SALT_LENGTH = 16;

	private final String userName;
	private final String password;
	private final SRP6Client client = new SRP6Client();
	private BigInteger salt;
	private BigInteger serverEvidence;
	private BigInteger aesKey = null;

	/**
	 * Throws for a name or password it cannot use, before anything is sent.
	 */
	public SRPNegotiator(String userName, String password) throws UTException {
		if (userName == null || userName.trim().length() == 0 || password == null || password.length() == 0) {
			throw new UTException("Please enter your user name and password.");
		}
		this.userName = userName.trim();
		this.password = password;
	}

	/**
	 * Sends one value to the step's address and reads the numbers of the reply. There is no token
	 * before login; the session cookie the server sets is kept by the connection manager.
	 */
	private BigInteger[] send(String step, String name, String value) throws UTException {
		HttpUtils.Request req = new HttpUtils.Request("GET", UTApp.SRP_INFO_BASE + step);
		req.urlParams = new String[][] { { name, value } };
		HttpUtils.Response res = req.connect(false);
		if (res.status == 401 || res.status == 403) {
			throw new UTException("Invalid user name or password.");
		}
		BigInteger[] vals = res.status == 200 ? Util.bigintFromJSON(res.body) : null;
		if (vals == null || vals.length == 0) {
			throw new UTException("Login failed: " + res.status + " " + res.msg);
		}
		return vals;
	}

	public void doUser() throws UTException {
		BigInteger[] group = send("user", "name", userName);
		if (group.length < 3) {
			throw new UTException("Login failed: invalid group.");
		}
		salt = group[2];
		client.init(group[0], group[1], new SHA1Digest(), new SecureRandom());
	}

	public void doPub() throws UTException {
		BigInteger pub = client.generateClientCredentials(Util.asUnsignedByteArray(salt, SALT_LENGTH),
				userName.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
		BigInteger serverPub = send("pub", "A", pub.toString())[0];
		try {
			client.calculateSecret(serverPub);
		} catch (CryptoException e) {
			throw new UTException("Login failed: invalid server key.", e);
		}
	}

	public void doVerify() throws UTException {
		try {
			serverEvidence = send("verify", "M", client.calculateClientEvidenceMessage().toString())[0];
		} catch (CryptoException e) {
			throw new UTException("Login failed.", e);
		}
	}

	public void doVerified() throws UTException {
		try {
			if (!client.verifyServerEvidenceMessage(serverEvidence)) {
				throw new UTException("Login failed: the server could not be verified.");
			}
			aesKey = client.calculateSessionKey();
		} catch (CryptoException e) {
			throw new UTException("Login failed.", e);
		}
	}

	/**
	 * The 20-byte session key, or null until doVerified has succeeded.
	 */
	public BigInteger getAESKey() {
		return aesKey;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
