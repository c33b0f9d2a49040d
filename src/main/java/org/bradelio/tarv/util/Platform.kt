/*
 * Reports GrapheneOS when either of two package names is installed; any lookup failure counts as
 * the package being absent.
 */
package org.bradelio.tarv.util

import android.content.Context
import android.content.pm.PackageManager

/** Определение платформы. */
fun isGrapheneOS(context: Context): Boolean {
    val packageManager = context.packageManager!!
    return hasPkg(packageManager, "app.grapheneos.apps") ||
        hasPkg(packageManager, "app.grapheneos.setupwizard")
}

private fun hasPkg(pm: PackageManager, pkg: String): Boolean =
    runCatching { pm.getPackageInfo(pkg, 0); true }.getOrDefault(false)
