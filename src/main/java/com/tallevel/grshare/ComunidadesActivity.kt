/*
 * Shows a panel of share buttons built from the intent extras and passes each tap to Share.
 * onCreate reads SHARE_TYPE, gets the entry list from Share.getButtons, maps each entry's name to
 * its position in ConfigParser.TAGS_SHARE and inflates one icon per valid position, keeping that
 * position as the view tag. A tap sends the tag and the SHARE_CONTENT bundle to Share.shareBy. A
 * touch outside the panel ends the activity, and activity results reach Share before the default
 * handling.
 */
package com.tallevel.grshare

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ComunidadesActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private var cListener: View.OnClickListener? = null

    /**
     * Returns null for any position outside ICON_IDS, such as -1 from findTag when a name matches
     * nothing, so callers skip that entry; the tag is the position cListener later parses back to
     * an Int.
     */
    private fun getButton(inflater: LayoutInflater, parent: LinearLayout, buttonType: Int): ImageView? {
        return if (buttonType in ICON_IDS.indices) (
                inflater.inflate(R.layout.item_share_button, parent, false) as ImageView).apply {
            setImageResource(ICON_IDS[buttonType]);
            setOnClickListener(cListener)
            tag = buttonType
        } else null
    }

    // Closes the activity when the user touches outside the share panel
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the initial press is checked, and every event still goes on to super.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            container.getLocationOnScreen(location)

            // Built in screen coordinates to match rawX and rawY, which are also screen-relative.
            val rect = Rect(
                location[0],
                location[1],
                location[0] + container.width,
                location[1] + container.height
            )

            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                finish()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Share.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_share)

        container = findViewById(R.id.content)
        val inflater: LayoutInflater = layoutInflater
        val extras = intent.extras
        // The listener captures extras, so taps do nothing when the intent has no extras.
        cListener = View.OnClickListener { v: View? -> extras?.let {
                Share.shareBy(this@ComunidadesActivity, it.getBundle("SHARE_CONTENT"), v!!.tag.toString().toInt()) }
        }

        extras?.let {
            val content = Share.getButtons(it.getInt("SHARE_TYPE"))
            val actions = findViewById<LinearLayout>(R.id.Share_lyt_controls)

            for (value in content) getButton(inflater, actions,
                Util.findTag(ConfigParser.TAGS_SHARE, value.getAsString(ConfigParser.KEY_NAME))
            )?.let { actions.addView(it) }

            // Checked before the folder button is added, so a folder button alone still closes the
            // activity; finish is queued on the main dispatcher and runs after onCreate returns.
            if (actions.childCount == 0) {
                CoroutineScope(Dispatchers.Main).launch { finish() }
            }

            if (extras.getBoolean(KEY_MYFOLDER)) {
                // Position 6 has no TAGS_SHARE name, so the folder icon appears only through this
                // flag, and index 0 puts it first.
                getButton(inflater, actions, 6)?.let { actions.addView(it, 0) }
            }
        }
    }

    companion object {
        const val KEY_MYFOLDER = "Com_showfolder"
    }

    /**
     * Positions 0 to 5 follow TAGS_SHARE order, and 6 is the folder icon.
     */
    private val ICON_IDS = intArrayOf(
        R.drawable.ic_share_fb,
        R.drawable.ic_share_x,
        R.drawable.ic_share_mail,
        R.drawable.ic_share_wp,
        R.drawable.ic_share_msj,
        R.drawable.ic_share_all,
        R.drawable.ic_share_mi_carpeta
    )
}
