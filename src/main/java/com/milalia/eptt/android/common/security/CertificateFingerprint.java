/*
 * Computes a colon-separated, upper-case hex SHA-1 fingerprint of the first certificate that the
 * app's own package is signed with. getSha1Fingerprint reads the signatures, rebuilds an X.509
 * certificate, digests its encoding and formats the bytes with toHexString. Any failure returns
 * null.
 */
package com.milalia.eptt.android.common.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateFingerprint
{
    public static String getSha1Fingerprint(Context context)
    {
        try
        {
            // Get the app's signature
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo != null ? packageInfo.
                signatures : null;
            
            byte[] certBytes = (signatures != null) && (signatures.length > 0) ?
                signatures[0].toByteArray() : null;
            
            // Get an X509 certificate instance
            InputStream input = new ByteArrayInputStream(certBytes);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) certificateFactory.
                generateCertificate(input);
            
            // SHA1 digest the x509 certificate
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            // The digest covers the certificate's whole encoding; its 20 bytes format to 59
            // characters.
            byte[] publicKey = messageDigest.digest(certificate.getEncoded());
            
            return toHexString(publicKey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    private static String toHexString(byte[] publicKey)
    {
        StringBuilder builder = new StringBuilder(publicKey.length * 2);
        for (int i = 0; i < publicKey.length; i++)
        {
            // Integer.toHexString sign-extends negative bytes: -128 gives ffffff80, which the
            // length > 2 branch cuts to 80, while 5 gives 5, padded to 05.
            String hexString = Integer.toHexString(publicKey[i]);
            int length = hexString.length();
            
            if (length == 1)
            {
                hexString = "0" + hexString;
            }
            
            if (length > 2)
            {
                hexString = hexString.substring(length - 2, length);
            }
            
            builder.append(hexString.toUpperCase());
            
            // Separators go only between pairs, so {0x0A, -1} becomes 0A:FF and an empty array
            // yields an empty string.
            if (i < publicKey.length - 1)
            {
                builder.append(':');
            }
        }
        
        return builder.toString();
    }
}
