/*
 * Exposes two int preferences, the app icon id and the theme index, each read with a default of 0.
 * The init block opens the file named Constants.APP_DB on first access. init(context) switches to
 * a different file, so values written before and after that call are kept apart.
 */
package com.cyrivia.voicescreenlock.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.cyrivia.voicescreenlock.activity.MyApplication

object Settings {
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Needs MyApplication to already exist, or first access to Settings fails.
     */
    init {
        sharedPreferences = MyApplication.getInstance()
            .getSharedPreferences(Constants.APP_DB, Context.MODE_PRIVATE)
    }

    var iconAppId: Int
        get() {
            return sharedPreferences.getInt(Constants.ICON, 0)
        }
        set(value) {
            // The edit helper applies asynchronously, but the getter sees the new value at once.
            sharedPreferences.edit {
                putInt(Constants.ICON, value)
            }
        }

    fun init(context: Context) {
        sharedPreferences =
            context.getSharedPreferences("your_preference_file_name", Context.MODE_PRIVATE)
    }

    var indexTheme: Int
        get() {
            return sharedPreferences.getInt(Constants.INDEX_THEME, 0)
        }
        set(value) {
            sharedPreferences.edit {
                putInt(Constants.INDEX_THEME, value)
            }
        }
}
