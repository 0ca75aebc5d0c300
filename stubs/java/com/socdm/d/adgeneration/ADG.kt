// Stand-in for the ADG (Ad Generation) SDK view (not served; ad services are not rebuilt). The app
// only declares a field of this type.
package com.socdm.d.adgeneration

import android.content.Context
import android.widget.FrameLayout

class ADG(context: Context) : FrameLayout(context)
