/*
 * Checks the profile activity's three tabs against a stub server. The server field starts a fresh
 * stub and signs in while each test instance is built, so every test begins signed in with tokens
 * in "Storage". open builds ProfileActivity, clicks a tab when given one and idles. screen, shows
 * and text then read the fragment currently in profileContainer. The tests cover logout clearing
 * the session, the about data, and a language choice stored locally, applied to the locale and
 * saved on the server.
 */
package profile

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.ApiClient
import br.cdn.tv.br.stbnative.presentation.MainActivity
import br.cdn.tv.br.stbnative.presentation.profile.ProfileActivity
import br.cdn.tv.br.stbnative.presentation.profile.ProfileFragment
import br.cdn.tv.br.stbnative.presentation.profile.about.AboutFragment
import br.cdn.tv.br.stbnative.presentation.profile.language.LanguageFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.TestEnv

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val pref = app.getSharedPreferences("Storage", Context.MODE_PRIVATE)
    /**
     * Material's own id for a snackbar's text view, read through the activity.
     */
    private val snackText = com.google.android.material.R.id.snackbar_text

    private val server = TestEnv.start().also { TestEnv.signIn("ana@example.com", "secret1") }

    /** Opens ProfileActivity on the tab [tab], or on its first screen. */
    private fun open(tab: Int? = null) = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also { a ->
        tab?.let { a.findViewById<View>(it).performClick() }
        // 100 ms let the fragment transaction from the click commit before the caller reads the
        // screen.
        TestEnv.idle(100)
    }

    /**
     * The fragment now in the container is the selected tab; the !! fails when none is attached.
     */
    private fun ProfileActivity.screen() = supportFragmentManager.findFragmentById(R.id.profileContainer)!!
    /**
     * Looking only in the current screen's view keeps a same id in another fragment from matching.
     */
    private fun ProfileActivity.shows(id: Int) = screen().requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun tabsSwitchScreens() {
        val a = open()
        assertTrue(a.screen() is ProfileFragment)
        a.findViewById<View>(R.id.languageTab).performClick(); TestEnv.idle(100)
        assertTrue(a.screen() is LanguageFragment)
        a.findViewById<View>(R.id.aboutTab).performClick(); TestEnv.idle(100)
        assertTrue(a.screen() is AboutFragment)
    }

    @Test fun profileShowsUserAndLogout() {
        val a = open()
        assertEquals("Ana", a.text(R.id.userNameText))
        assertTrue(a.shows(R.id.logoutButton))
    }

    @Test fun noLogoutHidesButton() {
        // Appended after TestEnv.start wrote the file, so the activity opened next reads the flag.
        File(app.filesDir, "configuration.properties").appendText("\napplication.no_logout=TRUE\n")
        assertFalse(open().shows(R.id.logoutButton))
    }

    @Test fun logoutEndsSessionAndRestarts() {
        // The refresh token is read before logout so that its refusal by /auth/renew can be
        // checked afterwards.
        val rtoken = pref.getString("rtoken", "")
        pref.edit().putInt("idLastChannel", 3).putString("categoryName", "News").apply()
        File(app.cacheDir, "old").writeText("x")
        val a = open()
        a.findViewById<View>(R.id.logoutButton).performClick(); TestEnv.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.idle(1500)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // After confirming, MainActivity starts, none of the session or channel keys remain,
        // cached files are deleted and the configuration file is rewritten.
        assertEquals(emptySet<String>(), pref.all.keys.intersect(setOf("rtoken", "token", "userData", "email", "userName", "baseUrl", "idLastChannel", "categoryName")))
        assertFalse(File(app.cacheDir, "old").exists())
        assertTrue(File(app.filesDir, "configuration.properties").readText().contains("=https://app-config.example"))
        // The server now refuses the old refresh token with 401, so logout also ended the session
        // on the server side.
        assertEquals(401, ApiClient(server.url).post("/auth/renew", mapOf("refreshToken" to rtoken)).code)
    }

    @Test fun aboutShowsVersionAndRam() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 2L shl 30 is 2,147,483,648 bytes, which the about screen shows as "2 GB".
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30 })
        val a = open(R.id.aboutTab)
        // The device text and the RAM figure are separated by two spaces.
        assertEquals("STB 1.0  RAM: 2 GB", a.text(R.id.tvDeviceInfo))
        assertTrue(a.text(R.id.tvAndroidVersion).endsWith("(API LEVEL: ${Build.VERSION.SDK_INT})"))
    }

    @Test fun languageChoiceIsStoredOnServer() {
        // A stored "es" must show the Spanish check mark on open.
        pref.edit().putString(LanguageFragment.SELECTED_LANGUAGE, "es").apply()
        val a = open(R.id.languageTab)
        assertTrue(a.shows(R.id.ivCheckEsp))
        val done = a.getString(R.string.seu_idioma_padr_o_foi_alterado_para_ptbr)
        a.findViewById<View>(R.id.layoutEng).performClick()
        // The check moves at once on click; the stored value, snackbar, locale and server copy
        // follow after the request.
        assertTrue(a.shows(R.id.ivCheckEng) && !a.shows(R.id.ivCheckEsp))
        TestEnv.idle(1500)
        assertEquals("en", pref.getString(LanguageFragment.SELECTED_LANGUAGE, ""))
        assertEquals(done, a.text(snackText))
        assertEquals("en", app.resources.configuration.locales[0].language)
        val user = ApiClient(server.url).get("/api/user", pref.getString("token", ""))
        assertTrue(user.body.contains("\"language\":\"en\""))
    }

    @Test fun refusedLanguageShowsFailure() {
        // With expired tokens the server refuses the change: the failure snackbar shows and no
        // language key is written.
        server.expireTokens()
        val a = open(R.id.languageTab)
        a.findViewById<View>(R.id.layoutEsp).performClick()
        TestEnv.idle(1500)
        assertEquals(a.getString(R.string.infelizmente_n_o_foi_poss_vel_alterar_o_seu_idioma_padr_o_tente_novamente_mais_tarde), a.text(snackText))
        assertFalse(pref.contains(LanguageFragment.SELECTED_LANGUAGE))
    }

    @Test fun unknownStoredLanguageChecksNothing() {
        // A stored code with no matching row leaves all three check marks hidden.
        pref.edit().putString(LanguageFragment.SELECTED_LANGUAGE, "fr").apply()
        val a = open(R.id.languageTab)
        assertFalse(a.shows(R.id.ivCheckBr) || a.shows(R.id.ivCheckEng) || a.shows(R.id.ivCheckEsp))
    }
}
