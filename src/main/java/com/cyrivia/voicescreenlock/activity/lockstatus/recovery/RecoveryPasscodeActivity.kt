/*
 * Collects the recovery answer from a text field and stores it through SharePrefDB. initView fills
 * the question spinner from a string array. handleEvents wires the back and save buttons. The save
 * click validates the answer, stores it, and then finishes with a result for the caller.
 */
package com.cyrivia.voicescreenlock.activity.lockstatus.recovery

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Utils

/**
 * Sets the recovery passcode: the user picks a question and types its answer. The answer is what
 * the lock screen's forgot password asks for. Saving returns RESULT_OK; leaving without saving
 * returns RESULT_CANCELED.
 */
class RecoveryPasscodeActivity : AppCompatActivity() {

    private lateinit var mSharePrefDB: SharePrefDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_recovery_passcode)
        mSharePrefDB = SharePrefDB(this)
        initView()
        handleEvents()
    }

    private fun initView() {
        val adapter = ArrayAdapter.createFromResource(this, R.array.recovery_passcodes, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinnerRecoveryPasscode).adapter = adapter
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.btnSaveRecovery).setOnClickListener {
            // Trimmed here and trimmed again on the lock screen's forgot password view, so
            // surrounding spaces never make the two answers differ.
            val answer = findViewById<EditText>(R.id.edtRecoveryAnswer).text.toString().trim()
            // An empty answer is refused and nothing is saved.
            if (answer.isEmpty()) {
                Toast.makeText(this, getString(R.string.txt_please_enter_question_answer), Toast.LENGTH_SHORT).show()
            } else {
                // The answer and the flag are written before the result is set and the activity
                // finishes.
                mSharePrefDB.setRecoveryPasscode(answer)
                mSharePrefDB.setIsSetContentUndoLock(true)
                Toast.makeText(this, getString(R.string.txt_password_saved), Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
