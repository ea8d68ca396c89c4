/*
 * Shows a permission notice screen whose agree button saves PERMISSION_AGREE as true in Pref,
 * opens HomeActivity and closes itself. The listener is attached from
 * followingWorkAfterSetContentView. If the button is not found, no listener is set.
 */
package com.sylefen.app.ui.activity

import android.content.Intent
import android.location.Location
import android.widget.Button
import com.sylefen.app.R
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey

class PermissionActivity : BaseActivity() {
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
    }

    override fun followingWorkAfterSetContentView() {
        attachEvents()
    }

    override fun attachEvents() {

        (getView(R.id.btn_perm_agree) as Button?)?.setOnClickListener {
            // 메인 액티비티 시작
            Pref.saveBooleanValue(PrefKey.PERMISSION_AGREE.value, true)
            startActivity(Intent(baseContext, HomeActivity::class.java))
            // Finishing removes this screen, so pressing Back in HomeActivity does not return to
            // it.
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_permission
    }

    override fun followingWorkBeforeSetContentView() {
    }
}
