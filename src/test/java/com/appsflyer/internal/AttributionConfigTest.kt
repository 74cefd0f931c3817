/*
 * Runs the config task ab$5 on an ab under Robolectric and checks what reaches passedOn. Normally
 * that is a holder carrying the Application. A null context gives a holder without one, and a
 * refused check passes nothing on. An application context that is not an Application gives a
 * logged ClassCastException.
 */
package com.appsflyer.internal

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AttributionConfigTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun configTaskHandsTheApplicationOn() {
        val owner = ab(app)
        `ab$5`(owner).run()
        assertSame(app, owner.passedOn.values)
    }

    @Test
    fun holderGoesOnOnlyWhenTheCheckPasses() {
        val withoutContext = ab(null)
        `ab$5`(withoutContext).run()
        assertNull(withoutContext.passedOn.values)

        val refused = ab(app).apply { checkPasses = false }
        `ab$5`(refused).run()
        // With checkPasses false the check refuses, so no holder is passed on.
        assertNull(refused.passedOn)
    }

    @Test
    fun aThrowInsideIsLogged() {
        val notAnApplication = object : ContextWrapper(app) {
            // Returning itself stops getApplicationContext from yielding an Application.
            override fun getApplicationContext(): Context = this
        }
        val owner = ab(notAnApplication)
        `ab$5`(owner).run()
        assertNull(owner.passedOn)
        // single() also requires exactly one AFLogger entry.
        val logged = ShadowLog.getLogsForTag("AFLogger").single()
        assertEquals(ClassCastException::class.java, logged.throwable.javaClass)
        assertNotNull(logged.msg)
    }
}
