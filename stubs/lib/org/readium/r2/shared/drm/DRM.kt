// Stand-in for Readium r2-shared's DRM and DRMLicense: the DRM a container carries and the licence a check gives it.
package org.readium.r2.shared.drm

class DRM(val brand: Brand) {
    enum class Brand { lcp }
    enum class Scheme { lcp }

    var license: DRMLicense? = null
}

/** A licence that opened. The LCP stand-in refuses every licence, so nothing implements it. */
interface DRMLicense
