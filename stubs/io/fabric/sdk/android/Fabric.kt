// Stand-in for Fabric, an outside crash-reporting host that no registry here serves: it takes the
// kits it is given and starts none of them.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor() {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Any): Fabric = Fabric()
    }
}
