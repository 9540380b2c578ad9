package com.sydedor.breakerpanel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup

import com.sydedor.breakerpanel.util.BaseActivity

// Settings screen
class MainSettingsActivity : BaseActivity(), View.OnClickListener  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the layout file as the content view
        setContentView(R.layout.layout_mainsettings)
        activateToolbarWithHomeEnabled()


        //Preview settings container logic
        // Set preview button color
        val checkBoxGFI = findViewById<CheckBox>(R.id.checkBoxGFI)
        // The checked-change listener fires only on a change, so the starting state is painted
        // here once.
        if (checkBoxGFI.isChecked) {
            // If checked, make the button red
            findViewById<Button>(R.id.btnSettingsPreview).setBackgroundResource(R.color.md_red_500) // Set button color
        } else {
            // If unchecked, reset to default color
            findViewById<Button>(R.id.btnSettingsPreview).setBackgroundResource(android.R.drawable.btn_default) // Set default button color
        }

        //Changes button color on checkbox tick/untick
        checkBoxGFI.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // If checked, make the button red
                findViewById<Button>(R.id.btnSettingsPreview).setBackgroundResource(R.color.md_red_500) // Set button color
            } else {
                // If unchecked, reset to default color
                findViewById<Button>(R.id.btnSettingsPreview).setBackgroundResource(android.R.drawable.btn_default) // Set default button color
            }
        }


        // Set ButtonSize logic
        val radioGroupSize = findViewById<RadioGroup>(R.id.radioGroupButton)
        radioGroupSize?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbXLargeButton -> {
                    // Height is in pixels. The five sizes step by 50, from 125 up to 325.
                    findViewById<Button>(R.id.btnSettingsPreview).height = 325
                }
                R.id.rbLargeButton -> {
                    findViewById<Button>(R.id.btnSettingsPreview).height = 275
                }
                R.id.rbMediumButton -> {
                    findViewById<Button>(R.id.btnSettingsPreview).height = 225
                }
                R.id.rbSmallButton -> {
                    findViewById<Button>(R.id.btnSettingsPreview).height = 175
                }
                R.id.rbXSmallButton -> {
                    findViewById<Button>(R.id.btnSettingsPreview).height = 125
                }
            }
        }


        //Set TextSize logic
        val radioGroupText = findViewById<RadioGroup>(R.id.radioGroupText)
        radioGroupText?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbXLargeText -> {
                    // Text size is in sp. The five sizes step by 3, from 7 up to 19.
                    findViewById<Button>(R.id.btnSettingsPreview).textSize = 19f
                }
                R.id.rbLargeText -> {
                    findViewById<Button>(R.id.btnSettingsPreview).textSize = 16f
                }
                R.id.rbMediumText -> {
                    findViewById<Button>(R.id.btnSettingsPreview).textSize = 13f
                }
                R.id.rbSmallText -> {
                    findViewById<Button>(R.id.btnSettingsPreview).textSize = 10f
                }
                R.id.rbXSmallText -> {
                    findViewById<Button>(R.id.btnSettingsPreview).textSize = 7f
                }
            }
        }


        // Read saved settings and apply them (listeners above update the preview)
        loadSettings()

        //Wire the cancel and save buttons
        settingsForPanel()


    }

    private fun loadSettings() {
        val preferenceName = "com.sydedor.breakerpanel"
        val sharedPreferences = applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

        // Retrieve saved preferences with default values
        val isChecked = sharedPreferences.getBoolean("checked", false)
        // With nothing saved yet, both groups start on Medium, so the preview shows height 225 and
        // text size 13.
        val buttonSize = sharedPreferences.getString("buttonSize", "Medium")
        val textSize = sharedPreferences.getString("textSize", "Medium")

        // Apply the checked state to the CheckBox
        val checkBoxGFI = findViewById<CheckBox>(R.id.checkBoxGFI)
        // This and the check calls below fire the listeners set in onCreate whenever they change
        // the state, so the preview takes the saved color, height and text size. That is why
        // loadSettings runs after those listeners are registered.
        checkBoxGFI.isChecked = isChecked

        // Apply the saved button size to the RadioGroup
        when (buttonSize) {
            "Extra Large" -> findViewById<RadioGroup>(R.id.radioGroupButton).check(R.id.rbXLargeButton)
            "Large" -> findViewById<RadioGroup>(R.id.radioGroupButton).check(R.id.rbLargeButton)
            "Medium" -> findViewById<RadioGroup>(R.id.radioGroupButton).check(R.id.rbMediumButton)
            "Small" -> findViewById<RadioGroup>(R.id.radioGroupButton).check(R.id.rbSmallButton)
            "Extra Small" -> findViewById<RadioGroup>(R.id.radioGroupButton).check(R.id.rbXSmallButton)
        }

        // Apply the saved text size to the RadioGroup
        when (textSize) {
            "Extra Large" -> findViewById<RadioGroup>(R.id.radioGroupText).check(R.id.rbXLargeText)
            "Large" -> findViewById<RadioGroup>(R.id.radioGroupText).check(R.id.rbLargeText)
            "Medium" -> findViewById<RadioGroup>(R.id.radioGroupText).check(R.id.rbMediumText)
            "Small" -> findViewById<RadioGroup>(R.id.radioGroupText).check(R.id.rbSmallText)
            "Extra Small" -> findViewById<RadioGroup>(R.id.radioGroupText).check(R.id.rbXSmallText)
        }
    }

    // Function to save user settings
    private fun saveSettings(checked: Boolean, buttonSize: String, textSize: String) {
        // The file name and keys must match loadSettings, or saved values are never read back.
        val preferenceName = "com.sydedor.breakerpanel"
        val sharedPreferences = applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("checked", checked)
        editor.putString("buttonSize", buttonSize)
        editor.putString("textSize", textSize)
        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads made right after in this process see the new values.
        editor.apply()  // Save settings
    }

    override fun onClick(v: View?) {
    }

    private fun settingsForPanel() {

        //Cancel button logic
        findViewById<View>(R.id.btnCancel).setOnClickListener(this)
        findViewById<View>(R.id.btnSave).setOnClickListener(this)
        // A view keeps one click listener, so these replace the ones set just above, and onClick
        // is not called for these buttons.
        findViewById<View>(R.id.btnCancel).setOnClickListener {
            finish()
        }
        //Save settings & close logic
        findViewById<View>(R.id.btnSave).setOnClickListener {

            //Read and save current settings
            val checkBoxGFI = findViewById<CheckBox>(R.id.checkBoxGFI)
            val isChecked = checkBoxGFI.isChecked

            val radioGroupButton = findViewById<RadioGroup>(R.id.radioGroupButton)
            val selectedButtonId = radioGroupButton.checkedRadioButtonId
            // Needs a checked radio in each group. loadSettings checks one whenever the stored
            // label is one of the five names.
            val selectedButtonRadio = findViewById<RadioButton>(selectedButtonId)

            val radioGroupText = findViewById<RadioGroup>(R.id.radioGroupText)
            val selectedTextId = radioGroupText.checkedRadioButtonId
            val selectedTextRadio = findViewById<RadioButton>(selectedTextId)

            // The radio's label text is what gets stored, so labels must read exactly "Extra
            // Large", "Large", "Medium", "Small" or "Extra Small". Any other text matches nothing
            // in loadSettings and leaves that group unchecked on the next launch.
            val buttonSize = selectedButtonRadio.text as String
            val textSize = selectedTextRadio.text as String

            // Save the settings using SharedPreferences
            saveSettings(isChecked, buttonSize, textSize)

            //apply settings on main activity panel
            startActivity(Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

            //close settings on save
            finish()
        }

    }



}
