/*
 * A Robolectric-built activity whose content is a vertical layout: a toolbar above a frame with
 * the content_frame id. open builds the activity and runs it through setup, then show replaces
 * whatever is in the frame with the given fragment before returning.
 */
package com.beltalia.emismobile.testing

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.appinfo.UnsecuredDevicePopupFragment
import org.robolectric.Robolectric

/**
 * The start's and the tests' bare host for a fragment, behind LoginActivity's checks: a tool bar
 * and content_frame; the keyguard popup's buttons do what LoginActivity's do.
 */
class FragmentHost : AppCompatActivity(), UnsecuredDevicePopupFragment.UnsecuredDevicePopupListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = Toolbar(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            // show and the hosted fragments need this id, since the transaction replaces into
            // content_frame.
            addView(FrameLayout(context).apply { id = R.id.content_frame })
        })
        // The toolbar is made the action bar after it is attached, so fragment menus and titles
        // appear on it.
        setSupportActionBar(toolbar)
    }

    /**
     * commitNow finishes the transaction before returning, so the fragment's view exists when open
     * returns.
     */
    fun show(fragment: Fragment, tag: String?) =
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).commitNow()

    /**
     * finishAffinity closes this activity together with the others in its task.
     */
    override fun onPrimaryAction() = finishAffinity()

    override fun onSecondaryAction() = startActivity(Intent(Settings.ACTION_SETTINGS))

    companion object {
        // The tag defaults to the fragment's simple class name, so a test can look the fragment up
        // by that name.
        fun open(fragment: Fragment, tag: String? = fragment.javaClass.simpleName): FragmentHost =
            Robolectric.buildActivity(FragmentHost::class.java).setup().get().also { it.show(fragment, tag) }
    }
}
