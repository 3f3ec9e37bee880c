/*
 * Builds key and trust manager factories from the same JKS store on the classpath; each getter
 * loads the store again, so the two factories share no KeyStore object.
 */
package com.ai.ipu.push.server.util;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 从类路径下的服务端证书库创建KeyManagerFactory/TrustManagerFactory
 */
public class TlsUtil {

	private static KeyStore loadServerKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = TlsUtil.class.getClassLoader().getResourceAsStream(PushConstant.ssl.SERVER_JKS);
		try {
			// The same SERVER_AUTH characters unlock the store here and, in getKeyManager, its
			// private keys.
			ks.load(in, PushConstant.ssl.SERVER_AUTH.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	public static KeyManagerFactory getKeyManager() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(loadServerKeyStore(), PushConstant.ssl.SERVER_AUTH.toCharArray());
		return kmf;
	}

	public static TrustManagerFactory getTrustManager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusts the certificates held in the server's own store.
		tmf.init(loadServerKeyStore());
		return tmf;
	}
}
