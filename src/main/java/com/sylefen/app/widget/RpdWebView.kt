/*
 * Plain WebView subclass; @JvmOverloads gives it the one- and two-argument constructors that
 * layout inflation calls.
 */
package com.sylefen.app.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class RpdWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
