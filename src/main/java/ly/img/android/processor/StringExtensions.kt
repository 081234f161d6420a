package ly.img.android.processor

import java.security.MessageDigest

/** The string with its first letter upper-cased. */
fun String.cap(): String = replaceFirstChar { it.uppercaseChar() }

/** The MD5 of the string's UTF-8 bytes, as lower-case hex. */
fun String.toMD5Hash(): String = MessageDigest.getInstance("MD5")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
