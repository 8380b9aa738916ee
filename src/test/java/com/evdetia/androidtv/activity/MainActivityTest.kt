/*
 * Runs MainActivity under Robolectric against a Portal server on port 9511 that each test starts
 * and stops, checking activation, polling, the channel list, playback, keys, swipes, details, and
 * pause and resume. page() flips code a1b2c3 on the portal between activated and not. The portal
 * answers on its own threads while the activity's work waits on the main looper, so the tests
 * drive that looper themselves: settle() runs what is due, tenSeconds() moves the clock so timed
 * polls come due, and waitFor() steps it until a condition holds.
 */
package com.evdetia.androidtv.activity

import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.evdetia.androidtv.R
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.Portal
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val portal = Portal.start()
    private lateinit var activity: MainActivity
    private val list get() = activity.findViewById<ListView>(R.id.listView)

    /**
     * A delay of zero closes at once without waiting for open exchanges, freeing the port for the
     * next test.
     */
    @After
    fun stopPortal() = portal.stop(0)

    /**
     * Activating first means the portal already counts a1b2c3 as activated when the activity first
     * asks; the ActivityController is returned for pause and resume.
     */
    private fun launch(activated: Boolean = true) = run {
        if (activated) page("activate")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The tests expect a1b2c3, this id's first six characters, as the code on screen.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }
    }

    // launched on an activated device, with the channels loaded and the first one ready
    private fun launchPlaying() = launch().also { waitFor { activity.simpleExoPlayer?.playbackState == Player.STATE_READY } }

    /**
     * readText blocks until the portal answers, so the change holds before the next step.
     */
    private fun page(action: String) = URL("http://api.portal.example:9511/$action?code=a1b2c3").readText()

    /**
     * Each of up to 500 rounds moves the looper clock by stepMillis, runs what falls due, checks,
     * then sleeps 10 ms so network answers can arrive: 5 s of looper time by default, 500 s with
     * 1000.
     */
    private fun waitFor(stepMillis: Long = 10, what: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            if (what()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    // lets the portal answer what was asked, where nothing that shows may change
    private fun settle() = repeat(50) {
        Thread.sleep(10)
        // idle() runs only tasks already due, so the clock stays put and no timed poll starts.
        shadowOf(getMainLooper()).idle()
    }

    private fun tenSeconds() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10))

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The last path segment of the current item's URI, such as uno.m3u8; throws with no player or
     * item.
     */
    private fun playing() = activity.simpleExoPlayer!!.currentMediaItem!!.playbackProperties!!.uri.lastPathSegment
    private fun isLogo(image: ImageView) = image.drawable?.let { shadowOf(it).createdFromResId } == R.drawable.logo_1280_720
    private fun isLoaded(image: ImageView) = image.drawable != null && !isLogo(image)
    private fun threads(which: (Thread) -> Boolean) = Thread.getAllStackTraces().keys.count(which)

    /**
     * Each key goes down then up before the next, so press(LEFT, UP) sends four events in that
     * order.
     */
    private fun press(vararg keys: Int) = keys.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /**
     * DOWN, MOVE and UP 20 ms apart at x = 310, 310 + dx/2 and 310 + dx, y fixed: dx = -200 gives
     * 310, 210, 110, a horizontal leftward move.
     */
    private fun swipe(dx: Float) {
        val time = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, action, 310 + dx * i / 2, 200f, 0))
        }
    }

    @Test
    fun startShowsTheActivationCodeAndTheLogoForTheQr() {
        launch(activated = false)
        assertEquals("a1b2c3", text(R.id.tvcode))
        assertEquals("deviceId: a1b2c3", text(R.id.tvcodesmall))
        assertTrue(shown(R.id.mainLayout))
        assertFalse(shown(R.id.detailsLayout))
        // Masking keeps just these two flags, so both must be set and others are ignored.
        assertEquals(FLAG_FULLSCREEN or FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and (FLAG_FULLSCREEN or FLAG_KEEP_SCREEN_ON))
        waitFor { isLogo(activity.findViewById(R.id.QRLogo)) }
    }

    @Test
    fun tokenForTheCodeIsCarriedByAPollAtOnce() {
        launch()
        // No tenSeconds here and waitFor moves the clock at most 5 s, so the details must come
        // without a ten-second wait.
        waitFor { shown(R.id.detailsLayout) }
    }

    @Test
    fun tokenFailureToasts() {
        portal.stop(0)
        launch(activated = false)
        waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong !" }
    }

    @Test
    fun pollShowsThePlayerScreenOnceActivatedAndTheActivationScreenOnceDeactivated() {
        launch(activated = false)
        settle()
        tenSeconds()
        settle()
        // Before /activate the portal counts no code as activated, so this poll must leave the
        // activation screen.
        assertFalse(shown(R.id.detailsLayout))
        page("activate")
        tenSeconds()
        waitFor { list.adapter?.count == 3 }
        tenSeconds()
        settle()
        // A repeat poll while activated must keep 3 rows, not add the channels again.
        assertEquals(3, list.adapter.count)
        page("deactivate")
        tenSeconds()
        waitFor { !shown(R.id.detailsLayout) }
        assertTrue(shown(R.id.mainLayout))
        assertEquals(Player.STATE_IDLE, activity.simpleExoPlayer!!.playbackState)
        page("activate")
        tenSeconds()
        waitFor { activity.simpleExoPlayer!!.playbackState != Player.STATE_IDLE }
        // Still 3 after reactivation, so loading again replaces rather than appends.
        assertEquals(3, list.adapter.count)
    }

    @Test
    fun deactivationBeforeTheChannelsArriveShowsTheActivationScreen() {
        launch(activated = false)
        settle()
        page("activate")
        tenSeconds()
        repeat(500) { if (shadowOf(getMainLooper()).isIdle) Thread.sleep(10) } // the poll's answer waits to be handled
        // Deactivated before the activity handles the poll's answer, so a Streams request sent
        // next gets the portal's 401.
        page("deactivate")
        waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong!!" }
        tenSeconds()
        waitFor { !shown(R.id.detailsLayout) }
        assertTrue(shown(R.id.mainLayout))
    }

    @Test
    fun pollFailureToasts() {
        launch(activated = false)
        // Waiting for accessToken and settling lets the start-up requests finish, so the later
        // failure belongs to the poll.
        waitFor { MainActivity.accessToken.isNotEmpty() }
        settle()
        portal.stop(0)
        tenSeconds()
        waitFor { ShadowToast.getTextOfLatestToast() == "Something went wrong" }
    }

    @Test
    fun channelListShowsThePortalsChannelsAndPlaysTheFirst() {
        launchPlaying()
        assertEquals(listOf("Canal Uno", "Canal Dos", "Canal Tres"), (0..2).map { list.getChildAt(it).findViewById<TextView>(R.id.textTitle).text })
        val icons = (0..1).map { list.getChildAt(it).findViewById<ImageView>(R.id.ivIcon) }
        waitFor { isLoaded(icons[0]) && isLogo(icons[1]) }
        assertEquals("uno.m3u8", playing())
        assertTrue(list.hasFocus())
    }

    @Test
    fun playingShowsTheSpinnerAndNameUntilReadyAndAnErrorForAMissingStream() {
        launchPlaying()
        assertFalse(shown(R.id.progressBar) || shown(R.id.chanelTitle))
        list.performItemClick(list.getChildAt(2), 2, 2)
        assertTrue(shown(R.id.progressBar) && shown(R.id.chanelTitle))
        assertEquals("Canal Tres", text(R.id.chanelTitle))
        // Steps of 1000 ms let the looper clock run up to 500 s, room for any timed retries before
        // the error shows.
        waitFor(1000) { shown(R.id.tvErrormessage) }
        assertEquals("Error to loading Canal Tres try again in few minutes.", text(R.id.tvErrormessage))
        assertFalse(shown(R.id.progressBar) || shown(R.id.chanelTitle))
    }

    @Test
    fun clickingARowClosesTheDetailsAndPlaysItsChannel() {
        launchPlaying()
        press(KEYCODE_DPAD_RIGHT)
        assertTrue(shown(R.id.details_dialog))
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertFalse(shown(R.id.details_dialog))
        assertEquals("dos.m3u8", playing())
    }

    @Test
    fun upAndDownZapWithTheListHiddenAndWrapAtBothEnds() {
        launchPlaying()
        // With the list showing, UP stays on uno.m3u8; once LEFT hides the list, UP zaps, wrapping
        // from the first channel to the last.
        press(KEYCODE_DPAD_UP)
        assertEquals("uno.m3u8", playing())
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP)
        assertEquals("tres.m3u8", playing())
        press(KEYCODE_DPAD_DOWN)
        assertEquals("uno.m3u8", playing())
        press(KEYCODE_DPAD_DOWN)
        assertEquals("dos.m3u8", playing())
    }

    @Test
    fun leftAndRightKeysAndSwipesHideAndShowTheMenuAndDetailsOnlyOnThePlayerScreen() {
        launch(activated = false)
        press(KEYCODE_DPAD_LEFT)
        swipe(-200f)
        assertTrue(shown(R.id.listView))
        page("activate")
        tenSeconds()
        waitFor { list.adapter != null }
        val keys = listOf({ press(KEYCODE_DPAD_LEFT) }, { press(KEYCODE_DPAD_RIGHT) })
        val swipes = listOf({ swipe(-200f) }, { swipe(200f) })
        // Runs the same checks with keys, then with swipes, destructuring each two-item list into
        // its left and right actions.
        for ((left, right) in listOf(keys, swipes)) {
            left()
            assertFalse(shown(R.id.listView) || shown(R.id.tvmenu) || shown(R.id.tvcodesmall))
            right()
            assertTrue(shown(R.id.listView) && shown(R.id.tvmenu) && shown(R.id.tvcodesmall))
            right()
            assertTrue(shown(R.id.details_dialog))
            left()
            assertFalse(shown(R.id.details_dialog))
            assertTrue(shown(R.id.listView))
        }
    }

    @Test
    fun detailsShowTheCurrentShowOfTheSelectedChannel() {
        launchPlaying()
        // A new Volley request queue starts its own dispatcher threads, so the count must match at
        // the end after three lookups.
        val dispatchers = threads { it is NetworkDispatcher }
        press(KEYCODE_DPAD_RIGHT)
        waitFor { text(R.id.tv_DetailsChannelTitle) == "UNO" && isLoaded(activity.findViewById(R.id.ivDetailsLogo)) }
        assertEquals("Noticias de la noche", text(R.id.tv_DetailsTitle))
        assertEquals("Lo que pasa hoy en el mundo.", text(R.id.tv_DetailsDescription))
        settle()
        press(KEYCODE_DPAD_DOWN)
        waitFor { text(R.id.tv_DetailsChannelTitle) == "DOS" }
        press(KEYCODE_DPAD_DOWN)
        waitFor { text(R.id.tv_DetailsChannelTitle) == "NO DISPONIBLE" }
        // The third channel falls back to NO DISPONIBLE with empty title and description, as when
        // the portal's shows() finds no row and answers a plain string.
        assertEquals("", text(R.id.tv_DetailsTitle) + text(R.id.tv_DetailsDescription))
        assertEquals(dispatchers, threads { it is NetworkDispatcher })
    }

    @Test
    fun playPauseRewindAndFastForwardKeys() {
        launchPlaying()
        val player = activity.simpleExoPlayer!!
        press(KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.playWhenReady)
        assertTrue(shown(R.id.tvErrormessage) && text(R.id.tvErrormessage).startsWith("PAUSE:"))
        press(KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(player.playWhenReady)
        assertFalse(shown(R.id.tvErrormessage))
        val position = player.currentPosition
        press(KEYCODE_MEDIA_FAST_FORWARD, KEYCODE_MEDIA_FAST_FORWARD, KEYCODE_MEDIA_REWIND)
        assertEquals(position + 10000, player.currentPosition)
    }

    @Test
    fun pauseStopsThePlayerAndPollAndResumePlaysTheSelectedChannelAgain() {
        val controller = launchPlaying()
        // After resume the count must return to this figure, leaving no thread from the paused
        // player.
        val players = threads { it.name == "ExoPlayer:Playback" }
        press(KEYCODE_DPAD_DOWN)
        controller.pause()
        assertEquals(Player.STATE_IDLE, activity.simpleExoPlayer!!.playbackState)
        page("deactivate")
        tenSeconds()
        settle()
        // Ten seconds after deactivation the details still show, so no poll ran while paused.
        assertTrue(shown(R.id.detailsLayout))
        controller.resume()
        assertEquals("dos.m3u8", playing())
        waitFor { threads { it.name == "ExoPlayer:Playback" } == players }
        tenSeconds()
        waitFor { !shown(R.id.detailsLayout) }
    }

    @Test
    fun leavingAndComingBackBeforeActivationKeepsTheActivationScreen() {
        launch(activated = false).pause().resume()
        assertTrue(shown(R.id.mainLayout))
        assertFalse(shown(R.id.detailsLayout))
    }

    @Test
    fun backReleasesThePlayerAndCloses() {
        launchPlaying()
        val player = activity.simpleExoPlayer!!
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
