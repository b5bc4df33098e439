package app.calroren.service

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import app.calroren.core.BankRule
import app.calroren.data.SettingsStore
import java.security.MessageDigest

/** Checks that a bank app is signed with the certificate the rules pin, or the one first seen. */
class BankVerifier(private val context: Context, private val settings: SettingsStore) {

    /** SHA-256 of each signing certificate as "AB:CD:…"; null when the app is not installed or not visible. */
    fun certFingerprints(packageName: String): List<String>? {
        val signatures = try {
            signaturesOf(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        return signatures.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString(":") { "%02X".format(it) }
        }
    }

    /** Pinned certificates decide when the rules name any; otherwise the one trusted on first use. */
    fun isTrusted(bank: BankRule, packageName: String): Boolean {
        val prints = certFingerprints(packageName)?.map(::normalize)?.takeIf { it.isNotEmpty() } ?: return false
        if (bank.certSha256.isNotEmpty()) return bank.certSha256.any { normalize(it) in prints }
        settings.current().trustedBankCerts[packageName]?.let { return normalize(it) in prints }
        val stored = settings.update { s ->
            if (packageName in s.trustedBankCerts) s
            else s.copy(trustedBankCerts = s.trustedBankCerts + (packageName to prints.first()))
        }
        return stored.trustedBankCerts[packageName]?.let { normalize(it) in prints } == true
    }

    /** Forgets every certificate trusted on first use. */
    suspend fun reset() {
        settings.update { it.copy(trustedBankCerts = emptyMap()) }
    }

    @Suppress("DEPRECATION")
    private fun signaturesOf(packageName: String): List<Signature> {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= 28) {
            val signers = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            if (!signers.isNullOrEmpty()) return signers.toList()
        }
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty().toList()
    }

    private fun normalize(print: String): String = print.replace(":", "").trim().lowercase()
}
