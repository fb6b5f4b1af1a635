/*
 * Compares the SHA-1 of each signing certificate of the running package with an expected
 * fingerprint string. check reads the signatures from the PackageManager, and fingerprint hashes
 * each certificate and formats the digest. The comparison ignores case.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Checks that the running package is signed with the expected certificate: the SHA-1
 * fingerprint of its signing certificate, written as colon-separated hex pairs
 * ("63:1D:8A:..."), must equal the one given. A package without a readable certificate fails.
 */
public class SignChecker {

    private final Context context;
    private final String sha1Fingerprint;

    public SignChecker(Context context, String sha1Fingerprint) {
        this.context = context;
        this.sha1Fingerprint = sha1Fingerprint;
    }

    public boolean check() {
        if (sha1Fingerprint == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            // Every certificate must match, so one mismatching signer rejects the package.
            for (Signature signature : signatures) {
                if (!sha1Fingerprint.equalsIgnoreCase(fingerprint(signature.toByteArray()))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String fingerprint(byte[] certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // The mask gives the unsigned value, so byte -1 becomes 255 and prints as FF. The 20
            // digest bytes give 20 pairs joined by 19 colons.
            sb.append(String.format("%02X", digest[i] & 0xFF));
        }
        return sb.toString();
    }
}
