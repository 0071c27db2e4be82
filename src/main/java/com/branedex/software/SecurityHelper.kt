package com.branedex.software

import android.net.Uri
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File
import java.util.Locale
import java.util.regex.Pattern

/**
 * Provides security configurations for WebView and Domain Validation.
 */
object SecurityHelper {

    private const val OFFICIAL_HOST = "portal.example"

    // List of authorized payment gateway domains
    private val ALLOWED_PAYMENT_DOMAINS = listOf(
        "bkash.com",
        "nagad.com.bd",
        "dutchbanglabank.com",
        "piprapay.com",
        "stripe.com",
        "sslcommerz.com",
        "shurjopay.com.bd",
        "aamarpay.com",
        "upaybd.com",
        "portwallet.com",
        "fosterpayments.com",
        "paypal.com",
        "payoneer.com",
        "razorpay.com",
        "paddle.com"
    )

    /**
     * Configures WebView settings for security.
     * We remove direct file system access and enforce secure mixed content rules.
     */
    fun hardenWebView(webView: WebView) {
        webView.settings.apply {
            // SECURITY: Disable file system access
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            // SECURITY: Disable geolocation
            setGeolocationEnabled(false)

            // SECURITY: Disable mixed content (HTTP on HTTPS pages)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // SECURITY: Enable Safe Browsing
            safeBrowsingEnabled = true
        }

        // SECURITY: Disable remote WebView debugging
        WebView.setWebContentsDebuggingEnabled(false)
    }

    /**
     * Determines if a URL is authorized: the official host, its subdomains or a payment gateway.
     * Any other host must be blocked from loading inside the app.
     */
    fun isAuthorizedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false

        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)

            // Only allowed schemes
            if (scheme != "https") return false

            val host = uri.host?.lowercase(Locale.ROOT) ?: return false

            // Main app domain and its subdomains
            if (host == OFFICIAL_HOST || host.endsWith(".$OFFICIAL_HOST")) {
                return true
            }

            // Verify that the host matches any Payment Gateway domain
            val isPaymentGateway = ALLOWED_PAYMENT_DOMAINS.any { allowed ->
                host == allowed || host.endsWith(".$allowed")
            }

            if (isPaymentGateway) {
                return true
            }

            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if the device is rooted.
     * Standard root indicators: existence of "su" binary or test-keys in build tags.
     */
    fun isDeviceRooted(): Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }

        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
        )

        for (path in paths) {
            if (File(path).exists()) {
                return true
            }
        }

        return false
    }

    /**
     * Sanitizes a filename to be safe across Android filesystems, preventing path traversal.
     */
    fun sanitizeFilename(filename: String?, ext: String = "jpg"): String {
        if (filename.isNullOrBlank()) {
            return "Kestrel_Photo_${System.currentTimeMillis()}.$ext"
        }

        // Strip directory traversal and invalid characters
        var clean = File(filename).name
        clean = Pattern.compile("[^a-zA-Z0-9._-]").matcher(clean).replaceAll("_")

        if (clean.isBlank() || clean.startsWith(".")) {
            clean = "Kestrel_Photo_${System.currentTimeMillis()}.$ext"
        }

        return clean
    }
}
