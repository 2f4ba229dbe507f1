/*
 * Shows a modal loading dialog with no title bar and a transparent window background; it cannot be
 * cancelled by the user, so callers must dismiss it.
 */
package sa.melvelin.arafatsermon.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

import sa.melvelin.arafatsermon.R

class LoadingDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.loading_dialog)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
