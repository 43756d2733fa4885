// Stand-in for the two Anko helpers the app calls (Anko is no longer served by any registry).
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.core.os.bundleOf

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).putExtras(bundleOf(*params))
