/*
 * Decides whether a login string is a personal number of the form YYMMDD-NNNN, with an optional
 * century: a regex screens the format, then a Luhn check runs on the ten final digits.
 */
package com.Lanbevex.LibraryApp.Helpers

class LoginHelper {
    companion object{
        fun isSocialSecurityNumber(string: String): Boolean {
            var ret = false
            // Accepts 10 or 12 digits with at most one hyphen before the last four; anything else
            // returns false without running the checksum.
            val maybeSSN = Regex("^(19|20)?[0-9]{6}[-]?[0-9]{4}$")
            if (maybeSSN.containsMatchIn(string)) {
                ret = validateSocialNumber(string.replace("-", ""))
            }
            return ret
        }

        private fun validateSocialNumber(pnr: String): Boolean {
            var cleanPnr = pnr
            var sum = 0
            var multiplier = 2
            var tmp: Int

            // Strip the century so only the ten Luhn-checked digits remain
            if (pnr.length > 11) {
                cleanPnr = if (cleanPnr.startsWith("19")) cleanPnr.removePrefix("19") else cleanPnr.removePrefix("20")
            }

            for (i in 0 until cleanPnr.length) {
                // Doubles every other digit starting from the first, folding two-digit products by
                // subtracting 9 (7×2=14 becomes 5); the number passes when the sum divides by 10.
                tmp = cleanPnr[i].toString().toInt() * multiplier
                if (tmp > 9) {
                    tmp -= 9
                }
                sum += tmp
                multiplier = if (multiplier == 2) 1 else 2
            }
            return sum % 10 == 0
        }
    }
}
