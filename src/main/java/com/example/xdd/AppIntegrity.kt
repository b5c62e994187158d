/*
 * Decides whether the running app passes its own integrity check. Debug builds pass at once. An
 * attached or awaited debugger fails the check, and so does an install flagged debuggable.
 * Otherwise the SHA-256 of each certificate returned by readSignatures is compared with a fixed
 * 32-byte digest, and one match is enough. Any exception while reading or hashing yields false.
 */
package com.example.xdd

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import java.security.MessageDigest

object AppIntegrity {
    // SHA-256 of the release signing certificate
    private val expectedCertificateSha256 = byteArrayOf(
        -52, -24, -71, 37, 118, -128, -106, 84, -103, 95, -51, -121, -69, 1, -33, 18, 15, -19, -54, -111, 69, -126, 54, 49, 47, -121, -23, 93, -93, 26, 89, 33
    )

    /**
     * Order matters: the BuildConfig.DEBUG shortcut comes first, so the debugger and
     * debuggable-flag checks only ever apply to non-debug builds.
     */
    fun isTrusted(context: Context): Boolean {
        if (BuildConfig.DEBUG) return true
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return false
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) return false

        // runCatching turns a failed package lookup or digest creation into false instead of an
        // exception reaching the caller.
        return runCatching {
            readSignatures(context).any { signature ->
                val digest = MessageDigest.getInstance("SHA-256").digest(signature)
                // MessageDigest.isEqual compares the whole computed digest against the expected
                // one; a list with no signatures makes any return false.
                MessageDigest.isEqual(digest, expectedCertificateSha256)
            }
        }.getOrDefault(false)
    }

    /**
     * Returns the raw encoded bytes of each signing certificate, or an empty list when the
     * platform reports none.
     */
    private fun readSignatures(context: Context): List<ByteArray> {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = packageInfo.signingInfo ?: return emptyList()
            // With several signers the current APK signers are used; with one signer the whole
            // rotation history is used, so a match with any earlier certificate in that lineage
            // also passes.
            val signatures = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
            signatures?.map { it.toByteArray() } ?: emptyList()
        } else {
            // Below API 28 only the deprecated GET_SIGNATURES flag and signatures field are
            // available.
            @Suppress("DEPRECATION")
            val packageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            packageInfo.signatures?.map { it.toByteArray() } ?: emptyList()
        }
    }
}
