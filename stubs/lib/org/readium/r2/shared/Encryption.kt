// Stand-in for Readium r2-shared's Encryption: what encryption.xml says of one resource.
package org.readium.r2.shared

import org.readium.r2.shared.drm.DRM
import java.io.Serializable

class Encryption : Serializable {
    var scheme: DRM.Scheme? = null
    var algorithm: String? = null
    var compression: String? = null
    var originalLength: Long? = null
}
