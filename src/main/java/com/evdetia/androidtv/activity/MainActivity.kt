/*
 * Runs a TV streaming screen that shows an activation code and QR image until the server validates
 * the device, then lists channels and plays the chosen one. onCreate takes the first six
 * characters of the device ID as the code and calls getToken. Its reply stores the token and calls
 * polldata, which onResume also schedules every delay milliseconds. When a poll succeeds, the
 * details layout is shown and loadData fills the channel lists and starts playVideo. Key presses
 * and swipes then switch channels, toggle the list and details dialog, and pause or seek, all
 * through shared position fields.
 */
package com.evdetia.androidtv.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.evdetia.androidtv.Api
import com.evdetia.androidtv.R
import com.evdetia.androidtv.adapter.ItemAdapter
import com.evdetia.androidtv.model.HomeModel
import com.tv.anviton.VolleySingleton

import java.util.Timer

import org.json.JSONException
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    /**
     * Created with the main thread's looper during construction, so posted tasks (polling, hiding
     * the seek message) run on the UI thread.
     */
    var handler = Handler()
    /**
     * Held in a field so onPause can remove the pending polling task posted by startPolling.
     */
    var runnable: Runnable? = null
    /**
     * Milliseconds between validation polls: 10000 gives one poll every 10 seconds.
     */
    var delay = 10000
    /**
     * Channel index chosen by a click or by D-pad up/down; it wraps between 0 and lastposition.
     */
    var tempPosition = 0
    /**
     * Index of the final channel, left by loadData as the last loop index; with 5 channels it is
     * 4.
     */
    var lastposition = 0
    var deviceID = "" //device id
    val timer = Timer()
    /**
     * Kept index-aligned with videoUrl, epg_id and channelName: entry i of each list comes from
     * item i of the streams response.
     */
    private var episodeData = ArrayList<HomeModel>()
    private var videoUrl = ArrayList<String>()
    private var epg_id = ArrayList<String>()
    private var channelName = ArrayList<String>()
    /**
     * Prefix for the QR image request; the activation code is appended in onCreate.
     */
    val qrUrl = "https://portal.example/activate/Qrimage?code="
    var simpleExoPlayer: SimpleExoPlayer? = null
    var extractorMediaSource: ExtractorMediaSource? = null
    var dataSourceFactory: DataSource.Factory? = null
    var hlsMediaSource: HlsMediaSource? = null
    lateinit var playerView: PlayerView
    var listView: ListView? = null
    /**
     * Set true by onPause and onStop so onResume rebuilds the player, and also used by the
     * play/pause key as its paused flag.
     */
    var resume: Boolean = false
    /**
     * Last row highlighted in the list; onResume replays it and loadDetails reads its EPG id.
     */
    private var listItemPosition: Int = 0


    @SuppressLint("ClickableViewAccessibility", "HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        getWindow().
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            ) //enable full screen

        // Keeps the display awake while video plays, since a TV remote may not be touched for long
        // periods.
        getWindow()!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        deviceID =
            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
        listView = findViewById<ListView>(R.id.listView)
        playerView = findViewById<PlayerView>(R.id.sPlayer)
        // substring(0, 6) needs an ANDROID_ID of at least six characters, or it throws; the result
        // goes to the companion field read by the token and validation requests.
        code = deviceID.substring(0, 6)
        this.findViewById<TextView>(R.id.tvcode)!!.text = code
        this.findViewById<TextView>(R.id.tvcodesmall)!!.text = "deviceId: $code"
        //call token api
        getToken()
        // If the QR image fails to load, the app logo is shown in its place.
        Glide.with(getApplicationContext()).load(qrUrl + code).error(R.drawable.logo_1280_720)
            .into(findViewById<ImageView>(R.id.QRLogo))

        val window = getWindow()
        // The listener is on the decor view, so swipes anywhere on the screen are caught.
        window.getDecorView().setOnTouchListener(object :
            OnSwipeTouchListener(this@MainActivity) {
            override fun onSwipeTop() {}

            override fun onSwipeBottom() {}

            override fun onSwipeLeft() {
                // Swipes act only after validation has made detailsLayout visible; on the
                // activation screen they do nothing.
                if (findViewById<ConstraintLayout>(R.id.detailsLayout)!!.getVisibility() != View.GONE) {
                    Log.d("DEBUG_TAG", "onSwipeLeft")
                    // A left swipe first closes an open details dialog; only when it is closed
                    // does a swipe hide the channel list and its labels.
                    if (findViewById<ConstraintLayout>(R.id.details_dialog)!!.getVisibility() == View.VISIBLE) {
                        findViewById<ConstraintLayout>(R.id.details_dialog)!!.setVisibility(View.GONE)
                    } else {
                        listView!!.setVisibility(View.GONE)
                        this@MainActivity.findViewById<TextView>(R.id.tvmenu)!!.setVisibility(View.GONE)
                        this@MainActivity.findViewById<TextView>(R.id.tvcodesmall)!!
                            .setVisibility(View.GONE)
                    }
                }

            }

            override fun onSwipeRight() {
                if (findViewById<ConstraintLayout>(R.id.detailsLayout)!!.getVisibility() != View.GONE) {
                    Log.d("DEBUG_TAG", "onSwipeRight")
                    // With the list showing, a right swipe opens the details dialog and loads the
                    // current show; otherwise it brings the list back.
                    if (listView!!.getVisibility() == View.VISIBLE) {
                        findViewById<ConstraintLayout>(R.id.details_dialog)!!.setVisibility(View.VISIBLE)
                        loadDetails(54)
                    } else {
                        listView!!.setVisibility(View.VISIBLE)
                        this@MainActivity.findViewById<TextView>(R.id.tvmenu)!!.setVisibility(View.VISIBLE)
                        this@MainActivity.findViewById<TextView>(R.id.tvcodesmall)!!
                            .setVisibility(View.VISIBLE)
                    }
                }
            }
        })
    }

    /**
     * Sends the app id and activation code as JSON, then chains straight into the first validation
     * poll once the token arrives.
     */
    fun getToken() {
        var body = HashMap<String, String>()
        body.put("appid", "YOUR_APP_ID");
        body.put("key", code);
        val jsonObject: JSONObject = JSONObject(body)
        val getTokenRequest = object : JsonObjectRequest(
            Request.Method.POST,
            Api.BASE_URL + "GetTOKEN",
            jsonObject,
            Response.Listener { response ->

                accessToken = response.getString("Content")
                polldata()
                if (accessToken.equals("")) {
                }

            },
            Response.ErrorListener {
                Toast.makeText(this@MainActivity, "Something went wrong !", Toast.LENGTH_SHORT)
                    .show()

            }
        ) {

            // Overrides Volley's headers so the server reads the body as JSON.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                return params
            }
        }
        // 20000 ms first timeout with 2 retries; Volley adds timeout × multiplier on each retry,
        // so with the default multiplier of 1 the attempts wait 20, 40 and 80 seconds.
        getTokenRequest.setRetryPolicy(
            DefaultRetryPolicy(
                20000, 2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(getTokenRequest);
    }

    /**
     * Asks the server whether the code is activated for this token; "Content" equal to "true"
     * unlocks the player, and any other value returns to the activation screen.
     */
    fun polldata() {
        var body = HashMap<String, String>()
        body.put("TOKEN", accessToken)
        body.put("ROKUCode", code)
        val jsonObject = JSONObject(body)
        val datarequest = object : JsonObjectRequest(
            Request.Method.POST, Api.BASE_URL + "ValidateRoku", jsonObject,
            Response.Listener { response ->
                if (response.getString("Content").equals("true")) {
                    // The GONE check makes only the first successful poll load channels; later
                    // polls every 10 seconds find the layout visible and skip the reload.
                    if (findViewById<ConstraintLayout>(R.id.detailsLayout)!!.getVisibility() == View.GONE) {
                        findViewById<ConstraintLayout>(R.id.detailsLayout)!!.setVisibility(View.VISIBLE)
                        loadData(accessToken)
                    }
                } else {
                    // On deactivation, playback stops and the spinner is cleared before the
                    // activation layout is shown again, so a later success reloads the channels.
                    if (findViewById<ConstraintLayout>(R.id.detailsLayout)!!.getVisibility() == View.VISIBLE) {
                        simpleExoPlayer?.release()
                        if (findViewById<ProgressBar>(R.id.progressBar)!!.getVisibility() == View.VISIBLE) {
                            findViewById<ProgressBar>(R.id.progressBar)!!.setVisibility(
                                View.GONE
                            )
                        }
                    }
                    findViewById<ConstraintLayout>(R.id.detailsLayout)!!.setVisibility(View.GONE)
                    findViewById<ConstraintLayout>(R.id.mainLayout)!!.setVisibility(View.VISIBLE)

                }

            },
            Response.ErrorListener { error ->
                Toast.makeText(this@MainActivity, "Something went wrong", Toast.LENGTH_SHORT)
                    .show()

            }) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/json"
                return params
            }
        }
        // Disables Volley's response cache so every poll reflects the server's current state.
        datarequest.setShouldCache(false);
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(datarequest);
    }

    /**
     * Polling restarts on every resume and is removed in onPause, so only one chain runs at a
     * time.
     */
    override fun onResume() {
        startPolling()
        // The player is rebuilt for listItemPosition, the highlighted row, rather than
        // tempPosition.
        if (resume == true && simpleExoPlayer != null) {
            simpleExoPlayer!!.release()
            playVideo(listItemPosition)
        }
        super.onResume()
    }

    /**
     * Builds a new SimpleExoPlayer on each call, so callers release the previous one first;
     * position must be a valid index into videoUrl and channelName.
     */
    fun playVideo(position: Int) {
        this.findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.GONE
        this.findViewById<TextView>(R.id.chanelTitle)!!.visibility = View.VISIBLE
        // The channel title shows while the stream loads, and the READY state hides it again.
        findViewById<TextView>(R.id.chanelTitle)!!.text = channelName.get(position).toString()
        findViewById<ProgressBar>(R.id.progressBar)!!.setVisibility(View.VISIBLE)
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector())
        playerView.setPlayer(simpleExoPlayer);
        playerView.setUseController(false)
        playerView.requestFocus()
        dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, this.getString(R.string.app_name))
        )
        // Every stream is treated as HLS, parsed from the URL stored for this position.
        hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory!!)
            .createMediaSource(Uri.parse(videoUrl.get(position)))
        // Prepare, rewind to the start, then autoplay, so a switched channel always starts playing
        // without a key press.
        simpleExoPlayer!!.prepare(hlsMediaSource)
        simpleExoPlayer!!.seekTo(0)
        simpleExoPlayer!!.playWhenReady = true
        // Of the callbacks below, only onPlayerError and onPlayerStateChanged change the UI; the
        // others are empty.
        simpleExoPlayer!!.addListener(object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {

            }

            override fun onPositionDiscontinuity(reason: Int) {
            }

            override fun onTracksChanged(
                trackGroups: TrackGroupArray,
                trackSelections: TrackSelectionArray
            ) {
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            }

            override fun onSeekProcessed() {
            }

            override fun onTimelineChanged(
                timeline: Timeline,
                manifest: Any?,
                reason: Int
            ) {
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            }

            // The message names the channel from the position captured when this player was built,
            // not the current selection.
            override fun onPlayerError(error: ExoPlaybackException) {
                simpleExoPlayer!!.playWhenReady = true
                findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                findViewById<TextView>(R.id.chanelTitle)!!.visibility = View.GONE
                findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvErrormessage)!!.text =
                    "Error to loading ${channelName.get(position)} try again in few minutes."

            }

            override fun onRepeatModeChanged(repeatMode: Int) {
            }

            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // BUFFERING shows the spinner and title; READY hides both and any earlier error
                // message; other states leave the UI unchanged.
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.chanelTitle)!!.visibility = View.VISIBLE
                    }
                    Player.STATE_READY -> {
                        findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                        findViewById<TextView>(R.id.chanelTitle)!!.visibility = View.GONE
                        if (findViewById<TextView>(R.id.tvErrormessage)!!.visibility == View.VISIBLE) {
                            findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.GONE
                        }
                    }
                }
            }

        })
    }

    //load channel data from api
    fun loadData(token: String) {
        val stringRequest = StringRequest(
            Request.Method.GET,
            "http://api.portal.example:9511/api/Streams?TOKEN=$token",
            Response.Listener<String> { response ->
                try {
                    val obj = JSONObject(response)
                    val array = obj.getJSONArray("Content")
                    videoUrl.clear()
                    epg_id.clear()
                    channelName.clear()
                    episodeData.clear()
                    for (i in 0 until array.length()) {
                        val jsonObject = array.getJSONObject(i);
                        // Assigned on every pass, so after the loop it holds length − 1.
                        lastposition = i
                        listView!!.setVisibility(View.VISIBLE)
                        videoUrl.add(jsonObject.getString("RokuStream"))
                        epg_id.add(jsonObject.getString("EPGID"))
                        channelName.add(jsonObject.getString("Name"))
                        // Each of the ten fields is read with getString, so a missing key throws
                        // JSONException, ends the loop early and skips the adapter and playback
                        // steps below.
                        var homeModel = HomeModel(
                            jsonObject.getString("StreamID"),
                            jsonObject.getString("Name"),
                            jsonObject.getString("Icon"),
                            jsonObject.getString("EPGID"),
                            jsonObject.getString("WebStream"),
                            jsonObject.getString("RokuStream"),
                            jsonObject.getString("OrderNumber"),
                            jsonObject.getString("CategoryID"),
                            jsonObject.getString("CountryID"),
                            jsonObject.getString("Active")
                        )

                        episodeData.add(homeModel)


                    }
                    var adapter =
                        ItemAdapter(episodeData, this)
                    listView!!.setAdapter(adapter);
                    findViewById<ProgressBar>(R.id.progressBar)!!.setVisibility(View.GONE)
                    // Starts the first channel at listItemPosition, which is 0 on first load or
                    // the last highlighted row on a reload.
                    playVideo(listItemPosition)
                    listView!!.setSelection(0);
                    listView!!.requestFocus();
                    // Moving the highlight only records the row and refreshes the show details;
                    // the channel does not change until a click.
                    listView!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            adapterView: AdapterView<*>?,
                            view: View?,
                            i: Int,
                            l: Long
                        ) {
                            listItemPosition = i
                            if (listView!!.getVisibility() == View.VISIBLE) {
                                if (findViewById<ConstraintLayout>(R.id.detailsLayout)!!.getVisibility() == View.VISIBLE) {
                                    loadDetails(0)
                                }
                            }
                        }

                        override fun onNothingSelected(adapterView: AdapterView<*>?) {
                        }
                    }
                    // Clicking closes the details dialog, swaps the player and syncs tempPosition,
                    // so up/down afterwards step from the clicked channel.
                    listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            adapterView: AdapterView<*>,
                            view: View,
                            i: Int,
                            l: Long
                        ) {
                            if (findViewById<ConstraintLayout>(R.id.details_dialog)!!.getVisibility() == View.VISIBLE) {
                                findViewById<ConstraintLayout>(R.id.details_dialog)!!.setVisibility(View.GONE)
                            }
                            // Assumes playVideo has already created a player, which loadData does
                            // before it installs this listener.
                            simpleExoPlayer!!.release()
                            tempPosition = i;
                            playVideo(tempPosition)

                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                Toast.makeText(getApplicationContext(), "Something went wrong!!", Toast.LENGTH_SHORT)
                    .show()
            }
        )

        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)
    }

    override fun onPause() {
        // stop rather than release keeps the player object non-null, which is the condition
        // onResume checks before rebuilding.
        simpleExoPlayer?.stop()
        resume = true
        // Cancels the pending poll so no validation requests are sent while the activity is
        // paused.
        handler.removeCallbacks(runnable);
        super.onPause()
    }

    override fun onStop() {
        simpleExoPlayer?.stop()
        resume = true
        super.onStop()
    }

    /**
     * Once a player exists, Back releases it and finishes the activity directly instead of calling
     * the default handler; the timer is cancelled at the same time.
     */
    override fun onBackPressed() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer!!.release()
            finish()
            timer.cancel()
        } else {
            super.onBackPressed()
        }

    }

    @SuppressLint("WrongViewCast")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Before validation shows detailsLayout, every key goes straight to the default handling.
        if (findViewById<ConstraintLayout>(R.id.detailsLayout)!!.getVisibility() == View.GONE) {
            return super.onKeyDown(keyCode, event);
        }
        // Each branch below falls through to super.onKeyDown at the end, so the default key
        // handling still runs.
        when (keyCode) {
            // Up steps to the previous channel only while the list is hidden; from 0 it wraps to
            // lastposition, so with lastposition 4 it plays 4, and from 3 it plays 2.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (listView!!.getVisibility() == View.GONE) {
                    if (tempPosition == 0) {
                        simpleExoPlayer!!.release()
                        playVideo(lastposition)
                        tempPosition = lastposition
                    } else {
                        simpleExoPlayer!!.release()
                        playVideo(--tempPosition)
                    }
                }
            }
            // Down steps to the next channel, wrapping from lastposition back to 0.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (listView!!.getVisibility() == View.GONE) {
                    if (tempPosition == lastposition) {
                        simpleExoPlayer!!.release()
                        tempPosition = 0
                        playVideo(tempPosition)
                    } else {
                        simpleExoPlayer!!.release()
                        playVideo(++tempPosition)
                    }
                }
            }
            // Same two-step behavior as a left swipe: close the dialog if open, else hide the
            // list.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (findViewById<ConstraintLayout>(R.id.details_dialog)!!.getVisibility() == View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.details_dialog)!!.setVisibility(View.GONE)
                } else {
                    listView!!.setVisibility(View.GONE)
                    findViewById<TextView>(R.id.tvmenu)!!.setVisibility(View.GONE)
                    findViewById<TextView>(R.id.tvcodesmall)!!.setVisibility(View.GONE)
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (listView!!.getVisibility() == View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.details_dialog)!!.setVisibility(View.VISIBLE)
                    loadDetails(54)
                } else {
                    listView!!.setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.tvmenu)!!.setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.tvcodesmall)!!.setVisibility(View.VISIBLE)
                }
            }
            // resume acts as the paused flag here; since onPause and onStop also set it, the first
            // press after returning to the app resumes playback.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                try {
                    // If no player is attached to the view, the resulting exception is caught and
                    // shown as a toast.
                    if (resume == true) {
                        playerView.getPlayer().setPlayWhenReady(true);
                        findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.GONE
                        resume = false
                    } else {
                        playerView.getPlayer().setPlayWhenReady(false);
                        findViewById<TextView>(R.id.tvErrormessage)!!.setText("PAUSE: presiona el botón 'play/pause' para continuar.")
                        findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.VISIBLE
                        resume = true
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error : " + e, Toast.LENGTH_SHORT).show()
                }
            }
            // Seeks back 10000 ms from the current position (25000 ms becomes 15000 ms), and the
            // notice is hidden after 2000 ms through the handler.
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                try {
                    findViewById<TextView>(R.id.tvErrormessage)!!.setText("<<< ATRASANDO 10 segs")
                    findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.VISIBLE
                    playerView.getPlayer()
                        .seekTo(playerView.getPlayer().getCurrentPosition() - 10000);
                    handler.postDelayed({ findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.GONE }, 2000)
                } catch (e: Exception) {
                    Toast.makeText(this, "Error : " + e, Toast.LENGTH_SHORT).show()
                }
            }
            // Seeks forward 10000 ms (25000 ms becomes 35000 ms), with the same two-second notice.
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                try {
                    findViewById<TextView>(R.id.tvErrormessage)!!.setText("ADELANTANDO 10 segs >>>")
                    findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.VISIBLE
                    playerView.getPlayer()
                        .seekTo(playerView.getPlayer().getCurrentPosition() + 10000);
                    handler.postDelayed({ findViewById<TextView>(R.id.tvErrormessage)!!.visibility = View.GONE }, 2000)
                } catch (e: Exception) {
                    Toast.makeText(this, "Error : " + e, Toast.LENGTH_SHORT).show()
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    //load details from api
    fun loadDetails(epgId: Int) {
        val stringRequest = StringRequest(
            Request.Method.GET,
            "http://api.portal.example:9511/api/GetCurrentShow?EPGID=" + epg_id.get(listItemPosition),
            Response.Listener<String> { response ->
                try {
                    Log.d("zzz", "EPGID Response" + response)
                    val obj = JSONObject(response)
                    val array = obj.getJSONArray("Content")
                    // Each entry writes to the same views, so when the array holds several shows
                    // the last one is what remains on screen.
                    for (i in 0 until array.length()) {

                        val jsonObject = array.getJSONObject(i);
                        findViewById<TextView>(R.id.tv_DetailsChannelTitle)!!.setText(jsonObject.getString("channelshortname"))
                        findViewById<TextView>(R.id.tv_DetailsTitle)!!.setText(jsonObject.getString("title"))
                        findViewById<TextView>(R.id.tv_DetailsDescription)!!.setText(jsonObject.getString("description"))

                        Glide.with(getApplicationContext())
                            .load(jsonObject.getString("imageurl"))
                            .error(R.drawable.logo_1280_720)
                            .into(findViewById<ImageView>(R.id.ivDetailsLogo))
                    }
                } catch (e: JSONException) {
                    // A parse failure leaves the fallback channel label and clears the title and
                    // description, so stale details are not shown.
                    findViewById<TextView>(R.id.tv_DetailsChannelTitle)!!.setText("NO DISPONIBLE")
                    findViewById<TextView>(R.id.tv_DetailsTitle)!!.setText("")
                    findViewById<TextView>(R.id.tv_DetailsDescription)!!.setText("")
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                Toast.makeText(getApplicationContext(), "Something went wrong!!", Toast.LENGTH_SHORT)
                    .show()
            }
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)
    }

    /**
     * The task posts its next run before polling, so one poll runs every delay milliseconds until
     * onPause removes the callback; the first poll comes one delay after resume.
     */
    fun startPolling() {
        runnable = Runnable {
            handler.postDelayed(runnable!!, delay.toLong())
            polldata()
        }.also { runnable = it }
        handler.postDelayed(runnable!!, delay.toLong())
    }

    /**
     * Shared by every instance: code is set in onCreate, accessToken by the getToken reply, and
     * polldata reads both.
     */
    companion object {
        public var accessToken: String = ""
        public var code: String = ""
    }
}
