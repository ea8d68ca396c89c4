/*
 * Shows a push message's title, text and optional image in a dialog, and reports the user's choice
 * through an Acceptor. Set pushData and acceptor before the dialog is first shown, because
 * onCreate binds the data only once. A later change to pushData is not displayed. The buttons do
 * not dismiss the dialog themselves.
 */
package com.sylefen.app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.sylefen.app.R
import com.sylefen.app.global.Acceptor
import com.sylefen.app.model.PushData

class PushMessageDialog(context: Context?) : Dialog(context!!, R.style.custom_dialog_style) {

    var pushData: PushData? = null
    var acceptor: Acceptor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_push_message)

        bindPushDataToView()
        attachEvents()
    }

    private fun bindPushDataToView() {
        findViewById<TextView>(R.id.title)?.text = pushData?.title
        findViewById<TextView>(R.id.message)?.text = pushData?.message

        val image = findViewById<ImageView>(R.id.image)

        // If pushData is null, the image keeps its layout visibility. With an image URL, Glide
        // loads it into the now-visible view; otherwise the view is hidden.
        pushData?.let {
            if (it.hasImageUrl()) {
                image?.visibility = View.VISIBLE
                Glide.with(context).load(it.imageUrl).into(image!!)
            } else image?.visibility = View.GONE
        }
    }

    private fun attachEvents() {
        // Close reports deny and the move button reports accept. With no acceptor set, taps do
        // nothing.
        findViewById<View>(R.id.btn_close)?.setOnClickListener {
            acceptor?.deny()
        }

        findViewById<View>(R.id.btn_move)?.setOnClickListener {
            acceptor?.accept()
        }
    }
}
