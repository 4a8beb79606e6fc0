// Stand-in for the Kotlin Android Extensions synthetic view properties (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_pin_lock

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.voicescreenlock.R

/**
 * The views of activity_pin_lock that PinLockActivity reads by id, as plain extension properties
 * in place of the removed Kotlin Android Extensions plugin.
 */
val Activity.layoutMain: ConstraintLayout get() = findViewById(R.id.layoutMain)
/**
 * Every property here calls findViewById on each read, while Kotlin Android Extensions cached a
 * view in the activity after its first lookup.
 */
val Activity.txtTitle: TextView get() = findViewById(R.id.txtTitle)
val Activity.txtStatePinLock: TextView get() = findViewById(R.id.txtStatePinLock)
val Activity.imgLock: ImageView get() = findViewById(R.id.imgLock)
val Activity.imgPin1: ImageView get() = findViewById(R.id.imgPin1)
val Activity.imgPin2: ImageView get() = findViewById(R.id.imgPin2)
val Activity.imgPin3: ImageView get() = findViewById(R.id.imgPin3)
val Activity.imgPin4: ImageView get() = findViewById(R.id.imgPin4)
val Activity.rvNumberLocks: RecyclerView get() = findViewById(R.id.rvNumberLocks)
