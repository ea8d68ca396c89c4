/*
 * Shows the title, message and optional image of a received push, read as PushData from the intent
 * under StoreKey.FCM_DATA. When the data has a move URL, the move button opens it in an external
 * web view and closes this screen, and the close button simply finishes.
 */
package com.sylefen.app.ui.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.sylefen.app.R
import com.sylefen.app.global.StoreKey
import com.sylefen.app.model.PushData
import com.sylefen.app.model.ScriptData

class PushActivity : BaseActivity() {
    private var mPushData: PushData? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_push
    }

    override fun followingWorkBeforeSetContentView() {
        // Nothing to do
    }

    /**
     * finish() does not return early, so assignData and attachEvents still run after it; both
     * check mPushData for null.
     */
    override fun followingWorkAfterSetContentView() {
        val extras = intent.extras
        if (extras != null) {
            val pushData = extras.getParcelable<PushData>(StoreKey.FCM_DATA.name)
            if (pushData != null) {
                mPushData = pushData
            }
        }
        if (mPushData == null) {
            finish()
        }
        assignData()
        attachEvents()
    }

    override fun assignData() {
        val tvTitle = getView(R.id.title) as TextView?
        if (tvTitle != null) {
            tvTitle.text = mPushData?.title
        }
        val tvMessage = getView(R.id.message) as TextView?
        if (tvMessage != null) {
            tvMessage.text = mPushData?.message
        }
        val ivImage = getView(R.id.image) as ImageView?
        if (mPushData != null && mPushData!!.hasImageUrl()) {
            if (ivImage != null) {
                ivImage.visibility = View.VISIBLE
            }
            Glide.with(this)
                .load(mPushData!!.imageUrl)
                .into(ivImage!!)
        } else {
            if (ivImage != null) {
                ivImage.visibility = View.GONE
            }
        }
    }

    override fun attachEvents() {
        // The move button gets a listener only when a move URL exists; otherwise tapping it does
        // nothing.
        if (mPushData != null && mPushData!!.hasMoveUrl()) {
            val rlMove = getView<View>(R.id.btn_move)
            rlMove?.setOnClickListener {
                // The move URL is wrapped in a fresh ScriptData, the payload type that
                // openExternalWebView takes.
                val updatedData = ScriptData()
                updatedData.url = mPushData?.moveUrl
                openExternalWebView(updatedData)
                finish()
            }
        }
        val btnClose = getView<View>(R.id.btn_close)
        btnClose?.setOnClickListener { finish() }
    }
}
