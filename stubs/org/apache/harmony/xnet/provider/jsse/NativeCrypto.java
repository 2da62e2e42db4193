/*
 * Stand-in for the vendor's native TLS crypto bridge. Its one member used here releases the
 * smart card's RSA key reference; with no card there is no key to release.
 */
package org.apache.harmony.xnet.provider.jsse;

public final class NativeCrypto {
    private NativeCrypto() {
    }

    public static void EVP_PKEY_delete_RSA_SECPkcs11() {
    }
}
