/*
 * Wraps three RoleManager calls for the browser role: whether this app holds it, whether the
 * device offers it, and the intent that asks the user to grant it.
 */
package io.github.mibelia.brevier

import android.app.role.RoleManager
import android.content.Intent

// Queries and requests for the browser role.
object BrowserRole {
    fun isBrowserRoleHeld(roleManager: RoleManager): Boolean =
        roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)

    fun createBrowserRoleIntent(roleManager: RoleManager): Intent =
        roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER)

    fun isBrowserRoleAvailable(roleManager: RoleManager): Boolean =
        roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER)
}
