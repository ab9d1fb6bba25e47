package io.github.mibelia.brevier

import android.content.Intent
import android.content.pm.ResolveInfo

/** Another app that can open the page. */
class SystemSpot(val intent: Intent, val resolve: ResolveInfo)
