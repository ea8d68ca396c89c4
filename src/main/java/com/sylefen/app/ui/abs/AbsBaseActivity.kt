/*
 * Base class for activities that implement IView. It fills in the two view lookups with
 * findViewById. Subclasses must supply work to run before and after setContentView. It also
 * provides helpers that start other activities with a slide-in transition and can finish the
 * caller, plus short and long toast helpers.
 */
package com.sylefen.app.ui.abs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.sylefen.app.R
import io.reactivex.disposables.Disposable

abstract class AbsBaseActivity : AppCompatActivity(), IView {

    /**
     * The caller's expected type picks T, for example val b: Button = getView(R.id.ok). A
     * mismatched type fails with ClassCastException at the call site.
     */
    override fun <T : View> getView(id: Int): T {
        return findViewById(id)
    }

    /**
     * Searches only inside the given view, such as an inflated row or dialog layout, instead of
     * the whole activity window.
     */
    override fun <T : View> getView(id: Int, view: View): T {
        return view.findViewById(id)
    }

    override fun findViews() {
        TODO("not implemented")
    }

    override fun attachEvents() {
        TODO("not implemented")
    }

    override fun setInitialData() {
        TODO("not implemented")
    }

    override fun initViews() {
        TODO("not implemented")
    }

    override fun bindDataToView() {
        TODO("not implemented")
    }

    override fun performClick(view: View) {
        TODO("not implemented")
    }

    override fun performClick(view: View, position: Int) {
        TODO("not implemented")
    }

    override fun assignData() {
        TODO("not implemented")
    }

    override fun getLayoutId(): Int {
        TODO("not implemented")
    }

    override fun showLoadingProgress(progressId: Int) {
        TODO("not implemented")
    }

    override fun hideLoadingProgress(progressId: Int) {
        TODO("not implemented")
    }

    override fun showWarn(warnMsg: String) {
        TODO("not implemented")
    }

    override fun showWarn(warnMsg: String, desc: String) {
        TODO("not implemented")
    }

    override fun showWarn(msgResId: Int) {
        TODO("not implemented")
    }

    override fun showWarn(msgResId: Int, descResId: Int) {
        TODO("not implemented")
    }

    override fun showError(err: Throwable) {
        TODO("not implemented")
    }

    override fun addCompositeDisposable(dis: Disposable) {
        TODO("not implemented")
    }

    override fun addCompositeDisposable(vararg dis: Disposable) {
        TODO("not implemented")
    }

    /**
     * Nothing in this class calls these two hooks, so each subclass must call them itself around
     * its own setContentView.
     */
    abstract fun followingWorkBeforeSetContentView()

    abstract fun followingWorkAfterSetContentView()


    /**
     * The two shorter overloads route into the three-argument version. A missing bundle means no
     * extras are added, and a missing flag means the caller stays open.
     */
    fun callActivity(clz: Class<*>, bundle: Bundle?){
        callActivity(clz, bundle, false)
    }

    fun callActivity(clz: Class<*>, finishCaller: Boolean){
        callActivity(clz, null,  finishCaller)
    }

    fun callActivity(clz: Class<*>, bundle: Bundle?, finishCaller: Boolean){
        Intent(baseContext, clz).apply {
            if(bundle!=null)
                this.putExtras(bundle)

            startActivity(this)
            // The transition is set right after startActivity, so the new screen slides in from
            // the right while this one half-fades.
            overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_half)
            if(finishCaller)
                // Finishing after the start removes the caller from the back stack, so pressing
                // back will not return to it.
                finish()
        }
    }


    /**
     * Unlike the other overloads, this one keeps the system's default transition.
     */
    fun callActivity(intent : Intent, finishCaller: Boolean){
        startActivity(intent)
        if(finishCaller)
            finish()
    }



    /**
     * When finishCaller is true, this activity finishes right away and so never receives the
     * result for reqCode.
     */
    fun callStartActivityForResult(intent : Intent, finishCaller: Boolean, reqCode: Int){
        startActivityForResult(intent, reqCode)
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_half)
        if(finishCaller)
            finish()

    }

    /**
     * Calls finish first and then sets the exit animation pair given by the caller. It is open so
     * subclasses can add their own steps.
     */
    open fun closeActivity(enterAni: Int, exitAni: Int){
        finish()
        overridePendingTransition(enterAni, exitAni)
    }


    /**
     * Resolves the string resource first, then delegates to the String overload, so both overloads
     * show the same toast.
     */
    fun toast(id: Int){
        toast(getString(id))
    }

    fun toast(txt: String){
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show()
    }

    fun toastLong(id: Int){
        toastLong(getString(id))
    }

    fun toastLong(txt: String){
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show()
    }
}
