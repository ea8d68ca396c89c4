/*
 * Sets the contract for screens. It covers view lookup, setup steps, click handling with an
 * optional position, loading progress, warnings, errors, and registering Rx disposables.
 */
package com.sylefen.app.ui.abs

import android.view.View
import io.reactivex.disposables.Disposable

interface IView {

    fun <T: View> getView(id: Int): T

    fun <T: View> getView(id: Int, view: View): T

    fun findViews()

    fun attachEvents()

    fun setInitialData()

    fun initViews()

    fun bindDataToView()

    fun performClick(view: View)

    fun performClick(view: View, position: Int)


    fun assignData()

    fun getLayoutId() : Int

    fun showLoadingProgress(progressId: Int)

    fun hideLoadingProgress(progressId: Int)

    fun showWarn(warnMsg: String)

    fun showWarn(warnMsg: String, desc: String)

    fun showWarn(msgResId: Int)

    fun showWarn(msgResId: Int, descResId: Int)

    fun showError(err: Throwable)

    fun addCompositeDisposable(dis: Disposable)

    fun addCompositeDisposable(vararg dis: Disposable)

    companion object {

        // The %s placeholder takes the name of the subclass that still has to provide the method.
        const val WARN_MSG = "This method must be implemented in a sub class %s."

    }
}
