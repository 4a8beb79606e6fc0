// Stand-in for the Kotlin Android Extensions synthetic view properties (kotlinx.android.synthetic).
package kotlinx.android.synthetic.main.activity_pin_lock_onboarding

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.cyrivia.voicescreenlock.R

/**
 * The views of activity_pin_lock_onboarding that PinLockOnboardingActivity reads by id, as plain
 * extension properties in place of the removed Kotlin Android Extensions plugin.
 */
val Activity.rvNumberLocks: RecyclerView get() = findViewById(R.id.rvNumberLocks)
/**
 * Each read here looks the view up again with findViewById, while Kotlin Android Extensions kept
 * found views in a per-activity cache.
 */
val Activity.txtStatePinLock: TextView get() = findViewById(R.id.txtStatePinLock)
val Activity.layoutMain: ConstraintLayout get() = findViewById(R.id.layoutMain)
val Activity.layoutScrollView: NestedScrollView get() = findViewById(R.id.layoutScrollView)
val Activity.layout: LinearLayoutCompat get() = findViewById(R.id.layout)
val Activity.imgPin1: ImageView get() = findViewById(R.id.imgPin1)
val Activity.imgPin2: ImageView get() = findViewById(R.id.imgPin2)
val Activity.imgPin3: ImageView get() = findViewById(R.id.imgPin3)
val Activity.imgPin4: ImageView get() = findViewById(R.id.imgPin4)
val Activity.ivNumber2: ImageView get() = findViewById(R.id.ivNumber2)
val Activity.ivNumber3: ImageView get() = findViewById(R.id.ivNumber3)
val Activity.lnSwitchPattern: LinearLayout get() = findViewById(R.id.lnSwitchPattern)
val Activity.tvReset: TextView get() = findViewById(R.id.tvReset)
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
val Activity.layoutLoadingAds: View get() = findViewById(R.id.layoutLoadingAds)
