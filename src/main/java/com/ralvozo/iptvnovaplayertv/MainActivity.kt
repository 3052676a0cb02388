package com.ralvozo.iptvnovaplayertv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import com.ralvozo.iptvnovaplayertv.ui.navigation.AppNavigation
import com.ralvozo.iptvnovaplayertv.ui.theme.IPTVNOVAPLAYERTVTheme
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

class MainActivity : ComponentActivity() {
    private val navVm: NavigationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IPTVNOVAPLAYERTVTheme {
                CompositionLocalProvider(LocalUIScale provides navVm.uiScale) {
                    AppNavigation()
                }
            }
        }
    }
}
