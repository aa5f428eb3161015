package com.beltalia.emismobile.testing

import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.database.DatabaseOpenHelper
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Before each test's application starts: the helper kept by an earlier test (the application keeps one for the
 * process) is dropped, so the application opens this test's own database.
 */
class FreshDatabase : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // closed, so the accessors' shared connection reopens on the new helper
        DatabaseOpenHelper.getInstance()?.close()
        DatabaseAccessor.currentDatabase?.close()
        DatabaseOpenHelper.setInstance(null)
    }
}
