/*
 * Supplies the client certificate and private key for TLS client authentication from a PKCS#11 key
 * store of the SECPkcs11 provider. chooseClientAlias looks up the fixed alias Identity and caches
 * its entry. getCertificateChain and getPrivateKey then answer from that cache whatever alias they
 * are given, so they depend on a prior chooseClientAlias call. Server-side alias selection always
 * returns null.
 */
package com.sec.android.providers.downloads;

import android.util.Log;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

public class SecDownloadCACKeyManager extends X509ExtendedKeyManager {
    private KeyStore pkcs11KS;
    private String mAlias;
    private KeyStore.PrivateKeyEntry mEntry = null;

    public SecDownloadCACKeyManager() {
        if(SecConstants.LOGV) {
            Log.v("DownloadCACManager", "SecDownloadCACKeyManager : " + "SecDownloadCACKeyManager()");
        }
        try {
            // If getInstance throws, pkcs11KS stays null. If only load throws, the store exists
            // but is unloaded, and the later getEntry failure is caught in chooseClientAlias.
            pkcs11KS = KeyStore.getInstance("PKCS11", "SECPkcs11");
            pkcs11KS.load(null, null);
        } catch(Exception e) {
            if(SecConstants.LOGV) {
                Log.v("DownloadCACManager", "SecDownloadCACKeyManager : " + "exception : pkcs11 load");
            }
        }
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        if(SecConstants.LOGV) {
            Log.v("DownloadCACManager", "SecDownloadCACKeyManager : " + "chooseClientAlias");
        }
        if (pkcs11KS != null) {
            try {
                mAlias = "Identity";
                mEntry = (KeyStore.PrivateKeyEntry) pkcs11KS.getEntry(mAlias, null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            mAlias = null;
            mEntry = null;
        }

        return mAlias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The alias argument is ignored; the entry cached by chooseClientAlias is used.
        return (mEntry != null) ? (X509Certificate[]) mEntry.getCertificateChain() : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        if(SecConstants.LOGV) {
            Log.v("DownloadCACManager", "SecDownloadCACKeyManager : " + "getClientAliases");
        }
        return (mAlias != null) ? new String[] { mAlias } : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if(SecConstants.LOGV) {
            Log.v("DownloadCACManager", "SecDownloadCACKeyManager : " + "getPrivateKey");
        }
        if (mEntry != null) {
            PrivateKey privateKey = mEntry.getPrivateKey();
            return privateKey;
        }
        else {
            if(SecConstants.LOGV) {
                Log.v("DownloadCACManager", "SecDownloadCACKeyManager : " + "mEntry is null?");
            }
        }

        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}
